/*
 * Checks the licence gate three ways. License.start throws a LifecycleException carrying REFUSAL,
 * and InstBootstrap.start fails with that same error without ever calling createEngine. License's
 * static limit getters fall back to one group, one thread per svc, one service per module and no
 * optional feature.
 */
package cn.com.drabevia.afa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.license.License;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.ILifecycle;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;

import org.junit.Test;

public class LicenceGateTest {

	/**
	 * Matched with contains, so the thrown message may carry more text around it.
	 */
	private static final String REFUSAL = "No valid license for product AFA4J";

	@Test
	public void licenceStartIsRefusedByTheStandIn() throws Exception {
		License license = new License();
		try {
			license.start();
			fail("the licence stand-in refuses");
		} catch (LifecycleException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(REFUSAL));
		} finally {
			// destroy runs in finally, so the licence is torn down whether or not start throws.
			license.destroy();
		}
	}

	@Test
	public void bootstrapEndsWithTheLicenceErrorBeforeAnyEngineExists() throws Throwable {
		// A one-element array lets the anonymous subclass record the call, since captured locals
		// must be effectively final.
		final boolean[] engineCreated = { false };
		InstBootstrap bootstrap = new InstBootstrap() {
			@Override
			protected ILifecycle createEngine(String[] args) {
				engineCreated[0] = true;
				return new DefaultLifecycle();
			}
		};
		try {
			bootstrap.start(new String[0]);
			fail("the licence stand-in refuses");
		} catch (LifecycleException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(REFUSAL));
		}
		assertFalse(engineCreated[0]);
	}

	@Test
	public void limitGettersFallBackToDefaults() {
		assertEquals(1, License.getMaxGroups());
		assertEquals(1, License.getMaxThreadsPerSvc());
		assertEquals(1, License.getMaxServicesPerModule());
		assertFalse(License.isRpcServiceEnabled() || License.isMqServiceEnabled() || License.isParamMemorizeEnabled()
				|| License.isDelayServiceEnabled() || License.isJavaEngineEnabled() || License.isMvmEnabled());
	}
}
