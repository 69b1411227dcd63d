package cn.com.drabevia.afa.stubs.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.gateway.omi.IRcOperator;
import cn.com.drabevia.afa.gateway.omi.RcOmiException;
import cn.com.drabevia.afa.gateway.omi.RcOperatorFactory;
import cn.com.drabevia.afa.util.URL;

import java.util.List;

import org.junit.Test;

/** RcOperatorFactory against the registry-centre stand-in. */
public class RcOperatorFactoryTest {

	@Test
	public void queryUpdateWeightAndStop() throws Exception {
		int port = TestPlatform.freePort();
		RegistryCentreStandIn centre = new RegistryCentreStandIn(port);
		URL service = URL.valueOf("rpc://127.0.0.1:7001?name=svcA&gid=1&weight=10");
		centre.add("rpc", service);
		centre.add("registered", service);
		centre.add("subscribed", URL.valueOf("rpc://127.0.0.1:7002?name=svcA"));
		centre.add("connected", URL.valueOf("rpc://127.0.0.1:7001"));
		centre.start();
		IRcOperator rc = RcOperatorFactory.createManager("127.0.0.1", port);
		try {
			assertEquals(service.toFullString(), rc.getRpcServiceInfos().get(0).toFullString());
			assertEquals(1, rc.getRegisteriedInfos().size());
			assertEquals("127.0.0.1:7002", rc.getSubscribedInfos().get(0).getAddress());
			assertEquals(7001, rc.getConnectedServers().get(0).getPort());

			rc.updateWeightRatio(URL.valueOf("rpc://127.0.0.1:7001?name=svcA"), 30, 8, 200);
			List<URL> registered = rc.getRegisteriedInfos();
			assertEquals(30, registered.get(0).getParameter(IRcOperator.WEIGHT, 0));
			assertEquals(8, registered.get(0).getParameter(IRcOperator.TC, 0));
			assertEquals(200, registered.get(0).getParameter(IRcOperator.MC, 0));

			// A remote refusal reaches the caller as RcOmiException.
			try {
				rc.updateWeightRatio(URL.valueOf("rpc://127.0.0.1:7001?name=other"), 1, 1, 1);
				fail();
			} catch (RcOmiException e) {
				assertEquals("No service other registered at 127.0.0.1:7001", e.getMessage());
			}

			rc.stopRegistryCenter();
			assertTrue(centre.awaitStopped(5000));
		} finally {
			RcOperatorFactory.destroyMonitor(rc);
			centre.stopRegistryCenter();
			centre.awaitStopped(5000);
		}

		// Nothing listens any more: the connect failure is an RcOmiException too.
		try {
			RcOperatorFactory.createManager("127.0.0.1", port);
			fail();
		} catch (RcOmiException e) {
			assertTrue(e.getMessage() != null);
		}
	}
}
