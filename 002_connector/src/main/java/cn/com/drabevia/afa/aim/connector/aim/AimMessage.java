/*
 * Holds a protocol header that must be present at construction and optional text content, with its
 * UTF-8 bytes kept in step, plus a file path and a deploy success flag that deploy replies report
 * back through AimFuture.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import java.io.UnsupportedEncodingException;

public class AimMessage
{
	/** AIM协议头 */
	private AimProtocolHeader protocolHeader;
	/** 消息文本内容 */
	private String content;
	/** 消息内容对应的字节数组 */
	private byte[] contentBytes;
	
	private String filePath;
	
	private boolean isDeploySuccess;

	public AimMessage(AimProtocolHeader protocolHeader)
	{
		this(protocolHeader, null);
	}

	public AimMessage(AimProtocolHeader protocolHeader, String content)
	{
		// Only the constructors enforce a header; setProtocolHeader accepts null, which is why
		// messageReceived checks for it.
		if (protocolHeader == null)
		{
			throw new IllegalArgumentException("App header cannot be null");
		}

		this.protocolHeader = protocolHeader;
		this.content = content;
		// The bytes are encoded here and in setContent, so getContentBytes never has to re-encode.
		this.setContentBytes(content);
	}

	/** 获取协议头 */
	public AimProtocolHeader getProtocolHeader()
	{
		return this.protocolHeader;
	}

	/** 设置协议头 */
	public void setProtocolHeader(AimProtocolHeader protocolHeader)
	{
		this.protocolHeader = protocolHeader;
	}
	
	/** 获取消息内容 */
	public String getContent()
	{
		return this.content;
	}

	/** 设置消息内容 */
	public void setContent(String content)
	{
		this.content = content;
		// 更新消息内容对应的字节数组
		this.setContentBytes(content);
	}
	
	/** 获取文件路径 */
	public String getFilePath()
	{
		return filePath;
	}

	/** 设置文件路径 */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/** 是否下发成功 */
	public boolean isDeploySuccess()
	{
		return isDeploySuccess;
	}

	public void setDeploySuccess(boolean isDeploySuccess)
	{
		this.isDeploySuccess = isDeploySuccess;
	}

	byte[] getContentBytes()
	{
		return contentBytes;
	}

	/** 更新消息内容对应的字节数组 */
	private void setContentBytes(String content)
	{
		// Null and empty content both leave the bytes null rather than an empty array; for
		// example, "" gives null.
		if (content == null || content.isEmpty())
		{
			contentBytes = null;
			return;
		}
		
		try
		{
			contentBytes = content.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}
}
