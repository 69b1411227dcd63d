package cn.com.drabevia.afa.rpc.common.codec;

interface CodecConstants {

    /**
     * protocol header
     * 
     * <pre>
     *      0     1     2     3     4     5     6     7     8     9     10    11    12    13    14    15    16 
     *  +-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+
     *  |magic|     |     |compo|stat | id                                      | length                    |
     *  |AF AC|ver  |type |byte |us   |                                         |                           |
     *  +-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+
     *  |                                                                                                   |
     *  |                                              body                                                 |
     *  |                                                                                                   |       
     *  +-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+
     * 
     * </pre>
     * 
     * NOTE: 
     *      magic: Magic code
     *      ver: Version
     *      type: Message type
     *      compound byte: Contains the need-reply flag of a request
     *      status: Response status(Request of ignore status).
     *      id: Request/response ID 
     *      length: Length of message body
     *      body: Message body
     */
    public static final short MAGIC = (short) 0xAFAC;

    // version of codec
    public static final byte VERSION = 0x01;

    // the highest bit of the compound byte marks whether the package needs a reply
    public static final byte NEED_REPLY_MASK = (byte) 0x80;

    // compound byte with no flags set
    public static final byte DEFAULT_COMPOUND_BYTE = 0x00;

}
