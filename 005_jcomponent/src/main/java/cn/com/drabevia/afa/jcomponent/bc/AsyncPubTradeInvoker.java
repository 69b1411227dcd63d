/*
 * Calls TradeInvoker.asyncInvokePubTrade with mc, tc, request data, timeout, response flag and
 * service identifier taken from __BUILTIN__, and stores its single output parameter back there as
 * "future". Node1 makes the call, then maps status 1 to Node2 (normal end) and status 0 to Node3
 * (exception end). Any other status, a null result, a wrong output count or any throwable goes
 * through getExceptionHandler with a Node3.
 */
package cn.com.drabevia.afa.jcomponent.bc;

import cn.com.drabevia.afa.jcomponent.TradeInvoker;
import cn.com.drabevia.afa.svc.javaengine.AppLogger;
import cn.com.drabevia.afa.svc.javaengine.BCScript;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import java.util.List;

public class AsyncPubTradeInvoker extends BCScript
{
	/**
	 * Entry node of the graph, created on the first execute and kept for later calls.
	 */
	private INode startNode;

	public AsyncPubTradeInvoker(JavaDict __REQ__, JavaDict __RSP__, JavaDict __BUILTIN__)
	{
		super(__REQ__, __RSP__, __BUILTIN__);
	}

	@Override
	public INode execute()
	{
		if (startNode == null)
			startNode = new Node1();
		INode node = startNode;
		// Runs nodes in turn, each returning its successor, while canExecute accepts the returned
		// one.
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
				// Unboxing throws NullPointerException when the item is missing, and the catch
				// below routes that to the exception path.
				int timeoutInSecs = (Integer) __BUILTIN__.getItem("timeoutInSecs");
				boolean hasResponse = (Boolean) __BUILTIN__.getItem("hasResponse");
				String srvIdentifier = (String) __BUILTIN__.getItem("srvIdentifier");
				TCResult result = TradeInvoker.asyncInvokePubTrade(mc, tc, requestData, timeoutInSecs, hasResponse, srvIdentifier);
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
				if (outputParams != null)
				{
					// Only a one-element list is accepted; a null list skips storing "future" and
					// goes straight to the status check.
					if (outputParams.size() != 1)
						return getExceptionHandler(new Node3());
					__BUILTIN__.setItem("future", outputParams.get(0));
				}
				switch (status)
				{
				case 1:
					return new Node2();

				case 0:
					return new Node3();

				default:
					return getExceptionHandler(new Node3());
				}
			} catch (Throwable e)
			{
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
