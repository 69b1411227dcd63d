/*
 * Builds scheduled-task (Crontab) definitions from a dictionary and asks a scheduler service on
 * the platform bus to add, delete, update, update-or-add or search them. Each operation resolves
 * the service by identifier and wraps a Crontab, or one carrying only a name, in a
 * ResponseMessage. The message is marked with "_crontab_check_task_" and a "__crontab_action__"
 * type, and a fresh request id serves as its session id. getResult stamps the timeout, creates a
 * ResponseFuture under that id, sends the message and blocks. It then maps the CrontabInNet reply
 * to success or failure by its action type.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.ResponseMessage;
import cn.com.drabevia.afa.cmc.core.ActionType;
import cn.com.drabevia.afa.cmc.core.crontab.Crontab;
import cn.com.drabevia.afa.cmc.crontab.connector.CrontabInNet;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Crontab操作
 */
public class CrontabManipulation {
	/**
	 * Counter behind createRequestId; the atomic increment keeps ids distinct across concurrent
	 * callers.
	 */
	private static final AtomicLong ID_GENERATOR = new AtomicLong(0);

    //__MC__,__TC__,__MODE__,__USABLE__,__REQUESTDATA__,__SESSIONTIMEOUT__,__NAME__,__CRONEXPRE__,__FAILOVER__,__DELAYTIME__ //crontab参数
	public static final String MC = "__MC__";//jscrontab中需要发送到要触发交易的MC
	public static final String TC = "__TC__";//jscrontab中需要发送到要触发交易TC
	public static final String MODE = "__MODE__";// jscrontab模式
	public static final String USABLE = "__USABLE__";// jscrontab是否可用
	public static final String REQUESTDATA = "__REQUESTDATA__";//jscrontab中执行方法时接收的请求报文
    public static final String TIMEOUT = "__SESSIONTIMEOUT__";//jscrontab超时时间
    public static final String NAME = "__NAME__";//jscrontab名称
    public static final String CRONEXPRE = "__CRONEXPRE__";//jscrontab表达式
	public static final String FAILOVER = "__FAILOVER__";//jscrontab容灾
	public static final String DELAYTIME = "__DELAYTIME__";//jscrontab时间

	//本组件超时时间
	public static final int CTRL_TIMEOUT = 10 * 1000;

	/**
	 * Only converts the dictionary into a Crontab and sends nothing; the Crontab is the single
	 * output value, ready to pass to addCrontab or the update methods.
	 */
	public static TCResult createCrontab(JavaDict javaDict) {
    	Crontab crontab = new Crontab();
        crontab.setMc(javaDict.getStringItem(MC));
        crontab.setTc(javaDict.getStringItem(TC));
        crontab.setMode(javaDict.getIntItem(MODE));
        // Any value above zero means true: USABLE 1 gives usable, while 0 or -1 gives not usable;
        // FAILOVER below follows the same rule.
        crontab.setUsable(javaDict.getIntItem(USABLE)>0);
        crontab.setRequestData(javaDict.getStringItem(REQUESTDATA));
        crontab.setSessionTimeout(javaDict.getIntItem(TIMEOUT));
        crontab.setName(javaDict.getStringItem(NAME));
        crontab.setFailover(javaDict.getIntItem(FAILOVER)>0);
        crontab.setDelaytime(javaDict.getIntItem(DELAYTIME));
        // The entry must be a JavaList whose elements are Strings, otherwise the casts here and in
        // the loop throw ClassCastException.
        JavaList cronExpList = (JavaList)javaDict.get(CRONEXPRE);
        // The expressions are copied one by one so the Crontab holds a plain List<String> rather
        // than the JavaList itself.
        List<String> cronExps = new ArrayList<String>();
        for (int i = 0; i < cronExpList.size(); i++) {
            cronExps.add((String)cronExpList.get(i));
        }
        crontab.setCronExpressions(cronExps);
		return TCResult.newSuccessResult(crontab);
	}

