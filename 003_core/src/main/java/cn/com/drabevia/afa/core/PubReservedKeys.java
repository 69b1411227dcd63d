package cn.com.drabevia.afa.core;

/**
 * Public reserved key
 */
public interface PubReservedKeys {
	
	/**
	 * The path of custom log
	 */
	public final static String CUSTOM_LOG_DIR = "__CLOGDIR__";
	
	/**
	 * The unique sequence no
	 */
	public final static String UNIQUE_SEQ = "__UNQSEQ__";
	
	/**
	 * The channel no
	 */
	public final static String CHANNEL_NO = "__CHANELNO__";
	
	/**
	 * The serial no; wrapped in double underscores like the other reserved keys.
	 */
	public final static String SERIAL_NO = "__SERIALNO__";
	
	/**
	 * Storage instance monitor DataFrame
	 */
	public final static String MONITOR = "__MONITOR__";
}
