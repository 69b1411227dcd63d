/*
 * Sends a request packet to a message-queue service looked up on the platform scoreboard, either
 * without waiting or blocking for the reply. Both public methods resolve the service by identifier
 * and build a generic out-message. The message carries a fresh request id, the packet under
 * "outPacket", a "syncAsyncMode" flag and optional JMS correlation and message ids, and goes out
 * over the context bus. The synchronous path creates a ResponseFuture keyed by the same request id
 * before sending and waits on it. Argument, bus and reply problems come back as failure results
 * coded ERR_AGR, ERR_BUS or ERR_HANDLING.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MQ操作
 */
@ComponentGroup(level = "平台", groupName = "ActiveMq操作类组件")
public class ActiveMqCaller {
	/**
	 * One static counter serves both call styles, and the atomic increment gives concurrent calls
	 * distinct suffixes.
	 */
	private static final AtomicLong ID_GENERATOR = new AtomicLong(0);

	private static String createRequestId() {
		// For example, the first call yields "activemq_caller_request_1". The prefix differs from
		// the ones MqCaller and CrontabManipulation use, so ids from the counters never clash.
		return "activemq_caller_request_" + ID_GENERATOR.incrementAndGet();
	}

	/**
	 * 此方法适用于， MQ对接为异步时 (sync == false) 且不需要MQ的返回结果的场合
	 * 
	 * @param identifier
	 *            由于App可能对接多个MQ服务，需要指定该MQ服务在配置文件中的标识
	 * @param requestPacket
	 *            传递给MQ服务的请求报文
	 * @param correlationID
	 *            根据MQ的不同应用习惯，相应设置MQ的属性定义。例如关联ID号，ID号等
	 * @param messageID
	 *            根据MQ的不同应用习惯，相应设置MQ的属性定义。例如关联ID号，ID号等
	 * @return 发送消息结果 status =1 <br>
	 *         失败status = 0<br>
	 */
	@InParams(param = {
			@Param(name = "identifier", comment = "MQ接出服务标识", type = String.class),
			@Param(name = "requestPacket", comment = "请求报文", type = String.class),
			@Param(name = "correlationID", comment = "关联ID号", type = String.class),
			@Param(name = "messageID", comment = "消息ID号", type = String.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "发送消息立即返回(异步调用)", style = "判断型", type = "同步组件", comment = "发送消息立即返回(异步调用)", author = "Anonymous", date = "2017-01-01 01:46:51")
	public static TCResult outCallASync(String identifier, String requestPacket, String correlationID, String messageID) {
		// Only null is rejected here; an empty identifier still goes to the scoreboard lookup and
		// fails there if nothing is registered under it.
		if (identifier == null) {
			return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
		}
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		// The lookup yields null when no service is registered under the identifier, which the
		// next check turns into an ERR_AGR failure.
		VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
		if (mqService == null) {
			return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
		}

		try {
			GenericOutMessage msg = MessageFactory.createGenericOutMessage();
			String requestId = createRequestId();
			msg.setRequestId(requestId);
			msg.setDestinationDevice(mqService);
			msg.setSourceDevice(contextHolder.getVDModule());
			msg.setProperty("outPacket", requestPacket);
			// Mode 1 here against 0 in outCallSync; no ResponseFuture is created, so any reply is
			// not awaited.
			msg.setProperty("syncAsyncMode", 1);
			// A null id leaves the property unset instead of storing null; the same applies to
			// messageID below.
			if (correlationID != null) {
				msg.setProperty("JMSCorrelationID", correlationID);
			}
			if (messageID != null) {
				msg.setProperty("JMSMessageID", messageID);
			}
			// Success only means the bus accepted the message; only MessageBusException is turned
			// into an ERR_BUS failure.
			contextHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult("ERR_BUS", e.getMessage());
		}
		return TCResult.newSuccessResult();
	}

	/**
	 * 此方法适用于， MQ对接为同步时 (sync == true)
	 * 
	 * @param identifier
	 *            由于App可能对接多个MQ服务，需要指定该MQ服务在配置文件中的标识
	 * @param requestPacket
	 *            传递给MQ服务的请求报文
	 * @param correlationID
	 *            根据MQ的不同应用习惯，相应设置MQ的属性定义。例如关联ID号，ID号等
	 * @param messageID
	 *            根据MQ的不同应用习惯，相应设置MQ的属性定义。例如关联ID号，ID号等
	 * @param timeoutMillis
	 *            超时时间 等待超时响应时间
	 * @return 同步调用发送消息的响应结果 status =1成功, result 为同步结果<br>
	 *         失败status = 0, result 为诊断信息<br>
	 */
	@InParams(param = {
			@Param(name = "identifier", comment = "MQ接出服务标识", type = String.class),
			@Param(name = "messageID", comment = "消息ID号", type = String.class),
			@Param(name = "correlationID", comment = "关联ID号", type = String.class),
			@Param(name = "timeoutMillis", comment = "等待超时响应时间 单位 : 毫秒", type = int.class),
			@Param(name = "requestPacket", comment = "请求报文", type = String.class) })
	@OutParams(param = { @Param(name = "result", comment = "同步调用发送消息的响应结果", type = String.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "发送消息并等待响应(同步调用)", style = "判断型", type = "同步组件", comment = "发送消息并等待响应(同步调用)", author = "Anonymous", date = "2017-01-01 01:46:51")
	public static TCResult outCallSync(String identifier, String messageID, String correlationID, int timeoutMillis, String requestPacket) {
		if (identifier == null) {
			return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
		}
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
		if (mqService == null) {
			return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
		}

		GenericOutMessage msg = MessageFactory.createGenericOutMessage();
		String requestId = createRequestId();
		msg.setRequestId(requestId);
		msg.setDestinationDevice(mqService);
		msg.setSourceDevice(contextHolder.getVDModule());
		msg.setProperty("outPacket", requestPacket);
		// The same timeoutMillis is sent in the message and also bounds the future created in
		// getResult.
		msg.setProperty("syncAsyncMode", 0);
		msg.setProperty("timeout", timeoutMillis);
		if (correlationID != null) {
			msg.setProperty("JMSCorrelationID", correlationID);
		}
		if (messageID != null) {
			msg.setProperty("JMSMessageID", messageID);
		}

		// The message is built but not yet sent; getResult sends it after creating the future.
		return getResult(timeoutMillis, contextHolder, msg, requestId);
	}

	/**
	 * Creates the future for requestId before the send, so it already exists when a reply could
	 * come back. It then blocks on it and maps the outcome: a Throwable becomes ERR_HANDLING with
	 * its message, and a String becomes a success with that string as the output. Anything else,
	 * including a null result (instanceof is false for null), becomes ERR_HANDLING "Unknow
	 * Result".
	 */
	private static TCResult getResult(int timeoutMillis, EnvContextHolder contextHolder, GenericOutMessage msg, String requestId) {
		ResponseFuture future = new ResponseFuture(requestId, timeoutMillis);
		try {
			contextHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			// No wait happens when the send itself fails.
			return TCResult.newFailureResult("ERR_BUS", e.getMessage());
		}
		try {
			Object result = future.get();
			if (result instanceof Throwable) {
				return TCResult.newFailureResult("ERR_HANDLING", ((Throwable) result).getMessage());
			} else if (result instanceof String) {
				return TCResult.newSuccessResult(result);
			} else {
				return TCResult.newFailureResult("ERR_HANDLING", "Unknow Result");
			}
		} catch (InterruptedException e) {
			return TCResult.newFailureResult("ERR_HANDLING", e.getMessage());
		} catch (ExecutionException e) {
			return TCResult.newFailureResult("ERR_HANDLING", e.getMessage());
		}
	}

}
