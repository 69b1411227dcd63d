package cn.com.drabevia.afa.omi;

/**
 * 运维操作接口异常
 * 
 * @see IOperationsManager
 */
public class OmiException extends Exception {
    /**
     * 序列号
     */
    private static final long serialVersionUID = -4495141349765313893L;

    /**
     * 构造运维操作接口异常
     */
    public OmiException() {
        super();
    }

    /**
     * 构造运维操作接口异常
     * 
     * @param message 异常消息内容
     */
    public OmiException(String message) {
        super(message);
    }

    /**
     * 构造运维操作接口异常
     * 
     * @param cause 异常原因
     */
    public OmiException(Throwable cause) {
        super(cause);
    }

    /**
     * 构造运维操作接口异常
     * 
     * @param message 异常消息
     * @param cause 异常原因
     */
    public OmiException(String message, Throwable cause) {
        // Checked exception. Deployer and ManagerFactory use this form to wrap other failures,
        // keeping their message.
        super(message, cause);
    }
}
