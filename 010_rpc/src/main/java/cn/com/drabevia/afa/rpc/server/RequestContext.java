/*
 * Per-thread holder: getContext creates one instance per thread on first use, and a service method
 * reads the channel and request ids from it while it runs on that thread.
 */
package cn.com.drabevia.afa.rpc.server;

/**
 * 当前调用线程的请求上下文：通道ID与请求ID。@Async 方法在调用中读取它们，之后用 RpcServer.reply 应答。
 */
public class RequestContext {
	/**
	 * A thread keeps the same instance across calls, so its values stay until they are
	 * overwritten.
	 */
	private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext();
		}
	};
	
	private String channelId;
	private long requestId;
	
	public static RequestContext getContext() {
		return LOCAL.get();
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
	public long getRequestId() {
		return requestId;
	}
	
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}
}
