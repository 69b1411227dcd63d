/*
 * Starts another platform trade from inside the current trade, either as a local bus message or
 * through an outbound service channel, and returns the response future as the result content.
 * Every public invoke method funnels into invokePubTrade, which checks the module and trade codes
 * and then picks the local or remote path. It picks from the remoteTrade flag, whether
 * srvIdentifier is blank, and whether the engine reports the trade as deployed. The local path
 * deep-copies the request and tags the message with a generated session id, which also keys the
 * ResponseFuture. isFutureDone and getDataFromFuture read such a future later, and
 * invokeOnCurTradeFinish only marks the current response dictionary.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.RequestMessage;
import cn.com.drabevia.afa.core.serialization.SerializationUtils;
import cn.com.drabevia.afa.svc.context.IDict;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.AppLogger;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.svc.util.OutServiceClient;
import cn.com.drabevia.afa.util.future.IFuture;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 在交易中调用交易的组件
 */
@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class TradeInvoker {
	/**
	 * Static counter shared by all threads; getAndIncrement gives every local call its own session
	 * id suffix, so the first id is "trade_invoker_0", the next "trade_invoker_1", and so on.
	 */
	private static final AtomicLong SEQ_GENERATOR = new AtomicLong(0);

	/**
	 * 同步调用平台交易。 根据配置文件中模块的部署信息，判断是调用交易，还是调用远程服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求内容
	 * @param timeoutInSecs
	 *            指定超时时间
	 * @param srvIdentifier
	 *            接出通道标识，为空时表示调用本地服务
	 */
	public static TCResult syncInvokePubTrade(String mc, String tc, Object requestData, int timeoutInSecs, String srvIdentifier) {
		// hasResponse is fixed to true, so even this synchronous variant returns a future rather
		// than the data; the caller reads it with getDataFromFuture.
		return invokePubTrade(mc, tc, requestData, timeoutInSecs, true, srvIdentifier, false);
	}

	/**
	 * 同步调用平台交易。 根据配置文件中模块的部署信息，判断是调用交易，还是调用远程服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求内容
	 * @param timeoutInSecs
	 *            指定超时时间
	 * @param srvIdentifier
	 *            接出通道标识，为空时表示调用本地服务
	 * @param flattenWhenDict
	 *            请求数据是Dict时，是否对数据进行flat，去除'__XXX__'开头和结尾的
	 */
	public static TCResult syncInvokePubTradeWithFlatDict(String mc, String tc, Object requestData, int timeoutInSecs, String srvIdentifier,
			boolean flattenWhenDict) {
		// Flattening happens before routing, so both the local and the remote paths receive the
		// stripped dictionary.
		return invokePubTrade(mc, tc, flatReqDict(requestData, flattenWhenDict), timeoutInSecs, true, srvIdentifier, false);
	}
	
	/**
	 * 同步调用平台交易。支持远程调用。 根据配置文件中模块的部署信息，以及指定远程调用标记，判断是调用交易，还是调用远程服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求内容
	 * @param timeoutInSecs
	 *            指定超时时间
	 * @param srvIdentifier
	 *            接出通道标识，为空时表示调用本地服务
	 * @param flattenWhenDict
	 *            请求数据是Dict时，是否对数据进行flat，去除'__XXX__'开头和结尾的
	 * @param remoteTrade
	 *            是否强制调用远程服务， 为true且srvIdentifier不为空时强制调用远程服务,
     *            为false且srvIdentifier不为空时由配置判断，
     *            为false且srvIdentifier为空时由配置判断，
     *            为true且srvIdentifier为空时返回错误
	 */
	public static TCResult syncInvokeRemoteTrade(String mc, String tc, Object requestData, int timeoutInSecs, 
			String srvIdentifier, boolean flattenWhenDict, boolean remoteTrade) {
		// remoteTrade is passed through, so a true flag with a blank srvIdentifier fails with
		// ERR_AGR instead of falling back to the local path.
		return invokePubTrade(mc, tc, flatReqDict(requestData, flattenWhenDict), timeoutInSecs, true, srvIdentifier, remoteTrade);
	}

	/**
	 * 异步调用平台交易。 根据配置文件中模块的部署信息，判断是调用交易，还是调用远程服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求内容
	 * @param timeoutInSecs
	 *            指定超时时间
	 * @param hasResponse
	 *            是否有响应,为true时才需要监听响应
	 * @param srvIdentifier
	 *            接出通道标识，为空时表示调用本地服务
	 * @return 返回的SRV_CONTENT为Future 
	 */
	public static TCResult asyncInvokePubTrade(String mc, String tc, Object requestData, int timeoutInSecs, 
			boolean hasResponse, String srvIdentifier) {
		// When hasResponse is false, no future is created on either path and the success result
		// carries null content.
		return invokePubTrade(mc, tc, requestData, timeoutInSecs, hasResponse, srvIdentifier, false);
	}

	/**
	 * 异步调用平台交易。 根据配置文件中模块的部署信息，判断是调用交易，还是调用远程服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求内容
	 * @param timeoutInSecs
	 *            指定超时时间
	 * @param hasResponse
	 *            是否有响应,为true时才需要监听响应
	 * @param srvIdentifier
	 *            接出通道标识，为空时表示调用本地服务
	 * @param flattenWhenDict
	 *            请求数据是Dict时，是否对数据进行flat，去除'__XXX__'开头和结尾的
	 * @return 返回的SRV_CONTENT为Future 
	 */
	public static TCResult asyncInvokePubTradeWithFlatDict(String mc, String tc, Object requestData, int timeoutInSecs, 
			boolean hasResponse, String srvIdentifier, boolean flattenWhenDict) {
		return invokePubTrade(mc, tc, flatReqDict(requestData, flattenWhenDict), timeoutInSecs, hasResponse, srvIdentifier, false);
	}

	/**
	 * 异步调用平台交易。支持远程调用。 根据配置文件中模块的部署信息，以及指定远程调用标记，判断是调用交易，还是调用远程服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求内容
	 * @param timeoutInSecs
	 *            指定超时时间
	 * @param hasResponse
	 *            是否有响应,为true时才需要监听响应
	 * @param srvIdentifier
	 *            接出通道标识，为空时表示调用本地服务
	 * @param flattenWhenDict
	 *            请求数据是Dict时，是否对数据进行flat，去除'__XXX__'开头和结尾的
	 * @param remoteTrade
	 *            是否强制调用远程服务， 为true且srvIdentifier不为空时强制调用远程服务,
     *            为false且srvIdentifier不为空时由配置判断，
	 *            为false且srvIdentifier为空时由配置判断，
	 *            为true且srvIdentifier为空时返回错误
	 * @return 返回的SRV_CONTENT为Future 
	 */
	public static TCResult asyncInvokeRemoteTrade(String mc, String tc, Object requestData, int timeoutInSecs, 
			boolean hasResponse, String srvIdentifier, boolean flattenWhenDict, boolean remoteTrade) {
		return invokePubTrade(mc, tc, flatReqDict(requestData, flattenWhenDict), timeoutInSecs, hasResponse, srvIdentifier, remoteTrade);
	}

	/**
	 * Acts only when the flag is true and the data is a JavaDict. It then builds a new JavaDict
	 * without any key that both starts and ends with "__" (for example "__RSP__" is dropped and
	 * "AMOUNT" is kept), so the caller's dictionary is left unchanged. Any other input is returned
	 * as is.
	 */
	private static Object flatReqDict(Object requestData, boolean flattenWhenDict) {
		if (flattenWhenDict && requestData instanceof JavaDict) {
			JavaDict data = new JavaDict();
			for (Map.Entry<Object, Object> entry : ((JavaDict) requestData).entrySet()) {
				// Keys are compared in their String.valueOf form, so non-string keys are copied
				// under their string form.
				String key = String.valueOf(entry.getKey());
				if (key.startsWith("__") && key.endsWith("__")) {
					continue;
				}
				data.setItem(key, entry.getValue());
			}
			// The marker is added after filtering, so it is the only double-underscore key in the
			// result; its value here is always true.
			data.setItem("__FLATTEN_REQ_WHEN_DICT__", flattenWhenDict);
			return data;
		}
		return requestData;
	}

	/**
	 * Routing: remoteTrade with an identifier goes remote, and remoteTrade without one fails. A
	 * blank identifier goes local. With an identifier, a trade that is deployed locally goes local
	 * and any other goes remote.
	 */
	private static TCResult invokePubTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse, String srvIdentifier, 
			boolean remoteTrade) {
		if (mc == null || mc.isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "应用代码不能为空.");
		} else if (tc == null || tc.isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "服务代码不能为空.");
		} else {
			if (remoteTrade) {
				if (srvIdentifier != null && !srvIdentifier.isEmpty()) {
					AppLogger.info("根据强制调用远程服务入参配置， 即将调用远程服务");
					return invokeRemoteTrade(mc, tc, requestData, timeoutInSecs, hasResponse, srvIdentifier);
				} else {
					return TCResult.newFailureResult("ERR_AGR", "接出渠道标识未配置，调用远程服务失败");
				}
			} else {
				if (srvIdentifier == null || srvIdentifier.isEmpty()) {
					AppLogger.info("接出渠道标识未配置，即将调用本地服务");
					return invokeLocalTrade(mc, tc, requestData, timeoutInSecs, hasResponse);
				} else {
					// The deployment check is reached only when an identifier is given, and a
					// locally deployed trade takes precedence over the configured channel.
					if (EnvContextHolder.getHolder().getEngine().isDeployed(mc, tc)) {
						AppLogger.info("该服务部署在本地， 即将调用本地服务");
						return invokeLocalTrade(mc, tc, requestData, timeoutInSecs, hasResponse);
					} else {
						AppLogger.info("该服务未部署在本地， 即将调用远程服务");
						return invokeRemoteTrade(mc, tc, requestData, timeoutInSecs, hasResponse, srvIdentifier);
					}
				}
			}
		}
	}

	/**
	 * The remote request is a map with keys MC, TC, RequestData and Timeout, where Timeout is in
	 * seconds. The client call gets milliseconds instead, so 30 becomes 30000.
	 */
	private static TCResult invokeRemoteTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse, String srvIdentifier) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("MC", mc);
		dataMap.put("TC", tc);
		dataMap.put("RequestData", requestData);
		dataMap.put("Timeout", timeoutInSecs);

		int timeoutInMills = timeoutInSecs * 1000;
		try {
			IFuture future = null;
			if (hasResponse) {
				// Only this branch yields a future; the send branch leaves future null, so the
				// success result then holds null.
				future = OutServiceClient.asyncRequest(srvIdentifier, dataMap, timeoutInMills);
			} else {
				OutServiceClient.send(srvIdentifier, dataMap);
			}
			return TCResult.newSuccessResult(future);
		} catch (OutServiceClient.CommException e) {
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
	}

	/**
	 * Builds a non-binary RequestMessage from this module's device to the hub device, with a
	 * millisecond timeout.
	 */
	private static TCResult invokeLocalTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		// The same session id goes on the message and into the ResponseFuture, which is how the
		// future is tied to this request.
		String sessionId = getSessionId();

		RequestMessage message = MessageFactory.createRequestMessage();
		message.setMC(mc);
		message.setTC(tc);
		message.setBinaryMode(false);
		message.setTimeout(timeoutInSecs * 1000);
		message.setSessionID(sessionId);
		message.setDestinationDevice(contextHolder.getVDHub());
		message.setSourceDevice(contextHolder.getVDModule());

		//把日志路径传下去
		String logDir = contextHolder.getContext().getRequest().getStringItem("__CLOGDIR__");
		message.addPropertiesMap("__CLOGDIR__", logDir);

		try {
			// The deep copy means the invoked trade gets its own object graph and cannot change
			// the caller's data. The data must be serializable by SerializationUtils, and a
			// failure lands in the catch below as ERR_HANDLING.
			message.setData(deepCopy(requestData));

			ResponseFuture future = null;
			if (hasResponse) {
				// The future is created before sendMessage, and its timeout is the same
				// millisecond value set on the message.
				future = new ResponseFuture(sessionId, timeoutInSecs * 1000);
			}

			contextHolder.getBus().sendMessage(message);

			return TCResult.newSuccessResult(future);
		} catch (Exception e) {
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
	}

	private static String getSessionId() {
		// The id is unique only within this class loader's counter and restarts at zero with it.
		return "trade_invoker_" + SEQ_GENERATOR.getAndIncrement();
	}

	private static Object deepCopy(Object data) throws Exception {
		// A serialize-then-deserialize round trip, so each call pays the full serialization cost
		// of the request.
		return SerializationUtils.deserialize(SerializationUtils.serialize(data));
	}

	/**
	 * 判断Future是否已经完成
	 */
	@InParams(param = { @Param(name = "future", comment = "future", type = IFuture.class) })
	@OutParams(param = { @Param(name = "done", comment = "是否完成", type = boolean.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "判断Future是否已完成", style = "判断型", type = "同步组件", comment = "判断Future是否已完成", date = "Fri Jul 17 15:23:18 CST 2015")
	public static TCResult isFutureDone(Object future) {
		// Accepts only a ResponseFuture; null or any other object, including other IFuture types,
		// yields ERR_DATAFORM.
		if (future instanceof ResponseFuture) {
			return TCResult.newSuccessResult(((ResponseFuture) future).isDone());
		}
		return TCResult.newFailureResult("ERR_DATAFORM", "参数必须是future类型");
	}

	/**
	 * 取得Future中的数据。 当Future已经完成时立即返回结果， 否则同步阻塞直到超时或者Future完成。 当超时时间小于等于0时，
	 * 超时时间为Future的超时时间
	 */
	@InParams(param = { @Param(name = "future", comment = "future", type = IFuture.class), @Param(name = "timeoutInSecs", comment = "超时时间（秒）", type = int.class) })
	@OutParams(param = { @Param(name = "data", comment = "数据", type = Object.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "从Future中获取数据", style = "判断型", type = "同步组件", comment = "当Future已经完成时立即返回结果， 否则同步阻塞直到超时或者Future完成。当超时时间小于等于0时，超时时间为Future的超时时间", date = "Fri Jul 17 15:28:00 CST 2015")
	public static TCResult getDataFromFuture(Object future, int timeoutInSecs) {
		if (!(future instanceof ResponseFuture)) {
			return TCResult.newFailureResult("ERR_DATAFORM", "参数必须是future类型");
		}

		try {
			Object data;
			// Zero or a negative value calls get() with no argument, which the javadoc above
			// describes as using the future's own timeout; a positive value bounds the wait in
			// seconds.
			if (timeoutInSecs <= 0) {
				data = ((ResponseFuture) future).get();
			} else {
				data = ((ResponseFuture) future).get(timeoutInSecs, TimeUnit.SECONDS);
			}
			return TCResult.newSuccessResult(data);
		} catch (ExecutionException e) {
			return TCResult.newFailureResult("ERR_HANDLING", e);
		} catch (InterruptedException e) {
			return TCResult.newFailureResult("ERR_INTERRUPTED", e);
		} catch (TimeoutException e) {
			return TCResult.newFailureResult("ERR_TOUT", e);
		}
	}

	@InParams(param = { @Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "服务代码", type = String.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "当前交易结束后调用指定服务", style = "判断型", type = "同步组件", comment = "当前交易结束后调用指定服务", date = "Fri Jul 17 15:30:31 CST 2015")
	public static TCResult invokeOnCurTradeFinish(String mc, String tc) {
		if (mc == null || mc.isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "mc不能为空.");
		} else if (tc == null || tc.isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "tc不能为空.");
		}

		// Nothing is invoked here; the target is only recorded in the current response dictionary
		// as "__ASYNC__", "__AMC__" and "__ATC__", and a second call overwrites the first.
		IDict __RSP__ = EnvContextHolder.getHolder().getContext().getResponse();
		__RSP__.setItem("__ASYNC__", true);
		__RSP__.setItem("__AMC__", mc);
		__RSP__.setItem("__ATC__", tc);

		return TCResult.newSuccessResult();
	}
}
