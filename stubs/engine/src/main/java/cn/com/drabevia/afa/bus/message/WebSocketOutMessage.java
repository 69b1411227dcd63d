/*
 * Stand-in for the platform's WebSocketOutMessage: JSON text for a WebSocket access service to push.
 */
package cn.com.drabevia.afa.bus.message;

public class WebSocketOutMessage extends Message {
	private static final long serialVersionUID = 1L;

	private String json;

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
