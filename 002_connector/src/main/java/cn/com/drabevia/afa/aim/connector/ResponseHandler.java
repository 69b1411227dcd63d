/*
 * Last inbound handler in each connector channel. Decoded messages are passed to the connector's
 * message listener. On a pipeline exception it removes the server from the dynamic listener and
 * closes the channel, which leaves reconnecting to the connector's periodic task. On each idle
 * event it sends an ACTIVE heartbeat, but only while the connector is both connected and
 * registered.
 */
package cn.com.drabevia.afa.aim.connector;

import aim.io.netty.channel.ChannelFuture;
import aim.io.netty.channel.ChannelFutureListener;
import aim.io.netty.channel.ChannelHandlerContext;
import aim.io.netty.channel.SimpleChannelInboundHandler;
import aim.io.netty.handler.timeout.IdleStateEvent;

import cn.com.drabevia.afa.aim.connector.aim.AimMessage;
import cn.com.drabevia.afa.aim.connector.aim.AimProtocolHeader;
import cn.com.drabevia.afa.aim.connector.aim.IDynamicAimListener;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.aim.RegionType;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

class ResponseHandler<T> extends SimpleChannelInboundHandler<Object> {
    
    private static final Logger logger = LoggerFactory.getLogger(ResponseHandler.class);
    
    private AbstractConnector<T> connector;
    
    private IDynamicAimListener listener;
    
    public ResponseHandler(AbstractConnector<T> connector, IDynamicAimListener listener) {
        this.connector = connector;
        this.listener = listener;
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Unchecked cast: the codec ahead of this handler is expected to emit only T.
        connector.messageReceived((T)msg);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
    	logger.error(cause.getMessage(), cause);
        listener.deleteAimServer(connector.getUrl());
        // Closing makes isConnected() false, so the reconnect task picks the connection up at its
        // next run.
        ctx.close();
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only all-idle events are set up, so this fires after 5 s with no traffic. Heartbeats
        // start only once the subclass reports the connection registered.
        if (evt instanceof IdleStateEvent && connector.isConnected() && connector.isRegistered()) {
            AimProtocolHeader protocolHeader = new AimProtocolHeader();
            protocolHeader.setFrom(connector.getFrom());
            protocolHeader.setTo(connector.getTo());
            protocolHeader.setProtocol(ProtocolType.ACTIVE);
            protocolHeader.setRegion(RegionType.DEFAULT);
            final AimMessage heartbeatMsg = new AimMessage(protocolHeader);
            // When the channel is not writable, the heartbeat is dropped rather than queued; the
            // next idle event tries again.
            if(ctx.channel().isWritable()) {
                ctx.writeAndFlush(heartbeatMsg).addListener(
                        new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future)
                                    throws Exception {
                                if (future.isSuccess()) {
                                    logger.debug("Heartbeat message had been sent");
                                } else {
                                    logger.warn("Heartbeat message cannot be sent", future.cause());
                                    // A failed heartbeat removes the server from the listener but
                                    // leaves the channel open.
                                    listener.deleteAimServer(connector.getUrl());
                                }
                            }
                        });
            } else {
            	logger.warn("Heartbeat message cannot be sent for channel is not writable");
            }
        }
    }
}
