/*
 * Builds outbound device messages and sends them over the message bus to a service looked up by
 * identifier on the current environment's scoreboard, with every public component funnelling into
 * one of three private senders. fileTransfer sends a FILE message and blocks on a ResponseFuture
 * until it completes. queryRouter and asyncRequestDevice send ROUTER or AIM messages and return
 * the unawaited future inside the success result. pushToDevice sends an AIM message that asks for
 * no reply. In each path the ResponseFuture is created before sending so that its id can travel as
 * the message's request id, and sendByBus performs the service lookup and the actual bus send.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.AimOutMessage;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.lsr.service.aim.protocol.AimProtocolMetaData.ActionType;
import cn.com.drabevia.afa.lsr.spi.IAimLsrService.AimOutException;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.util.future.IFuture;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.util.List;

/**
 * Holds only static members and keeps no mutable state, so every component call is independent;
 * the annotations describe each method to the component framework, while the behaviour comes from
 * the private helpers at the end of the class.
 */
@ComponentGroup(level = "平台",groupName = "Aim设备操作类组件")
public class AimLsrServiceClient {
	

	/**
	 * Byte codes written into the message's "mode" property by the fixed-operation components
	 * below, always paired with ActionType.CONTROL; the push and generic async components instead
	 * pass the caller's own mode byte through unchanged.
	 */
	private static final byte MODE_SUSPEND_CONTROL = 3;
	private static final byte MODE_RESUME_CONTROL = 4;
	private static final byte MODE_RESTART_CONTROL = 5;
	private static final byte MODE_STOP_CONTROL = 6;
	private static final byte MODE_STAT_QUERY_CONTROL = 7;
	private static final byte MODE_DEPLOY_CONTROL = 8;
	private static final byte MODE_UNDEPLOY_CONTROL = 9;
	private static final byte MODE_ROLLBACK_DEPLOY_CONTROL = 10;
	private static final byte MODE_UPDATE_CONTROL = 11;
	private static final byte MODE_ROLLBACK_UPDATE_CONTROL = 12;
	private static final byte MODE_ROLLBACK_SHARE_CONTROL = 13;
	private static final byte MODE_FILE_CHECK_CONTROL = 14;

