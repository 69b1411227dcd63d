/*
 * Exposes static components, each of which builds one outbound message for a message-queue
 * service. The services cover topic publish and subscribe, segmented send and receive of packets
 * or files, and point-to-point calls that either wait or do not wait for a reply. Every public
 * method follows the same sequence: reject a null identifier, look the service up on the current
 * context's scoreboard, fill a GenericOutMessage with a fresh request id and a set of properties,
 * then hand it to the context's bus. Methods that set syncAsyncMode to 0 send through getResult
 * and block on a ResponseFuture for the reply packet. The two methods that set it to 1 send
 * directly and report success once the bus accepts the message.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The annotations on this class and its methods declare the platform-level MQ component group and
 * each component's inputs, outputs and return ids, where id 0 means failure and id 1 means
 * success.
 */
@ComponentGroup(level = "平台", groupName = "MQ操作类组件")
public class MqCaller {

    /**
     * Request packets, ids and group ids are encoded with this charset, and getResult decodes
     * byte[] replies with it. String.getBytes(String) declares UnsupportedEncodingException, which
     * is why each encoding method catches it even though UTF-8 is a charset every Java platform
     * must support.
     */
    private static final String CHARSET = "UTF-8";

    private static final String COLON = ":";

    /**
     * A counter shared by all callers and threads, so createRequestId hands out distinct ids
     * across concurrent components. It starts at 0, so the first id ends in 1.
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong(0);

    /**
     * 发布一个MQ主题消息
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "requestPacket", comment = "需要发布的报文内容", type = String.class),
            @Param(name = "retain", comment = "发布报文是否保留 1：保留   0:不保留", type = int.class),
            @Param(name = "expiry", comment = "保留时间，单位为秒,当值为-1时，表示永久保留", type = int.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "发布一个MQ主题消息",
            style = "判断型",
            type = "同步组件",
            comment = "发布一个MQ主题消息",
            author = "Anonymous",
            date = "2017-01-01 12:51:26"
    )
    public static TCResult publishTopic(String identifier, String requestPacket, int retain, int expiry) {
        // A null identifier is rejected before any context lookup, so the scoreboard is never
        // asked for a null key.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        // The scoreboard maps the caller's service identifier to the destination device. A null
        // result means no such service is registered, and the call fails with ERR_AGR before any
        // message is built.
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            // The request id is set on the message so the bus traffic can be told apart per call.
            // This method does not wait on it, because nothing here reads a response.
            String requestId = createRequestId();
            msg.setRequestId(requestId);
            msg.setDestinationDevice(mqService);
            msg.setSourceDevice(contextHolder.getVDModule());
            // A null packet is sent as an empty byte array rather than left unset, so the
            // outPacket property is always present as bytes.
            msg.setProperty("outPacket", requestPacket != null ? requestPacket.getBytes(CHARSET) : new byte[0]);
            // Mode 1 is used together with the direct sendMessage below, and this method returns
            // without reading any response.
            msg.setProperty("syncAsyncMode", 1);
            msg.setProperty("topic", true);
            msg.setProperty("action", 18);
            msg.setProperty("publish_msg_retain", retain);
            // The retain flag and expiry are passed through unchanged. Per the parameter docs,
            // retain is 1 or 0, and an expiry of -1 means the message is kept permanently.
            msg.setProperty("publish_msg_duration", expiry);

            // A MessageBusException from the send maps to ERR_BUS. An encoding failure above maps
            // to ERR_AGR, so the error code tells which stage failed.
            contextHolder.getBus().sendMessage(msg);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        } catch (MessageBusException e) {
            return TCResult.newFailureResult("ERR_BUS", e.getMessage());
        }
        // Success here means only that the bus accepted the message, since no reply is awaited.
        return TCResult.newSuccessResult();
    }

    /**
     * 获取订阅主题的消息内容
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "timeoutMillis", comment = "获取订阅主题的消息超时时间 ，单位：毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "subcribeTopic", comment = "MQ订阅主题的消息内容", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "获取MQ订阅主题的消息内容",
            style = "判断型",
            type = "同步组件",
            comment = "获取MQ订阅主题的消息内容",
            author = "Anonymous",
            date = "2017-01-01 01:07:17"
    )
    public static TCResult subcribeTopic(String identifier, int timeoutMillis) {
        // Follows the same validation and lookup as publishTopic, but returns the message content
        // obtained through getResult instead of sending one.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        GenericOutMessage msg = MessageFactory.createGenericOutMessage();
        String requestId = createRequestId();
        msg.setRequestId(requestId);
        msg.setDestinationDevice(mqService);
        msg.setSourceDevice(contextHolder.getVDModule());
        // Mode 0 pairs with the blocking getResult call below. This message carries no outPacket,
        // because it asks for content rather than sending any.
        msg.setProperty("syncAsyncMode", 0);
        msg.setProperty("topic", true);
        msg.setProperty("action", 19);
        // The same timeout is used twice, once as the waittime property on the message and once as
        // the ResponseFuture's timeout in getResult.
        msg.setProperty("waittime", timeoutMillis);

        // The returned TCResult carries the reply text as its success value, or an ERR_BUS or
        // ERR_HANDLING failure.
        return getResult(timeoutMillis, contextHolder, msg, requestId);
    }

    /**
     * 分组发送消息
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "requestPacket", comment = "需要发送的报文", type = String.class),
            @Param(name = "timeoutMillis", comment = "拿到组别消息grpId 的超时时间 单位：毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "result", comment = "分组发送消息的响应结果", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "分组发送消息",
            style = "判断型",
            type = "同步组件",
            comment = "分组发送消息",
            author = "Anonymous",
            date = "2017-01-01 01:27:18"
    )
    public static TCResult sendMsgBySegment(String identifier, String requestPacket, int timeoutMillis) {
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            String requestId = createRequestId();
            msg.setRequestId(requestId);
            msg.setDestinationDevice(mqService);
            msg.setSourceDevice(contextHolder.getVDModule());
            // A null packet becomes an empty byte array, as in publishTopic. Here the segment flag
            // is true and topic is false, which separates this call from the topic methods.
            msg.setProperty("outPacket", requestPacket != null ? requestPacket.getBytes(CHARSET) : new byte[0]);
            msg.setProperty("syncAsyncMode", 0);
            msg.setProperty("action", 16);
            msg.setProperty("segment", true);
            msg.setProperty("topic", false);

            // Only the future receives timeoutMillis here. Unlike the receive methods, no waittime
            // property is set on the message.
            return getResult(timeoutMillis, contextHolder, msg, requestId);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        }
    }

    /**
     * 分组发送文件
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "fileName", comment = "需要发送的文件的名字", type = String.class),
            @Param(name = "timeoutMillis", comment = "拿到组别消息grpId 的超时时间 单位：毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "result", comment = "分组发送文件的响应结果", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "分组发送文件",
            style = "判断型",
            type = "同步组件",
            comment = "分组发送文件",
            author = "Anonymous",
            date = "2017-01-01 01:31:56"
    )
    public static TCResult sendMsgBySegmentFromFile(String identifier, String fileName, int timeoutMillis) {
        // Sends a named file instead of a packet. The fileName value is placed on the message as
        // given and is never read or checked in this method.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        // No getBytes call appears in this method, so unlike its neighbours it has no try block
        // and no UnsupportedEncodingException path.
        GenericOutMessage msg = MessageFactory.createGenericOutMessage();
        msg.setDestinationDevice(mqService);
        msg.setSourceDevice(contextHolder.getVDModule());
        msg.setProperty("action", 16);
        msg.setProperty("fileName", fileName);
        msg.setProperty("syncAsyncMode", 0);
        msg.setProperty("segment", true);

        // The request id is created after the other properties are set, but it is still set on the
        // message before getResult builds a future with the same id and sends.
        String requestId = createRequestId();
        msg.setRequestId(requestId);
        msg.setProperty("topic", false);

        // The outcome of the send and wait, including the reply text on success, is returned
        // directly.
        return getResult(timeoutMillis, contextHolder, msg, requestId);
    }

    /**
     * 分组接收消息
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "grpId", comment = "需要接受的MQ消息的grpID", type = String.class),
            @Param(name = "timeoutMillis", comment = "获取接收报文的超时时间，单位：毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "result", comment = "分组接收消息的响应结果", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "分组接收消息",
            style = "判断型",
            type = "同步组件",
            comment = "分组接收消息",
            author = "Anonymous",
            date = "2017-01-01 01:35:12"
    )
    public static TCResult receiveMsgBySegment(String identifier, String grpId, int timeoutMillis) {
        // Receives the segmented message named by grpId. The group id travels as the outPacket
        // bytes instead of as a separate property.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            msg.setDestinationDevice(mqService);
            msg.setSourceDevice(contextHolder.getVDModule());
            // grpId is encoded as UTF-8 bytes with no null substitute, unlike requestPacket in the
            // send methods.
            msg.setProperty("outPacket", grpId.getBytes(CHARSET));
            msg.setProperty("syncAsyncMode", 0);
            msg.setProperty("action", 17);
            msg.setProperty("segment", true);

            String requestId = createRequestId();
            msg.setRequestId(requestId);
            // As in subcribeTopic, the caller's timeout goes both into the waittime property and
            // into the future in getResult.
            msg.setProperty("waittime", timeoutMillis);
            msg.setProperty("topic", false);

            // The returned TCResult holds the received content when getResult succeeds.
            return getResult(timeoutMillis, contextHolder, msg, requestId);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        }
    }

    /**
     * 分组接收文件(指定文件位置)
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "fileName", comment = "存放文件的文件名字（全路径）", type = String.class),
            @Param(name = "grpId", comment = "需要接受的MQ消息的grpID", type = String.class),
            @Param(name = "timeoutMillis", comment = "获取接收报文的超时时间，单位：毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "result", comment = "分组接收文件的响应结果", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "分组接收文件(指定文件位置)",
            style = "判断型",
            type = "同步组件",
            comment = "分组接收文件(指定文件位置)",
            author = "Anonymous",
            date = "2017-01-01 01:38:42"
    )
    public static TCResult receiveMsgToFileBySegment(String identifier, String fileName,
                                                     String grpId, int timeoutMillis) {
        // Builds the same receive request as receiveMsgBySegment, with the target file path added
        // as the fileName property.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            msg.setDestinationDevice(mqService);
            msg.setSourceDevice(contextHolder.getVDModule());
            msg.setProperty("outPacket", grpId.getBytes(CHARSET));
            msg.setProperty("syncAsyncMode", 0);
            // fileName is passed through as given and is not checked here. Per the parameter docs,
            // it is the full path where the received file is stored.
            msg.setProperty("fileName", fileName);

            String requestId = createRequestId();
            msg.setProperty("action", 17);
            msg.setProperty("segment", true);
            msg.setProperty("waittime", timeoutMillis);
            msg.setRequestId(requestId);
            msg.setProperty("topic", false);

            // The reply from getResult is returned as the component result.
            return getResult(timeoutMillis, contextHolder, msg, requestId);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        }
    }

    /**
     * 分组接收文件
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "接出服务标识", type = String.class),
            @Param(name = "grpId", comment = "需要接受的MQ消息的grpID", type = String.class),
            @Param(name = "timeoutMillis", comment = "获取接收报文的超时时间，单位：毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "result", comment = "分组接收文件的响应结果", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "分组接收文件",
            style = "判断型",
            type = "同步组件",
            comment = "分组接收文件",
            author = "Anonymous",
            date = "2017-01-01 01:41:37"
    )
    public static TCResult receiveFileBySegment(String identifier, String grpId, int timeoutMillis) {
        // Builds a segmented receive keyed by grpId, like receiveMsgBySegment. This method sets
        // neither an action property nor a waittime property, and timeoutMillis reaches only the
        // future.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            msg.setDestinationDevice(mqService);
            msg.setSourceDevice(contextHolder.getVDModule());
            // The group id is sent as UTF-8 bytes in outPacket, as in the other receive methods.
            msg.setProperty("outPacket", grpId.getBytes(CHARSET));
            msg.setProperty("syncAsyncMode", 0);
            msg.setProperty("segment", true);

            String requestId = createRequestId();
            msg.setRequestId(requestId);
            msg.setProperty("topic", false);

            // Blocks in getResult until the future yields a reply, then returns the result built
            // from it.
            return getResult(timeoutMillis, contextHolder, msg, requestId);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        }
    }

    /**
     * 同步调用，发送消息之后等待响应
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "MQ接出服务标识", type = String.class),
            @Param(name = "msgId", comment = "消息ID号", type = String.class),
            @Param(name = "correlationID", comment = "关联ID号", type = String.class),
            @Param(name = "requestPacket", comment = "请求报文", type = String.class),
            @Param(name = "timeoutMillis", comment = "等待超时响应时间 单位 : 毫秒", type = int.class)
    })
    @OutParams(param = @Param(name = "result", comment = "同步调用发送消息的响应结果", type = String.class))
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "发送消息并等待响应(同步调用)",
            style = "判断型",
            type = "同步组件",
            comment = "发送消息并等待响应(同步调用)",
            author = "Anonymous",
            date = "2017-01-01 01:46:51"
    )
    public static TCResult outCallSync(String identifier, String msgId, String correlationID, String requestPacket, int timeoutMillis) {
        // Sends a request and waits for the reply. Both the message id and the correlation id are
        // required in addition to the service identifier.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        // Both ids are checked before the context lookup, because each is encoded with getBytes
        // below and a null value is not allowed.
        if (msgId == null || correlationID == null) {
            return TCResult.newFailureResult("ERR_AGR", "msgId and correlationID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            msg.setDestinationDevice(mqService);
            msg.setSourceDevice(contextHolder.getVDModule());
            msg.setProperty("outPacket", requestPacket != null ? requestPacket.getBytes(CHARSET) : new byte[0]);
            msg.setProperty("syncAsyncMode", 0);
            String requestId = createRequestId();
            msg.setRequestId(requestId);

            // Both ids travel as UTF-8 bytes under the JMSMessageID and JMSCorrelationID property
            // names.
            msg.setProperty("JMSMessageID", msgId.getBytes(CHARSET));
            msg.setProperty("JMSCorrelationID", correlationID.getBytes(CHARSET));
            msg.setProperty("segment", false);
            // The timeout is set as the TimeOut property here, rather than as the waittime used by
            // the receive methods, and is also passed to the future.
            msg.setProperty("TimeOut", timeoutMillis);
            msg.setProperty("topic", false);

            return getResult(timeoutMillis, contextHolder, msg, requestId);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        }
    }

    /**
     * 异步调用，发送消息不需要等待响应
     */
    @InParams(param = {
            @Param(name = "identifier", comment = "MQ接出服务标识", type = String.class),
            @Param(name = "msgId", comment = "消息ID号", type = String.class),
            @Param(name = "correlationID", comment = "关联ID号", type = String.class),
            @Param(name = "requestPacket", comment = "请求报文", type = String.class),
            @Param(name = "flag", comment = "发送失败是否向平台发送失败消息标志，0：不发送， 1：发送", type = int.class),
            @Param(name = "tradeID", comment = "发送失败时触发的交易的标识， 格式：mc:tc", type = String.class),
            @Param(name = "errorMsg", comment = "发送失败后向平台发送的消息", type = String.class)
    })
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")
    })
    @Component(label = "发送消息不等待响应返回(异步调用)",
            style = "判断型",
            type = "同步组件",
            comment = "发送消息不等待响应返回(异步调用)",
            author = "Anonymous",
            date = "2017-01-01 01:52:42"
    )
    public static TCResult outCallAsync(String identifier, String msgId, String correlationID, String requestPacket, int flag, String tradeID, String errorMsg) {
        // Uses the same argument checks and id encoding as outCallSync, but sends without waiting.
        // On request it also attaches the data needed to trigger a trade if the send fails.
        if (identifier == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqServiceID can not be null");
        }
        if (msgId == null || correlationID == null) {
            return TCResult.newFailureResult("ERR_AGR", "msgId and correlationID can not be null");
        }
        EnvContextHolder contextHolder = EnvContextHolder.getHolder();
        VDService mqService = contextHolder.getScoreboard().getVDService(identifier);
        if (mqService == null) {
            return TCResult.newFailureResult("ERR_AGR", "mqService of mqServiceID not found");
        }
        try {
            GenericOutMessage msg = MessageFactory.createGenericOutMessage();
            msg.setDestinationDevice(mqService);
            // The source device is the context's VDHub here, while every other method in this
            // class uses getVDModule.
            msg.setSourceDevice(contextHolder.getVDHub());
            msg.setProperty("outPacket", requestPacket != null ? requestPacket.getBytes(CHARSET) : new byte[0]);
            // Mode 1 is paired with the direct sendMessage below, so no ResponseFuture is created
            // and no reply is read.
            msg.setProperty("syncAsyncMode", 1);
            msg.setProperty("segment", false);
            msg.setProperty("JMSMessageID", msgId.getBytes(CHARSET));
            msg.setProperty("JMSCorrelationID", correlationID.getBytes(CHARSET));
            msg.setProperty("topic", false);

            // Only a flag of exactly 1 turns the error trade on. Any other value, such as 0 or 2,
            // takes the else branch.
            if (flag == 1) {
                msg.setProperty("triggerTradeOnError", true);
                msg.setProperty("errorPacket", errorMsg != null ? errorMsg.getBytes(CHARSET) : new byte[0]);
                // tradeID is split on the colon into its two parts. For example, "A:B" gives
                // mc="A" and tc="B".
                String[] mctc = tradeID.split(COLON);
                msg.setProperty("mc", mctc[0]);
                msg.setProperty("tc", mctc[1]);
            } else {
                // The property is set to false explicitly, so the message carries
                // triggerTradeOnError in both branches.
                msg.setProperty("triggerTradeOnError", false);
            }

            String requestId = createRequestId();
            msg.setRequestId(requestId);

            // Bus failures map to ERR_BUS, and encoding failures of the packet, ids or error
            // message map to ERR_AGR.
            contextHolder.getBus().sendMessage(msg);
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_AGR", e.getMessage());
        } catch (MessageBusException e) {
            return TCResult.newFailureResult("ERR_BUS", e.getMessage());
        }
        return TCResult.newSuccessResult();
    }

    /**
     * Sends the message and waits for its response, returning the response packet.
     */
    private static TCResult getResult(int timeoutMillis, EnvContextHolder contextHolder, GenericOutMessage msg, String requestId) {
        // The future is created before the send, using the same requestId the caller set on the
        // message and the caller's timeout.
        final ResponseFuture future = new ResponseFuture(requestId, timeoutMillis);
        try {
            // If the send fails, the method returns ERR_BUS at once and never waits on the future.
            contextHolder.getBus().sendMessage(msg);
        } catch (MessageBusException e) {
            return TCResult.newFailureResult("ERR_BUS", e.getMessage());
        }
        try {
            // future.get() blocks until a response is available. The response is cast to
            // GenericOutMessage and its rspPacket property is read.
            GenericOutMessage response = (GenericOutMessage) future.get();
            Object result = response.getProperty("rspPacket");
            // A byte[] reply is decoded with CHARSET into the success value.
            if (result instanceof byte[]) {
                return TCResult.newSuccessResult(new String((byte[]) result, CHARSET));
            } else if (result instanceof Exception) {
                return TCResult.newFailureResult("ERR_HANDLING", ((Exception) result).getMessage());
            } else if (result instanceof String) {
                return TCResult.newSuccessResult(result);
            } else {
                return TCResult.newFailureResult("ERR_HANDLING", "Unknow Result");
            }
        } catch (InterruptedException e) {
            return TCResult.newFailureResult("ERR_HANDLING", e.getMessage());
        } catch (ExecutionException e) {
            return TCResult.newFailureResult("ERR_HANDLING", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            return TCResult.newFailureResult("ERR_HANDLING", e.getMessage());
        }
    }

    /**
     * Produces ids of the form "mq_caller_request_" followed by the counter. The first call gives
     * "mq_caller_request_1", the next gives "mq_caller_request_2", and so on. Ids stay distinct
     * while the counter has not wrapped past Long.MAX_VALUE.
     */
    private static String createRequestId() {
        return "mq_caller_request_" + ID_GENERATOR.incrementAndGet();
    }
}
