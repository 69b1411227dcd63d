/*
 * Message kinds carried in the AIM protocol header as one byte each. The high nibble picks the
 * family (0x0n register, 0x1n deploy, 0x2n request, 0x3n report, 0x4n control, 0x5n activation,
 * 0x7n AIM address changes). The low nibble separates a request from its OK and FAIL acks.
 */
package cn.com.drabevia.afa.aim.connector.aim;

public enum ProtocolType {

    /**
     * 注册协议 0x0n 注册AIM服务器
     */
    REGISTER((byte) 0x00),
    /**
     * 注册成功
     */
    REGISTER_ACK_OK((byte) 0x01),
    /**
     * 注册失败
     */
    REGISTER_ACK_FAIL((byte) 0x02),
    /**
     * 注册应答超时
     */
    REGISTER_ACK_TIMEOUT((byte) 0x03),
    /**
     * 部署协议 0x1n
     */
    DEPLOY_DOWNLOAD((byte) 0x10),
    /**
     * The file-store handler answers this with DEPLOY_UPLOAD_ACK_OK or DEPLOY_UPLOAD_ACK_FAIL
     * after swapping from and to.
     */
    DEPLOY_UPLOAD((byte) 0x11),
    /**
     * Files for this type are saved under the deploy path looked up by the request corrid; on
     * failure the channel is closed.
     */
    DEPLOY_DOWNLOAD_ACK_OK((byte) 0x12),
    DEPLOY_DOWNLOAD_ACK_FAIL((byte) 0x13),
    DEPLOY_UPLOAD_ACK_OK((byte) 0x14),
    DEPLOY_UPLOAD_ACK_FAIL((byte) 0x15),
    /**
     * 请求协议 0x2n
     */
    REQUEST((byte) 0x20),
    REQUEST_ACK_OK((byte) 0x21),
    REQUEST_ACK_FAIL((byte) 0x22),
    /**
     * 上报协议 0x3n
     */
    REPORT((byte) 0x30),
    REPORT_ACK_OK((byte) 0x31),
    REPORT_ACK_FAIL((byte) 0x32),
    /**
     * 控制协议 0x4n
     */
    CONTROL((byte) 0x40),
    CONTROL_ACK_OK((byte) 0x41),
    CONTROL_ACK_FAIL((byte) 0x42),
    /**
     * 应用激活 0x5n
     */
    ACTIVE((byte) 0x50),
    ACTIVE_ACK_OK((byte) 0x51),
    ACTIVE_ACK_FAIL((byte) 0x52),
    /**
     * 动态配置AIM地址及其调整 0x7n
     */
    ADD_AIM((byte) 0x70),
    ADD_AIM_ACK_OK((byte) 0x71),
    ADD_AIM_ACK_FAIL((byte) 0x72),
    DEL_AIM((byte) 0x73),
    DEL_AIM_ACK_OK((byte) 0x74),
    DEL_AIM_ACK_FAIL((byte) 0x75);

    private final byte value;

    ProtocolType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Linear scan by byte; codes with no constant, such as 0x60, give null.
     */
    public static ProtocolType valueOf(byte value) {
        for (ProtocolType type : ProtocolType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
