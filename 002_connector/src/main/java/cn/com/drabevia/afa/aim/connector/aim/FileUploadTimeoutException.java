/*
 * Channel exception with the fixed message "Receive file timeout"; the file-receiving handler logs
 * a timeout warning when it catches one.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.channel.ChannelException;

public class FileUploadTimeoutException extends ChannelException {

    private static final long serialVersionUID = -1026040015010872644L;
    /**
     * Shared instance, so the exception can be raised without allocating a new one each time.
     */
    public static final FileUploadTimeoutException INSTANCE = new FileUploadTimeoutException();

    public FileUploadTimeoutException() {
        super("Receive file timeout");
    }
}
