/*
 * Calls TradeInvoker.syncInvokePubTrade with mc, tc, request data, timeout and service identifier
 * from __BUILTIN__, and puts the reply in "responseData". When status is 1, the single output must
 * be an IFuture. Node1 registers a listener on it and suspends. On completion the listener sets
 * startNode to Node2 or Node3 and resumes, so the next execute starts there. For any other status,
 * a single output is stored directly if present, and status 0 leads to the exception end.
 */
package cn.com.drabevia.afa.jcomponent.bc;

import cn.com.drabevia.afa.jcomponent.TradeInvoker;
import cn.com.drabevia.afa.svc.javaengine.AppLogger;
import cn.com.drabevia.afa.svc.javaengine.BCScript;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaContext;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.future.IFuture;
import cn.com.drabevia.afa.util.future.IFutureListener;

import java.util.List;

public class SyncPubTradeInvoker extends BCScript
{
	/**
	 * Where execute starts: Node1 on the first call, then whatever node the future listener chose.
	 */
	private INode startNode;

	public SyncPubTradeInvoker(JavaDict __REQ__, JavaDict __RSP__, JavaDict __BUILTIN__)
	{
		super(__REQ__, __RSP__, __BUILTIN__);
	}

	@Override
	public INode execute()
	{
		if (startNode == null)
			startNode = new Node1();
		INode node = startNode;
		do
		{
			node = node.execute();
		}
		while (canExecute(node));
		return node;
	}

	private class Node1 implements INode
	{
		@Override
		public INode execute()
		{
			try
			{
				String mc = (String) __BUILTIN__.getItem("mc");
				String tc = (String) __BUILTIN__.getItem("tc");
				Object requestData = __BUILTIN__.getItem("requestData");
				int timeoutInSecs = (Integer) __BUILTIN__.getItem("timeoutInSecs");
				String srvIdentifier = (String) __BUILTIN__.getItem("srvIdentifier");
				TCResult result = TradeInvoker.syncInvokePubTrade(mc, tc, requestData, timeoutInSecs, srvIdentifier);
				if (result == null)
				{
					log(AppLogger.LogLevel.ERROR, "技术组件返回值不能为空");
					return getExceptionHandler(new Node3());
				}
				int status = result.getStatus();
				log(AppLogger.LogLevel.INFO, "逻辑返回值=" + status);
				if (result.getErrorCode() != null || result.getErrorMsg() != null)
					log(AppLogger.LogLevel.ERROR, "ErrorCode=" + result.getErrorCode() + ";ErrorMsg=" + result.getErrorMsg());
				List<?> outputParams = result.getOutputParams();
				if (status == 1)
				{
					// For example, a null list, two outputs, or one plain String all fail here.
					if (outputParams == null || outputParams.size() != 1 || ((outputParams.get(0) instanceof IFuture) == false))
					{
						log(AppLogger.LogLevel.ERROR, "异步组件必须有且只有一个类型为IFuture的出参");
						return getExceptionHandler(new Node3());
					}
					final JavaContext context = getContext();
					IFuture future = (IFuture) outputParams.get(0);
					// suspend now; the listener picks the next node and resumes the script
					future.addListener(new IFutureListener()
					{
						@Override
						public void operationCompleted(IFuture future) throws Exception
						{
							// Locks on the context's script, so the startNode and responseData
							// updates don't interleave with other code holding the same lock.
							synchronized (context.getScript())
							{
								if (future.isSuccess())
								{
									startNode = new Node2();
									__BUILTIN__.setItem("responseData", future.getNow());
									logVar(context, AppLogger.LogLevel.valueOf(4), "出参0", future.getNow());
								} else
								{
									startNode = new Node3();
									log(context, AppLogger.LogLevel.ERROR, future.cause());
								}
							}
							// Resume runs outside the lock, after startNode points at the chosen
							// end node.
							resume(context);
						}
					});
					// Returned up to the caller; responseData is written only when the future
					// completes.
					return EndNode.SUSPEND_END;
				} else
				{
					if (outputParams != null)
					{
						if (outputParams.size() != 1)
							return getExceptionHandler(new Node3());
						__BUILTIN__.setItem("responseData", outputParams.get(0));
					}
					switch (status)
					{
					case 1:
						return new Node2();

					case 0:
						return new Node3();

					// Statuses other than 0 and 1 go through the exception handler.
					default:
						return getExceptionHandler(new Node3());
					}
				}
			} catch (Throwable e)
			{
				// Any throwable, such as a missing timeoutInSecs failing to unbox, ends through
				// the exception handler.
				log(AppLogger.LogLevel.ERROR, e);
				return getExceptionHandler(new Node3());
			}
		}
	}

	private class Node2 implements INode
	{

		@Override
		public INode execute()
		{
			return EndNode.NORMAL_END;
		}
	}

	private class Node3 implements INode
	{

		@Override
		public INode execute()
		{
			return EndNode.EXCEPTION_END;
		}
	}
}
