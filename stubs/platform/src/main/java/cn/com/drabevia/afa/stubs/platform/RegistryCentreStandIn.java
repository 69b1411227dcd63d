/*
 * Stand-in for the registry centre (注册中心) and its admin port, which are not in this
 * repository: an IRcOperator served with the real RpcServer, over in-memory URL lists.
 * updateWeightRatio changes the stored weight, stopRegistryCenter stops the server.
 */
package cn.com.drabevia.afa.stubs.platform;

import cn.com.drabevia.afa.gateway.omi.IRcOperator;
import cn.com.drabevia.afa.gateway.omi.RcOmiException;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.rpc.server.RpcServer;
import cn.com.drabevia.afa.util.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RegistryCentreStandIn implements IRcOperator {
	/** Names of the lists, as used by add and by the main arguments. */
	private static final List<String> LISTS = Arrays.asList("rpc", "registered", "subscribed", "connected");

	private final Map<String, List<URL>> lists = new LinkedHashMap<String, List<URL>>();
	private final RpcServer server;
	private final CountDownLatch stopped = new CountDownLatch(1);

	public RegistryCentreStandIn(int adminPort) {
		for (String name : LISTS) {
			lists.put(name, new CopyOnWriteArrayList<URL>());
		}
		server = new RpcServer(this, new URL("rpc", "0.0.0.0", adminPort));
	}

	/**
	 * Usage: RegistryCentreStandIn adminPort [list=url ...], list one of rpc, registered, subscribed,
	 * connected. Runs until a client calls stopRegistryCenter.
	 */
	public static void main(String[] args) throws Exception {
		RegistryCentreStandIn centre = new RegistryCentreStandIn(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			centre.add(args[i].substring(0, eq), URL.valueOf(args[i].substring(eq + 1)));
		}
		centre.start();
		System.out.println("Registry centre stand-in listening on admin port " + args[0]);
		centre.stopped.await();
		System.out.println("Registry centre stand-in stopped");
	}

	public void start() throws RpcException {
		server.start();
	}

	/** Adds a URL to the named list (see LISTS). */
	public void add(String list, URL url) {
		if (!lists.containsKey(list)) {
			throw new IllegalArgumentException("Unknown list " + list + ", expected one of " + LISTS);
		}
		lists.get(list).add(url);
	}

	/** Waits until stopRegistryCenter has stopped the server. */
	public boolean awaitStopped(long timeoutMillis) throws InterruptedException {
		return stopped.await(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public List<URL> getRpcServiceInfos() throws RcOmiException {
		return new ArrayList<URL>(lists.get("rpc"));
	}

	@Override
	public List<URL> getRegisteriedInfos() throws RcOmiException {
		return new ArrayList<URL>(lists.get("registered"));
	}

	@Override
	public List<URL> getSubscribedInfos() throws RcOmiException {
		return new ArrayList<URL>(lists.get("subscribed"));
	}

	@Override
	public List<URL> getConnectedServers() throws RcOmiException {
		return new ArrayList<URL>(lists.get("connected"));
	}

	/**
	 * Every stored URL with the same address and service name gets the new weight, tc and mc.
	 */
	@Override
	public synchronized void updateWeightRatio(URL url, int weight, int tc, int mc) throws RcOmiException {
		if (url == null || weight < 0) {
			throw new RcOmiException("Bad weight ratio: " + url + ", weight " + weight);
		}
		String name = url.getParameter(NAME, (String) null);
		boolean found = false;
		for (List<URL> list : lists.values()) {
			for (int i = 0; i < list.size(); i++) {
				URL stored = list.get(i);
				if (stored.getAddress().equals(url.getAddress()) && Objects.equals(name, stored.getParameter(NAME, (String) null))) {
					list.set(i, stored.addParameter(WEIGHT, weight).addParameter(TC, tc).addParameter(MC, mc));
					found = true;
				}
			}
		}
		if (!found) {
			throw new RcOmiException("No service " + name + " registered at " + url.getAddress());
		}
	}

	/**
	 * The server stops on another thread shortly after, so this call's reply still goes out.
	 */
	@Override
	public void stopRegistryCenter() throws RcOmiException {
		Thread stopper = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// stop now
				}
				server.destroy();
				stopped.countDown();
			}
		}, "RegistryCentre-stop");
		stopper.start();
	}
}
