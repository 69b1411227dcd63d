/*
 * Mutable holder for the fields of one protocol frame header. AimProtocolCodec reads it through
 * getters when encoding and fills it through setters in wire order when decoding. Setters do no
 * checks, so width limits apply only when the codec writes the fields. toString lists every field
 * except length and needReply.
 */
package cn.com.drabevia.afa.aim.connector.aim;

public class AimProtocolHeader {
	/**
	 * On decode, this is the raw length field: header size 230 plus body bytes, excluding the
	 * 4-byte field itself. The codec recomputes the length when encoding, so setting it has no
	 * effect there.
	 */
	private int length; //协议完整长度
	/**
	 * Set from the wire on decode; the codec always writes version 1 whatever this holds.
	 */
	private byte version;   //0~255
    /**
     * Encoded as 4 bytes of UTF-8, cut off or zero-padded to fit.
     */
    private String uuid;  
    
    //头内容
    private ProtocolType protocol;  //传输流程
    private byte mode; //封包模式  
    
    private String from;  
    private String to;	   
	/**
	 * Written as 32 bytes. The codec also uses it as the key for the deploy file whose size
	 * becomes the upload body length.
	 */
	private String requestCorrid;  //sessionId 
	/**
	 * The codec skips this byte when decoding, so decoded headers always hold the default 1.
	 */
	private byte needReply = 1;  //1为需要回包,0为不需要,默认1
	private RegionType region; //region
	private String mc;  
	private String tc;

	//保留字段
	private String reserve;
	/**
	 * Trace and fileName take 56 and 30 bytes on the wire; longer values are cut off when encoded.
	 */
	private String trace;  //traceId
	private String fileName; //文件名

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public ProtocolType getProtocol() { 
		return protocol;
	}

	public void setProtocol(ProtocolType protocol) {
		this.protocol = protocol;
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}
	

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getRequestCorrid() {
		return requestCorrid;
	}

	public void setRequestCorrid(String requestCorrid) {
		this.requestCorrid = requestCorrid;
	}
	
	public byte getNeedReply() {
		return needReply;
	}

	public void setNeedReply(byte needReply) {
		this.needReply = needReply;
	}

	public RegionType getRegion() {
		return region;
	}

	public void setRegion(RegionType region) { 
		this.region = region;
	}

	public String getMc() {
		return mc;
	}

	public void setMc(String mc) {
		this.mc = mc;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()+"[");
		
		builder.append("Version="+this.version);
		builder.append(", UUID="+this.uuid);
		builder.append(", Protocol="+this.protocol);
		builder.append(", Mode="+this.mode); 
		builder.append(", From="+this.from);
		builder.append(", To="+this.to);
		builder.append(", RequestCorrid="+this.requestCorrid);
		builder.append(", Region="+this.region);
		builder.append(", MC="+this.mc);
		builder.append(", TC="+this.tc);
		builder.append(", Reserve="+this.reserve);
		builder.append(", Trace="+this.trace);
		builder.append(", FileName="+this.fileName);
		
		builder.append("]");
		return builder.toString();
	}

}