	/**
	 * Rejects a null or blank identifier before any lookup, then asks queryRouter for query type
	 * 0. The success result carries the ResponseFuture that queryRouter returns rather than a
	 * list, and the future is not awaited here.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = List.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="查询路由表中所有Agent设备",style="判断型",
			type="异步组件",comment="查询路由表中所有Agent设备",
			date = "2016-08-16 06:16:10",
			author = "Anonymous")
	public static TCResult queryRouterForAllAgents(String serviceIdentifier) {
		// trim() makes a whitespace-only identifier such as "   " fail here with ERR_AGR, just
		// like null.
		if (serviceIdentifier == null || serviceIdentifier.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "service identifier is null");
		}
		// 0: agents
		return queryRouter(serviceIdentifier, 0);
	}

	/**
	 * Same checks as the agent query, but passes query type 1, the only other value queryRouter
	 * accepts.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = List.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="查询路由表中所有Display设备",style="判断型",
			type="异步组件",comment="查询路由表中所有Display设备",
			date = "2016-08-16 06:16:10",
			author = "Anonymous")
	public static TCResult queryRouterForAllDisplays(String serviceIdentifier) {
		if (serviceIdentifier == null || serviceIdentifier.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "service identifier is null");
		}
		// 1: displays
		return queryRouter(serviceIdentifier, 1);
	}
	
	/**
	 * Checks all four strings for null or blank and fails with ERR_AGR on the first bad one, in
	 * the order identifier, from, to, fileName. timeoutMillis is passed on unchecked. The call
	 * blocks inside fileTransfer until the reply future completes.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "fileName", comment = "文件名", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="向代理上传文件",style="判断型",
			type="同步组件",comment="向代理上传文件",
			date = "2016-04-19 06:16:10",
			author = "Anonymous")
	public static TCResult uploadFileToDevice(String serviceIdentifier, String from, String to, String fileName,
			long timeoutMillis) {
		if (serviceIdentifier == null || serviceIdentifier.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "service identifier is null");
		}
		// Each string check uses trim(), so "  " counts as missing here, unlike the fileName check
		// in the deploy-style components.
		if (from == null || from.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "from is null");
		}
		if (to == null || to.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "to is null");
		}
		if (fileName == null || fileName.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "fileName is null");
		}
		// transType 0: upload
		return fileTransfer(serviceIdentifier, from, to, fileName, timeoutMillis, 0);
	}

	/**
	 * Same validation order as the upload component, and it differs from it only in sending
	 * transType 1 instead of 0.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "fileName", comment = "文件名", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="从代理下载文件",style="判断型",
			type="同步组件",comment="从代理下载文件",
			date = "2016-04-19 06:16:10",
			author = "Anonymous")
	public static TCResult downloadFileFromDevice(String serviceIdentifier, String from, String to, String fileName,
			long timeoutMillis) {
		if (serviceIdentifier == null || serviceIdentifier.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "service identifier is null");
		}
		if (from == null || from.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "from is null");
		}
		if (to == null || to.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "to is null");
		}
		if (fileName == null || fileName.trim().isEmpty()) {
			return TCResult.newFailureResult("ERR_AGR", "fileName is null");
		}
		// transType 1: download
		return fileTransfer(serviceIdentifier, from, to, fileName, timeoutMillis, 1);
	}

	/**
	 * Delegates with ActionType.REQUEST to pushToDevice, which sends without waiting for any
	 * reply. Only "to" is checked there, so success means the bus accepted the message, not that
	 * the device handled it.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="推送request到设备",style="判断型",
			type="同步组件",comment="推送request到设备",
			date = "2016-04-19 06:16:10",
			author = "Anonymous")
	public static TCResult pushRequestToDevice(String serviceIdentifier, String from, String to, String mc, String tc,
			byte mode, String contents) {
		return pushToDevice(serviceIdentifier, ActionType.REQUEST, from, to, mc, tc, mode, contents);
	}
	
	/**
	 * Same as the request push, but tags the message with ActionType.CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="推送control到设备",style="判断型",
			type="同步组件",comment="推送control到设备",
			date = "2016-04-19 06:16:10",
			author = "Anonymous")
	public static TCResult pushControlToDevice(String serviceIdentifier, String from, String to, String mc, String tc,
			byte mode, String contents) {
		return pushToDevice(serviceIdentifier, ActionType.CONTROL, from, to, mc, tc, mode, contents);
	}
	
	/**
	 * Same as the request push, but tags the message with ActionType.REPORT.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="推送report到设备",style="判断型",
			type="同步组件",comment="推送report到设备",
			date = "2016-04-19 06:16:10",
			author = "Anonymous")
	public static TCResult pushReportToDevice(String serviceIdentifier, String from, String to, String mc, String tc,
			byte mode, String contents) {
		return pushToDevice(serviceIdentifier, ActionType.REPORT, from, to, mc, tc, mode, contents);
	}
	
	/**
	 * The parameter order differs from the push components, with mc and tc before from and to. The
	 * call returns at once with a success result that holds the ResponseFuture, and no fileName is
	 * sent.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "future", comment = "返回结果", type = IFuture.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="设备异步request操作",style="判断型",
			type="同步组件",comment="设备异步request操作",
			date = "2016-04-19 05:54:43")
	public static TCResult asyncRequestForFuture(String serviceIdentifier, String mc, String tc, 
			String from, String to, byte mode, String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.REQUEST, mc, tc, from, to, mode, null, contents,
				timeoutMillis);
	}

	/**
	 * Identical to the async request path except that the message carries ActionType.CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "future", comment = "返回结果",type = IFuture.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="设备异步control操作",style="判断型",
			type="同步组件",comment="设备异步control操作",
			date = "2016-04-19 05:54:43")
	public static TCResult asyncControlForFuture(String serviceIdentifier, String mc, String tc, String from, String to,
			byte mode, String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, mc, tc, from, to, mode, null, contents,
				timeoutMillis);
	}
	
	/**
	 * Identical to the async request path except that the message carries ActionType.REPORT.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "future", comment = "返回结果" ,type = IFuture.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="设备异步report操作",style="判断型",
			type="同步组件",comment="设备异步report操作",
			date = "2016-04-19 05:54:43")
	public static TCResult asyncReportForFuture(String serviceIdentifier, String mc, String tc, String from, String to, byte mode, String contents, long timeoutMillis) { 
		return asyncRequestDevice(serviceIdentifier, ActionType.REPORT, mc, tc, from, to, mode,
				null, contents, timeoutMillis);
	}
	
	/**
	 * Makes exactly the same asyncRequestDevice call as asyncRequestForFuture; the two differ only
	 * in their component annotations, which declare a different component type and output
	 * parameter.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果", type = String.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="设备request操作",style="判断型",
			type="异步组件",comment="设备request操作",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncRequest(String serviceIdentifier, String mc, String tc, String from, String to,
			byte mode, String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.REQUEST, mc, tc, from, to, mode, null, contents,
				timeoutMillis);
	}
	
	/**
	 * Makes the same call as asyncControlForFuture; only the annotation metadata differs.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果", type = String.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="设备control操作",style="判断型",
			type="异步组件",comment="设备control操作",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncControl(String serviceIdentifier, String mc, String tc, String from, String to,
			byte mode, String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, mc, tc, from, to, mode, null, contents,
				timeoutMillis);
	}
	
	/**
	 * Makes the same call as asyncReportForFuture; only the annotation metadata differs.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "mc", comment = "应用代码", type = String.class),
			@Param(name = "tc", comment = "交易代码", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "mode", comment = "请求模式", type = byte.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="设备Report操作",style="判断型",
			type="异步组件",comment="设备Report操作",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncReport(String serviceIdentifier, String mc, String tc, String from, String to,
			byte mode, String contents, long timeoutMillis) { 
		return asyncRequestDevice(serviceIdentifier, ActionType.REPORT, mc, tc, from, to, mode,
				null, contents, timeoutMillis);
	}
	
	/**
	 * Sends a CONTROL message with mode MODE_RESUME_CONTROL, while mc, tc and fileName are sent as
	 * null. The future is returned unawaited, and a blank "to" fails inside asyncRequestDevice.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="恢复代理",style="判断型",
			type="异步组件",comment="恢复代理",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncResume(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_RESUME_CONTROL, null, contents, timeoutMillis);
	}

	/**
	 * Same shape as the resume component, using mode MODE_SUSPEND_CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="暂停代理",style="判断型",
			type="异步组件",comment="暂停代理",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncSuspend(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_SUSPEND_CONTROL, null, contents, timeoutMillis);
	}

	/**
	 * Same shape as the resume component, using mode MODE_STAT_QUERY_CONTROL. The reply is
	 * obtained from the returned future, not from this call.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果", type = String.class)
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="代理状态查询",style="判断型",
			type="异步组件",comment="代理状态查询",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncQuery(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_STAT_QUERY_CONTROL, null, contents, timeoutMillis);
	}

	/**
	 * Same shape as the resume component, using mode MODE_RESTART_CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="重启代理",style="判断型",
			type="异步组件",comment="重启代理",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncRestart(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_RESTART_CONTROL, null, contents, timeoutMillis);
	}
	/**
	 * Same shape as the resume component, using mode MODE_STOP_CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="停止代理",style="判断型",
			type="异步组件",comment="停止代理",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncStop(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_STOP_CONTROL, null, contents, timeoutMillis);
	}

	
	/**
	 * Unlike the other control components, this one requires fileName and sends it in the
	 * message's "fileName" property with MODE_DEPLOY_CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "fileName", comment = "部署包包名", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="部署应用",style="判断型",
			type="异步组件",comment="部署应用",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncdeploy(String serviceIdentifier, String from, String to,
			String fileName, String contents, long timeoutMillis) {
		// The check is null-or-empty without trim(), so a name of "  " is sent, whereas "" or null
		// returns ERR_AGR "fileName is illegal" without creating a future or touching the bus.
		if (fileName != null && !fileName.isEmpty())
			return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
					from, to, MODE_DEPLOY_CONTROL, fileName, contents, timeoutMillis);

		return TCResult.newFailureResult("ERR_AGR", "fileName is illegal");
	}
	

	/**
	 * Sends MODE_ROLLBACK_DEPLOY_CONTROL with no fileName, taking the same path as the resume
	 * component.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="部署回滚",style="判断型",
			type="异步组件",comment="部署回滚",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncRollbackDeploy(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_ROLLBACK_DEPLOY_CONTROL, null, contents, timeoutMillis);
	}

	/**
	 * Sends MODE_UNDEPLOY_CONTROL with no fileName, so the message does not name the package to
	 * remove.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="部署卸载",style="判断型",
			type="异步组件",comment="部署卸载",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncUnDeploy(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_UNDEPLOY_CONTROL, null, contents, timeoutMillis);
	}

	/**
	 * Requires fileName in the same way as the deploy component and sends it with
	 * MODE_UPDATE_CONTROL.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "fileName", comment = "更新包包名", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="代理更新",style="判断型",
			type="异步组件",comment="代理更新",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncUpdate(String serviceIdentifier, String from, String to,
			String fileName, String contents, long timeoutMillis) {
		// As in the deploy component, only null and "" are rejected here, so whitespace-only names
		// pass through.
		if (fileName != null && !fileName.isEmpty())
			return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
					from, to, MODE_UPDATE_CONTROL, fileName, contents, timeoutMillis);

		return TCResult.newFailureResult("ERR_AGR", "fileName is illegal");
	}

	/**
	 * Sends MODE_ROLLBACK_UPDATE_CONTROL with no fileName, taking the same path as the resume
	 * component.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="代理更新回滚",style="判断型",
			type="异步组件",comment="代理更新回滚",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncRollbackUpdate(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_ROLLBACK_UPDATE_CONTROL, null, contents, timeoutMillis);
	}
	
	/**
	 * Sends MODE_ROLLBACK_SHARE_CONTROL with no fileName, taking the same path as the resume
	 * component.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="share组件包回滚",style="判断型",
			type="异步组件",comment="share组件包回滚",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncRollbackShare(String serviceIdentifier, String from, String to,
			String contents, long timeoutMillis) {
		return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
				from, to, MODE_ROLLBACK_SHARE_CONTROL, null, contents, timeoutMillis);
	}
	
	/**
	 * Requires fileName, which carries the file to look for, and sends it with
	 * MODE_FILE_CHECK_CONTROL. The answer arrives through the returned future.
	 */
	@InParams(param = {
			@Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
			@Param(name = "from", comment = "源设备", type = String.class),
			@Param(name = "to", comment = "目标设备", type = String.class),
			@Param(name = "fileName", comment = "所查文件的文件名", type = String.class),
			@Param(name = "contents", comment = "json报文", type = String.class),
			@Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
	})
	@OutParams(param = {
			@Param(name = "result", comment = "返回结果" ,type = String.class),
	})
	@Returns(returns={@Return(id="0",desp="失败"),@Return(id="1",desp="成功")}) 
	@Component(label="检查文件是否存在",style="判断型",
			type="异步组件",comment="检查代理端接收AIM端发送的文件所在的目录中是否存在指定的文件",
			date = "2016-04-19 05:54:43")
	public static TCResult builtinAsyncFileCheck(String serviceIdentifier, String from, String to,
			String fileName, String contents, long timeoutMillis) {
		// Uses the same null-or-empty rule as the deploy and update components, and the failure
		// result is identical.
		if (fileName != null && !fileName.isEmpty())
			return asyncRequestDevice(serviceIdentifier, ActionType.CONTROL, null, null,
					from, to, MODE_FILE_CHECK_CONTROL, fileName, contents, timeoutMillis);

		return TCResult.newFailureResult("ERR_AGR", "fileName is illegal");
	}

