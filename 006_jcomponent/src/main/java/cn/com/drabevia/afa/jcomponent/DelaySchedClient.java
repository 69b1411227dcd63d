/*
 * Hands a socket send to a delay-scheduling service on the platform bus and returns without
 * waiting for the send itself. It validates the service identifier, a two-element [host, port]
 * address list and, only when a failure should start a transaction, a two-element [mc, tc] list.
 * The packet, delay, retry settings and optional error-transaction details are then packed into
 * message properties for the receiving service. A success result means only that the bus accepted
 * the message.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

/**
 * Socket调用组件类
 */
@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class DelaySchedClient {

	/**
	 * 延时socket发送
	 * 
	 * @param serviceIdentifier
	 *            延时接出服务标识
	 * @param scoketAddress
	 *            socket地址
	 * @param requestPacket
	 *            请求报文
	 * @param delayTime
	 *            延迟发送时间（秒）
	 * @param retries
	 *            重试次数
	 * @param retryInterval
	 *            重发时间间隔
	 * @param triggerTradeOnError
	 *            发送失败时是否触发交易
	 * @param mctc
	 *            失败时触发的交易
	 * @param errorMsg
	 *            失败时给交易传递的错误信息
	 * @return 发送结果
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "延时接出服务标识", type = String.class),
			@Param(name = "socketAddress", comment = "Socket地址[host(String), port(int)]", type = JavaList.class),
			@Param(name = "requestPacket", comment = "请求报文(byte[])", type = byte[].class),
			@Param(name = "delayTime", comment = "延迟发送时间（秒）", type = int.class),
			@Param(name = "retries", comment = "重试次数(默认为1)", type = int.class),
			@Param(name = "retryInterval", comment = "重发时间间隔(单位为妙，默认为0)", type = int.class),
			@Param(name = "triggerTradeOnError", comment = "发送失败时是否触发交易", type = boolean.class),
			@Param(name = "mctc", comment = "失败时触发的交易[mc, tc]", type = JavaList.class),
			@Param(name = "errorMsg", comment = "失败时给交易传递的错误信息(byte[])", type = byte[].class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label = "延时Socket接出", style = "判断型", type = "同步组件", date = "Wed Jul 22 11:37:34 CST 2015")
	public static TCResult call(String serviceIdentifier, JavaList scoketAddress, byte[] requestPacket, int delayTime, int retries, int retryInterval, boolean triggerTradeOnError, JavaList mctc, byte[] errorMsg) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		// An unknown identifier ends the call here before any argument is checked.
		VDService delayService = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		if (delayService == null) {
			return TCResult.newFailureResult("ERR_AGR", "找不到标识为 " + serviceIdentifier + "的延时接出服务");
		}
		// Exactly two items are required; for example ["host", 9000] passes this check, while a
		// three-item list is rejected.
		if (scoketAddress == null || scoketAddress.size() != 2) {
			return TCResult.newFailureResult("ERR_AGR", "scoketAddress必须非空，且有两个元素");
		}
		Object host = scoketAddress.getItem(0);
		Object port = scoketAddress.getItem(1);
		// The port must be an Integer object; ["host", "9000"] passes the size check but fails
		// here because the port is a String.
		if (!(host instanceof String) || !(port instanceof Integer)) {
			return TCResult.newFailureResult("ERR_AGR", "SocketAddress的第一个元素必须是String类型， 第二个元素必须是int类型");
		}
		// mctc is checked only when the trigger is enabled and is otherwise never read, so it may
		// be null then.
		if (triggerTradeOnError) {
			if (mctc == null || mctc.size() != 2) {
				return TCResult.newFailureResult("ERR_AGR", "mctc必须非空，且有两个元素");
			}
		}

		GenericOutMessage msg = MessageFactory.createGenericOutMessage();
		msg.setDestinationDevice(delayService);
		// The source device is the hub from the context, not the VD module that the other senders
		// in this package use.
		msg.setSourceDevice(contextHolder.getVDHub());
		msg.setProperty("host", host);
		msg.setProperty("port", port);
		// delayTime, retries and retryInterval are forwarded as given, with no range check here.
		msg.setProperty("delayTime", delayTime);
		// A null packet is replaced by an empty array so the property is always present;
		// errorPacket below gets the same treatment.
		msg.setProperty("outPacket", requestPacket != null ? requestPacket : new byte[0]);
		msg.setProperty("retries", retries);
		msg.setProperty("retryInterval", retryInterval);
		msg.setProperty("triggerTradeOnError", triggerTradeOnError);
		// The error packet and mc/tc are set only when the trigger is on; the two mctc items are
		// not type-checked and are passed as they are.
		if (triggerTradeOnError) {
			msg.setProperty("errorPacket", errorMsg != null ? errorMsg : new byte[0]);
			msg.setProperty("mc", mctc.getItem(0));
			msg.setProperty("tc", mctc.getItem(1));
		} 
		try {
			contextHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			// Unlike the argument failures above, this failure carries the exception object rather
			// than a message string.
			return TCResult.newFailureResult("ERR_BUS", e);
		}
		return TCResult.newSuccessResult();
	}

}
