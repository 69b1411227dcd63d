/*
 * Splits a byte stream into RpcMessage frames. The first two bytes are checked against MAGIC, and
 * the channel closes on a mismatch. A frame is decoded only once its full 18-byte header and its
 * body have arrived. A client-side decoder builds RpcResponse objects that carry the status byte.
 * A server-side decoder builds RpcRequest objects with the need-reply flag taken from the compound
 * byte.
 */
package cn.com.drabevia.afa.rpc.common.codec;

import cn.com.drabevia.afa.rpc.common.message.RpcMessage;
import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Message = Header(headerLength bytes) + Body(bodyLength bytes)
// Header = MAGIC(short) + VERSION(byte) + TYPE(byte) + COMPOUND_BYTE(byte)
// + RESPONSE_STATUS/REQUEST_IGNORED(byte) + ID(long) + BODY_LENGTH(int)
// Body = Body Data Byte(bodyLength bytes)
class DefaultDecoder extends ByteToMessageDecoder {
    private static final Logger logger = LoggerFactory.getLogger(DefaultDecoder.class);

    private static final int MAGIC_LENGTH = 2;
    
    /**
     * 2 magic + 1 version + 1 type + 1 compound + 1 status + 8 id + 4 length = 18.
     */
    private static final int HEADER_LENGTH = MAGIC_LENGTH + 16;
    
    /**
     * The length field comes after 2 + 1 + 1 + 1 + 1 + 8 = 14 header bytes.
     */
    private static final int BODY_LENGTH_OFFSET = MAGIC_LENGTH + 12;
    
    private boolean clientSide;
    
    /**
     * Set once the current frame's magic has been checked, so later calls for an incomplete frame
     * skip the check. It is cleared once a whole frame is decoded, so the next frame is checked.
     */
    private boolean magicChecked;

    public DefaultDecoder(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Check whether received an unknow packet since Magic is always the first 2 byte of the packet.
        // Close the channel if it is.
        if (!magicChecked) {
            boolean legalMagic = checkMagic(in);
            if (!legalMagic) {
                logger.error("Received an unknow packet, will close the channel");
                ctx.close();
                return;
            }
        }

        // Returning without reading leaves the bytes buffered, and ByteToMessageDecoder calls
        // decode again when more data arrives.
        if (in.readableBytes() < HEADER_LENGTH)
            return;

        // getInt reads without moving the reader index, so an incomplete frame stays intact for
        // the next call.
        int bodyLength = in.getInt(in.readerIndex() + BODY_LENGTH_OFFSET);
        if (bodyLength < 0) {
            logger.error("Received a packet with an illegal body length " + bodyLength + ", will close the channel");
            // Discards everything buffered so nothing from this channel is decoded again.
            in.skipBytes(in.readableBytes());
            ctx.close();
            return;
        }
        // Waits for the whole body. For example, a body length of 10 needs at least 28 readable
        // bytes.
        if (bodyLength > in.readableBytes() - HEADER_LENGTH)
            return;

        magicChecked = false;
        // get rid of the magic data
        in.readShort();
        doDecode(ctx, in, out);
    }

    private boolean checkMagic(ByteBuf in) {
        // With fewer than 2 bytes the check is postponed: the method returns true and leaves
        // magicChecked false.
        if (in.readableBytes() >= MAGIC_LENGTH) {
            magicChecked = true;
            short magic = in.getShort(in.readerIndex());
            if (magic == CodecConstants.MAGIC) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    
    private void doDecode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The version byte is read but not compared with VERSION.
        in.readByte(); // get rid of the protocol version
        byte type = in.readByte();
        byte compoundByte = in.readByte();
        byte status = in.readByte();
        long id = in.readLong();
        byte[] bodyData = new byte[in.readInt()];
        in.readBytes(bodyData);
        
        RpcMessage message;
        if (clientSide) {
            message = new RpcResponse(id);
            ((RpcResponse)message).setStatus(status);
        } else {
            // For example, a compound byte of 0x80 gives needReply true, and 0x00 gives false.
            boolean needReply = (compoundByte & CodecConstants.NEED_REPLY_MASK) != 0;
            message = new RpcRequest(id);
            ((RpcRequest)message).setNeedReply(needReply);
        }
        
        message.setType(type);
        message.setData(bodyData);
        out.add(message);
    }
}
