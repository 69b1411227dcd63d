/*
 * Sends JSON messages from the platform to a named device service over the message bus. Push
 * components send REQUEST, CONTROL or REPORT messages without asking for a reply. Future-returning
 * components send REQUEST or CONTROL messages that ask for a reply, and return a ResponseFuture
 * whose id the message carries. Every path ends in sendByBus, which looks the service up in the
 * current context's scoreboard, builds the AimOutMessage and turns lookup or bus failures into
 * AimOutException. The public components turn that exception into a failure TCResult.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.AimOutMessage;
import cn.com.drabevia.afa.core.device.VDService;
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

/**
 * Agent设备组件操作类
 */

@ComponentGroup(level = "平台", groupName = "Agent设备操作类组件")
public class AgentLsrServiceClient {

    public AgentLsrServiceClient() {
    }

    /**
     * Fire-and-forget REQUEST: success means only that the bus accepted the message, because no
     * reply is requested and no future is created.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "contents", comment = "json报文", type = String.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "推送request到AIM平台",
            author = "Anonymous",
            date = "2016-04-19 06:16:10",
            type = "同步组件",
            style = "判断型",
            label = "推送request到AIM平台"
    )
    public static TCResult pushRequestToAim(String serviceIdentifier, String to, String mc, String tc, byte mode, String contents) {
        return pushToAim(serviceIdentifier, ProtocolType.REQUEST, to, mc, tc, mode, contents);
    }

    /**
     * Same fire-and-forget path as pushRequestToAim, but the message is tagged with the CONTROL
     * protocol type.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "contents", comment = "json报文", type = String.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "推送control到AIM平台",
            author = "Anonymous",
            date = "2016-04-19 06:16:10",
            type = "同步组件",
            style = "判断型",
            label = "推送control到AIM平台"
    )
    public static TCResult pushControlToAim(String serviceIdentifier, String to, String mc, String tc, byte mode, String contents) {
        return pushToAim(serviceIdentifier, ProtocolType.CONTROL, to, mc, tc, mode, contents);
    }

    /**
     * Same fire-and-forget path, tagged REPORT; REPORT is only ever pushed here, because no
     * future-returning component uses it.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "contents", comment = "json报文", type = String.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "推送report到AIM平台",
            author = "Anonymous",
            date = "2016-04-19 06:16:10",
            type = "同步组件",
            style = "判断型",
            label = "推送report到AIM平台"
    )
    public static TCResult pushReportToAim(String serviceIdentifier, String to, String mc, String tc, byte mode, String contents) {
        return pushToAim(serviceIdentifier, ProtocolType.REPORT, to, mc, tc, mode, contents);
    }

    /**
     * Parameter order here is mc, tc, mode, to, unlike the push components, which take to first;
     * callers must match each signature separately. On success the TCResult carries the
     * ResponseFuture, not the reply itself.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "contents", comment = "json报文", type = String.class),
            @Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
    })
    @OutParams(param = {
            @Param(name = "future", comment = "返回结果", type = IFuture.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "设备异步request操作",
            date = "2016-04-19 05:54:43",
            type = "同步组件",
            style = "判断型",
            label = "设备异步request操作"
    )
    public static TCResult asyncRequestForFuture(String serviceIdentifier, String mc, String tc, byte mode, String to, String contents, long timeoutMillis) {
        return asyncRequestAim(serviceIdentifier, ProtocolType.REQUEST, mc, tc, mode, to, contents, timeoutMillis);
    }

    /**
     * CONTROL counterpart of asyncRequestForFuture, with identical parameters and return handling.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "contents", comment = "json报文", type = String.class),
            @Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
    })
    @OutParams(param = {
            @Param(name = "future", comment = "返回结果", type = IFuture.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "设备异步control操作",
            date = "2016-04-19 05:54:43",
            type = "同步组件",
            style = "判断型",
            label = "设备异步control操作"
    )
    public static TCResult asyncControlForFuture(String serviceIdentifier, String mc, String tc, byte mode, String to, String contents, long timeoutMillis) {
        return asyncRequestAim(serviceIdentifier, ProtocolType.CONTROL, mc, tc, mode, to, contents, timeoutMillis);
    }

    /**
     * Makes exactly the same call as asyncRequestForFuture; the two differ only in their component
     * annotations (type and the declared output parameter), not in behaviour.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "contents", comment = "json报文", type = String.class),
            @Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
    })
    @OutParams(param = {
            @Param(name = "result", comment = "返回结果", type = String.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "设备request操作",
            date = "2016-04-19 05:54:43",
            type = "异步组件",
            style = "判断型",
            label = "设备request操作"
    )
    public static TCResult builtinAsyncRequest(String serviceIdentifier, String mc, String tc, byte mode, String to, String contents, long timeoutMillis) {
        return asyncRequestAim(serviceIdentifier, ProtocolType.REQUEST, mc, tc, mode, to, contents, timeoutMillis);
    }

    /**
     * Makes exactly the same call as asyncControlForFuture; only the annotation metadata differs.
     */
    @InParams(param = {
            @Param(name = "serviceIdentifier", comment = "服务标识", type = String.class),
            @Param(name = "mc", comment = "应用代码", type = String.class),
            @Param(name = "tc", comment = "交易代码", type = String.class),
            @Param(name = "mode", comment = "请求模式", type = byte.class),
            @Param(name = "to",  comment = "目标设备", type = String.class),
            @Param(name = "contents", comment = "json报文", type = String.class),
            @Param(name = "timeoutMillis", comment = "超时时间(毫秒)", type = long.class)
    })
    @OutParams(param = {
            @Param(name = "result", comment = "返回结果", type = String.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(
            comment = "设备control操作",
            date = "2016-04-19 05:54:43",
            type = "异步组件",
            style = "判断型",
            label = "设备control操作"
    )
    public static TCResult builtinAsyncControl(String serviceIdentifier, String mc, String tc, byte mode, String to, String contents, long timeoutMillis) {
        return asyncRequestAim(serviceIdentifier, ProtocolType.CONTROL, mc, tc, mode, to, contents, timeoutMillis);
    }

    /**
     * Shared body of every reply-expecting component: needReply is always true here, and
     * timeoutMillis goes both to the future and to the message.
     */
    private static TCResult asyncRequestAim(String serviceIdentifier, ProtocolType protocolType, String mc, String tc, byte mode, String to, String contents, long timeoutMillis) {
        // The future is created before sending so that its id exists and can be set as the
        // message's request id.
        ResponseFuture future = new ResponseFuture(timeoutMillis);
        try {
            sendByBus(serviceIdentifier, protocolType, to, mc, tc, mode, contents, true, future.getId(), timeoutMillis);
        } catch (AimOutException e) {
            // The send failure is recorded against the future's id before failing; the future
            // object itself is not returned on this path.
            ResponseFuture.exceptionCaught(future.getId(), e);
            // Both lookup failures and bus failures arrive here as AimOutException and map to the
            // same "ERR_HANDLING" failure result.
            return TCResult.newFailureResult("ERR_HANDLING", e);
        }

        return TCResult.newSuccessResult(future);
    }

    /**
     * Shared body of every push component: it asks for no reply, passes no future id and a timeout
     * of 0, and returns a success result with no payload.
     */
    private static TCResult pushToAim(String serviceIdentifier, ProtocolType protocolType, String to, String mc, String tc, byte mode, String contents) {
        try {
            sendByBus(serviceIdentifier, protocolType, to, mc, tc, mode, contents, false, null, 0L);
        } catch (AimOutException e) {
            return TCResult.newFailureResult("ERR_HANDLING", e);
        }
        return TCResult.newSuccessResult();
    }

    /**
     * Builds and sends one AimOutMessage for the current thread's environment context. The service
     * lookup must succeed before the message is built. The source device is the context's own
     * module and the destination is the looked-up service. futureId is only read when needReply is
     * true.
     */
    private static void sendByBus(String serviceIdentifier, ProtocolType protocolType, String to, String mc, String tc, byte mode, String contents, boolean needReply, String futureId, long timeoutMillis) throws AimOutException {
        EnvContextHolder ctxHolder = EnvContextHolder.getHolder();

        VDService service = ctxHolder.getScoreboard().getVDService(serviceIdentifier);
        // An unknown service identifier stops the send before anything reaches the bus; the
        // message text names the identifier that was missing.
        if (service == null)
            throw new AimOutException("No service named : " + serviceIdentifier + " found!");

        // The protocol type travels as its value inside the message, so one message class serves
        // REQUEST, CONTROL and REPORT.
        AimOutMessage message = new AimOutMessage(null, to, mc, tc, mode, contents, protocolType.getValue(), timeoutMillis, true);

        message.setDestinationDevice(service);
        message.setSourceDevice(ctxHolder.getVDModule());
        message.setNeedReply(needReply);
        // Only reply-expecting sends get a request id; for pushes futureId is null and is never
        // set.
        if (needReply)
            message.setRequestId(futureId);

        try {
            ctxHolder.getBus().sendMessage(message);
        } catch (MessageBusException e) {
            // Bus errors are wrapped so that callers only have to handle one checked exception
            // type.
            throw AimOutException.valueOf(e);
        }
    }

    /**
     * Checked exception for any failure to hand a message to a device service: an unknown service
     * identifier, or a wrapped MessageBusException.
     */
    public static class AimOutException extends Exception {

        private static final long serialVersionUID = 3013750185282677491L;

        public AimOutException(String message) {
            super(message);
        }

        public AimOutException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Returns the argument unchanged if it already is an AimOutException. Otherwise it wraps
         * the argument, copying its message and keeping it as the cause. For example, a
         * MessageBusException with message "x" becomes AimOutException("x", thatException).
         */
        public static AimOutException valueOf(Throwable e) {
            if (e instanceof AimOutException)
                return (AimOutException) e;
            return new AimOutException(e.getMessage(), e);
        }

    }

}
