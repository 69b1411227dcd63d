package cn.com.drabevia.afa.natpClient;

/**
 * <p>
 * Title:ArgumentCheckException
 * </p>
 * <p>
 * Description: NatpClient启动参数校验抛出异常
 * </p>
 * 
 */

public class ArgumentCheckException extends Exception
{

	private static final long serialVersionUID = -337317267265900049L;

	/**
	 * The message names the failing argument; exchange prints it before the usage text.
	 */
	public ArgumentCheckException(String message)
	{
		super(message);
	}

}
