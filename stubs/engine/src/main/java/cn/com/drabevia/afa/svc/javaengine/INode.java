/*
 * Stand-in for the platform Java engine's INode: one node of a compiled trade flow; executing it
 * gives the next node, an EndNode ends the flow.
 */
package cn.com.drabevia.afa.svc.javaengine;

public interface INode {
	INode execute();
}
