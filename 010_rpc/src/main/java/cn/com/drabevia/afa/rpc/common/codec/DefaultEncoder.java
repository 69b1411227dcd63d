/*
 * Writes an RpcMessage as the 18-byte header followed by its body, in the layout DefaultDecoder
 * reads. The message data must already be a byte array. A client-side encoder treats each message
 * as an RpcRequest and writes RpcResponse.OK in the status slot. A server-side encoder treats each
 * message as an RpcResponse and never sets the need-reply bit.
 */
package cn.com.drabevia.afa.rpc.common.codec;

import cn.com.drabevia.afa.rpc.common.message.RpcMessage;
import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

// Message = Header(headerLength bytes) + Body(bodyLength bytes)
// Header = MAGIC(short) + VERSION(byte) + TYPE(byte) + COMPOUND_BYTE(byte)
// + RESPONSE_STATUS/REQUEST_IGNORED(byte) + ID(long) + BODY_LENGTH(int)
// Body = Body Data Byte(bodyLength bytes)
class DefaultEncoder extends MessageToByteEncoder<RpcMessage> {
    
    private boolean clientSide;

    public DefaultEncoder(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, RpcMessage msg, ByteBuf out) throws Exception {
        // A message whose data is not a byte[] fails here with ClassCastException.
        byte[] bodyData = (byte[])msg.getData();
        boolean needReply;
        byte status;
        
        if (clientSide) {
            needReply = ((RpcRequest)msg).isNeedReply();
            // The server's decoder ignores this byte for requests, so any value would do; OK fills
            // the slot.
            status = RpcResponse.OK;
        } else {
            needReply = false;
            status = ((RpcResponse)msg).getStatus();
        }
        
        byte compoundByte = getCompoundByte(needReply);
        
        out.writeShort(CodecConstants.MAGIC);
        out.writeByte(CodecConstants.VERSION);
        out.writeByte(msg.getType());
        out.writeByte(compoundByte);
        out.writeByte(status);
        out.writeLong(msg.getId());
        // The length is written from the array itself, so it always matches the bytes that follow.
        out.writeInt(bodyData.length);
        out.writeBytes(bodyData);
    }
    
    private byte getCompoundByte(boolean needReply) {
        byte compoundByte = CodecConstants.DEFAULT_COMPOUND_BYTE;
        if (needReply) {
            // For example, needReply true gives 0x00 | 0x80 = 0x80, which the decoder reads back
            // as true.
            compoundByte |= CodecConstants.NEED_REPLY_MASK;
        }
        return compoundByte;
    }
}
