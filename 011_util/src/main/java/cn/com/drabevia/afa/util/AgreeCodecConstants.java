/*
 * Defines the shared codec constants: two magic bytes, a version number, three marker strings and
 * the character set name.
 */
package cn.com.drabevia.afa.util;

public interface AgreeCodecConstants {
	public static final  byte MAGIC0 =(byte)0xAB;
	public static final byte MAGIC1=(byte)0xCD;
	public static final char VERSION=1;
	public static final String UNIQUESEQ="__UNQSEQ__";
	public static final String CHANNELNO ="__CHANELNO__";
	public static final String RESERVED ="__RESERVED__";
	public static final String CHARSET = "utf-8";
}
