/*
 * Stand-in for the platform's MessageBusException: a message could not be delivered.
 */
package cn.com.drabevia.afa.bus;

public class MessageBusException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageBusException(String message) {
		super(message);
	}
}
