/*
 * Turns up to eight positional command-line arguments into a NATP request, sends it, and
 * optionally decodes the reply. exchange checks the argument count and lets checkArgs build a
 * PacketArgs. It hands that to Natp.encode, then passes both the arguments and the encoded bytes
 * to Client.sendPacket. Only when the response flag was parsed as true does it decode the reply,
 * print each field and copy the fields into a NatpPackage through getResponse.
 */
package cn.com.drabevia.afa.natpClient;

import cn.com.drabevia.afa.natpClient.PacketArgs.NatpField;
import cn.com.drabevia.afa.natpClient.codec.Natp;
import cn.com.drabevia.afa.natpClient.codec.NatpCodecException;
import cn.com.drabevia.afa.natpClient.io.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * Title:NatpClient
 * </p>
 * <p>
 * Description: NatpClient开放给javeClient的调用接口,其中定义了相关的内部静态方法
 * </p>
 * 
 */

public class NatpClient
{

	/**
	 * 使用说明
	 */
	private static final String USAGE = "Usage : java -jar natpClient.jar [version:*] [host] <port> <mc> <tc> [data:***,...] [true|false] [timeout]\n\n"
			+ "\t [version:*] : the version of natp packet,default:3\n"
			+ "\t [host] : the host of natp service, default:127.0.0.1\n"
			+ "\t <port> : the port of natp service binding\n"
			+ "\t <mc> : the template code of trade\n"
			+ "\t <tc> : the trade code of trade\n"
			+ "\t [data:***,...] : the request data\n"
			+ "\t [true|false] : whether the trade responses or not, default false\n"
			+ "\t [timeout] : the maximum timeout to wait for response, in seconds,"
			+ "The timeout must be > 0. A timeout of zero is interpreted as an infinite timeout. default 10s\n\n"
			+ "\t Examples:java -jar natpClient.jar version:3 127.0.0.1 8889 m001 t001 key1:value1,key2:value2 true 10";

	public static void main(String[] args)
	{
		exchange(args);
	}

	/**
	 * Returns null, after printing the usage text, when argument checking fails. Returns a
	 * NatpPackage with no key or value lists set when no response is wanted, when the reply is
	 * null or when decoding fails.
	 */
	public static NatpPackage exchange(String[] args)
	{
		// 调用Client端命令行程序
		if (args.length < 3 || args.length > 8)
		{
			// Three is the minimum (port, mc, tc); eight is every optional argument present.
			printException("Arguments' size");
			return null;
		}

		PacketArgs commandArgs;
		try
		{
			commandArgs = checkArgs(args);
		}
		catch (ArgumentCheckException e)
		{
			printException(e.getMessage());
			return null;
		}

		byte[] requestData = Natp.encode(commandArgs);
		NatpPackage natpRes = new NatpPackage();
		// 使用Java Client发送数据
		byte[] responseData = Client.sendPacket(commandArgs, requestData);

		// 获取返回信息
		if (commandArgs.isResponse() )
		{
			if (responseData != null)
			{
				PacketArgs responseArgs;
				try
				{
					responseArgs = Natp.decode(responseData);
					printResponse(responseArgs.getMessages());
					natpRes = getResponse(responseArgs.getMessages());
				}
				catch (NatpCodecException e)
				{
					// A decode failure is only printed, so the caller still gets the empty package
					// created above.
					e.printStackTrace();
				}
			}
			else
			{
				printResponse(null);
			}

		}
		return natpRes;

	}

