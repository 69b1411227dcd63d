/*
 * Base for RPC messages, holding an id, a type code, an untyped payload, and a string that has a
 * setter but no getter in this class.
 */
package cn.com.drabevia.afa.rpc.common.message;

public abstract class RpcMessage {
	private long id;
	// 0 = invocation request or final response; 2 heartbeat, 3 check-in, 4 RspPck
	private byte type;
	private Object data;
	private String rsppckString;
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public byte getType() {
		return type;
	}
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public Object getData() {
		return data;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public void setRsppckString(String rsppckString) {
		this.rsppckString = rsppckString;
	}
}
