/*
 * Request message carrying a JVM-wide sequence id and a flag telling the server whether to send a
 * reply.
 */
package cn.com.drabevia.afa.rpc.common.message;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class RpcRequest extends RpcMessage {
	/**
	 * Shared by all requests; incrementAndGet makes the first id 1 and keeps ids distinct across
	 * threads.
	 */
	private static final AtomicLong ID_GENERATOR = new AtomicLong(0L);
	/**
	 * Defaults to false, in which case InvocationTask runs the method without sending any
	 * response.
	 */
	private boolean needReply;
	
	public RpcRequest() {
		this(newId());
		setRsppckString(UUID.randomUUID().toString());
	}
	
	public RpcRequest(long id) {
		setId(id);
		setRsppckString(UUID.randomUUID().toString());
	}
	
	public boolean isNeedReply() {
		return needReply;
	}
	
	public void setNeedReply(boolean needReply) {
		this.needReply = needReply;
	}
	
	private static long newId() {
		return ID_GENERATOR.incrementAndGet();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + " [");
		builder.append("id=" + getId());
		builder.append(" ,type=" + getType());
		builder.append(" ,needReply=" + isNeedReply());
		builder.append(" ,data=" + getData());
		builder.append("]");
		
		return builder.toString();
	}
}
