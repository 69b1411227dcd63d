/*
 * Handles requests on one channel by type: type 2 heartbeats are only logged, type 3 check-ins are
 * answered and set up idle detection, and every other type becomes an InvocationTask. That task
 * runs on the executor, or inline when there is none. The idle handler installed at check-in
 * raises an IdleStateEvent when nothing is read for twice the client's heartbeat interval. This
 * handler then closes the channel, as it also does on any exception.
 */
package cn.com.drabevia.afa.rpc.server;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_HEARTBEAT_INTERVAL;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_HEARTBEAT_INTERVAL;

import cn.com.drabevia.afa.rpc.common.Result;
import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.util.URL;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestHandler extends SimpleChannelInboundHandler<RpcRequest> {
	private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);
	private Object serviceInstance;
	private String channelId;
	private ExecutorService invocationExecutor;
	/**
	 * One Result instance shared by all check-in replies.
	 */
	private static final Result CHECKIN_RESULT = new Result();
	
	public RequestHandler(Object serviceInstance, String channelId, ExecutorService invocationExecutor) {
		this.serviceInstance = serviceInstance;
		this.channelId = channelId;
		this.invocationExecutor = invocationExecutor;
	}
	
	@Override
    protected void channelRead0(ChannelHandlerContext ctx, RpcRequest msg) throws Exception {
		switch (msg.getType()) {
			// heartbeat message
			case 2:
				handleHeartbeat(ctx, msg);
				break;
			// check-in message
			case 3:
				handleCheckin(ctx, msg);
				break;
			default:
				handleInvocation(ctx, msg);
				break;
		}
	}
	
	private void handleHeartbeat(ChannelHandlerContext ctx, RpcRequest request) {
		logger.debug("Received a heartbeat message");
	}
	
	private void handleCheckin(ChannelHandlerContext ctx, RpcRequest msg) {
		RpcResponse response = new RpcResponse(msg.getId());
		response.setStatus(RpcResponse.OK);
		response.setType((byte) 3);
		response.setData(CHECKIN_RESULT);
		ctx.writeAndFlush(response);
		
		// The check-in body is a client URL string; its heartbeat parameter, or the default, sets
		// the idle limit.
		URL clientUrl = URL.valueOf((String) msg.getData());
		long heartbeatInterval = clientUrl.getParameter(KEY_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL);
		
		ChannelPipeline pipeline = ctx.channel().pipeline();
		String handlerName = IdleStateHandler.class.getSimpleName();
		ChannelHandler oldHandler = pipeline.get(handlerName);
		// Only reader idle is watched; e.g. an interval of 30000 ms closes the channel after 60000
		// ms without inbound data.
		IdleStateHandler newHandler = new IdleStateHandler(heartbeatInterval * 2L, 0L, 0L, TimeUnit.MILLISECONDS);
		// A repeat check-in replaces the existing handler, so only one limit applies. The first
		// one is inserted before the entry named RequestHandler, which must exist under that
		// simple class name or addBefore throws.
		if (oldHandler == null)
			pipeline.addBefore(RequestHandler.class.getSimpleName(), handlerName, newHandler);
		else
			pipeline.replace(oldHandler, handlerName, newHandler);
	}
	
	private void handleInvocation(ChannelHandlerContext ctx, RpcRequest request) {
		InvocationTask task = new InvocationTask(this.serviceInstance, this.channelId, ctx, request);
		// Without an executor the call runs on the I/O thread and blocks it until the method
		// returns.
		if (this.invocationExecutor != null)
			this.invocationExecutor.execute(task);
		else
			task.run();
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.warn(cause.getMessage(), cause);
		ctx.close();
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			logger.warn("The channel do not have a heartbeat, it will be closed. channel={}", ctx.channel());
			ctx.close();
		}
	}
}
