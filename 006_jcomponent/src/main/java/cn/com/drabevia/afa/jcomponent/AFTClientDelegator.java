/*
 * Wraps a file-transfer client so its upload and download calls return the platform's TCResult
 * instead of throwing. Each call builds a new AFTClient for the given host and port and runs one
 * transfer. A FileTransferException is logged and returned as a failure with code "ERR_FILECTL";
 * otherwise the result is a success with no output values.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.aft.client.AFTClient;
import cn.com.drabevia.afa.aft.client.FileTransferException;
import cn.com.drabevia.afa.svc.javaengine.AppLogger;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

public class AFTClientDelegator {
    public static TCResult put(String remoteHost, int remotePort, String localFilePath, String remoteDir, String remoteFileName) {
        AFTClient client = new AFTClient(remoteHost, remotePort);
        try {
            client.put(localFilePath, remoteDir, remoteFileName);
        } catch (FileTransferException e) {
            AppLogger.error(e);
            return TCResult.newFailureResult("ERR_FILECTL", e);
        }
        return TCResult.newSuccessResult(new Object[0]);
    }

    public static TCResult get(String remoteHost, int remotePort, String localSaveFile, String remoteDir, String remoteFileName,
            int downloadTimeoutMillis) {
        // No client is reused between calls, and downloadTimeoutMillis goes to the client
        // unchanged.
        AFTClient client = new AFTClient(remoteHost, remotePort);
        try {
            client.get(localSaveFile, remoteDir, remoteFileName, downloadTimeoutMillis);
        } catch (FileTransferException e) {
            AppLogger.error(e);
            return TCResult.newFailureResult("ERR_FILECTL", e);
        }
        return TCResult.newSuccessResult(new Object[0]);
    }
}
