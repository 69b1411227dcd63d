package cn.com.drabevia.afa.natpClient.codec;

/**
 * <p>
 * Title:NatpCodecException
 * </p>
 * <p>
 * Description: Natp编解码异常
 * </p>
 * 
 */

public class NatpCodecException extends Exception
{

	private static final long serialVersionUID = 2147281891803905367L;

	/**
	 * Thrown for short packets, CRC mismatch, unknown version or bad field lengths.
	 */
	public NatpCodecException(String message)
	{
		super(message);
	}

}
