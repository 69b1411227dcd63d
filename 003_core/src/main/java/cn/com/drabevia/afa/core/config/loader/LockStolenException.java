/*
 * ConfigException subtype that AbstractConfigLoader throws when it gets no shared lock on the
 * config file within its wait time. Its constructors only pass their arguments to ConfigException,
 * so callers that catch ConfigException also catch it.
 */
package cn.com.drabevia.afa.core.config.loader;

import cn.com.drabevia.afa.core.config.ConfigException;

/**
 * 文件锁被其他进程偷取的异常类
 * 
 *
 */
public class LockStolenException extends ConfigException {

    private static final long serialVersionUID = -6648787471737598344L;

    public LockStolenException() {
        super();
    }

    public LockStolenException(String message) {
        super(message);
    }

    public LockStolenException(Throwable throwable) {
        super(throwable);
    }

    public LockStolenException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