	/**
	 * The only sender that blocks. It sends a FILE message that needs a reply, then waits on the
	 * future and maps its outcome to a plain success with no payload, or to ERR_HANDLING carrying
	 * the future's cause. transType is written as an int property, 0 from upload and 1 from
	 * download.
	 */
	private static TCResult fileTransfer(String serviceIdentifier, String from, String to, String fileName,
			long timeoutMillis, int transType) {
		// The future must exist before sending, because sendByBus copies its id into the message
		// as the request id used to match the reply.
		ResponseFuture future = new ResponseFuture(timeoutMillis);
		AimOutMessage msg = new AimOutMessage(AimOutMessage.MessageType.FILE, true);
		msg.setProperty("from", from);
		msg.setProperty("to", to);
		msg.setProperty("fileName", fileName);
		// timeoutMillis is written both into the future and onto the message, so the receiving
		// side also sees it.
		msg.setProperty("timeoutMillis", timeoutMillis);
		msg.setProperty("transType", transType);
		try {
			sendByBus(serviceIdentifier, msg, future.getId());
		}catch(AimOutException e){
			// The send failure is handed to ResponseFuture under this future's id before
			// returning, so the future created above is not left outstanding with no message
			// behind it.
			ResponseFuture.exceptionCaught(future.getId(), e);
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
		
		try {
			// Blocks the calling thread until the future is done. If the thread is interrupted,
			// the wait is abandoned and an ERR_HANDLING result wrapping the InterruptedException
			// is returned.
			future.await();
		} catch (InterruptedException e) {
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}

		// After the wait, isSuccess() decides the outcome. On failure, cause() supplies the
		// exception placed into the failure result.
		if(future.isSuccess())
			return TCResult.newSuccessResult();
		else
			return TCResult.newFailureResult("ERR_HANDLING", future.cause());
		
	}

	/**
	 * Sends a ROUTER message that needs a reply and returns at once with the future, without
	 * awaiting it. The public callers always pass 0 or 1, so the guard below only affects new
	 * callers, for example queryType 2 gives ERR_PARAM before any future is created.
	 */
	private static TCResult queryRouter(String serviceIdentifier, int queryType) {
		if (queryType != 0 && queryType != 1) {
			return TCResult.newFailureResult("ERR_PARAM", "can only query agents or displays from router table");
		}
		// The timeout is fixed at 5000 ms here, unlike the other paths, where the caller supplies
		// it.
		ResponseFuture future = new ResponseFuture(5000L);
		AimOutMessage msg = new AimOutMessage(AimOutMessage.MessageType.ROUTER, true);
		msg.setProperty("queryType", queryType);
		try {
			sendByBus(serviceIdentifier, msg, future.getId());
		}catch(AimOutException e){
			ResponseFuture.exceptionCaught(future.getId(), e);
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
		// The future goes back to the caller inside the success result; the router data is read
		// from it later.
		return TCResult.newSuccessResult(future);
	}
	
	/**
	 * The shared path for all generic and fixed-mode async components. It creates the future
	 * first, builds an AIM message that needs a reply, sends it, and returns the unawaited future
	 * on success. Null mc, tc or fileName values are written as properties as they are.
	 */
	private static TCResult asyncRequestDevice(String serviceIdentifier, ActionType actionType, String mc, String tc, String from,
			String to, byte mode, String fileName, String contents, long timeoutMillis){
		// Created before validation, so even a blank "to" produces a future id that is reported
		// through exceptionCaught below.
		ResponseFuture future = new ResponseFuture(timeoutMillis);
		try {
			// A missing target is thrown as AimOutException inside the try block, so it takes the
			// same failure path as a lookup or bus error rather than needing a separate return.
			if (to == null || to.trim().isEmpty()) {
				throw new AimOutException("Target agent cannot be null or empty");
			}
			AimOutMessage msg = new AimOutMessage(AimOutMessage.MessageType.AIM, true);
			msg.setProperty("from", from);
			msg.setProperty("to", to);
			msg.setProperty("mc", mc);
			msg.setProperty("tc", tc);
			msg.setProperty("mode", mode);
			msg.setProperty("jsonContents", contents);
			// The action type is sent as its label string, not as the enum itself.
			msg.setProperty("actionType", actionType.label());
			msg.setProperty("fileName", fileName);
			msg.setProperty("timeoutMillis", timeoutMillis);
			sendByBus(serviceIdentifier, msg, future.getId());
		}catch(AimOutException e){
			// Reports the failure against this future's id before the failure result is returned,
			// which mirrors the handling in fileTransfer.
			ResponseFuture.exceptionCaught(future.getId(), e);
			
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
		return TCResult.newSuccessResult(future);
	}
	
	/**
	 * Fire-and-forget sending: no future is created, the message is built with needReply false,
	 * and timeoutMillis is sent as 0. A blank "to" or any send error becomes ERR_HANDLING;
	 * otherwise the result is a payload-free success.
	 */
	private static TCResult pushToDevice(String serviceIdentifier, ActionType actionType, String from,
			String to, String mc, String tc, byte mode, String contents) {
		try {
			if (to == null || to.trim().isEmpty()) {
				throw new AimOutException("Target agent cannot be null or empty");
			}
			AimOutMessage msg = new AimOutMessage(AimOutMessage.MessageType.AIM, false);
			msg.setProperty("from", from);
			msg.setProperty("to", to);
			msg.setProperty("mc", mc);
			msg.setProperty("tc", tc);
			msg.setProperty("mode", mode);
			msg.setProperty("jsonContents", contents);
			msg.setProperty("actionType", actionType.label());
			msg.setProperty("timeoutMillis", 0L);
			// Passing a null future id works here because sendByBus only copies the id when the
			// message needs a reply, and this one was built with false.
			sendByBus(serviceIdentifier, msg, null);
		} catch(AimOutException e){
			return TCResult.newFailureResult("ERR_HANDLING", e);
		}
		return TCResult.newSuccessResult();
	}

	/**
	 * Looks up the destination on each call from the scoreboard of the current EnvContextHolder.
	 * It fills in the destination, the source and, for reply-needing messages, the request id,
	 * then sends the message on that holder's bus.
	 */
	private static void sendByBus(String serviceIdentifier, AimOutMessage msg, String futureId) throws AimOutException {
		EnvContextHolder ctxHolder = EnvContextHolder.getHolder();
		VDService service = ctxHolder.getScoreboard().getVDService(serviceIdentifier);
		// An unknown identifier becomes an AimOutException naming it, so callers see the same
		// exception type as for bus failures.
		if(service == null){
			throw new AimOutException("No service named : " + serviceIdentifier + " found!");
		}
		msg.setDestinationDevice(service);
		// The source is the holder's VD module, so replies are addressed back to this side.
		msg.setSourceDevice(ctxHolder.getVDModule());
		// Only reply-needing messages carry the future id, which is how a reply is matched to the
		// waiting ResponseFuture.
		if(msg.isNeedReply()){
			msg.setRequestId(futureId);
		}
		try {
			ctxHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			// Converts the bus's MessageBusException with AimOutException.valueOf, so every caller
			// handles a single checked exception type.
			throw AimOutException.valueOf(e);
		}

	}

	
}
