/*
 * Exposes two synchronous platform components that talk to a WebSocket service device over the
 * message bus. One checks whether a host and port belong to this machine's WebSocket listener; the
 * other pushes a string to a device. Both look up the service by identifier on the scoreboard and
 * build a generic out-message carrying an "action" property. Each stamps the message with a
 * ResponseFuture's id, sends it on the bus and blocks on that future for the reply. Each return
 * path goes through yes or no, which wrap a success TCResult around a three-element array of flag,
 * error code and message, so callers branch on the flag rather than on the result status.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.util.ExceptionUtils;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class WebSocketCaller {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketCaller.class);

    /**
     * Values placed in the request's "action" property; the service device chooses between
     * answering with its port and forwarding data based on this string.
     */
    private static final String ACTION_GET_PORT = "getPort";

    private static final String ACTION_PUSH_DATA = "pushData";

    /**
     * 5 seconds
     */
    private static final long TIMEOUT = 5 * 1000;

    /**
     * 判断是否是websocket服务运行的主机的地址
     */
    @InParams(param = { @Param(name = "serviceIdentifier", comment = "websocket服务标识", type = String.class),
            @Param(name = "host", comment = "ip地址", type = String.class),
            @Param(name = "port", comment = "端口", type = int.class) })
    @OutParams(param = { @Param(name = "isLocalAddr", comment = "是否是交易所运行的主机的ip:port地址", type = boolean.class),
            @Param(name = "errorCode", comment = "错误码, 当isLocalAddr为true时该值为null", type = String.class),
            @Param(name = "msg", comment = "错误信息, 当isLocalAddr为true时为null", type = String.class) })
    @Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
    @Component(label = "判断是否是交易所运行的主机的地址", style = "判断型", type = "同步组件", comment = "判断指定ip:port是否是交易所运行的主机的ip:port地址，参数ipAddr即所要验证的ip地址, port即websocket服务监听的端口", date = "2016年10月10日11:07:27")
    public static TCResult isLocalAddress(String serviceIdentifier, String host, int port) {
        // 获取本机的ip地址
        String localhost = "";
        try {
            // The comparison below is an exact string match against this one address, so a host
            // given as a name or as another interface address of the same machine is reported as
            // not local.
            localhost = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // This is the only failure path that is also logged; every other failure is returned
            // in the result array alone.
            logger.error("error occurred while trying to get localhost address, {}", e);
            return no("ERR_ERRCTL", e);
        }

        // 判断ip是否是本机ip
        if (!localhost.equals(host))
            return no("ERR_HANDLING", String.format("The giving address %s:%d is not the local address", host, port));

        // The identifier is checked only after the host check, so a null identifier with a
        // non-local host yields ERR_HANDLING, not ERR_AGR.
        if (serviceIdentifier == null)
            return no("ERR_AGR", "serviceIdentifier cannot be null");
        // 获取websocket的服务
        VDService websocketService = getVDService(serviceIdentifier);
        if (websocketService == null) {
            return no("ERR_HANDLING", "Cannot get WebSocket Service by giving identifier:" + serviceIdentifier);
        }

        // 创建消息对象
        GenericOutMessage requestMessage = MessageFactory.createGenericOutMessage();
        // 设置目的设备
        requestMessage.setDestinationDevice(websocketService);
        // 设置源设备
        requestMessage.setSourceDevice(getEnvContextHolder().getVDModule());
        // 设置动作
        requestMessage.setProperty("action", ACTION_GET_PORT);

        // The future is created before sending so that its id can be set as the request id of the
        // outgoing message.
        ResponseFuture future = new ResponseFuture(TIMEOUT);
        requestMessage.setRequestId(future.getId());

        GenericOutMessage response = null;
        try {
            getEnvContextHolder().getBus().sendMessage(requestMessage);
        } catch (MessageBusException e) {
            // 出现异常的话，需要同时调用future的异常处理方法
            ResponseFuture.exceptionCaught(future.getId(), e);
            // The bus failure is turned into a detail string and returned as the message with code
            // ERR_BUS.
            return no("ERR_BUS", e);
        }
        try {
            // Blocks the calling thread; any exception raised while waiting is reported as
            // ERR_RECV.
            response = (GenericOutMessage) future.get();
        } catch (Exception e) {
            return no("ERR_RECV", e);
        }
        // The service signals its own failures through an "exception" property on the reply, so it
        // must be checked before the port is read.
        String exception = response.getStringProperty("exception");
        if (exception != null) {
            return no("ERR_HANDLING", "An exception was thrown while platform handling the request, detail: "
                    + exception);
        }

        int responsePort = response.getIntProperty("port");
        // The port must match exactly. For example, if the host matches and the service reports
        // 8080 while 8081 was given, the same message is returned as for a wrong host, so only the
        // code path distinguishes the two.
        if (responsePort != port)
            return no("ERR_HANDLING", String.format("The giving address %s:%d is not the local address", host, port));

        return yes(String.format("The giving address %s:%d is the local address", host, port));
    }

    /**
     * 向指定设备推送消息
     */
    @InParams(param = { @Param(name = "serviceIdentifier", comment = "websocket服务标识", type = String.class),
            @Param(name = "deviceId", comment = "设备ID", type = String.class),
            @Param(name = "pushData", comment = "需要推送的消息", type = String.class) })
    @OutParams(param = {
            @Param(name = "isOperationSuccess", comment = "推送操作是否成功", type = boolean.class),
            @Param(name = "errorCode", comment = "错误码, 当isOperationSuccess为true时该值为null", type = String.class),
            @Param(name = "data", comment = "当isOperationSuccess为true时为推送响应数据, 当isOperationSuccess为false时为失败信息",
                    type = String.class) })
    @Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
    @Component(label = "通过WebSocket向指定设备推送消息", style = "判断型", type = "同步组件", comment = "向指定设备推送消息", date = "2016年10月10日11:07:27")
    public static TCResult push(String serviceIdentifier, String deviceId, String pushData) {
        // Arguments are validated in this order before any lookup, so when several are null only
        // the first one's error is reported.
        if (serviceIdentifier == null)
            return no("ERR_AGR", "serviceIdentifier cannot be null");
        if (deviceId == null)
            return no("ERR_AGR", "deviceId cannot be null");
        if (pushData == null)
            return no("ERR_AGR", "pushData cannot be null");

        // 获取websocket的服务
        VDService websocketService = getVDService(serviceIdentifier);
        if (websocketService == null) {
            return no("ERR_HANDLING", "Cannot get WebSocket Service by giving identifier:" + serviceIdentifier);
        }

        // 创建消息对象
        GenericOutMessage requestMessage = MessageFactory.createGenericOutMessage();
        // 设置目的设备
        requestMessage.setDestinationDevice(websocketService);
        // 设置源设备
        requestMessage.setSourceDevice(getEnvContextHolder().getVDModule());
        // 设置设备id
        requestMessage.setProperty("deviceID", deviceId);
        // 设置消息
        requestMessage.setProperty("data", pushData);
        // 设置动作
        requestMessage.setProperty("action", ACTION_PUSH_DATA);

        ResponseFuture future = new ResponseFuture(TIMEOUT);
        requestMessage.setRequestId(future.getId());

        GenericOutMessage response = null;
        try {
            getEnvContextHolder().getBus().sendMessage(requestMessage);
        } catch (MessageBusException e) {
            // 出现异常的话，需要同时调用future的异常处理方法
            ResponseFuture.exceptionCaught(future.getId(), e);
            return no("ERR_BUS", e);
        }
        try {
            response = (GenericOutMessage) future.get();
        } catch (Exception e) {
            return no("ERR_RECV", e);
        }
        String exception = response.getStringProperty("exception");
        if (exception != null) {
            // Unlike isLocalAddress, the raw exception text from the reply is returned without a
            // prefix.
            return no("ERR_HANDLING", exception);
        }

        // The service's "response" property becomes the data output unchanged.
        return yes(response.getStringProperty("response"));
    }

    private static TCResult yes(String msg) {
        // Element order matches the declared out-params, with the error code null on success.
        return TCResult.newSuccessResult(new Object[] { true, null, msg });
    }

    private static TCResult no(String errorCode, String msg) {
        // Failures are still built as success results; the failure is carried only by the false
        // flag in the first element.
        return TCResult.newSuccessResult(new Object[] { false, errorCode, msg });
    }

    private static TCResult no(String errorCode, Throwable e) {
        // Converts the throwable to a detail string so it fits the String message slot.
        return no(errorCode, ExceptionUtils.toDetailString(e));
    }

    private static EnvContextHolder getEnvContextHolder() {
        // The holder is fetched anew on each call rather than cached in a field.
        return EnvContextHolder.getHolder();
    }

    private static VDService getVDService(String serviceIdentifier) {
        // Dereferences the identifier, so both callers test it for null before calling this.
        return getEnvContextHolder().getScoreboard().getVDService(serviceIdentifier.toString());
    }

}
