/*
 * Stand-in for the platform Java engine's BCScript: a business-component script, run inside the
 * current trade with its own __BUILTIN__ dict, plus the engine services such scripts use (flow
 * control, logging, sub-scripts, suspend/resume).
 */
package cn.com.drabevia.afa.svc.javaengine;

import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.context.JavaContext;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

public abstract class BCScript extends JScript {
	protected final JavaDict __BUILTIN__;

	protected BCScript(JavaDict __REQ__, JavaDict __RSP__, JavaDict __BUILTIN__) {
		super(__REQ__, __RSP__);
		this.__BUILTIN__ = __BUILTIN__;
	}

	/** The flow goes on while the node is not an end node. */
	protected boolean canExecute(INode node) {
		return node != null && !(node instanceof EndNode);
	}

	/** No exception handler is configured in the stand-in, so the flow's own node is taken. */
	protected INode getExceptionHandler(INode node) {
		return node;
	}

	protected void log(AppLogger.LogLevel level, String message) {
		AppLogger.log(level, message, null);
	}

	protected void log(AppLogger.LogLevel level, Throwable cause) {
		AppLogger.log(level, String.valueOf(cause), cause);
	}

	protected void log(JavaContext context, AppLogger.LogLevel level, Throwable cause) {
		AppLogger.log(level, context.getMC() + "/" + context.getTC() + ": " + cause, cause);
	}

	protected void logVar(JavaContext context, AppLogger.LogLevel level, String name, Object value) {
		AppLogger.log(level, context.getMC() + "/" + context.getTC() + ": " + name + "=" + value, null);
	}

	/** The context of the trade running on this thread. */
	protected JavaContext getContext() {
		return (JavaContext) EnvContextHolder.getHolder().getContext();
	}

	/** Continues a trade that ended with SUSPEND_END. */
	protected void resume(JavaContext context) {
		context.getEngine().resume(context);
	}

	protected JScript newScript(String mc, String tc, JavaDict req, JavaDict rsp) {
		return getContext().getEngine().newScript(mc, tc, req, rsp);
	}

	protected JavaDict createReqDict(String mc, String tc, Object data) {
		return getContext().getEngine().createReqDict(mc, tc, data);
	}
}