	/**
	 * 校验命令行输入的启动参数
	 * 
	 * @param args
	 * @return PacketArgs
	 * @throws ArgumentCheckException
	 */
	public static PacketArgs checkArgs(String[] args) throws ArgumentCheckException
	{
		// Arguments are consumed left to right through index, and optional ones advance it only
		// when their pattern matches. For example, with 8889 m001 t001 there is no version and
		// 8889 is no dotted quad, so it becomes the port, then mc=m001 and tc=t001, and index ends
		// at 3, equal to the length.
		PacketArgs commandArgs = new PacketArgs();
		int index = 0;

		// version
		if (index < args.length && Pattern.matches("^version:\\d$", args[index]))
		{
			// Splitting version:3 on runs of non-digits gives an empty first element and then 3,
			// hence index 1.
			String versionMessage = args[index].split("\\D+")[1];
			int version = Integer.parseInt(versionMessage);
			if (version != 2 && version != 3)
				throw new ArgumentCheckException("Argument:version");
			commandArgs.setVersion(version);
			index++;
		}
		// host
		if (index < args.length && Pattern.matches("^(\\d{1,3}\\.){3}\\d{1,3}$", args[index]))
		{
			// Only four dotted digit groups count as a host; a host name does not match and is
			// tried as the port instead.
			commandArgs.setHost(args[index]);
			index++;
		}
		// port
		if (index < args.length && Pattern.matches("^\\d+$", args[index]))
		{
			int port = Integer.parseInt(args[index]);
			// index is not advanced here; the pre-increment in the mc check below moves past the
			// port.
			commandArgs.setPort(port);
		}
		else
		{
			throw new ArgumentCheckException("Argument:port");
		}
		// mc
		if (++index < args.length)
		{
			commandArgs.setMc(args[index++]);
		}
		else
		{
			throw new ArgumentCheckException("Argument:mc");
		}
		// tc
		if (index < args.length)
		{
			commandArgs.setTc(args[index++]);
		}
		else
		{
			throw new ArgumentCheckException("Argument:tc");
		}
		// data
		if (index < args.length
				&& Pattern.matches("^[^,\\s]+:[^,]+(,[^,\\s]+:[^,]+)*$", args[index]))
		{
			String[] fields = args[index].split(",");

			List<NatpField> natpFields = new ArrayList<NatpField>();

			for (String field : fields)
			{
				// The limit of 2 splits only at the first colon, so a:b:c gives key a and value
				// b:c.
				String[] temps = field.split(":", 2);
				NatpField natpField = new NatpField(temps[0], temps[1]);
				natpFields.add(natpField);
			}

			commandArgs.setMessages(natpFields);
			index++;
		}
		// 是否返回信息
		if (index < args.length && Pattern.matches("^true|false$", args[index]))
		{
			// Pattern.matches needs the whole string, so only exactly true or false is consumed;
			// true also sets a 10-second timeout that a following number replaces.
			if (args[index].equals("true"))
			{
				commandArgs.setResponse(true);
				commandArgs.setTimeout(10);
			}
			index++;
		}
		// 返回超时时间
		if (index < args.length && commandArgs.isResponse()
				&& Pattern.matches("^\\d+$", args[index]))
		{
			// A timeout is only read after a true flag; otherwise a trailing number stays
			// unconsumed and fails the size check below.
			int timeout = Integer.parseInt(args[index]);
			if (timeout < 0)
				throw new ArgumentCheckException("Argument:timeout");
			commandArgs.setTimeout(timeout);
			index++;
		}

		if (index != args.length)
			throw new ArgumentCheckException("Arguments' size");

		return commandArgs;
	}

	/**
	 * 打印错误信息
	 * 
	 * @param message
	 */
	private static void printException(String message)
	{
		System.out.format("%s is wrong!\n", message);
		System.out.println(USAGE);
	}

	/**
	 * 打印返回信息
	 * 
	 * @param messages
	 */
	private static void printResponse(List<NatpField> messages)
	{
		if(messages==null)
			return;
		System.out.println("The trade response message is:");
		for (NatpField field : messages)
		{
			System.out.println(field.toString());
		}
	}
	
	/*
	 * 获取返回信息list
	 */
	private static NatpPackage getResponse(List<NatpField> messages)
	{
		if(messages==null)
			return null;
		NatpPackage natpRes = new NatpPackage();
		// Keys and values go into two parallel lists in field order, so index i of each belongs to
		// the same field, which NatpPackage.unpack relies on.
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		for (NatpField field : messages)
		{
			keyList.add(field.getKey());
			valueList.add(field.getValue());
		}
		natpRes.setKeyList(keyList);
		natpRes.setValueList(valueList);
		return natpRes;
		
	}
}
