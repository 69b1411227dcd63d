/*
 * Stand-in for the AFT file-transfer client: a transfer that failed (connection, local file or an
 * error reported by the AFT server).
 */
package cn.com.drabevia.afa.aft.client;

public class FileTransferException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileTransferException(String message) {
		super(message);
	}

	public FileTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
