/*
 * Checked exception; through an interface without a throws clause, callers get it wrapped in
 * UndeclaredThrowableException.
 */
package cn.com.drabevia.afa.rpc.common;

/**
 * Description: RPC传输异常（连接、签入、超时、远端状态错误）
 */
public class RpcException extends Exception {

    private static final long serialVersionUID = 1L;

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
