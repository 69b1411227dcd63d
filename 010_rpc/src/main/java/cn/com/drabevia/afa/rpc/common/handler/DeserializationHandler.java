/*
 * Inbound Netty step that turns an RpcMessage's byte[] body into an object through the configured
 * ISerialization and passes the same message on. On failure, the server answers at once with a
 * SERVER_SERIALIZATION_ERROR response and does not forward the message. The client instead marks
 * the response CLIENT_SERIALIZATION_ERROR, puts an error text in the body and still forwards it.
 */
package cn.com.drabevia.afa.rpc.common.handler;

import cn.com.drabevia.afa.rpc.common.message.RpcMessage;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.rpc.common.serialization.ISerialization;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;

public class DeserializationHandler extends SimpleChannelInboundHandler<RpcMessage> {
	private ISerialization serialization;
	private boolean clientSide;
	
	public DeserializationHandler(ISerialization serialization, boolean clientSide) {
		// autoRelease is false, so the message is not released after channelRead0 hands it on with
		// fireChannelRead.
		super(false);
		this.serialization = serialization;
		this.clientSide = clientSide;
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, RpcMessage msg) throws Exception {
		Object bodyObject;
		try {
			// The cast is inside the try, so a body that is not a byte[] takes the same error path
			// as bad bytes.
			bodyObject = deserialize((byte[]) msg.getData());
		} catch (Throwable e) {
			if (!this.clientSide) {
				RpcResponse response = new RpcResponse(msg.getId());
				response.setStatus(RpcResponse.SERVER_SERIALIZATION_ERROR);
				response.setData("Deserialization error at server side: " + e.toString());
				ctx.channel().writeAndFlush(response);
				return;
			}
			
			RpcResponse response = (RpcResponse) msg;
			response.setStatus(RpcResponse.CLIENT_SERIALIZATION_ERROR);
			bodyObject = "Deserialization error at client side: " + e.toString();
		}
		
		msg.setData(bodyObject);
		ctx.fireChannelRead(msg);
	}
	
	private Object deserialize(byte[] serializedData) throws IOException, ClassNotFoundException {
		return this.serialization.getDeserializer().deserialize(serializedData);
	}
}
