/*
 * Stand-in for the platform Java engine's JavaContext: the IContext of a trade run by the Java engine,
 * with its codes and its top script.
 */
package cn.com.drabevia.afa.svc.javaengine.context;

import cn.com.drabevia.afa.bus.message.RequestMessage;
import cn.com.drabevia.afa.svc.context.IContext;
import cn.com.drabevia.afa.svc.javaengine.JScript;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaContext implements IContext {
	private final JavaEngine engine;
	private final String mc;
	private final String tc;
	private final JavaDict request;
	private final JavaDict response;
	private final RequestMessage requestMessage;
	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	private volatile JScript script;

	public JavaContext(JavaEngine engine, String mc, String tc, JavaDict request, JavaDict response, RequestMessage requestMessage) {
		this.engine = engine;
		this.mc = mc;
		this.tc = tc;
		this.request = request;
		this.response = response;
		this.requestMessage = requestMessage;
	}

	public String getMC() {
		return mc;
	}

	public String getTC() {
		return tc;
	}

	public JScript getScript() {
		return script;
	}

	public void setScript(JScript script) {
		this.script = script;
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/** A null value removes the property. */
	@Override
	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	@Override
	public RequestMessage getRequestMessage() {
		return requestMessage;
	}

	@Override
	public JavaEngine getEngine() {
		return engine;
	}

	@Override
	public JavaDict getRequest() {
		return request;
	}

	@Override
	public JavaDict getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "JavaContext[" + mc + "/" + tc + "]";
	}
}
