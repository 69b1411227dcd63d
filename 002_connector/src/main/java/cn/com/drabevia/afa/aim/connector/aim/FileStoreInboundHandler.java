package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.buffer.ByteBuf;
import aim.io.netty.channel.ChannelFutureListener;
import aim.io.netty.channel.ChannelHandlerContext;
import aim.io.netty.channel.SimpleChannelInboundHandler;

import cn.com.drabevia.afa.aim.connector.AbstractConnector;
import cn.com.drabevia.afa.aim.connector.aim.device.AimConnector;
import cn.com.drabevia.afa.aim.connector.aim.device.DefaultConnector;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * If failure occurs during file receiving, fireChannelRead with deploy success set to false. Otherwise fireChannelRead
 * with full {@link AimMessage}.
 * When exception occurs or receive completely, delete FileStoreInboundHandler and TimoutHandler from channel.
 */
public class FileStoreInboundHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger logger = LoggerFactory.getLogger(FileStoreInboundHandler.class);
    public static final String HANDLER_NAME = "fileStoreHandler";

    private AimProtocolCodec codec;
    private AimMessage rspMsg;
    private String savedPath;
    private String fileName;
    /**
     * The saved file <= file has received completely
     */
    private File tmpFile;
    /**
     * Received completely file, otherwise don't exist
     */
    private File destFile;
    private int fileSize;

    /**
     * destination file write handler
     */
    private FileOutputStream fos = null;
    private long startTime;

    private int receivedBytes = 0;

    /**
     * Expects a header whose length includes the 230-byte header, e.g. length 1254 gives fileSize
     * 1024; a length below 230 makes fileSize negative.
     */
    public FileStoreInboundHandler(AimMessage rspMsg) {
        this.rspMsg = rspMsg;
        this.savedPath = getReceivingFilePath();
        fileName = rspMsg.getProtocolHeader().getFileName();
        // message length minus the 230-byte protocol header
        fileSize = rspMsg.getProtocolHeader().getLength() - AimProtocolCodec.AIM_HEADER_LENGTH;
        tmpFile = new File(savedPath, fileName + ".tmp");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        if (rspMsg == null)
            return;
        if (msg.readableBytes() == 0 && fileSize > 0) {
            return;
        }
        try {
            File localSavedDir = new File(savedPath);
            if (!localSavedDir.exists()) {
                localSavedDir.mkdirs();
            }
            destFile = new File(localSavedDir, fileName);
            // Canonical paths catch names that resolve outside savedPath, such as ones containing
            // "..", before any stream is opened.
            if (!isWithinSavedPath(destFile) || !isWithinSavedPath(tmpFile)) {
                logger.warn("Failed to download file[{}] for it is outside of directory[{}]", fileName, savedPath);
                throw new IOException("Invalid file name");
            }
            try {
                validateFile(destFile);
            } catch (IOException e) {
                this.fireChannelRead(ctx, false);
                this.reply(ctx, false, e.getMessage());
                releaseResources(ctx);
                return;
            }

            // The stream is opened once on the first non-empty chunk and reused for later chunks.
            if (fos == null) {
                fos = new FileOutputStream(tmpFile);
            }
            /**
             * read file content
             */
            if (msg.readableBytes() > 0 || fileSize == 0) {
                int hasBytes = msg.readableBytes();
                /**
                 * remove the extra bytes
                 */
                int restBytes = ((fileSize - receivedBytes) > hasBytes ? hasBytes : (fileSize - receivedBytes));
                if (restBytes >= 0) {
                    msg.readBytes(fos, restBytes);
                    /**
                     * update the readable bytes number
                     */
                    receivedBytes += restBytes;
                    /**
                     * when the file has received completely, then fireChannelRead
                     */
                    if (receivedBytes >= fileSize) {
                        try {
                            fos.flush();
                            fos.close();
                            // The .tmp name stays in use until every byte has arrived, so destFile
                            // only appears once the file is complete.
                            if (!tmpFile.renameTo(destFile)) {
                                throw new IOException("Failed to rename file[" + tmpFile.getName() + "] to [" + destFile.getName() + "]");
                            }
                            logger.info("Succeed to download file[{}] in {} seconds",
                                    destFile.getName(), (System.currentTimeMillis() - startTime) / 1000);
                            this.codec.fileReceivedDone();
                            this.fireChannelRead(ctx, true);
                            this.reply(ctx, true, null);
                        } finally {
                            /**
                             * remove handlers, temp file and stream in any case
                             */
                            this.codec.fileReceivedDone();
                            releaseResources(ctx);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Resources are released before the failure is passed on, so the pipeline no longer
            // holds this handler when the next handler sees the message.
            releaseResources(ctx);
            this.fireChannelRead(ctx, false);
            throw e;
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Looked up by the pipeline name "codecHandler"; the cast fails if a handler of another
        // type is registered under that name.
        codec = (AimProtocolCodec) ctx.pipeline().get(AbstractConnector.HN_CODEC);
        // A .tmp file with the same name still on disk is reported as a failure and answered with
        // "File has existed". That file is not this transfer's, so the release leaves it in place.
        if (tmpFile.exists()) {
            logger.warn("Fail to receive file[{}] for it has existed in Directory[{}]", tmpFile.getName(), savedPath);
            this.fireChannelRead(ctx, false);
            this.reply(ctx, false, "File has existed");
            tmpFile = null;
            releaseResources(ctx);
            return;
        }

        // Start of the transfer, used only for the duration logged in whole seconds.
        startTime = System.currentTimeMillis();
        super.handlerAdded(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        /**
         * remove handlers, temp file and stream
         */
        releaseResources(ctx);
        super.handlerRemoved(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        /**
         * Before fireChannelRead, remove handlers and stream
         */
        releaseResources(ctx);
        // The reply is built from rspMsg before fireChannelRead marks it failed and passes it on.
        this.reply(ctx, false, cause.getMessage());
        /**
         * fireChannelRead to parent
         */
        this.fireChannelRead(ctx, false);
        if (cause instanceof FileUploadTimeoutException) {
            logger.warn("Receive file[{}] timeout", fileName);
        }
        super.exceptionCaught(ctx, cause);
    }

    private void validateFile(File file) throws IOException {
        // destFile is always built with localSavedDir as its parent, so getParentFile() is not
        // null here.
        if (!file.getParentFile().exists()) {
            logger.warn("Failed to download file[{}] for file directory[{}] not exist", file.getName(),
                    file.getParent());
            throw new FileNotFoundException("File saved directory not found");
        }
        // Free space is compared with the payload size only, not with the .tmp file already partly
        // written.
        if (file.getParentFile().getFreeSpace() < fileSize) {
            logger.warn("Failed to download file[{}] for not enough disk space in {}", 
                    file.getName(), file.getParent());
            throw new IOException("Not enough disk space");
        }
    }
    
    /**
     * Get the file receiving path <br/>
     * if protocolType is deploy download ack, then get deploy store path<br/>
     * otherwise, get the connector's receiving file path
     */
    private String getReceivingFilePath() {
        String path = null;
        // A deploy download ack is stored under the session's deploy path; when that lookup gives
        // null, the connector's receiving path is used.
        if (rspMsg.getProtocolHeader().getProtocol() == ProtocolType.DEPLOY_DOWNLOAD_ACK_OK) {
            String sessionId = rspMsg.getProtocolHeader().getRequestCorrid();
            path = DefaultConnector.getDeployPath(sessionId);
        }
        if (path == null) {
            path = AimConnector.getReceivingFilePath();
        }
        return path;
    }

    private void releaseResources(ChannelHandlerContext ctx) {
        // The order is: close the stream, then delete the .tmp file, then detach the handlers. A
        // platform that locks open files could not delete the .tmp file while it is still open.
        this.closeStream();
        this.removeTmpFile();
        this.removeHandlers(ctx);
    }

    /**
     * remove unneeded handlers from channel
     */
    private void removeHandlers(ChannelHandlerContext ctx) {
        if (ctx.pipeline().get("timoutHandler") != null) {
            ctx.pipeline().remove("timoutHandler");
        }
        if (ctx.pipeline().get(FileStoreInboundHandler.HANDLER_NAME) != null) {
            ctx.pipeline().remove(FileStoreInboundHandler.HANDLER_NAME);
        }
    }

    private boolean isWithinSavedPath(File file) {
        try {
            String base = new File(savedPath).getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/inbox/x" from matching base
            // "/data/in".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside savedPath.
            return false;
        }
    }

    private void removeTmpFile() {
        // Deletes only inside savedPath; if delete fails, removal is deferred to JVM exit.
        if (tmpFile != null && isWithinSavedPath(tmpFile) && tmpFile.exists()) {
            if (!tmpFile.delete()) {
                tmpFile.deleteOnExit();
            }
        }
    }

    private void closeStream() {
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            // ignore
        } finally {
            // Cleared even if close throws, so a repeated release does nothing.
            fos = null;
        }
    }

    private void reply(ChannelHandlerContext ctx, boolean isSuccess, String causeMessage) {
        ProtocolType type = rspMsg.getProtocolHeader().getProtocol();
        // Only DEPLOY_UPLOAD gets an answer, and the header is changed in place, so the rspMsg
        // passed on also carries the swapped from/to and the ack type.
        if (type == ProtocolType.DEPLOY_UPLOAD) {
            /**
             * swap to and from field, and send deploy ack
             */
            AimProtocolHeader header = rspMsg.getProtocolHeader();
            String from = header.getFrom();
            header.setFrom(header.getTo());
            header.setTo(from);
            if (isSuccess) {
                header.setProtocol(ProtocolType.DEPLOY_UPLOAD_ACK_OK);
            } else {
                header.setProtocol(ProtocolType.DEPLOY_UPLOAD_ACK_FAIL);
                rspMsg.setContent(causeMessage);
            }

            /**
             * If fail to upload file, close the connection
             */
            if (isSuccess) {
                ctx.writeAndFlush(rspMsg);
            } else {
                ctx.writeAndFlush(rspMsg).addListener(ChannelFutureListener.CLOSE);
            }
        } else if ((type == ProtocolType.DEPLOY_DOWNLOAD_ACK_OK) && (!isSuccess)) {
              // A failed deploy download ack closes the connection without sending any reply.
              ctx.close();
        }
    }
    
    private void fireChannelRead(ChannelHandlerContext ctx, boolean isSuccess) {
        // Sets the flag on the shared rspMsg; the last call decides what later readers see.
        this.rspMsg.setDeploySuccess(isSuccess);
        ctx.fireChannelRead(rspMsg);
    }

}
