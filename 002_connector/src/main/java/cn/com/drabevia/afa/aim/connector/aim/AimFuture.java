/*
 * Tracks pending requests in one static concurrent map keyed by request corrid, filled when each
 * future is constructed. responseReceived removes the entry and completes the future with a value
 * chosen by the reply's protocol. A daemon watchdog started when the class loads fails unfinished
 * futures once their deadline passes. Entries leave the map on a reply, on cancel, on a timeout in
 * get, or on watchdog expiry. A second future with the same id replaces the first in the map.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import cn.com.drabevia.afa.aim.connector.AimResponseMessage;
import cn.com.drabevia.afa.aim.connector.future.AbstractFuture;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class AimFuture extends AbstractFuture
{
	private static final Logger logger = LoggerFactory.getLogger(AimFuture.class);

	/** Future列表 */
	private static final Map<String, AimFuture> FUTURES = new ConcurrentHashMap<String, AimFuture>();
	/**
	 * Runs once per class load, so a single watchdog serves all futures; as a daemon it does not
	 * keep the JVM alive.
	 */
	static
	{
		// 启动Future看门狗
		Thread watchdogThread = new Thread(new FutureWatchdog());
		watchdogThread.setName("AimFuture-Watchdog");
		watchdogThread.setDaemon(true);
		watchdogThread.start();
	}

	/** AIM消息ID */
	private final String ID;
	/** 请求超时（纳秒） */
	private final long TIMEOUT;
	/** 超时开始时间（纳秒） */
	private final long BEGIN_TIME = System.nanoTime();

	/**
	 * The future is put in the map here, before any get, so a reply that arrives early is still
	 * matched; for example, 15000 ms becomes 15,000,000,000 ns.
	 */
	public AimFuture(String id, long timeoutMillis)
	{
		this.ID = id;
		this.TIMEOUT = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
		FUTURES.put(id, this);
	}

	@Override
	public <T> T get() throws InterruptedException, ExecutionException
	{
		try
		{
			// The wait is the full timeout counted from this call, not from BEGIN_TIME, so the
			// watchdog may fail the future first.
			return get(this.TIMEOUT, TimeUnit.NANOSECONDS);
		}
		catch (TimeoutException e)
		{
			FUTURES.remove(this.ID);
			throw new ExecutionException(e);
		}
	}

	@Override
	public boolean cancel()
	{
		FUTURES.remove(this.ID);
		return super.cancel();
	}

	/** 将响应消息设置到Future中 */
	static void responseReceived(AimMessage responseMsg)
	{
		if (responseMsg == null)
		{
			throw new IllegalStateException("Response message cannot be null");
		}

		AimProtocolHeader header = responseMsg.getProtocolHeader();
		String requestId = header.getRequestCorrid();
		// The entry is removed rather than read, so a duplicate reply with the same corrid is
		// logged and dropped.
		AimFuture future = FUTURES.remove(requestId);
		if (future == null)
		{
			// 没有对应的Future，抛弃该消息
			logger.info("Discard an response message: " + responseMsg);
		}
		else
		{
			// Register acks complete the future with the message itself, deploy acks with a
			// Boolean, and request, report and control acks with an AimResponseMessage.
			switch (responseMsg.getProtocolHeader().getProtocol())
			{
			// 注册确认成功
			case REGISTER_ACK_OK:
				// 注册确认失败
			case REGISTER_ACK_FAIL:
				future.setSuccess(responseMsg);
				break;
			// 文件下发成功确认: the file handler tells whether the file was stored
			case DEPLOY_DOWNLOAD_ACK_OK:
				future.setSuccess(responseMsg.isDeploySuccess());
				break;
				// 文件上传成功确认
			case DEPLOY_UPLOAD_ACK_OK:
				future.setSuccess(true);
				break;
			// 文件下发失败确认
			case DEPLOY_DOWNLOAD_ACK_FAIL:
				// 文件上传失败确认
			case DEPLOY_UPLOAD_ACK_FAIL:
				future.setSuccess(false);
				break;
			// 请求确认成功
			case REQUEST_ACK_OK:
				// 上报确认成功
			case REPORT_ACK_OK:
				// 控制确认成功
			case CONTROL_ACK_OK:
				// On success the content is parsed as a JSON object; the failure cases below wrap
				// the raw content string instead.
				future.setSuccess(new AimResponseMessage(JSONObject.parseObject(responseMsg.getContent())));
				break;
			// 请求确认失败
			case REQUEST_ACK_FAIL:
				// 上报确认失败
			case REPORT_ACK_FAIL:
				// 控制确认失败
			case CONTROL_ACK_FAIL:
				future.setSuccess(new AimResponseMessage(responseMsg.getContent()));
				break;
			default:
				break;
			}
		}
	}

	/** 检查发送请求是否超时 */
	private boolean isTimeout()
	{
		// Subtracting nanoTime values keeps the comparison correct even if the counter wraps.
		if ((System.nanoTime() - BEGIN_TIME) > TIMEOUT)
		{
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Future看门狗：
	 * </p>
	 * <ul>
	 * <li>1.每2秒检查【发送请求列表】中的Future是否超时，超时则设置异常并删除</li>
	 * </ul>
	 * 
	 */
	private static class FutureWatchdog implements Runnable
	{
		/** 超时异常（为了省去创建异常的栈生成，加快效率） */
		private final static TimeoutException TIMEOUT_EXCEPTION = new TimeoutException();
		static
		{
			// One exception instance is shared by every timed-out future, and its empty stack
			// trace avoids capturing frames.
			TIMEOUT_EXCEPTION.setStackTrace(new StackTraceElement[0]);
		}

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					// 清理发送请求列表中已超时的未完成的FUTURE
					for (AimFuture future : FUTURES.values())
					{
						if (future != null)
						{
							if (!future.isDone() && future.isTimeout())
							{
								// The entry is removed before the failure is set, so a late reply
								// finds no future and is discarded.
								FUTURES.remove(future.ID);
								future.setFailure(TIMEOUT_EXCEPTION);
							}
						}
					}

					// Expiry is noticed up to about 2 s late; a 15 s timeout fails somewhere
					// between 15 and 17 s.
					Thread.sleep(2000L);
				}
				catch (Throwable e)
				{
					// Catching everything keeps the watchdog loop alive after any error.
					e.printStackTrace();
				}
			}
		}
	}
}
