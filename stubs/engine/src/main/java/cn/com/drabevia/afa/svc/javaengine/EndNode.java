/*
 * Stand-in for the platform Java engine's EndNode: the ends of a trade flow (type 1 normal,
 * 0 exception, 2 suspended until resumed).
 */
package cn.com.drabevia.afa.svc.javaengine;

public final class EndNode implements INode {
	public static final EndNode NORMAL_END = new EndNode(1, "NORMAL_END");
	public static final EndNode EXCEPTION_END = new EndNode(0, "EXCEPTION_END");
	public static final EndNode SUSPEND_END = new EndNode(2, "SUSPEND_END");

	private final int type;
	private final String name;

	private EndNode(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	/** An end node ends the flow: executing it stays on it. */
	@Override
	public INode execute() {
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
