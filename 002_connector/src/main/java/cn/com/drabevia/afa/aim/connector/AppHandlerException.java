/*
 * Checked exception built from a message, a cause or both; it adds no state of its own.
 */
package cn.com.drabevia.afa.aim.connector;

public class AppHandlerException extends Exception {

    private static final long serialVersionUID = -7851335491595709976L;
    
    public AppHandlerException(String msg) {
        super(msg);
    }
    
    public AppHandlerException(Throwable cause) {
        super(cause);
    }

    public AppHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
