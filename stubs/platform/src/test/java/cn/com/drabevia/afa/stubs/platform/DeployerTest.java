package cn.com.drabevia.afa.stubs.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.omi.Deployer;
import cn.com.drabevia.afa.omi.IOperationsManager;
import cn.com.drabevia.afa.omi.ManagerFactory;
import cn.com.drabevia.afa.omi.OmiException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deployer uploads, deploys and undeploys through ManagerFactory against the engine stand-in. */
public class DeployerTest {
	private static EngineStandIn engine;
	private static IOperationsManager om;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startEngine() throws Exception {
		int port = TestPlatform.freePort();
		TestPlatform.writeConfig(port);
		engine = new EngineStandIn();
		engine.start();
		om = ManagerFactory.createManager("127.0.0.1", port);
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		ManagerFactory.destroyManager(om);
		engine.destroy();
	}

	@Test
	public void transportDeployAndUndeploy() throws Exception {
		byte[] big = new byte[1024 * 1024 + 100];
		new Random(1).nextBytes(big);
		File bigFile = folder.newFile("big.aar");
		Files.write(bigFile.toPath(), big);
		File emptyFile = folder.newFile("empty.aar");
		final List<String> progress = new ArrayList<String>();
		Deployer.IProgressListener listener = new Deployer.IProgressListener() {
			public void update(long transportedBytes, long totalBytes) {
				progress.add(transportedBytes + "/" + totalBytes);
			}
		};

		String[] ids = Deployer.transportAars(om, new File[] { bigFile, emptyFile }, listener);
		long total = big.length;
		assertEquals(Arrays.asList(1024 * 1024 + "/" + total, total + "/" + total, total + "/" + total), progress);
		assertTrue(ids[0].matches("[0-9A-F]{32}_big\\.aar"));
		assertArrayEquals(big, Files.readAllBytes(new File(PathUtils.AAR_REPOSITORY_DIR, ids[0]).toPath()));
		assertEquals(0, new File(PathUtils.AAR_REPOSITORY_DIR, ids[1]).length());

		String single = Deployer.transportAar(om, emptyFile, null);
		assertTrue(single.endsWith("_empty.aar"));

		Deployer.deploy(om, 1, ids[0]);
		Deployer.undeployProject(om, 1, "proj");
		Deployer.undeployApp(om, 1, "proj", "app");
		Deployer.undeployService(om, 1, "proj", "pkg");
		assertEquals(Arrays.asList("deploy 1 " + ids[0], "undeployProject 1 proj", "undeployApp 1 proj app", "undeployService 1 proj pkg"),
				engine.getOperationsManager().getRecords());

		// A remote refusal reaches the caller of the pass-throughs as OmiException.
		try {
			Deployer.deploy(om, 1, "NO_SUCH.aar");
			fail();
		} catch (OmiException e) {
			assertEquals("No aar transported as NO_SUCH.aar", e.getMessage());
		}
	}

	@Test
	public void failedUploadRemovesTheAarsAlreadySent() throws Exception {
		File good = folder.newFile("good.aar");
		Files.write(good.toPath(), new byte[] { 1, 2, 3 });
		File missing = new File(folder.getRoot(), "missing.aar");
		File repository = new File(PathUtils.AAR_REPOSITORY_DIR);
		repository.mkdirs();
		Set<String> before = new HashSet<String>(Arrays.asList(repository.list()));

		try {
			Deployer.transportAars(om, new File[] { good, missing }, null);
			fail();
		} catch (OmiException e) {
			assertTrue(e.getMessage().contains("missing.aar"));
		}
		assertEquals(before, new HashSet<String>(Arrays.asList(repository.list())));
	}
}
