/*
 * Regions an application runs in, each with an int code; only DEFAULT (0) exists.
 */
package cn.com.drabevia.afa.aim.connector.aim;

/**
 * 注册模式:判断应用运行的region
 */
public enum RegionType {
    DEFAULT(0);

    private int value;

    RegionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns DEFAULT for 0 and null for any other value.
     */
    public static RegionType valueOf(int value) {
        for (RegionType type : RegionType.values()) {
            if (type.getValue() == value)
                return type;
        }
        return null;
    }

}
