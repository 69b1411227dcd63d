/*
 * Runs one deserialized request against the service object by reflection, on whatever thread
 * executes it. It records the channel and request ids in RequestContext, finds the public method
 * by name and exact parameter types, and calls it. When a reply is wanted it sends a response
 * unless the method carries @Async; one-way calls only log failures.
 */
package cn.com.drabevia.afa.rpc.server;

import cn.com.drabevia.afa.rpc.common.Invocation;
import cn.com.drabevia.afa.rpc.common.Result;
import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.rpc.server.annotation.Async;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InvocationTask implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(InvocationTask.class);
	private final Object serviceInstance;
	private final String channelId;
	private final ChannelHandlerContext ctx;
	private final RpcRequest request;
	
	InvocationTask(Object serviceInstance, String channelId, ChannelHandlerContext ctx, RpcRequest request) {
		this.serviceInstance = serviceInstance;
		this.channelId = channelId;
		this.ctx = ctx;
		this.request = request;
	}
	
	@Override
	public void run() {
		RequestContext context = RequestContext.getContext();
		context.setChannelId(channelId);
		context.setRequestId(request.getId());
		
		// The body must already be an Invocation; this cast is outside any try, so anything else
		// throws out of run.
		Invocation inv = (Invocation) request.getData();
		if (request.isNeedReply()) {
			byte status = RpcResponse.OK;
			Object rspData = null;
			boolean async;
			try {
				Method method = getMethod(inv);
				rspData = new Result(invokeMethod(method, inv.getParemeters()));
				async = method.getAnnotation(Async.class) != null;
			} catch (Throwable e) {
				async = false;
				if (e instanceof InvocationTargetException)
					rspData = new Result(((InvocationTargetException) e).getTargetException());
				else {
					status = RpcResponse.SERVICE_NOT_FOUND;
					rspData = "Failed to invoke remote proxy method, Caused by: " + e;
				}
			}
			// The annotation is read only after a successful call, so an @Async method that throws
			// still gets a reply here.
			if (async)
				return;
			
			sendResponse(status, rspData);
		} else {
			try {
				invokeMethod(getMethod(inv), inv.getParemeters());
			} catch (Throwable e) {
				if (e instanceof InvocationTargetException) {
					Throwable targetException = ((InvocationTargetException) e).getTargetException();
					logger.warn(targetException.getMessage(), targetException);
				} else 
					logger.error("Failed to invoke method[{}], caused by: {}", inv.getMethodName(), e);
			}
		}
	}
	
	private Method getMethod(Invocation inv) throws Throwable {
		return serviceInstance.getClass().getMethod(inv.getMethodName(), inv.getParameterTypes());
	}
	
	private Object invokeMethod(Method method, Object[] parameters) throws Throwable {
		if (!method.isAccessible())
			method.setAccessible(true);
		return method.invoke(serviceInstance, parameters);
	}
	
	/**
	 * Also called by RejectedPolicy; the response copies the request id so the client can pair the
	 * two.
	 */
	void sendResponse(byte status, Object rspData) {
		RpcResponse response = new RpcResponse(request.getId());
		response.setStatus(status);
		response.setData(rspData);
		ctx.writeAndFlush(response);
	}
}
