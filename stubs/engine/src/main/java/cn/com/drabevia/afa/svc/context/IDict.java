/*
 * Stand-in for the platform's IDict: the request/response dictionary of a trade context.
 */
package cn.com.drabevia.afa.svc.context;

public interface IDict {
	void setItem(String key, Object value);

	String getStringItem(String key);
}
