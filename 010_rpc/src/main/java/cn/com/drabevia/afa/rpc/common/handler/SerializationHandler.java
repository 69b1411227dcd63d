/*
 * Outbound Netty step that replaces the body of each written message with its serialized bytes
 * before passing it on. On the client it expects RpcRequest and lets serialization errors
 * propagate. On the server it expects RpcResponse, and an unserializable body is replaced by an
 * encoded error text with status SERVER_SERIALIZATION_ERROR.
 */
package cn.com.drabevia.afa.rpc.common.handler;

import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.rpc.common.serialization.ISerialization;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.IOException;

public class SerializationHandler extends ChannelOutboundHandlerAdapter {
	private ISerialization serialization;
	private boolean clientSide;
	
	public SerializationHandler(ISerialization serialization, boolean clientSide) {
		this.serialization = serialization;
		this.clientSide = clientSide;
	}
	
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (this.clientSide) {
			RpcRequest request = (RpcRequest) msg;
			request.setData(serialize(request.getData()));
		} else {
			RpcResponse response = (RpcResponse) msg;
			try {
				response.setData(serialize(response.getData()));
			} catch (Throwable e) {
				response.setStatus(RpcResponse.SERVER_SERIALIZATION_ERROR);
				// If serializing this text also fails, the exception leaves write and the message
				// is not passed on.
				response.setData(serialize("Serialization error at server side: " + e.toString()));
			}
		}
		
		super.write(ctx, msg, promise);
	}
	
	private byte[] serialize(Object obj) throws IOException {
		return this.serialization.getSerializer().serialize(obj);
	}
}
