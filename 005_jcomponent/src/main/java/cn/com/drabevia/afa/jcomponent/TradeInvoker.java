/*
 * Starts a platform service call and returns a future for its reply. Both public invoke methods go
 * through invokePubTrade, which checks the codes and then chooses a route. It uses the local bus
 * when no outbound channel is named or when the engine reports the service as deployed here;
 * otherwise it uses OutServiceClient over that channel. Neither invoke method waits for the reply.
 * The result holds a future, or null when no reply is wanted, and the caller checks it with
 * isFutureDone or collects it with getDataFromFuture. invokeOnCurTradeFinish only records a
 * follow-up service in the current request.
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

@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class TradeInvoker
{
	/**
	 * Shared by all threads; getAndIncrement gives each local call a distinct session id suffix:
	 * trade_invoker_0, trade_invoker_1, and so on.
	 */
	private static final AtomicLong SEQ_GENERATOR = new AtomicLong(0);

	/**
	 * 同步调用服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求数据体
	 * @param timeoutInSecs
	 *            超时时间(秒)
	 * @param srvIdentifier
	 *            接出渠道标识
	 * @return BEGIN OUTPUTS：<br>
	 *         IFuture：数据<br>
	 *         END<br>
	 */
	public static TCResult syncInvokePubTrade(String mc, String tc, Object requestData, int timeoutInSecs, String srvIdentifier)
	{
		// Takes the same path as asyncInvokePubTrade with hasResponse fixed to true; it returns
		// the future at once and does not block.
		return invokePubTrade(mc, tc, requestData, timeoutInSecs, true, srvIdentifier);
	}

	/**
	 * 异步调用服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求数据体
	 * @param timeoutInSecs
	 *            超时时间(秒)
	 * @param hasResponse
	 *            是否需要响应报文
	 * @param srvIdentifier
	 *            接出渠道标识
	 * @return BEGIN OUTPUTS：<br>
	 *         IFuture：数据<br>
	 *         END<br>
	 */
	public static TCResult asyncInvokePubTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse, String srvIdentifier)
	{

		// When hasResponse is false, the success result still holds one element: a null future.
		return invokePubTrade(mc, tc, requestData, timeoutInSecs, hasResponse, srvIdentifier);
	}

	/**
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 * @param requestData
	 *            请求数据体
	 * @param timeoutInSecs
	 *            超时时间(秒)
	 * @param hasResponse
	 *            是否需要响应报文
	 * @param srvIdentifier
	 *            接出渠道标识
	 * @return 若是ERR_AGR，则说明应用代码或服务代码为空，若是ERR_HANDLING，则说明服务调用出现异常。
	 */
	private static TCResult invokePubTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse, String srvIdentifier)
	{

		// The codes are checked before routing, so an empty code fails with ERR_AGR and no message
		// is sent.
		if (mc == null || mc.isEmpty())
			return TCResult.newFailureResult("ERR_AGR", "应用代码不能为空.");
		if (tc == null || tc.isEmpty())
			return TCResult.newFailureResult("ERR_AGR", "服务代码不能为空.");

		// Routing order: with no channel the call is local whatever the deployment. With a
		// channel, a service deployed in this engine is still called locally, and the channel is
		// used only otherwise.
		if (srvIdentifier == null || srvIdentifier.isEmpty())
		{
			AppLogger.info("接出渠道标识未配置，即将调用本地服务");
			return invokeLocalTrade(mc, tc, requestData, timeoutInSecs, hasResponse);
		}

		if (EnvContextHolder.getHolder().getEngine().isDeployed(mc, tc))
		{
			AppLogger.info("该服务部署在本地， 即将调用本地服务");
			return invokeLocalTrade(mc, tc, requestData, timeoutInSecs, hasResponse);
		}

		AppLogger.info("该服务未部署在本地， 即将调用远程服务");
		return invokeRemoteTrade(mc, tc, requestData, timeoutInSecs, hasResponse, srvIdentifier);
	}

	/**
	 * @param srvIdentifier
	 *            接出渠道标识
	 */
	private static TCResult invokeRemoteTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse, String srvIdentifier)
	{
		// The remote side receives the codes, the data and the timeout in seconds as map entries
		// under MC, TC, RequestData and Timeout.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("MC", mc);
		dataMap.put("TC", tc);
		dataMap.put("RequestData", requestData);
		dataMap.put("Timeout", timeoutInSecs);
		// Example: 30 seconds gives 30000 ms for the remote wait.
		int timeoutInMills = timeoutInSecs * 1000;
		try
		{
			IFuture future = null;
			// When a reply is wanted, asyncRequest returns the IFuture. Otherwise send is called
			// and future stays null.
			if (hasResponse)
			{
				future = OutServiceClient.asyncRequest(srvIdentifier, dataMap, timeoutInMills);
			}
			else
			{
				OutServiceClient.send(srvIdentifier, dataMap);
			}
			return TCResult.newSuccessResult(new Object[] { future });
		}
		catch (OutServiceClient.CommException e)
		{
			// Only CommException is mapped to ERR_HANDLING; any unchecked exception from
			// OutServiceClient propagates to the caller.
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
	}

	private static TCResult invokeLocalTrade(String mc, String tc, Object requestData, int timeoutInSecs, boolean hasResponse)
	{
		// Builds a bus request from the current environment, with this module as the source, the
		// hub as the destination and a fresh session id.
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		String sessionId = getSessionId();
		RequestMessage message = MessageFactory.createRequestMessage();
		message.setMC(mc);
		message.setTC(tc);
		message.setBinaryMode(false);
		// The message timeout is in milliseconds, so 10 seconds becomes 10000.
		message.setTimeout(timeoutInSecs * 1000);
		message.setSessionID(sessionId);
		message.setDestinationDevice(contextHolder.getVDHub());
		message.setSourceDevice(contextHolder.getVDModule());
		// The caller's __CLOGDIR__ request item is carried over as a message property under the
		// same key.
		String logDir = contextHolder.getContext().getRequest().getStringItem("__CLOGDIR__");
		message.addPropertiesMap("__CLOGDIR__", logDir);

		try
		{
			// The data passes through SerializationUtils serialize and then deserialize before it
			// is set. A failure there, in creating the future or in sendMessage is returned as
			// ERR_HANDLING.
			message.setData(deepCopy(requestData));
			ResponseFuture future = null;
			if (hasResponse)
			{
				// The future is given the same session id and millisecond timeout as the message,
				// and it is created before sendMessage is called.
				future = new ResponseFuture(sessionId, timeoutInSecs * 1000);
			}
			contextHolder.getBus().sendMessage(message);
			return TCResult.newSuccessResult(new Object[] { future });
		}
		catch (Exception e)
		{
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
	}

	private static String getSessionId()
	{

		return "trade_invoker_" + SEQ_GENERATOR.getAndIncrement();
	}

	private static Object deepCopy(Object data) throws Exception
	{
		// Any exception from serialize or deserialize passes up to invokeLocalTrade, which reports
		// it as ERR_HANDLING.
		return SerializationUtils.deserialize(SerializationUtils.serialize(data));
	}

	/**
	 * 判断Future是否已完成
	 * 
	 * @param future
	 *            - future
	 * @return BEGIN OUTPUTS：<br>
	 *         boolean：是否完成<br>
	 *         END<br>
	 */
	@InParams(param = @Param(name = "future", comment = "future", type = IFuture.class))
	@OutParams(param = @Param(name = "done", comment = "是否完成", type = boolean.class))
	@Returns(returns =
	{ @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "判断Future是否已完成", style = "判断型", type = "同步组件", comment = "判断Future是否已完成", date = "Fri Jul 17 15:23:18 CST 2015")
	public static TCResult isFutureDone(Object future)
	{
		// Only a ResponseFuture is accepted; null or any other object fails with ERR_DATAFORM. The
		// done flag is the single output.
		if (future instanceof ResponseFuture)
		{
			return TCResult.newSuccessResult(new Object[] { ((ResponseFuture) future).isDone() });
		}
		else
		{
			return TCResult.newFailureResult("ERR_DATAFORM", "参数必须是future类型");
		}
	}

	/**
	 * 从Future中获取数据 当Future已经完成时立即返回结果， 否则同步阻塞直到超时或者Future完成。当超时时间小于等于0时，超时时间为Future的超时时间
	 * 
	 * @param future
	 *            Future对象
	 * @param timeoutInSecs
	 *            超时时间(秒)
	 * @return BEGIN OUTPUTS：<br>
	 *         Object：数据<br>
	 *         END<br>
	 */
	@InParams(param =
	{ @Param(name = "future", comment = "future", type = IFuture.class), @Param(name = "timeoutInSecs", comment = "超时时间（秒）", type = int.class) })
	@OutParams(param = @Param(name = "data", comment = "数据", type = Object.class))
	@Returns(returns =
	{ @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "从Future中获取数据", style = "判断型", type = "同步组件", comment = "当Future已经完成时立即返回结果， " + "否则同步阻塞直到超时或者Future完成。当超时时间小于等于0时，超时时间为Future的超时时间", date = "Fri Jul 17 15:28:00 CST 2015")
	public static TCResult getDataFromFuture(Object future, int timeoutInSecs)
	{
		// Uses the same type check as isFutureDone, so null also gives ERR_DATAFORM.
		if (!(future instanceof ResponseFuture))
			return TCResult.newFailureResult("ERR_DATAFORM", "参数必须是future类型");
		try
		{
			Object data;
			// A zero or negative timeout calls get() with no bound from this method. A positive
			// value waits at most that long; for example, 5 waits up to 5 seconds and then yields
			// ERR_TOUT.
			if (timeoutInSecs <= 0)
				data = ((ResponseFuture) future).get();
			else
				data = ((ResponseFuture) future).get(timeoutInSecs, TimeUnit.SECONDS);
			return TCResult.newSuccessResult(new Object[] { data });
		}
		catch (ExecutionException e)
		{
			// A failure recorded in the future comes back as ERR_HANDLING, and an interrupted wait
			// as ERR_INTERRUPTED.
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
		catch (InterruptedException e)
		{
			return TCResult.newFailureResult("ERR_INTERRUPTED", e);
		}
		catch (TimeoutException e)
		{
			return TCResult.newFailureResult("ERR_TOUT", e);
		}
	}

	/**
	 * 当前交易结束后调用指定服务
	 * 
	 * @param mc
	 *            应用代码
	 * @param tc
	 *            服务代码
	 */
	@InParams(param =
	{ @Param(name = "mc", comment = "应用代码", type = String.class), @Param(name = "tc", comment = "服务代码", type = String.class) })
	@Returns(returns =
	{ @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "当前交易结束后调用指定服务", style = "判断型", type = "同步组件", comment = "当前交易结束后调用指定服务", date = "Fri Jul 17 15:30:31 CST 2015")
	public static TCResult invokeOnCurTradeFinish(String mc, String tc)
	{
		if (mc == null || mc.isEmpty())
			return TCResult.newFailureResult("ERR_AGR", "mc不能为空.");
		if (tc == null || tc.isEmpty())
			return TCResult.newFailureResult("ERR_AGR", "tc不能为空.");

		// Nothing is invoked here. The flag __ASYNC__ and the target codes __AMC__ and __ATC__ are
		// only written into the current request.
		IDict __REQ__ = EnvContextHolder.getHolder().getContext().getRequest();
		__REQ__.setItem("__ASYNC__", true);
		__REQ__.setItem("__AMC__", mc);
		__REQ__.setItem("__ATC__", tc);
		return TCResult.newSuccessResult();
	}

}
