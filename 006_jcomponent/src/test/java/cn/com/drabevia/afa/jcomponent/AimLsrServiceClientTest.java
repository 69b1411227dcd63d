/*
 * Checks AimLsrServiceClient against an aim service, registered before each test, that answers
 * each message by its type. Request, control and deploy calls return a ResponseFuture whose reply
 * echoes the action type, mode and file name. Pushes need no reply and are only collected, while
 * file and router messages get their own answers. Failures reach the caller as TCResult error
 * codes and messages.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.bus.message.AimOutMessage;
import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class AimLsrServiceClientTest {
	@Rule
	public final EngineRule env = new EngineRule();

	/**
	 * Collects the messages that need no reply; it is filled from the service handler.
	 */
	private final List<Message> pushed = new CopyOnWriteArrayList<Message>();

	/**
	 * Plays the AIM listener: the device answers "actionType:mode:fileName", the router table knows
	 * two agents and one display, and a file named "missing" cannot be transferred.
	 */
	@Before
	public void aimListener() {
		env.service("aim", msg -> {
			AimOutMessage aim = (AimOutMessage) msg;
			if (aim.getMessageType() == AimOutMessage.MessageType.ROUTER) {
				// queryType 0 is answered with the agent list, and any other value with the
				// display list.
				env.replyData(msg, Integer.valueOf(0).equals(aim.getProperty("queryType")) ? Arrays.asList("agent-1", "agent-2") : Arrays.asList("display-1"));
			} else if (aim.getMessageType() == AimOutMessage.MessageType.FILE) {
				if ("missing".equals(aim.getProperty("fileName"))) {
					// The exception message, built from the to property, is what the caller later
					// sees as its error message.
					throw new FileNotFoundException("missing on " + aim.getProperty("to"));
				}
				env.replyData(msg, aim.getProperty("transType"));
			} else if (!aim.isNeedReply()) {
				pushed.add(msg);
			} else {
				env.replyData(msg, aim.getProperty("actionType") + ":" + aim.getProperty("mode") + ":" + aim.getProperty("fileName"));
			}
		});
	}

	private static Object reply(TCResult result) throws Exception {
		// Each async call puts a ResponseFuture in its first output param; this waits two seconds
		// for its value.
		return ((ResponseFuture) result.getOutputParams().get(0)).get(2, TimeUnit.SECONDS);
	}

	@Test
	public void push() {
		AimLsrServiceClient.pushReportToDevice("aim", "aim", "agent-1", "app", "t1", (byte) 3, "{\"a\":1}");
		assertEquals(1, pushed.size());
		assertEquals("report", pushed.get(0).getProperty("actionType"));
		assertEquals("{\"a\":1}", pushed.get(0).getProperty("jsonContents"));
		// A push expects no reply, so no request id is set on the sent message.
		assertNull(pushed.get(0).getRequestId());
	}

	@Test
	public void requestAgentControlAndDeployFutures() throws Exception {
		// A plain request replies with mode 1 and no file, suspend with control mode 3, and deploy
		// with control mode 8 carrying app.zip.
		assertEquals("request:1:null", reply(AimLsrServiceClient.asyncRequestForFuture("aim", "app", "t", "aim", "agent-1", (byte) 1, "{}", 2000)));
		assertEquals("control:3:null", reply(AimLsrServiceClient.builtinAsyncSuspend("aim", "aim", "agent-1", "{}", 2000)));
		assertEquals("control:8:app.zip", reply(AimLsrServiceClient.builtinAsyncdeploy("aim", "aim", "agent-1", "app.zip", "{}", 2000)));
		// An update with an empty file name is refused with ErrorCode.AGR.
		assertEquals(ErrorCode.AGR, AimLsrServiceClient.builtinAsyncUpdate("aim", "aim", "agent-1", "", "{}", 2000).getErrorCode());
	}

	@Test
	public void fileTransferAndRouter() throws Exception {
		assertEquals(1, AimLsrServiceClient.uploadFileToDevice("aim", "aim", "agent-1", "a.txt", 2000).getStatus());
		// This argument order puts aim in the to property, so the listener throws missing on aim,
		// reported as ErrorCode.HANDLING.
		TCResult failed = AimLsrServiceClient.downloadFileFromDevice("aim", "agent-1", "aim", "missing", 2000);
		assertEquals(ErrorCode.HANDLING, failed.getErrorCode());
		assertEquals("missing on aim", failed.getErrorMsg());
		// The all-agents query sends queryType 0 and gets both agents.
		assertEquals(Arrays.asList("agent-1", "agent-2"), reply(AimLsrServiceClient.queryRouterForAllAgents("aim")));
	}

	@Test
	public void noTargetOrNoServiceFails() {
		// A blank target id fails with ErrorCode.HANDLING.
		assertEquals(ErrorCode.HANDLING, AimLsrServiceClient.asyncRequestForFuture("aim", "app", "t", "aim", " ", (byte) 1, "{}", 2000).getErrorCode());
		TCResult result = AimLsrServiceClient.pushRequestToDevice("no-such-aim", "aim", "agent-1", "app", "t", (byte) 1, "{}");
		assertEquals("No service named : no-such-aim found!", result.getErrorMsg());
	}
}
