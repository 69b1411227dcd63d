/*
 * Stand-in for the platform's GenericOutMessage: a request to an out service (MQ, Tuxedo, WebSocket,
 * long-connection socket, delayed send) and also the service's reply to it, under the same request
 * id. A reply carries its result in the data or in properties, or the failure in the exception.
 */
package cn.com.drabevia.afa.bus.message;

public class GenericOutMessage extends Message {
	private static final long serialVersionUID = 1L;

	private Throwable exception;

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	/** The property as text, null when absent. */
	public String getStringProperty(String name) {
		Object value = getProperty(name);
		return value == null ? null : String.valueOf(value);
	}

	/** The property as a number, 0 when absent. */
	public int getIntProperty(String name) {
		Object value = getProperty(name);
		if (value == null) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}
}
