/*
 * Runs a private trade script in-process. Node1 builds the request dict from mc, tc and
 * requestData, creates the script, can switch the log file, runs the script and copies its send
 * package into "responseData". A script end type of 1 leads to the normal end and 0 to the
 * exception end. If the script suspends, startNode is left at Node1, so the next execute resumes
 * the same script.
 */
package cn.com.drabevia.afa.jcomponent.bc;

import cn.com.drabevia.afa.svc.javaengine.AppLogger;
import cn.com.drabevia.afa.svc.javaengine.BCScript;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.JScript;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

public class SyncPrivTradeInvoker extends BCScript
{
	private INode startNode;

	public SyncPrivTradeInvoker(JavaDict __REQ__, JavaDict __RSP__, JavaDict __BUILTIN__)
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
		/**
		 * Created once and reused, so a resumed call continues the suspended script instead of
		 * starting a new one.
		 */
		private JScript script;
		private boolean isChangeLog;

		@Override
		public INode execute()
		{
			try
			{
				if (script == null)
				{
					String mc = (String) __BUILTIN__.getItem("mc");
					String tc = (String) __BUILTIN__.getItem("tc");
					Object data = __BUILTIN__.getItem("requestData");
					isChangeLog = (Boolean) __BUILTIN__.getItem("switchLogFile");
					JavaDict reqDict = createReqDict(mc, tc, data);
					JavaDict rspDict = new JavaDict();
					script = newScript(mc, tc, reqDict, rspDict);
					if (isChangeLog)
					{
						String[] fileNames = AppLogger.changeLogFile(mc, tc);
						reqDict.setItem("__LOG__", fileNames[1]);
						log(AppLogger.LogLevel.INFO, "切换日志文件， 目标文件: " + fileNames[1]);
					}
				}
				INode node = null;
				try
				{
					node = script.execute();
				} finally
				{
					// Restores the log file for this component's own mc and tc, except while the
					// script is suspended; in that case the target's log stays active until a
					// later run ends.
					if (isChangeLog && node != EndNode.SUSPEND_END)
					{
						AppLogger.changeLogFile(getContext().getMC(), getContext().getTC());
					}
				}
				if (node == EndNode.SUSPEND_END)
				{
					startNode = this;
					return node;
				}
				__BUILTIN__.setItem("responseData", script.getSndPck());
				log(AppLogger.LogLevel.INFO, "逻辑返回值=" + node);
				// Any other end type, or a result that is not an EndNode, goes through the
				// exception handler.
				if (node instanceof EndNode)
				{
					switch (((EndNode) node).getType())
					{
					case 1:
						return new Node2();

					case 0:
						return new Node3();
					}
				}
				return getExceptionHandler(new Node3());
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
