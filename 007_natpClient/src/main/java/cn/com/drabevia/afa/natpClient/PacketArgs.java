/*
 * Mutable holder for one NATP exchange, built by NatpClient.checkArgs from command-line arguments
 * and by Natp.decode from a packet. The codec turns version, mc, tc and the field list into bytes,
 * and Client reads host, port, timeout and response to send them. NatpField pairs cannot change
 * after construction and print as key:value, so a list of them prints as [k1:v1, k2:v2].
 */
package cn.com.drabevia.afa.natpClient;

import java.util.List;

/**
 * <p>
 * Title:PacketArgs
 * </p>
 * <p>
 * Description: NatpClient启动参数及Natp报文内容（版本、地址、mc/tc、字段、是否返回、超时）
 * </p>
 * 
 */

public class PacketArgs
{

	// Defaults as the USAGE text of NatpClient gives them
	private int version = 3;
	private String host = "127.0.0.1";
	/**
	 * Has no default and stays 0 until set, unlike version, host and timeout.
	 */
	private int port;
	private String mc;
	private String tc;
	/**
	 * Null until set.
	 */
	private List<NatpField> messages;
	/**
	 * When true, Client reads and returns a response packet; when false, sendPacket returns null
	 * once the packet is written.
	 */
	private boolean response;
	private int timeout = 10;

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMc()
	{
		return mc;
	}

	public void setMc(String mc)
	{
		this.mc = mc;
	}

	public String getTc()
	{
		return tc;
	}

	public void setTc(String tc)
	{
		this.tc = tc;
	}

	public List<NatpField> getMessages()
	{
		return messages;
	}

	public void setMessages(List<NatpField> messages)
	{
		this.messages = messages;
	}

	public boolean isResponse()
	{
		return response;
	}

	public void setResponse(boolean response)
	{
		this.response = response;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Natp报文中的一个字段（名称:值）
	 */
	public static class NatpField
	{
		private final String key;
		private final String value;

		public NatpField(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			// Nothing is escaped, so key k2 with value 中文:x prints as k2:中文:x. NatpTest compares
			// decoded fields in that form.
			return key + ":" + value;
		}
	}
}
