/*
 * Client-side Netty handler. Every inbound RpcResponse goes to ResponseFuture.responseReceived. An
 * IdleStateEvent makes it write a type-2 heartbeat with needReply false, other user events
 * continue along the pipeline, and any exception is logged and closes the channel.
 */
package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 客户端响应处理：响应交给 ResponseFuture，连接空闲时发送心跳
 */
class ResponseHandler extends SimpleChannelInboundHandler<RpcResponse> {

    private static final Logger logger = LoggerFactory.getLogger(ResponseHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RpcResponse msg) throws Exception {
        ResponseFuture.responseReceived(msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // 心跳消息，服务端不回复
            RpcRequest heartbeat = new RpcRequest();
            // Type 2 is the heartbeat code listed in RpcMessage.
            heartbeat.setType((byte) 2);
            heartbeat.setNeedReply(false);
            ctx.writeAndFlush(heartbeat);
        } else {
            // Passing other events on keeps them visible to later handlers.
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closing lets the reconnect task open a new channel.
        logger.warn(cause.getMessage(), cause);
        ctx.close();
    }
}
