/*
 * Sends a JSON request from the platform to a WebSocket access service that is looked up by
 * identifier, optionally creating a ResponseFuture to wait for the answer. All three public
 * components delegate to request. pushRequest sends without a future. builtinAsyncRequest and
 * asyncRequest make the same call with a future and the given timeout, and differ only in their
 * component annotations. request checks the identifier, finds the service, reads the request ID
 * from the JSON, builds a WebSocketOutMessage and sends it on the bus.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.WebSocketOutMessage;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import com.aim.alibaba.fastjson.JSONObject;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

/**
 * websocket调用的客户端类，用来扩展平台向websocket接入服务发送请求
 */
@ComponentGroup(level = "平台", groupName = "Websocket操作类组件")
public class WebSocketLsrServiceClient {

	/**
	 * 同步请求，发送请求报文不等待超时/响应，直接返回
	 * 
	 * @param srvIdentifier 服务标识
	 * @param requestData 请求内容
	 * @return 0-失败，1-成功，以TCResult方式返回
	 */
	@InParams(param = {
                @Param(name = "srvIdentifier", comment = "服务标识", type = java.lang.String.class),
                @Param(name = "requestData", comment = "请求内容", type = java.lang.String.class)
    })
    @Returns(returns = {
                @Return(id = "0", desp = "失败"),
                @Return(id = "1", desp = "成功")
    })
    @Component(label="websocket推送", style="判断型", type="同步组件", comment="websocket推送", 
    		author="Anonymous", date="2017-05-08 02:26:58")
	public static TCResult pushRequest(String srvIdentifier, String requestData){
		// needReply is false, so no future is created, no request ID is set on the message, and
		// the timeout of 0 is never used.
		return request(srvIdentifier,requestData,0,false);	
	}

	/**
	 * 异步请求，发送请求报文，等待超时/响应
	 * 
	 * @param srvIdentifier 服务标识
	 * @param requestData 请求内容
	 * @param timeoutMillis 超时时长
	 * @return 0-失败，1-成功，以TCResult方式返回
	 */
	@InParams(param = {
                @Param(name = "srvIdentifier", comment = "服务标识", type = java.lang.String.class),
                @Param(name = "requestData", comment = "请求内容", type = java.lang.String.class),
                @Param(name = "timeoutMillis", comment = "请求超时时间(毫秒)", type = long.class)
    })
	@OutParams(param = @Param(name = "responseData", comment = "响应内容", type = String.class))
    @Returns(returns = {
                @Return(id = "0", desp = "失败"),
                @Return(id = "1", desp = "成功")
    })
    @Component(label="websocket异步请求", style="判断型", type="异步组件", comment="websocket异步请求", 
    		author="Anonymous", date="2017-05-08 02:26:58")
	public static TCResult builtinAsyncRequest(String srvIdentifier,String requestData,long timeoutMillis){
		// 需要响应的异步请求，用在端到端异步组件中
		return request(srvIdentifier,requestData,timeoutMillis,true);	
	}
	/**
	 * 同步请求，发送请求报文，等待超时/响应，将响应值返回为ResponseFuture对象
	 * 
	 * @param srvIdentifier 服务标识
	 * @param requestData 请求内容
	 * @param timeoutMillis 超时时长
	 * @return 0-失败，1-成功，以TCResult方式返回
	 */
	@InParams(param = {
                @Param(name = "srvIdentifier", comment = "服务标识", type = java.lang.String.class),
                @Param(name = "requestData", comment = "请求内容", type = java.lang.String.class),
                @Param(name = "timeoutMillis", comment = "请求超时时间(毫秒)", type = long.class)
    })
	@OutParams(param = @Param(name = "future", comment = "返回结果", type = String.class))
    @Returns(returns = {
                @Return(id = "0", desp = "失败"),
                @Return(id = "1", desp = "成功")
    })
    @Component(label="websocket同步请求", style="判断型", type="同步组件", comment="websocket同步请求", 
    		author="Anonymous", date="2017-05-08 02:26:58")
	public static TCResult asyncRequest(String srvIdentifier,String requestData,long timeoutMillis){
		
		return request(srvIdentifier,requestData,timeoutMillis,true);	
	}
	
	
	/**
	 * 向WebSocket接入服务发送请求，needReply为true时创建ResponseFuture等待响应
	 * @param srvIdentifier 服务标识
	 * @param requestData 请求内容JSON格式
	 * @param timeoutMillis 超时时长(毫秒)
	 * @param needReply 是否需要响应
	 * @return 成功时结果中带有ResponseFuture（不需要响应时为null）
	 */
	private static TCResult request(String srvIdentifier,String requestData,long timeoutMillis,boolean needReply){
	    
	    // A blank or whitespace-only identifier fails here, before any service lookup.
	    if(srvIdentifier == null || srvIdentifier.trim().isEmpty()){
	        return TCResult.newFailureResult("ERR_AGR","service identifier is null");
	    }
	    
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		
		//业务逻辑数据交换端
		VDService webSocketService = contextHolder.getScoreboard().getVDService(srvIdentifier);
		if (webSocketService == null) {
			return TCResult.newFailureResult("ERR_AGR","找不到标识为 "+srvIdentifier+"的WebSocket接入服务");
		}
		
		// The JSON must carry a non-empty "Id" field. For example, {"Id":"a1"} gives requestId
		// "a1", while {"msg":"x"} or a null requestData fails with ERR_AGR. Parsing happens before
		// any message is built, so a bad request sends nothing.
		JSONObject data = JSONObject.parseObject(requestData);
		String requestId = data == null ? null : data.getString("Id");
		if(requestId == null || requestId.isEmpty()){
			return TCResult.newFailureResult("ERR_AGR", "请求报文中找不到对应会话ID");
		}
		
		//定义Future，处理采用异步请求的问题
		ResponseFuture future = null;
		WebSocketOutMessage msg = MessageFactory.createWsOutMessage();
		msg.setDestinationDevice(webSocketService);
		msg.setSourceDevice(contextHolder.getVDModule());
		msg.setJson(requestData);
		if(needReply){
			// The future is keyed by requestId, and the same ID is set on the message, so the
			// message and the future share one key. Because the future exists before sendMessage,
			// it can still be notified if the send fails.
			future = new ResponseFuture(requestId,timeoutMillis);
			msg.setRequestId(requestId);
		}
		try {
			contextHolder.getBus().sendMessage(msg);
		} catch (MessageBusException e) {
			//通知Future请求发送失败
			if(future!=null)
				ResponseFuture.exceptionCaught(future.getId(), e);
			return TCResult.newFailureResult("ERR_BUS", e);
		}
		
		// The success result carries the future, or null for pushRequest, so callers that wait
		// must use the future that comes back.
		return TCResult.newSuccessResult(future);
	}
}
