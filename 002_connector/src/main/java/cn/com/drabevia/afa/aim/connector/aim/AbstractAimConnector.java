/*
 * Opens the netty connection and then registers with AIM, closing the channel again if
 * registration fails. Received frames are decoded by AimProtocolCodec and sorted by protocol:
 * pushed messages go to the base class handler, and replies go to AimFuture, which completes the
 * pending request. createFuture keys each request's future by the request corrid in its header,
 * which lets responseReceived match the later reply. Subclasses supply register and the building
 * of protocol headers.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.handler.codec.ByteToMessageCodec;

import cn.com.drabevia.afa.aim.connector.AbstractConnector;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.io.IOException;

/**
 * <p>AimConnector基类</p>
 * 
 */
public abstract class AbstractAimConnector extends AbstractConnector<AimMessage>
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractAimConnector.class);

	/** 注册超时(15秒) */
	protected static final int REGISTER_TIMEOUT = 15000;

	public AbstractAimConnector(URL url, EventLoopGroup bossGroup)
	{
		super(url, bossGroup);
	}

	@Override
	protected synchronized void doConnect() throws IOException
	{
		// The base connect must finish first so that register has an open channel to send on.
		super.doConnect();

		try
		{
			// 连接成功后注册AIM
			register();
		}
		catch (Throwable e)
		{
			// On a failed registration, disconnect and then wait for the close future, so the
			// caller gets the exception only after the channel has fully closed; IOException and
			// RuntimeException are rethrown unchanged.
			disconnect();
			if (getChannel() != null)
			{
				getChannel().closeFuture().awaitUninterruptibly();
			}

			if (e instanceof IOException)
			{
				throw (IOException) e;
			}

			if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
		}
	}

	/** 注册AIM */
	protected abstract void register() throws IOException;

	/** 创建协议头 */
	protected abstract AimProtocolHeader createProtocolHeader(String mc, String tc, ProtocolType type,
			byte mode, String from, String to, String sessionId, String fileName);

	@Override
	protected ByteToMessageCodec<AimMessage> newProtocolCodec()
	{
		return new AimProtocolCodec(false);
	}

	/** 处理接收到的消息（响应消息+推送消息） */
	@Override
	protected void messageReceived(AimMessage msg)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Received a message: " + msg);
		}

		// 校验消息
		AimProtocolHeader protocolHeader = msg.getProtocolHeader();
		// A message without a header can be neither routed nor matched, so it is dropped without a
		// log entry.
		if (protocolHeader == null)
		{
			return;
		}
		else
		{
			// Unsolicited messages and the override notice (REGISTER_ACK_FAIL with mode OVERRIDE) go
			// to the base handler, ACTIVE_ACK_* are dropped, and every other protocol (a refused
			// REGISTER included) is taken as a reply and matched to its future by request corrid.
			switch (msg.getProtocolHeader().getProtocol())
			{
			case REGISTER_ACK_FAIL:
				// With mode OVERRIDE there is no break here, so control falls into the
				// pushed-message cases below.
				if (ModeType.valueOf(protocolHeader.getMode()) != ModeType.OVERRIDE)
				{
					AimFuture.responseReceived(msg);
					break;
				}
			// 收到发布中心推送的配置文件
			case DEPLOY_DOWNLOAD:
				// 收到需要客户端上送的文件
			case DEPLOY_UPLOAD:
				// 收到服务端请求
			case REQUEST:
				// 收到监管中心请求
			case REPORT:
				// 收到监管中心控制请求
			case CONTROL:
				// 收到服务器主动增加连接，创建AIM
			case ADD_AIM:
				// 收到服务器主动删除AIM
			case DEL_AIM:
				super.messageReceived(msg);
				break;
			// 主动发送的异步通知，忽略
			case ACTIVE_ACK_OK:
			case ACTIVE_ACK_FAIL:
				break;
			// 其他响应消息（按RequestId匹配）
			default:
				AimFuture.responseReceived(msg);
				break;
			}
		}
	}

	@Override
	protected IFuture createFuture(AimMessage requestMsg, int timeoutMillis)
	{
		AimProtocolHeader protocolHeader = requestMsg.getProtocolHeader();
		// A reply is matched only if its header carries this same request corrid; otherwise
		// responseReceived finds no future and discards it.
		String requestId = protocolHeader.getRequestCorrid();
		return new AimFuture(requestId, timeoutMillis);
	}
}
