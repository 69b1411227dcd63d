/*
 * Response message whose id matches the request it answers and whose status byte tells success
 * from each kind of failure.
 */
package cn.com.drabevia.afa.rpc.common.message;

public class RpcResponse extends RpcMessage {
	public static final byte OK = 1;
	public static final byte CLIENT_TIMEOUT = 2;
	public static final byte SERVER_TIMEOUT = 3;
	public static final byte BAD_REQUEST = 4;
	public static final byte BAD_RESPONSE = 5;
	public static final byte SERVICE_NOT_FOUND = 6;
	public static final byte SERVER_SERIALIZATION_ERROR = 7;
	public static final byte CLIENT_SERIALIZATION_ERROR = 8;
	public static final byte CLIENT_CANCELED = 9;
	public static final byte SERVER_BUSY = 10;
	
	/**
	 * Starts as OK; handlers overwrite it, e.g. SERVICE_NOT_FOUND when the target method cannot be
	 * found or invoked, or SERVER_BUSY when the pool rejects a task.
	 */
	private byte status = OK;
	
	/**
	 * The id is required because it links this response to its request.
	 */
	public RpcResponse(long id) {
		setId(id);
	}
	
	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + " [");
		builder.append("id=" + getId());
		builder.append(" ,status=" + getStatus());
		builder.append(" ,type=" + getType());
		builder.append(" ,data=" + getData());
		builder.append("]");
		
		return builder.toString();
	}
}
