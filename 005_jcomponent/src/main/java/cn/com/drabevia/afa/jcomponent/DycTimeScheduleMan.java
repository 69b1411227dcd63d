/*
 * Static component methods that add, delete, query, re-schedule, suspend and resume scheduled
 * tasks on another service, by sending one DycScheduleMessage over the engine's message bus. Every
 * method uses the current EnvContextHolder. It marks the message with the local module as source
 * and looks up the destination VDService by identifier in the scoreboard, failing with
 * ErrorCode.PARAM if it is absent. It then sets an action type and payload and calls sendMessage.
 * addTask, searchTask and modifyTaskCron put a ResponseFuture id into the message as its session
 * id and block on that future; deleteTask, suspendTasks and resumeTasks return as soon as the send
 * succeeds.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.IMessageBus;
import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.DycScheduleMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.context.IContext;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**  
 * <p>Title: DycTimeScheduleMan.java</p>  
 * <p>Description: 动态定时调度任务类组件 </p>  
 */
@ComponentGroup(level = "平台", groupName = "动态定时调度任务类组件")
/**
 * description:增加一个定时任务，删除定时任务，查询一个定时任务，修改定时任务的触发规则，暂停和恢复定时任务
 */
public class DycTimeScheduleMan {
	//session过期 2s
	private static final int SESSION_TIMEOUT = 2000;
	/**
	 * @category 增加一个定时任务
	 * @return 如果添加任务失败，返回FAILURE类型；反之返回SUCCESS类型
	 */
	@InParams(param = {@Param(name = "serviceIdentifier", comment = "定时调度任务唯一标识", type = String.class),
					   @Param(name = "taskName", comment = "定时调度任务名字", type = String.class),
					   @Param(name = "description", comment = "定时调度任务描述信息", type = String.class),
					   @Param(name = "regular", comment = "服务触发规则，例如[\"秒:分:時:日:月:周\", \"秒:分:時:日:月:周\",...]", type = JavaList.class),
					   @Param(name = "mc", comment = "服务应用代码", type = String.class), 
					   @Param(name = "tc", comment = "服务交易代码", type = String.class),
					   @Param(name = "requestData", comment = "请求报文内容", type = String.class),
					   @Param(name = "sessionTimeout", comment = "服务超时时间，单位为毫秒，默认为1分钟", type = int.class),
					   @Param(name = "mode", comment = "模式，0：无响应模式，1：有响应模式", type = int.class),
					   @Param(name = "usable", comment = "是否启动该任务，true：启动该任务，false：不启动该任务", type = boolean.class)})
	@Returns(returns = {@Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功")})
	@Component(label = "增加一个定时任务", style = "判断型", type = "同步组件", comment = "增加一个定时调度任务", date = "2016-07-21 10:25:41")
	public static TCResult addTask(String serviceIdentifier, String taskName, String description, JavaList regular, String mc, String tc, String requestData, int sessionTimeout, int mode, boolean usable) {
		// The context, the local module and the scoreboard all come from this per-call holder
		// rather than from parameters, so the method only works where a holder has been set up.
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();
		// The message is built before the service lookup, so a missing service costs this factory
		// call but never reaches the bus.
		DycScheduleMessage dycScheduleMessage = MessageFactory.createDycScheduleMessage();
		dycScheduleMessage.setSourceDevice(contextHolder.getVDModule());
		
		VDService service = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		// A null lookup returns a PARAM failure naming the identifier, and the half-built message
		// is dropped.
		if (service == null) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "No service named : " + serviceIdentifier + " found!");
		}
		// Each method in this class sets its own action type, 4 to 9 in declaration order; this
		// value is the only field that tells the receiver which operation is meant.
		dycScheduleMessage.setActiontype(4);
		dycScheduleMessage.setDestinationDevice(service);
		dycScheduleMessage.setMc(mc);
		dycScheduleMessage.setTc(tc);
		dycScheduleMessage.setMode(mode);
		dycScheduleMessage.setUsable(usable);
		dycScheduleMessage.setRequestData(requestData);
		// This sessionTimeout is passed through to the receiver as is; it is separate from
		// SESSION_TIMEOUT, which sizes the local ResponseFuture below.
		dycScheduleMessage.setSessionTimeout(sessionTimeout);
		dycScheduleMessage.setTaskName(taskName);
		dycScheduleMessage.setDescription(description);
		// Copies regular by index into a List<String>, keeping order, so a two-element list gives
		// two cron expressions in the same order. Each element is cast, so a non-String element
		// throws ClassCastException. An empty list is sent as an empty list, and a null list
		// throws at size().
		List<String> cronExpressions = new ArrayList<String>();
		for (int i = 0; i < regular.size(); i++) {
			cronExpressions.add((String) regular.get(i));
		}
		dycScheduleMessage.setCronExpressions(cronExpressions);
		
		// The bus is looked up through the context's engine on every call; nothing is cached in
		// this class.
		IMessageBus bus = context.getEngine().getSvc().getBus();
		// The future must exist before sending because its id is written into the message, which
		// is not touched again after sendMessage.
		ResponseFuture responseFuture = new ResponseFuture(SESSION_TIMEOUT);
		dycScheduleMessage.setSessionId(responseFuture.getId());
		try {
			// A MessageBusException returns a BUS failure straight away and skips the wait, so no
			// future is awaited for a message that never left.
			bus.sendMessage(dycScheduleMessage);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.BUS, e);
		}
		try {
			// Only the arrival or failure of the reply matters here, and its value is discarded.
			// InterruptedException maps to INTERRUPTED and ExecutionException to HANDLING.
			responseFuture.get();
		} catch (InterruptedException e) {
			return TCResult.newFailureResult(ErrorCode.INTERRUPTED, e);
		} catch (ExecutionException e) {
			return TCResult.newFailureResult(ErrorCode.HANDLING, e);
		}
		// Success is returned only after both the send and the wait have finished without an
		// exception.
		return TCResult.newSuccessResult();
	}
	
	/**
	 * @category 删除定时任务
	 * @return 如果删除定时任务失败，返回FAILURE类型；反之返回SUCCESS类型
	 */
	@InParams(param = {@Param(name = "serviceIdentifier", comment = "定时调度任务唯一标识", type = String.class),
			           @Param(name = "taskNames", comment = "定时调度任务名字", type = JavaList.class)})
	@Returns(returns = {@Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功")})
	@Component(label = "删除定时任务", style = "判断型", type = "同步组件", comment = "删除定时任务", author = "Anonymous", date = "2016-07-21 11:09:30")
	public static TCResult deleteTask(String serviceIdentifier, JavaList taskNames) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();
		DycScheduleMessage dycScheduleMessage = MessageFactory.createDycScheduleMessage();
		dycScheduleMessage.setSourceDevice(contextHolder.getVDModule());
		
		VDService service = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		if (service == null) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "No service named : " + serviceIdentifier + " found!");
		}
		// The names go as a generic property under the key "taskNames", not a typed field. Unlike
		// suspendTasks and resumeTasks, a null or empty list is not rejected here and is sent as
		// given.
		dycScheduleMessage.setProperty("taskNames", taskNames);
		dycScheduleMessage.setActiontype(5);
		dycScheduleMessage.setDestinationDevice(service);
		
		IMessageBus bus = context.getEngine().getSvc().getBus();
		// No ResponseFuture or session id is created, so success below means only that sendMessage
		// returned, not that the receiver deleted anything.
		try {
			bus.sendMessage(dycScheduleMessage);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.BUS, e);
		}
		return TCResult.newSuccessResult();
	}
	
	/**
	 * @category 查询一个定时任务
	 * @return 成功时返回查询的定时任务概况taskInfo
	 */
	@InParams(param = {@Param(name = "serviceIdentifier", comment = "定时调度任务唯一标识", type = String.class),
		               @Param(name = "taskName", comment = "定时调度任务名字", type = String.class)})
	@OutParams(param = {@Param(name = "taskInfo", comment = "定时任务概况", type = String.class)})
	@Returns(returns = {@Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功")})
	@Component(label = "查询一个定时任务", style = "判断型", type = "同步组件", comment = "查询一个定时任务", author = "Anonymous", date = "2016-07-21 11:23:07")
	public static TCResult searchTask(String serviceIdentifier, String taskName) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();
		DycScheduleMessage dycScheduleMessage = MessageFactory.createDycScheduleMessage();
		dycScheduleMessage.setSourceDevice(contextHolder.getVDModule());
		
		VDService service = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		if (service == null) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "No service named : " + serviceIdentifier + " found!");
		}
		// Only one name is sent, through the typed taskName field, unlike the list-based methods.
		dycScheduleMessage.setTaskName(taskName);
		dycScheduleMessage.setActiontype(6);
		dycScheduleMessage.setDestinationDevice(service);
		
		IMessageBus bus = context.getEngine().getSvc().getBus();
		ResponseFuture responseFuture = new ResponseFuture(SESSION_TIMEOUT);
		dycScheduleMessage.setSessionId(responseFuture.getId());
		// Stays null unless the wait below completes, and every earlier exit returns a failure
		// instead, so a success result always carries whatever value the future returned.
		String taskInfo = null;
		try {
			bus.sendMessage(dycScheduleMessage);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.BUS, e);
		}
		try {
			// The reply is cast to String, so a reply of another type throws ClassCastException
			// instead of producing a failure result.
			taskInfo = (String) responseFuture.get();
		} catch (InterruptedException e) {
			return TCResult.newFailureResult(ErrorCode.INTERRUPTED, e);
		} catch (ExecutionException e) {
			return TCResult.newFailureResult(ErrorCode.HANDLING, e);
		}
		// The text is placed in the success result, matching the taskInfo out parameter declared
		// on the method.
		return TCResult.newSuccessResult(taskInfo);
	}
	
	/**
	 * @category 修改定时任务的触发时间
	 * @return 如果修改失败，返回FAILURE类型；反之返回SUCCESS类型
	 */
	@InParams(param = {@Param(name = "serviceIdentifier", comment = "定时调度任务唯一标识", type = String.class),
					   @Param(name = "regular", comment = "服务触发规则，例如[\"秒:分:時:日:月:周\", \"秒:分:時:日:月:周\", ...]", type = JavaList.class),
			           @Param(name = "taskName", comment = "定时调度任务名字", type = String.class)})
	@Returns(returns = {@Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功")})
	@Component(label = "修改定时任务的触发时间", style = "判断型", type = "同步组件", comment = "修改定时任务的触发时间，规则全量修改", date = "2016-07-21 11:57:03")
	public static TCResult modifyTaskCron(String serviceIdentifier, JavaList regular, String taskName) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();
		DycScheduleMessage dycScheduleMessage = MessageFactory.createDycScheduleMessage();
		dycScheduleMessage.setSourceDevice(contextHolder.getVDModule());
		
		VDService service = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		if (service == null) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "No service named : " + serviceIdentifier + " found!");
		}
		dycScheduleMessage.setActiontype(7);
		dycScheduleMessage.setDestinationDevice(service);
		dycScheduleMessage.setTaskName(taskName);
		// Same copy as in addTask. The full list is sent, so the receiver gets the complete new
		// set of expressions rather than a change to apply.
		List<String> cronExpressions = new ArrayList<String>();
		for (int i = 0; i < regular.size(); i++) {
			cronExpressions.add((String) regular.get(i));
		}
		dycScheduleMessage.setCronExpressions(cronExpressions);
		
		IMessageBus bus = context.getEngine().getSvc().getBus();
		ResponseFuture responseFuture = new ResponseFuture(SESSION_TIMEOUT);
		dycScheduleMessage.setSessionId(responseFuture.getId());
		try {
			bus.sendMessage(dycScheduleMessage);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.BUS, e);
		}
		try {
			responseFuture.get();
		} catch (InterruptedException e) {
			return TCResult.newFailureResult(ErrorCode.INTERRUPTED, e);
		} catch (ExecutionException e) {
			return TCResult.newFailureResult(ErrorCode.HANDLING, e);
		}
		return TCResult.newSuccessResult();
	}
	
	/**
	 * @category 暂停定时任务
	 * @return 如果暂停失败，返回FAILURE类型；反之返回SUCCESS类型
	 */
	@InParams(param = {@Param(name = "serviceIdentifier", comment = "定时调度任务唯一标识", type = String.class),
		               @Param(name = "taskNames", comment = "定时任务名", type = JavaList.class)})
	@Returns(returns = {@Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功")})
	@Component(label = "暂停定时任务", style = "判断型", type = "同步组件", comment = "通过指定定时任务的任务名来暂停这些定时任务", author = "Anonymous", date = "2016-07-31 05:12:52")
	public static TCResult suspendTasks(String serviceIdentifier, JavaList taskNames) {
		// The guard runs before any holder or bus access, so a null or zero-size list fails with
		// PARAM and sends nothing.
		if (taskNames == null || taskNames.size() == 0) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "The size of param taskNames must be more than zero");
		}
		
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();
		DycScheduleMessage dycScheduleMessage = MessageFactory.createDycScheduleMessage();
		dycScheduleMessage.setSourceDevice(contextHolder.getVDModule());
		
		VDService service = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		if (service == null) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "No service named : " + serviceIdentifier + " found!");
		}
		dycScheduleMessage.setActiontype(8);
		dycScheduleMessage.setDestinationDevice(service);
		// The list is carried by reference as a property, as in deleteTask; this method does not
		// check its elements.
		dycScheduleMessage.setProperty("taskNames", taskNames);
		
		IMessageBus bus = context.getEngine().getSvc().getBus();
		try {
			bus.sendMessage(dycScheduleMessage);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.BUS, e);
		}
		// As in deleteTask, there is no wait for a reply, so success confirms only the send.
		return TCResult.newSuccessResult();
	}
	
	/**
	 * @category 恢复定时任务
	 * @return 如果恢复失败，返回FAILURE类型；反之返回SUCCESS类型
	 */
	@InParams(param = {@Param(name = "serviceIdentifier", comment = "定时调度任务唯一标识", type = String.class),
		               @Param(name = "taskNames", comment = "定时任务名", type = JavaList.class)})
	@Returns(returns = {@Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功")})
	@Component(label = "恢复定时任务", style = "判断型", type = "同步组件", comment = "通过指定定时任务的任务名来恢复这些定时任务", author = "Anonymous", date = "2016-07-31 05:12:52")
	public static TCResult resumeTasks(String serviceIdentifier, JavaList taskNames) {
		// Same guard as suspendTasks: for example, an empty JavaList returns PARAM before the
		// scoreboard is consulted.
		if (taskNames == null || taskNames.size() == 0) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "The size of param taskNames must be more than zero");
		}
		
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();
		DycScheduleMessage dycScheduleMessage = MessageFactory.createDycScheduleMessage();
		dycScheduleMessage.setSourceDevice(contextHolder.getVDModule());
		
		VDService service = contextHolder.getScoreboard().getVDService(serviceIdentifier);
		if (service == null) {
			return TCResult.newFailureResult(ErrorCode.PARAM, "No service named : " + serviceIdentifier + " found!");
		}
		// Differs from suspendTasks only in this action type; the payload key and the send path
		// are the same.
		dycScheduleMessage.setActiontype(9);
		dycScheduleMessage.setDestinationDevice(service);
		dycScheduleMessage.setProperty("taskNames", taskNames);
		
		IMessageBus bus = context.getEngine().getSvc().getBus();
		try {
			bus.sendMessage(dycScheduleMessage);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.BUS, e);
		}
		return TCResult.newSuccessResult();
	}
}
