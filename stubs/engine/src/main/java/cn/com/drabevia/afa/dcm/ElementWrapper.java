/*
 * Stand-in for the platform distributed cache (dcm): a cached object kept as its class name and
 * its JSON text, so that any node can rebuild it.
 */
package cn.com.drabevia.afa.dcm;

import java.io.Serializable;

public class ElementWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String className;
	private final String content;

	public ElementWrapper(String className, String content) {
		this.className = className;
		this.content = content;
	}

	public String getClassName() {
		return className;
	}

	public String getContent() {
		return content;
	}
}
