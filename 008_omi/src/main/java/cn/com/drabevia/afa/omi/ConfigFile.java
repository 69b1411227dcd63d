/*
 * Carries one configuration snapshot: the configuration bytes, the schema bytes and a timestamp,
 * all set once in the constructor and read back through getters; it is the type that
 * IOperationsManager.getConfigFile returns.
 */
package cn.com.drabevia.afa.omi;

import java.io.Serializable;

/**
 * 配置文件实体
 * 
 * <p>
 * 封装了配置文件的具体信息
 * </p>
 */
public class ConfigFile implements Serializable {
    /**
     * 序列号
     */
    private static final long serialVersionUID = 167360041360414035L;

    /**
     * 配置文件内容(XML格式或者其二进制格式)
     */
    private byte[] configContents;

    /**
     * 配置文件Schema内容(XML格式或者其二进制格式)
     */
    private byte[] schemaContents;

    /**
     * 最后时间戳
     */
    private long lastTimestamp;

    /**
     * 构造一个新的配置文件实体
     * 
     * @param configContents 配置文件内容(XML格式或者其二进制格式)
     * @param schemaContents 配置Schema内容(XML格式或者其二进制格式)
     * @param lastTimestamp 最后时间戳
     */
    public ConfigFile(byte[] configContents, byte[] schemaContents, long lastTimestamp) {
        // The arrays are stored by reference, not copied, and the getters hand back those same
        // arrays, so a change made through either side is seen by the other.
        this.configContents = configContents;
        this.schemaContents = schemaContents;
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * 获取配置文件内容(XML格式或者其二进制格式)
     * 
     * @return 配置文件内容(XML格式或者其二进制格式)
     */
    public byte[] getConfigContents() {
        return configContents;
    }

    /**
     * 获取配置文件Schema内容(XML格式或者其二进制格式)
     * 
     * @return 配置文件Schema内容(XML格式或者其二进制格式)
     */
    public byte[] getSchemaContents() {
        return schemaContents;
    }

    /**
     * 获取最后时间戳
     * 
     * @return 最后时间戳
     */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /*
     * 
     * 重写父类public String toString()方法。
     */
    @Override
    public String toString() {
        // Both arrays are decoded with the platform default charset; a null array throws
        // NullPointerException here, and binary-format contents print as unreadable text.
        return getClass().getSimpleName() + "[configContents=" + new String(configContents) + ", schemaContents=" + new String(schemaContents)
                + ", lastTimestamp=" + lastTimestamp + "]";
    }
}
