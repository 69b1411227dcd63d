/*
 * Stand-in for the platform's IContext: the context of one running trade (request and response
 * dicts, the bus request that started it, trade properties, the engine running it).
 */
package cn.com.drabevia.afa.svc.context;

import cn.com.drabevia.afa.bus.message.RequestMessage;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;

public interface IContext {
	Object getProperty(String name);

	void setProperty(String name, Object value);

	/** The bus request that started the trade, or null when it was not started by one. */
	RequestMessage getRequestMessage();

	JavaEngine getEngine();

	IDict getRequest();

	IDict getResponse();
}
