/*
 * Stand-in for the platform Java engine's JScript: a compiled trade script working on its request and
 * response dicts. The engine builds deployed scripts through a (JavaDict __REQ__, JavaDict __RSP__)
 * constructor and runs execute() until an EndNode.
 */
package cn.com.drabevia.afa.svc.javaengine;

import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

public abstract class JScript {
	protected final JavaDict __REQ__;
	protected final JavaDict __RSP__;

	protected JScript(JavaDict __REQ__, JavaDict __RSP__) {
		this.__REQ__ = __REQ__;
		this.__RSP__ = __RSP__;
	}

	public abstract INode execute();

	/** The packet the trade sends back: __RSP__["__SNDPCK__"]. */
	public Object getSndPck() {
		return __RSP__.get("__SNDPCK__");
	}
}
