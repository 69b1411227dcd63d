/*
 * Streams a local file's raw bytes onto a channel without framing them, then logs the outcome and
 * closes the stream in a completion listener. When PlatformUtils reports Linux, the file goes out
 * as a DefaultFileRegion. Otherwise a ChunkedWriteHandler is added for the write and removed
 * afterwards. A missing file is logged, not thrown.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.channel.Channel;
import aim.io.netty.channel.ChannelFuture;
import aim.io.netty.channel.ChannelFutureListener;
import aim.io.netty.channel.DefaultFileRegion;
import aim.io.netty.handler.stream.ChunkedStream;
import aim.io.netty.handler.stream.ChunkedWriteHandler;

import cn.com.drabevia.afa.aim.connector.AbstractConnector;
import cn.com.drabevia.afa.aim.connector.util.PlatformUtils;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSender {
	private static final Logger logger = LoggerFactory.getLogger(FileSender.class);  
	private static final String HN_CHUNKEDWRITER = "chunkedWriter";
	
	/**
	 * Returns as soon as the write is queued; logging and cleanup run later in the listener, when
	 * the write completes.
	 */
	public static void sendFile(final Channel channel,
			String path) throws Exception{
		final File localFile = new File(path);
		try{
			final FileInputStream fis = new FileInputStream(localFile);
			final long startTimeMillis = System.currentTimeMillis();
			logger.info("Start to send file["+localFile.getName()+"]");
			if (PlatformUtils.getOSType().equals("Linux")) {
				channel.writeAndFlush(new DefaultFileRegion(fis.getChannel(),
						0, localFile.length())).addListener(
						new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future)
									throws Exception {
								if (future.isSuccess()) {
									// Elapsed time uses integer division, so 2500 ms logs as 2
									// seconds.
									logger.warn("Succeed to send file[" + localFile.getName() + "] in "
											+ ((System.currentTimeMillis() - startTimeMillis) / 1000)
											+ " seconds");
								} else {
									logger.warn("Failed to send file["
											+ localFile.getName() + "]", future.cause());
								}
								try {
									if (fis != null)
										fis.close();
								} catch (IOException ie) {
								}
							}
						});
			} else {
				// Inserted before the codec, so it sits nearer the socket. Outbound writes reach
				// the codec first, and its encoder, which accepts only AimMessage, passes the
				// ChunkedStream on unchanged for this handler to split into buffers.
				if (channel.pipeline().get(HN_CHUNKEDWRITER) == null) {
					channel.pipeline().addBefore(AbstractConnector.HN_CODEC,
							HN_CHUNKEDWRITER, new ChunkedWriteHandler());
				}
				final ChunkedStream chunkedStream = new ChunkedStream(fis);
				channel.writeAndFlush(chunkedStream).addListener(
						new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future)
									throws Exception {
								if (future.isSuccess()) {
									logger.warn("Succeed to send file["+ localFile.getName()+ "] in "+ ((System.currentTimeMillis() - startTimeMillis) / 1000) + " seconds");
								} else {
									logger.warn("Failed to send file[" + localFile.getName() + "]", future.cause());
								}
								if(chunkedStream!=null)
									chunkedStream.close();
								
								try {
									if (fis != null) {
										fis.close();
									}
								} catch (IOException ie) {
								}
								
								// Removed after each transfer so the pipeline returns to its shape
								// from before the send.
								if (channel.pipeline().get(HN_CHUNKEDWRITER) != null) {
									channel.pipeline().remove(HN_CHUNKEDWRITER);
								}
							}
						});
			}
		}catch(FileNotFoundException e){
			// Only a file that cannot be opened is caught here; other exceptions propagate to the
			// caller.
			logger.warn("Cannot send file["+localFile.getName()+"]",e);
		}
	}
}
