/*
 * Converts AimMessage objects to and from a length-prefixed binary frame. The frame is a 4-byte
 * length, the 3-byte magic "AIM", a version byte, then fixed-width header fields padded with zero
 * bytes, then the body. Encoding writes the header and any content bytes; for the two file
 * protocol types the length announces the file size, but no file bytes are written here. Decoding
 * emits an AimMessage for ordinary frames. A file frame instead installs a timeout handler and a
 * file-store handler after the codec and sets isReceivingFile, so later bytes pass straight
 * downstream until fileReceivedDone clears the flag.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.buffer.ByteBuf;
import aim.io.netty.buffer.Unpooled;
import aim.io.netty.channel.ChannelHandlerContext;
import aim.io.netty.handler.codec.ByteToMessageCodec;

import cn.com.drabevia.afa.aim.connector.AbstractConnector;
import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.aim.device.DefaultConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class AimProtocolCodec extends ByteToMessageCodec<AimMessage>{

	
	/**
	 * Charset for every fixed-width string field and for the JSON body, on both encode and decode.
	 */
	public final static String CHARSET = "UTF-8";   
	
	private static final byte EXPECTED_HIGH_MAGIC = 'A'; 
	private static final byte EXPECTED_MEDIUM_MAGIC = 'I';
	private static final byte EXPECTED_LOW_MAGIC = 'M';
	private static final byte EXPECTED_VERSION = 1;  
	
	/**
	 * Header size after the 4-byte length field: 3 magic + 1 version + 4 uuid + 1 protocol + 1
	 * mode + 20 + 20 + 32 + 1 needReply + 1 region + 20 + 20 + 20 + 56 + 30 = 230. The length
	 * field itself is not counted, so a whole frame spans length + 4 bytes.
	 */
	public static final int AIM_HEADER_LENGTH = 230;
	
	private static final int AH_UUID_LENGTH = 4;
	private static final int AH_FROM_LENGTH = 20;
	private static final int AH_TO_LENGTH = 20;
	private static final int AH_MC_LENGTH = 20;
	private static final int AH_TC_LENGTH = 20;
	private static final int AH_REQUESTID_LENGTH = 32;
	private static final int AH_RESERVE_LENGTH = 20;
	private static final int AH_TRACE_LENGTH = 56;
	private static final int AH_FILENAME_LENGTH = 30;


	/**
	 * True while a file body is streaming: decode sets it after a file header and fileReceivedDone
	 * clears it. It is volatile so a write from any thread is visible to the decoding thread.
	 */
	private volatile boolean isReceivingFile = false;
	
	public AimProtocolCodec(boolean preferDirect) {
		super(preferDirect);
	}
	
	@Override
	protected void encode(ChannelHandlerContext ctx, AimMessage msg,
			ByteBuf out) throws Exception {
		encodeProtocolHeader(msg,out);
		encodeJsonBody(msg,out);
	}
	
	private void encodeProtocolHeader(AimMessage msg,ByteBuf out) throws Exception{
		AimProtocolHeader protocolHeader = msg.getProtocolHeader();
		
		/*protocol header*/
		int packetLen = AIM_HEADER_LENGTH+getBodyLength(msg);
		
		// The length excludes its own 4 bytes, so a 50-byte JSON body gives 230 + 50 = 280.
		out.writeInt(packetLen);
		out.writeByte(AimProtocolCodec.EXPECTED_HIGH_MAGIC);
		out.writeByte(AimProtocolCodec.EXPECTED_MEDIUM_MAGIC);
		out.writeByte(AimProtocolCodec.EXPECTED_LOW_MAGIC);
		out.writeByte(AimProtocolCodec.EXPECTED_VERSION);  
		writeStringToBuffer(out, protocolHeader.getUuid(), AH_UUID_LENGTH);
		out.writeByte(protocolHeader.getProtocol().getValue());
		out.writeByte(protocolHeader.getMode());
		writeStringToBuffer(out, protocolHeader.getFrom(), AH_FROM_LENGTH);
		writeStringToBuffer(out, protocolHeader.getTo(), AH_TO_LENGTH);
		writeStringToBuffer(out, protocolHeader.getRequestCorrid(), AH_REQUESTID_LENGTH);
		out.writeByte(protocolHeader.getNeedReply());
		out.writeByte(protocolHeader.getRegion().getValue());
		writeStringToBuffer(out, protocolHeader.getMc(), AH_MC_LENGTH);
		writeStringToBuffer(out, protocolHeader.getTc(), AH_TC_LENGTH);
		writeStringToBuffer(out, protocolHeader.getReserve(), AH_RESERVE_LENGTH);
		writeStringToBuffer(out, protocolHeader.getTrace(), AH_TRACE_LENGTH);
		writeStringToBuffer(out, protocolHeader.getFileName(), AH_FILENAME_LENGTH);
	}
	
	/**
	 * Works out the byte count the length field announces. Upload frames use the size of the
	 * deploy file found by the request correlation id, and download acknowledgements use the size
	 * of the message's file path. Other types use the content bytes, or 0 when there are none.
	 * File sizes are narrowed to int by a plain cast.
	 */
	private int getBodyLength(AimMessage msg) throws UnsupportedEncodingException{
		int bodyLen = 0;
		switch(msg.getProtocolHeader().getProtocol()){
			case DEPLOY_UPLOAD:
				String sessionId = msg.getProtocolHeader().getRequestCorrid();
				File file = new File(DefaultConnector.getDeployPath(sessionId));
				bodyLen = (int)file.length();
				break;
			case DEPLOY_DOWNLOAD_ACK_OK:
				File ackFile = new File(msg.getFilePath());
				bodyLen = (int)ackFile.length();
				break;
			default:
				if(msg.getContentBytes() == null){
					bodyLen = 0;
				}else{
					bodyLen = msg.getContentBytes().length;
				}
		}
		return bodyLen; 
	}
	
	/**
	 * Writes exactly byteLength bytes so every later field keeps its fixed offset. The UTF-8 bytes
	 * are copied into a zero-filled array and cut off at byteLength, and null or empty strings
	 * become all zero bytes. For example, "abc" in the 20-byte from field is 3 bytes followed by
	 * 17 zeros.
	 */
	private void writeStringToBuffer(ByteBuf out,String str,int byteLength) throws UnsupportedEncodingException{
		byte[] temp = new byte[byteLength];
		if(str != null && !str.isEmpty()){
			byte[] strByte = str.getBytes(CHARSET);
			System.arraycopy(strByte, 0, temp, 0, strByte.length > byteLength ? byteLength:strByte.length);
		}
		out.writeBytes(temp);
	}
	
	/**
	 * Writes the content bytes, if any, directly after the header; a null body adds nothing.
	 */
	private void encodeJsonBody(AimMessage msg,ByteBuf out) throws Exception{  
		if(msg.getContentBytes() != null){
			out.writeBytes(msg.getContentBytes()); 
		}
    }
	
	/**
	 * Decodes at most one frame per call and returns without consuming anything until enough bytes
	 * are buffered. Bad magic, a bad version or a length below 230 throws AimConnetorException.
	 */
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in,
			List<Object> out) throws Exception {
		if(isReceivingFile){
			// retain raises the reference count, so the next handler's release does not free the
			// buffer the codec still holds.
			ctx.fireChannelRead(in.retain());
			return; 
		}
		
		int readables = in.readableBytes();
		if(readables < AimProtocolCodec.AIM_HEADER_LENGTH + 4){
			// wait until the length field and the whole header have arrived
			return;
		}
		
		// The mark lets the reader rewind after peeking at magic, version and protocol type, so
		// decodeProtocolHeader reads the header again from the length field.
		int length = in.markReaderIndex().readInt();

		//check magic
		byte highMagic = in.readByte();
		byte mediumMagic = in.readByte();
		byte lowMagic = in.readByte();
		
		if(highMagic != AimProtocolCodec.EXPECTED_HIGH_MAGIC || 
				mediumMagic != AimProtocolCodec.EXPECTED_MEDIUM_MAGIC ||
				lowMagic != AimProtocolCodec.EXPECTED_LOW_MAGIC){
			throw new AimConnetorException("Unsupport the protocol for illegal magic["
					+highMagic+","+mediumMagic+","+lowMagic
					+"], expected magic["+AimProtocolCodec.EXPECTED_HIGH_MAGIC+","
					+AimProtocolCodec.EXPECTED_MEDIUM_MAGIC+","+AimProtocolCodec.EXPECTED_LOW_MAGIC+"]");
		}
		
		//check version  
		byte version = in.readByte();
		if(version != AimProtocolCodec.EXPECTED_VERSION){
			throw new AimConnetorException("Unsupport the protocol for illegal version["
					+version+"], expected version["+AimProtocolCodec.EXPECTED_VERSION+"]");
		}
		
		//check length
		if(length < AimProtocolCodec.AIM_HEADER_LENGTH){
			throw new AimConnetorException("Unsupport the protocol for illegal length["
					+length+"], expected length at least["+AimProtocolCodec.AIM_HEADER_LENGTH+"]");
		}
		
		// Skipping the 4-byte uuid puts the reader on the protocol byte, 12 bytes into the frame.
		in.skipBytes(AimProtocolCodec.AH_UUID_LENGTH);

		ProtocolType protocolType = ProtocolType.valueOf(in.readByte());
		in.resetReaderIndex();

		// Body size follows from the announced length: a length of 280 means a 50-byte body.
		int bodyLength = length - AIM_HEADER_LENGTH;
		switch(protocolType){
			case DEPLOY_UPLOAD:
			case DEPLOY_DOWNLOAD_ACK_OK:
				if(in.readableBytes() < AIM_HEADER_LENGTH){
					isReceivingFile = false;
		        	return ;
				}
				
				//read out the protocol header and retain it,the body will receive later.
				AimProtocolHeader header = decodeProtocolHeader(in);
				// From here on, every decode call forwards raw bytes as file content instead of
				// parsing frames, until fileReceivedDone is called.
				isReceivingFile = true;
				decodeFileBody(ctx, in, out, header);
				if(bodyLength == 0){
					// no file bytes will follow: the empty file completes at once
					ctx.fireChannelRead(Unpooled.EMPTY_BUFFER);
				}
				break;
			default:
				isReceivingFile = false;
				
				// A full frame is the length field plus length bytes, so with length 280 the
				// method waits for 284 readable bytes.
				if(in.readableBytes() - 4 < length){
		        	return ;
				}
				
				AimProtocolHeader protocolHeader = decodeProtocolHeader(in);
				// Reads exactly bodyLength bytes, so bytes of a following frame stay buffered for
				// the next call.
				String body = decodeJsonBody(in,bodyLength);
				//decode the non-file request
				AimMessage message = new AimMessage(protocolHeader, body);
				out.add(message);
		}
	}
	
	/**
	 * Reads the 234 header bytes in wire order, starting at the length field. The magic is skipped
	 * because decode already checked it. The needReply byte is skipped too, so the result keeps
	 * that field's default. Protocol and region bytes that map to no constant throw
	 * AimConnetorException.
	 */
	private AimProtocolHeader decodeProtocolHeader(ByteBuf in) throws Exception {
		AimProtocolHeader aimProtocolHeader = new AimProtocolHeader();

		aimProtocolHeader.setLength(in.readInt());
		in.skipBytes(3);
		
		aimProtocolHeader.setVersion(in.readByte()); 
		aimProtocolHeader.setUuid(readStringFromBuffer(in, AimProtocolCodec.AH_UUID_LENGTH)); 
		aimProtocolHeader.setProtocol(readProtocolType(in)); 
		aimProtocolHeader.setMode(in.readByte());
		aimProtocolHeader.setFrom(readStringFromBuffer(in, AimProtocolCodec.AH_FROM_LENGTH));
		aimProtocolHeader.setTo(readStringFromBuffer(in, AimProtocolCodec.AH_TO_LENGTH));
		aimProtocolHeader.setRequestCorrid(readStringFromBuffer(in, AimProtocolCodec.AH_REQUESTID_LENGTH));
		
		//skip the 'needReply'
		in.skipBytes(1);
		
		aimProtocolHeader.setRegion(readRegionType(in));
		aimProtocolHeader.setMc(readStringFromBuffer(in, AimProtocolCodec.AH_MC_LENGTH));
		aimProtocolHeader.setTc(readStringFromBuffer(in, AimProtocolCodec.AH_TC_LENGTH));
		aimProtocolHeader.setReserve(readStringFromBuffer(in, AimProtocolCodec.AH_RESERVE_LENGTH)); 
		aimProtocolHeader.setTrace(readStringFromBuffer(in, AimProtocolCodec.AH_TRACE_LENGTH)); 
        aimProtocolHeader.setFileName(readStringFromBuffer(in, AH_FILENAME_LENGTH)); 
		return aimProtocolHeader;
	}
	
	/**
	 * Rebuilds the file-receiving chain for each file header. Any existing timeout and file-store
	 * handlers are removed, and fresh ones sharing one AimMessage built from the header are added.
	 * The pipeline order becomes codec, "timoutHandler", then the file-store handler. The out list
	 * is not used.
	 */
	private void decodeFileBody(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, AimProtocolHeader header) throws Exception{
		//remove the handler
		if(ctx.pipeline().get("timoutHandler") != null){
			ctx.pipeline().remove("timoutHandler");
		}
		if(ctx.pipeline().get(FileStoreInboundHandler.HANDLER_NAME) != null){
			ctx.pipeline().remove(FileStoreInboundHandler.HANDLER_NAME);
		}
		
		AimMessage message = new AimMessage(header);
		if(ctx.pipeline().get("timoutHandler") == null){
			ctx.pipeline().addAfter(AbstractConnector.HN_CODEC, "timoutHandler", new FileUploadTimeoutHandler(message));
		}
		if(ctx.pipeline().get(FileStoreInboundHandler.HANDLER_NAME) == null){
			ctx.pipeline().addAfter("timoutHandler", FileStoreInboundHandler.HANDLER_NAME, new FileStoreInboundHandler(message));
		}
	}
	
	private String decodeJsonBody(ByteBuf in,int length) throws Exception{
		byte[] data = new byte[length];
		in.readBytes(data);
		return new String(data, CHARSET);
	}
	
	/**
	 * trim drops the zero padding written by writeStringToBuffer, along with any spaces, so "abc"
	 * in a 20-byte field decodes back to "abc".
	 */
	private String readStringFromBuffer(ByteBuf in,int length) throws UnsupportedEncodingException{
		byte[] bytes = new byte[length];
		in.readBytes(bytes);  
		
		return new String(bytes, AimProtocolCodec.CHARSET).trim();
	}
	
	private ProtocolType readProtocolType(ByteBuf in) throws AimConnetorException{
		byte value = in.readByte();
		ProtocolType type = ProtocolType.valueOf(value);
		if(type == null){
			throw new AimConnetorException("Unsupported protocol-type["+value+"]");
		}
		return type;
	}
	
	private RegionType readRegionType(ByteBuf in) throws AimConnetorException{
		byte value = in.readByte();
		RegionType type = RegionType.valueOf(value);
		if(type == null){
			throw new AimConnetorException("Unsupported region-type["+value+"]");
		}
		return type;
	}
	
	/**
	 * Ends file mode so the next decode call parses a new frame header; until this is called,
	 * every incoming buffer is forwarded as file content.
	 */
	public void fileReceivedDone(){
		isReceivingFile = false;
	}
}
