/*
 * Exercises MqCaller's topic, segmented-message, file and point-to-point calls against one broker
 * handler whose state lives in the test's fields. One-way messages are recorded and never
 * answered. Every other message is answered by the first matching branch in broker(), chosen by
 * its action, segment and packet. Groups stored by one call are consumed by the matching receive,
 * and the failure test checks how missing groups, unanswered calls and bad arguments are reported.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MqCallerTest {
	@Rule
	public final EngineRule env = new EngineRule();
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Group id to stored content; a receive removes the entry, so each group can be read once.
	 */
	private final Map<String, byte[]> groups = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Messages sent with syncAsyncMode 1, in arrival order.
	 */
	private final List<Message> oneWay = new CopyOnWriteArrayList<Message>();
	/**
	 * Packet of the last one-way message with action 18. It is volatile so that a write made on
	 * another thread by the handler is seen by the test thread.
	 */
	private volatile byte[] retained;

	/** Plays the MQ out-service: a broker with a retained topic message and message groups. */
	@Before
	public void broker() {
		env.service("mq", msg -> {
			Integer action = (Integer) msg.getProperty("action");
			byte[] packet = (byte[]) msg.getProperty("outPacket");
			String fileName = (String) msg.getProperty("fileName");
			if (Integer.valueOf(1).equals(msg.getProperty("syncAsyncMode"))) {
				oneWay.add(msg);
				if (Integer.valueOf(18).equals(action)) {
					retained = packet;
				}
			} else if (Integer.valueOf(19).equals(action)) {
				env.reply(msg, "rspPacket", retained);
			} else if (Integer.valueOf(16).equals(action)) {
				// Ids are grp plus map size plus one, so an id returns once its group is received.
				// In segmentedMessagesAndFiles the first send gets grp1, its receive empties the
				// map, and the file send gets grp1 again.
				String grpId = "grp" + (groups.size() + 1);
				groups.put(grpId, fileName != null ? Files.readAllBytes(new File(fileName).toPath()) : packet);
				env.reply(msg, "rspPacket", grpId);
			} else if (Integer.valueOf(17).equals(action) || Boolean.TRUE.equals(msg.getProperty("segment"))) {
				// The group id arrives as UTF-8 text in outPacket.
				byte[] content = groups.remove(new String(packet, StandardCharsets.UTF_8));
				if (content == null) {
					// A missing group is answered with the exception itself, which the caller
					// reports as HANDLING with this message.
					env.reply(msg, "rspPacket", new IllegalStateException("no group " + new String(packet, StandardCharsets.UTF_8)));
				} else if (action == null || fileName != null) {
					// a group received as a file: into the given file or one of the service's own
					File target = fileName != null ? new File(fileName) : tmp.newFile();
					Files.write(target.toPath(), content);
					env.reply(msg, "rspPacket", target.getPath());
				} else {
					env.reply(msg, "rspPacket", content);
				}
			} else if (!"silent".equals(new String(packet, StandardCharsets.UTF_8))) {
				// The reply joins the packet and the correlation id, so ping with c1 gives
				// re:ping/c1.
				env.reply(msg, "rspPacket", ("re:" + new String(packet, StandardCharsets.UTF_8) + "/"
						+ new String((byte[]) msg.getProperty("JMSCorrelationID"), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	@Test
	public void topicPublishAndSubscribe() {
		assertEquals(1, MqCaller.publishTopic("mq", "news", 1, -1).getStatus());
		assertEquals(1, oneWay.get(0).getProperty("publish_msg_retain"));
		// Subscribing must return as text the packet that publish stored through the one-way
		// branch.
		assertEquals("news", MqCaller.subcribeTopic("mq", 2000).getOutputParams().get(0));
	}

	@Test
	public void segmentedMessagesAndFiles() throws Exception {
		String grpId = (String) MqCaller.sendMsgBySegment("mq", "大报文", 2000).getOutputParams().get(0);
		assertEquals("大报文", MqCaller.receiveMsgBySegment("mq", grpId, 2000).getOutputParams().get(0));

		File source = tmp.newFile("source.dat");
		Files.write(source.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		File target = new File(tmp.getRoot(), "target.dat");
		grpId = (String) MqCaller.sendMsgBySegmentFromFile("mq", source.getPath(), 2000).getOutputParams().get(0);
		// Receiving into a named file writes the group there and returns that same path.
		assertEquals(target.getPath(), MqCaller.receiveMsgToFileBySegment("mq", target.getPath(), grpId, 2000).getOutputParams().get(0));
		assertArrayEquals("file body".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));

		grpId = (String) MqCaller.sendMsgBySegmentFromFile("mq", source.getPath(), 2000).getOutputParams().get(0);
		// Without a file name the broker writes into a temporary file of its own, and the caller
		// gets that path back.
		String stored = (String) MqCaller.receiveFileBySegment("mq", grpId, 2000).getOutputParams().get(0);
		assertArrayEquals("file body".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(stored).toPath()));
	}

	@Test
	public void pointToPoint() {
		assertEquals("re:ping/c1", MqCaller.outCallSync("mq", "m1", "c1", "ping", 2000).getOutputParams().get(0));
		assertEquals(1, MqCaller.outCallAsync("mq", "m2", "c2", "pong", 1, "M01:T02", "failed").getStatus());
		Message sent = oneWay.get(0);
		assertArrayEquals("m2".getBytes(StandardCharsets.UTF_8), (byte[]) sent.getProperty("JMSMessageID"));
		assertEquals(true, sent.getProperty("triggerTradeOnError"));
		// The colon-separated "M01:T02" reaches the service split into mc and tc.
		assertEquals("M01", sent.getProperty("mc"));
		assertEquals("T02", sent.getProperty("tc"));
	}

	@Test
	public void failures() {
		TCResult result = MqCaller.receiveMsgBySegment("mq", "grp-none", 2000);
		assertEquals(ErrorCode.HANDLING, result.getErrorCode());
		assertEquals("no group grp-none", result.getErrorMsg());
		// An unanswered synchronous call is reported as HANDLING, not TIMEOUT.
		assertEquals(ErrorCode.HANDLING, MqCaller.outCallSync("mq", "m1", "c1", "silent", 100).getErrorCode());
		assertEquals(ErrorCode.AGR, MqCaller.subcribeTopic("no-such-mq", 100).getErrorCode());
		assertEquals(ErrorCode.AGR, MqCaller.publishTopic(null, "x", 0, 0).getErrorCode());
		assertEquals(ErrorCode.AGR, MqCaller.outCallSync("mq", null, "c1", "ping", 100).getErrorCode());
		assertEquals(ErrorCode.AGR, MqCaller.outCallAsync("mq", "m2", null, "pong", 0, null, null).getErrorCode());
	}
}
