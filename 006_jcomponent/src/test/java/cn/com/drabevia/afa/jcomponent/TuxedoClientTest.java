/*
 * Checks that TuxedoClient.asyncRequest and builtinAsyncRequest send a list of field lists to a
 * Tuxedo out-service and return a ResponseFuture for its reply. It also checks that bad arguments
 * fail with AGR.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class TuxedoClientTest {
	@Rule
	public final EngineRule env = new EngineRule();

	@Test
	public void requestGetsTheFieldListBack() throws Exception {
		// plays the Tuxedo out-service: service TOUPPER upper-cases each field, with its occurrence
		env.service("tux", msg -> {
			JavaList reply = new JavaList();
			for (Object field : (JavaList) msg.getData()) {
				List<?> f = (List<?>) field;
				// Each field is type, value and an optional occurrence. The reply upper-cases the
				// value and fills a missing occurrence with 0, so PARAM p comes back as PARAM P 0.
				reply.add(new JavaList(new Object[] { f.get(0), ((String) f.get(1)).toUpperCase(), f.size() > 2 ? f.get(2) : 0 }));
			}
			// Any other service name gets an exception as reply data.
			env.replyData(msg, msg.getProperty("serviceName").equals("TOUPPER") ? reply : new IllegalStateException("TPENOENT"));
		});
		JavaList request = new JavaList(new Object[] { new JavaList(new Object[] { "STRING", "abc", 0 }), new JavaList(new Object[] { "PARAM", "p" }) });
		ResponseFuture future = (ResponseFuture) TuxedoClient.asyncRequest("tux", "TOUPPER", request, 2000).getOutputParams().get(0);
		// future.get blocks until the service replies with the field list.
		assertEquals(Arrays.asList(Arrays.asList("STRING", "ABC", 0), Arrays.asList("PARAM", "P", 0)), future.get());
		future = (ResponseFuture) TuxedoClient.builtinAsyncRequest("tux", "TOUPPER", request, 2000).getOutputParams().get(0);
		assertEquals(2, ((List<?>) future.get()).size());
	}

	@Test
	public void badArgumentsAreRejectedBeforeSending() {
		JavaList request = new JavaList(new Object[] { new JavaList(new Object[] { "A", "b" }) });
		// An empty field list is rejected even though the service exists.
		TCResult result = TuxedoClient.asyncRequest("tux", "TOUPPER", new JavaList(), 2000);
		assertEquals(ErrorCode.AGR, result.getErrorCode());
		assertEquals(ErrorCode.AGR, TuxedoClient.asyncRequest(" ", "TOUPPER", request, 2000).getErrorCode());
		// A blank or unregistered service name is also rejected.
		assertEquals(ErrorCode.AGR, TuxedoClient.asyncRequest("no-such-tux", "TOUPPER", request, 2000).getErrorCode());
	}
}
