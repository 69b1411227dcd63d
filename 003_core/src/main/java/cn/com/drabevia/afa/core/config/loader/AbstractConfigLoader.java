/*
 * Parses an XML config into an object of type T with Commons Digester, using the rule set that a
 * subclass supplies through createRuleSet, which is built on the first load and then reused. The
 * XML comes from the bytes given to the constructor, or else from the file at
 * PathUtils.getConfigPath(). That file is read whole while the loader holds a shared file lock,
 * polled for up to 10 s. Every failure while parsing or reading is logged and rethrown as
 * ConfigException.
 */
package cn.com.drabevia.afa.core.config.loader;

import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.config.ConfigException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractConfigLoader<T> implements IConfigLoader<T> {

    /**
     * In milliseconds, so the loader waits at most 10 s for the file lock.
     */
    private static final int FILE_LOCK_MAX_WAITING_TIME = 10 * 1000;
    private static final Logger logger = LoggerFactory.getLogger(AbstractConfigLoader.class);

    private RuleSet ruleSet;
    /**
     * When not null these bytes are parsed and the file is never touched; the no-arg constructor
     * leaves it null.
     */
    private byte[] configContents;

    protected AbstractConfigLoader() {
        this(null);
    }

    protected AbstractConfigLoader(byte[] configContents) {
        this.configContents = configContents;
    }

    @Override
    public T load() throws ConfigException {
        // Each load makes a new Digester, while the rule set from getRuleSet is shared across
        // loads.
        Digester digester = new Digester();
        digester.addRuleSet(getRuleSet());

        try {
            // 禁止解析外部实体
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both features are set before parse, so the parser that parse builds is created with
            // them.
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Digester returns the root as an unchecked T; if the rules leave some other root
            // object, the error appears where the caller uses the result.
            return digester.parse(getConfigSource());
        } catch (FileNotFoundException e) {
            // Reached when RandomAccessFile cannot open the config path.
            logger.error("{} is not exsits", getConfigPath());
            throw new ConfigException(e.getMessage(), e.getCause());
        } catch (SAXException e) {
            logger.error("Parse error in {}", getConfigPath());
            throw new ConfigException(e.getMessage(), e.getCause());
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw new ConfigException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Lazily calls the subclass hook on the first load and returns the stored rule set after that.
     */
    private RuleSet getRuleSet() {
        if (this.ruleSet == null) {
            this.ruleSet = createRuleSet();
        }

        return this.ruleSet;
    }

    protected abstract RuleSet createRuleSet();

    private InputSource getConfigSource() throws LockStolenException, IOException {
        // Constructor bytes take priority; the file is read only when none were given.
        byte[] data = this.configContents != null ? this.configContents : getConfigContentsFromFile();
        return new InputSource(new ByteArrayInputStream(data));
    }

    private byte[] getConfigContentsFromFile() throws IOException, LockStolenException {
        String configPath = getConfigPath();
        // A null path throws IllegalStateException, which load's Throwable branch turns into
        // ConfigException.
        if (configPath == null) {
            throw new IllegalStateException("Config path can't be null");
        }

        // 读取配置文件的内容
        RandomAccessFile raf = null;
        FileLock lock = null;
        try {
            raf = new RandomAccessFile(configPath, "r");
            // The lock is taken before the first read, so the whole file is read while the shared
            // lock is held.
            lock = getFileLock(raf);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = -1;
            // Copies the file in 1 KB chunks until read returns -1; a 2500-byte file is read as
            // 1024, 1024 and 452 bytes.
            while ((len = raf.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        } finally {
            // The lock is released before the file is closed, and errors here are only logged at
            // debug, so they neither hide the returned bytes nor replace an exception already
            // thrown.
            try {
                // 释放文件锁，关闭读写流
                if (lock != null) {
                    lock.release();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Polls every 100 ms for up to FILE_LOCK_MAX_WAITING_TIME (10 s) for a shared lock over the
     * file's current length. Throws LockStolenException if no lock is obtained in that time, and
     * InterruptedIOException, with the interrupt status kept, if the thread is interrupted.
     */
    private FileLock getFileLock(RandomAccessFile raf) throws IOException, LockStolenException {
        FileLock lock = null;
        int sleepInterval = 100;
        long endTime = System.currentTimeMillis() + FILE_LOCK_MAX_WAITING_TIME;
        while (System.currentTimeMillis() < endTime) {
            try {
                // The lock must be shared because the channel is read-only ("r"), and an exclusive
                // lock on it would fail; tryLock returns null when another process holds a
                // conflicting lock.
                lock = raf.getChannel().tryLock(0, raf.length(), true);
            } catch (OverlappingFileLockException e) {
                // 当前JVM已持有重叠的锁，稍后重试
            }
            // On success the loop ends at once, without the 100 ms sleep.
            if (lock != null) {
                break;
            }
            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the lock of the config file");
            }
        }

        // The lock can only be null here when the deadline passed without a lock.
        if (lock == null) {
            throw new LockStolenException("Lock has been stolen by another process");
        } else {
            return lock;
        }
    }

    /**
     * Looked up on every call rather than stored, so each load uses the current path.
     */
    private String getConfigPath() {
        return PathUtils.getConfigPath();
    }

}
