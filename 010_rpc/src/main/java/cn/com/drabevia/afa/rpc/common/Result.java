/*
 * Serializable outcome of a remote call that holds either a return value or the Throwable thrown.
 * The no-argument constructor leaves both null, which reads as success with a null value.
 */
package cn.com.drabevia.afa.rpc.common;

import java.io.Serializable;

/**
 * Description: 远程调用结果，返回值或异常（异常为空表示成功）
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    private Throwable exception;

    public Result() {
    }

    public Result(Object value) {
        this.value = value;
    }

    public Result(Throwable exception) {
        this.exception = exception;
    }

    public Object getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }
}
