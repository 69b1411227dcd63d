/*
 * Checked exception that carries a message, a cause or both, and adds nothing of its own.
 */
package cn.com.drabevia.afa.aim.connector;

public class AimConnetorException extends Exception {

    private static final long serialVersionUID = -6315943862693216960L;
    
    public AimConnetorException(String msg) {
        super(msg);
    }
    
    public AimConnetorException(Throwable cause) {
        super(cause);
    }
    
    public AimConnetorException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