	/**
	 * Sends the full crontab with action ADD_CRONTAB and waits up to CTRL_TIMEOUT for the
	 * scheduler's answer.
	 */
	public static TCResult addCrontab(String serviceIdentify, Crontab crontab) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		VDService rpcService = contextHolder.getScoreboard().getVDService(serviceIdentify);
		if (rpcService == null) {
			return TCResult.newFailureResult("ERR_AGR", "rpcService of rpcServiceIdentify not found");
		}
		String requestId = createRequestId();
		ResponseMessage responseMessage = MessageFactory.createResponseMessage();
		responseMessage.setSourceDevice(contextHolder.getVDModule());
		// Each operation in this class sets this marker property to the same value; keep it when
		// adding operations.
		responseMessage.setProperty("_crontab_check_task_", "_crontab_check_task_");
		// The request id also keys the ResponseFuture in getResult, which is how the reply is
		// matched to this call.
		responseMessage.setSessionID(requestId);// 消息id
		responseMessage.setDestinationDevice(rpcService);
		responseMessage.setProperty("__crontab_action__", ActionType.ADD_CRONTAB);
		responseMessage.setData(crontab);
		
		return getResult(CTRL_TIMEOUT, contextHolder, responseMessage, requestId);
	}
	
	/**
	 * Only the name is filled in on the Crontab sent; its other fields stay at their defaults and
	 * identify nothing.
	 */
	public static TCResult deleteCrontab(String serviceIdentify, String crontabName) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		VDService rpcService = contextHolder.getScoreboard().getVDService(serviceIdentify);
		if (rpcService == null) {
			return TCResult.newFailureResult("ERR_AGR", "rpcService of rpcServiceIdentify not found");
		}
		String requestId = createRequestId();
		ResponseMessage responseMessage = MessageFactory.createResponseMessage();
		responseMessage.setSourceDevice(contextHolder.getVDModule());
		responseMessage.setProperty("_crontab_check_task_", "_crontab_check_task_");
		responseMessage.setSessionID(requestId);// 消息id
		responseMessage.setDestinationDevice(rpcService);
		responseMessage.setProperty("__crontab_action__", ActionType.DELETE_CRONTAB);
		Crontab crontab = new Crontab();
		crontab.setName(crontabName);
		responseMessage.setData(crontab);
		return getResult(CTRL_TIMEOUT, contextHolder, responseMessage, requestId);
	}
	
	/**
	 * Same message shape as addCrontab; only the action type differs.
	 */
	public static TCResult updateCrontab(String serviceIdentify, Crontab crontab) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		VDService rpcService = contextHolder.getScoreboard().getVDService(serviceIdentify);
		if (rpcService == null) {
			return TCResult.newFailureResult("ERR_AGR", "rpcService of rpcServiceIdentify not found");
		}
		String requestId = createRequestId();
		ResponseMessage responseMessage = MessageFactory.createResponseMessage();
		responseMessage.setSourceDevice(contextHolder.getVDModule());
		responseMessage.setProperty("_crontab_check_task_", "_crontab_check_task_");
		responseMessage.setSessionID(requestId);// 消息id
		responseMessage.setDestinationDevice(rpcService);
		responseMessage.setProperty("__crontab_action__", ActionType.UPDATE_CRONTAB);
		responseMessage.setData(crontab);
		return getResult(CTRL_TIMEOUT, contextHolder, responseMessage, requestId);
	}
	
	/**
	 * Sends UPDATE_CRONTAB_AND_ADD with the full crontab; what the scheduler does with it is
	 * decided by that action type.
	 */
	public static TCResult updateAndAddCrontab(String serviceIdentify, Crontab crontab) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		VDService rpcService = contextHolder.getScoreboard().getVDService(serviceIdentify);
		if (rpcService == null) {
			return TCResult.newFailureResult("ERR_AGR", "rpcService of rpcServiceIdentify not found");
		}
		String requestId = createRequestId();
		ResponseMessage responseMessage = MessageFactory.createResponseMessage();
		responseMessage.setSourceDevice(contextHolder.getVDModule());
		responseMessage.setProperty("_crontab_check_task_", "_crontab_check_task_");
		responseMessage.setSessionID(requestId);// 消息id
		responseMessage.setDestinationDevice(rpcService);
		responseMessage.setProperty("__crontab_action__", ActionType.UPDATE_CRONTAB_AND_ADD);
		responseMessage.setData(crontab);
		return getResult(CTRL_TIMEOUT, contextHolder, responseMessage, requestId);
	}
	
	/**
	 * Looks up by name only; on success the output value is whatever object the scheduler's reply
	 * carries.
	 */
	public static TCResult searchCrontab(String serviceIdentify, String crontabName) {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		VDService rpcService = contextHolder.getScoreboard().getVDService(serviceIdentify);
		if (rpcService == null) {
			return TCResult.newFailureResult("ERR_AGR", "rpcService of rpcServiceIdentify not found");
		}
		String requestId = createRequestId();
		ResponseMessage responseMessage = MessageFactory.createResponseMessage();
		responseMessage.setSourceDevice(contextHolder.getVDModule());
		responseMessage.setProperty("_crontab_check_task_", "_crontab_check_task_");
		responseMessage.setSessionID(requestId);// 消息id
		responseMessage.setDestinationDevice(rpcService);
		responseMessage.setProperty("__crontab_action__", ActionType.SEARCH_CRONTAB);
		Crontab crontab = new Crontab();
		crontab.setName(crontabName);
		responseMessage.setData(crontab);
		return getResult(CTRL_TIMEOUT, contextHolder, responseMessage, requestId);
	}
	
	/**
	 * Produces ids such as "crontabmanipulation_request_1", then "_2" and so on.
	 */
	private static String createRequestId() {
		return "crontabmanipulation_request_" + ID_GENERATOR.incrementAndGet();
	}
	
	/**
	 * Puts the timeout on the message itself, so every caller here sends and waits with
	 * CTRL_TIMEOUT, 10000 ms, in both the message and the future.
	 */
	private static TCResult getResult(int timeout, EnvContextHolder contextHolder, ResponseMessage msg, String requestId) {
		msg.setProperty("timeout", timeout);
		ResponseFuture future = new ResponseFuture(requestId, timeout);
		try {
			contextHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult("ERR_BUS", e.getMessage());
		}
		try {
			Object object = future.get();
			// For a CrontabInNet reply, an action type that ActionType.isFailedAction reports as
			// failed gives ERR_HANDLING with the carried object's text. Any other action type
			// gives a success carrying that object.
			if (object != null && object instanceof CrontabInNet) {
				CrontabInNet crontabInNet = (CrontabInNet) object;
				ActionType actionType = crontabInNet.getActionType();
				Object result = crontabInNet.getObject();
				if (ActionType.isFailedAction(actionType)) {
					return TCResult.newFailureResult("ERR_HANDLING", result.toString());
				} else {
					return TCResult.newSuccessResult(result);
				}
			}else if(object instanceof Exception) {
				return TCResult.newFailureResult("ERR_HANDLING", ((Exception)object).getMessage());
			}
			// Any other reply, including null, counts as a success with no value, unlike
			// ActiveMqCaller, which treats an unknown result as a failure.
			return TCResult.newSuccessResult();
		} catch (InterruptedException e) {
			// Interruption gets its own code, ERR_INTERRUPTED, so callers can tell it apart from
			// handling errors.
			return TCResult.newFailureResult("ERR_INTERRUPTED", e.getMessage());
		} catch (ExecutionException e) {
			return TCResult.newFailureResult("ERR_HANDLING", e.getMessage());
		}
	}

}
