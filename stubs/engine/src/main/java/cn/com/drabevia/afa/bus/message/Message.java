/*
 * Stand-in for the platform's bus message base: source and destination devices, a data body, named
 * properties, and the request id that ties a reply to the ResponseFuture waiting for it.
 */
package cn.com.drabevia.afa.bus.message;

import cn.com.drabevia.afa.core.device.VirtualDevice;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private VirtualDevice sourceDevice;
	private VirtualDevice destinationDevice;
	private Object data;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private String requestId;

	public VirtualDevice getSourceDevice() {
		return sourceDevice;
	}

	public void setSourceDevice(VirtualDevice sourceDevice) {
		this.sourceDevice = sourceDevice;
	}

	public VirtualDevice getDestinationDevice() {
		return destinationDevice;
	}

	public void setDestinationDevice(VirtualDevice destinationDevice) {
		this.destinationDevice = destinationDevice;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public synchronized Object getProperty(String name) {
		return properties.get(name);
	}

	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** A copy of all properties. */
	public synchronized Map<String, Object> getProperties() {
		return new LinkedHashMap<String, Object>(properties);
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/** What the waiting ResponseFuture gets when this message is a reply: the message itself. */
	public Object getReplyValue() {
		return this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + requestId + ", from=" + sourceDevice + ", to=" + destinationDevice + "]";
	}
}
