/*
 * Register modes, each carrying the single byte sent for it on the wire.
 */
package cn.com.drabevia.afa.aim.connector.aim;

public enum ModeType {
    /**
     * add & del & query:limited
     */
    RESTRICT((byte)0),
    /**
     * add & del & query:allow
     */
    NORMAL((byte)1),
    /**
     * 未注册
     */
    UNREGISTER((byte)2),
    /**
     * override add for one service
     */
    OVERRIDE((byte)3);

    private byte value;
    ModeType(byte value) {
        this.value = value;
    }
    public byte getValue() {
        return value;
    }
    /**
     * Overloads the generated valueOf(String): it scans the constants for a matching byte. For
     * example, 3 gives OVERRIDE, and an unknown byte such as 9 gives null.
     */
    public static ModeType valueOf(byte value) {
        for (ModeType type : ModeType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
