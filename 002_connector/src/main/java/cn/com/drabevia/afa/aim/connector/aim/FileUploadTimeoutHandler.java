package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.channel.ChannelHandlerContext;
import aim.io.netty.channel.ChannelInboundHandlerAdapter;

import cn.com.drabevia.afa.aim.connector.aim.device.AimConnector;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sits between the codec and the FileStoreInboundHandler while a file frame's bytes come in. It
 * passes the bytes on, and raises FileUploadTimeoutException towards the file handler when the
 * whole file has not arrived within AimConnector.getReceivingFileTimeout() milliseconds of the
 * file header. Removing the handler stops the timer.
 */
public class FileUploadTimeoutHandler extends ChannelInboundHandlerAdapter {

	private final AimMessage fileMsg;

	private ScheduledFuture<?> timeoutFuture;

	public FileUploadTimeoutHandler(AimMessage fileMsg) {
		this.fileMsg = fileMsg;
	}

	@Override
	public void handlerAdded(final ChannelHandlerContext ctx) throws Exception {
		timeoutFuture = ctx.executor().schedule(new Runnable() {
			@Override
			public void run() {
				if (!ctx.isRemoved()) {
					ctx.fireExceptionCaught(FileUploadTimeoutException.INSTANCE);
				}
			}
		}, AimConnector.getReceivingFileTimeout(), TimeUnit.MILLISECONDS);
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		if (timeoutFuture != null) {
			timeoutFuture.cancel(false);
			timeoutFuture = null;
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ctx.fireChannelRead(msg);
	}

	@Override
	public String toString() {
		return "FileUploadTimeoutHandler[" + fileMsg.getProtocolHeader().getFileName() + "]";
	}
}
