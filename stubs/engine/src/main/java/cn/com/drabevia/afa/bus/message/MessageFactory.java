/*
 * Stand-in for the platform's MessageFactory: creates the bus messages components send.
 */
package cn.com.drabevia.afa.bus.message;

public final class MessageFactory {
	private MessageFactory() {
	}

	public static RequestMessage createRequestMessage() {
		return new RequestMessage();
	}

	public static ResponseMessage createResponseMessage() {
		return new ResponseMessage();
	}

	public static GenericOutMessage createGenericOutMessage() {
		return new GenericOutMessage();
	}

	public static WebSocketOutMessage createWsOutMessage() {
		return new WebSocketOutMessage();
	}

	public static DycScheduleMessage createDycScheduleMessage() {
		return new DycScheduleMessage();
	}
}
