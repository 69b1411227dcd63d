/*
 * Stand-in for the platform's AimOutMessage: a message for an AIM/Agent listener service to pass to a
 * device. Its fields are kept as properties (from, to, mc, tc, mode, jsonContents, protocolType,
 * timeoutMillis).
 */
package cn.com.drabevia.afa.bus.message;

public class AimOutMessage extends Message {
	private static final long serialVersionUID = 1L;

	/** What an AimOutMessage of the (MessageType, needReply) form asks the AIM listener for. */
	public enum MessageType {
		AIM, FILE, ROUTER
	}

	private boolean needReply;
	private MessageType messageType = MessageType.AIM;

	/** A message whose fields are set afterwards as properties (the form 006's components use). */
	public AimOutMessage(MessageType messageType, boolean needReply) {
		this.messageType = messageType;
		this.needReply = needReply;
	}

	public AimOutMessage(String from, String to, String mc, String tc, byte mode, String contents, byte protocolType, long timeoutMillis, boolean needReply) {
		setProperty("from", from);
		setProperty("to", to);
		setProperty("mc", mc);
		setProperty("tc", tc);
		setProperty("mode", mode);
		setProperty("jsonContents", contents);
		setProperty("protocolType", protocolType);
		setProperty("timeoutMillis", timeoutMillis);
		this.needReply = needReply;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public boolean isNeedReply() {
		return needReply;
	}

	public void setNeedReply(boolean needReply) {
		this.needReply = needReply;
	}
}
