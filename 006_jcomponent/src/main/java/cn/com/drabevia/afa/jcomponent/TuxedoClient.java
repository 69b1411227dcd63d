/*
 * Sends a request to a Tuxedo outbound service registered on the scoreboard and returns a
 * ResponseFuture that the response will complete. Both public components delegate to request
 * without changes. request validates the inputs, looks up the service device by identifier, and
 * sends a GenericOutMessage on the bus. That message carries the future's id as its request id and
 * the remote service name as a property. On a bus error, the exception is recorded against that
 * future id and a failure result is returned instead of the future.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;
import cn.com.drabevia.afa.util.future.IFuture;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

/**
 * 用于提供接出tuxedo的组件实现
 * 
 */
@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class TuxedoClient {

	/**
	 * 发送Tuxedo接出异步请求(可以用同步接收)
	 * 
	 * @param srvIdentifier
	 *            服务标识
	 * @param serviceName
	 *            请求的远端服务名
	 * @param requestData
	 *            请求内容。格式说明：[[fieldName1, fieldValue1(, item1)], ...]
	 * @param timeoutMillis
	 *            请求超时时间(毫秒)
	 * @return 响应内容。格式说明：[[fieldName1, fieldValue1, item1], ...]
	 */
	@InParams(param = { @Param(name = "srvIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "serviceName", comment = "请求的远端服务名", type = String.class),
			@Param(name = "requestData", comment = "请求内容，格式:[['fieldName1', fieldValue1(, item1)], ...]", type = JavaList.class),
			@Param(name = "timeoutMillis", comment = "请求超时时间(毫秒)", type = long.class) })
	@OutParams(param = { @Param(name = "responseData", comment = "响应内容，格式:[['fieldName1', fieldValue1, item1], ...]", type = JavaList.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "Tuxedo接出", style = "判断型", type = "异步组件", comment = "往Tuxedo服务器发送请求. 请求内容requestData的格式为[[\"变量名\", \"变量值\", \"occurrence值\"], ...], "
			+ "其中occurrence值可选填, 不填写时默认为0, 如[[\"STRING\", \"abc\", 0], [\"PARAM\", \"param\"]]; " + "响应内容responseData的格式为[[\"变量名\", \"变量值\", \"occurrence值\"], ...], "
			+ "如[[\"STRING\", \"ABC\", 0], [\"PARAM\", \"PARAM\", 0]]", author = "Anonymous", date = "2017-05-08 02:26:58")
	public static TCResult builtinAsyncRequest(String srvIdentifier, String serviceName, JavaList requestData, long timeoutMillis) {
		// The annotation marks this one as an asynchronous component and asyncRequest as a
		// synchronous one, yet both take the same code path and return the same future.
		return request(srvIdentifier, serviceName, requestData, timeoutMillis);
	}

	/**
	 * 发送Tuxedo接出异步请求(请使用返回future用异步方法接收)
	 * 
	 * @param srvIdentifier
	 *            服务标识
	 * @param serviceName
	 *            请求的远端服务名
	 * @param requestData
	 *            请求内容。格式说明：[[fieldName1, fieldValue1(, item1)], ...]
	 * @param timeoutMillis
	 *            请求超时时间(毫秒)
	 * @return future，通过future获取的响应内容格式：[[fieldName1, fieldValue1, item1], ...]
	 */
	@InParams(param = { @Param(name = "srvIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "serviceName", comment = "请求的远端服务名", type = String.class),
			@Param(name = "requestData", comment = "请求内容，格式:[['fieldName1', fieldValue1(, item1)], ...]", type = JavaList.class),
			@Param(name = "timeoutMillis", comment = "请求超时时间(毫秒)", type = long.class) })
	@OutParams(param = { @Param(name = "future", comment = "返回结果,通过future获取的结果格式:[['fieldName1', fieldValue1, item1], ...]", type = IFuture.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "Tuxedo异步接出", style = "判断型", type = "同步组件", comment = "往Tuxedo服务器发送请求. 请求内容requestData的格式为[[\"变量名\", \"变量值\", \"occurrence值\"], ...], "
			+ "其中occurrence值可选填, 不填写时默认为0, 如[[\"STRING\", \"abc\", 0], [\"PARAM\", \"param\"]]; " + "通过future获取的响应内容responseData的格式为[[\"变量名\", \"变量值\", \"occurrence值\"], ...], "
			+ "如[[\"STRING\", \"ABC\", 0], [\"PARAM\", \"PARAM\", 0]]", author = "Anonymous", date = "2017-05-08 02:26:58")
	public static TCResult asyncRequest(String srvIdentifier, String serviceName, JavaList requestData, long timeoutMillis) {
		return request(srvIdentifier, serviceName, requestData, timeoutMillis);
	}

	/**
	 * Checks run in order: identifier, service name, then data. A whitespace-only string counts as
	 * missing, and an empty list fails just like a null one, so [[...]] with at least one entry is
	 * required.
	 */
	private static TCResult request(String srvIdentifier, String serviceName, JavaList requestData, long timeoutMillis) {
		if (srvIdentifier == null || srvIdentifier.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "service identifier is null");
		}

		if (serviceName == null || serviceName.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "remote service name is null");
		}

		if (requestData == null || requestData.size() == 0) {
			return TCResult.newFailureResult("ERR_AGR", "request data is null");
		}

		EnvContextHolder contextHolder = EnvContextHolder.getHolder();

		// The identifier must match a device registered on the scoreboard; an unknown one fails
		// with ERR_AGR before any future is created.
		VDService tuxedoService = contextHolder.getScoreboard().getVDService(srvIdentifier);
		if (tuxedoService == null) {
			return TCResult.newFailureResult("ERR_AGR", "找不到标识为 " + srvIdentifier + "的Tuxedo接出服务");
		}

		// The future is created first because its generated id becomes the message's request id,
		// which links the response back to this future.
		ResponseFuture future = new ResponseFuture(timeoutMillis);

		GenericOutMessage msg = MessageFactory.createGenericOutMessage();
		msg.setDestinationDevice(tuxedoService);
		msg.setSourceDevice(contextHolder.getVDModule());
		msg.setRequestId(future.getId());
		msg.setProperty("serviceName", serviceName);
		// The list is attached as given, with no copy, so changes the caller makes after sending
		// may be visible to the outgoing message.
		msg.setData(requestData);

		try {
			contextHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			// The bus error is reported against the future's id before returning, so the future
			// does not stay pending; the caller gets ERR_BUS and no future.
			ResponseFuture.exceptionCaught(future.getId(), e);
			return TCResult.newFailureResult("ERR_BUS", e);
		}
		return TCResult.newSuccessResult(future);
	}
}
