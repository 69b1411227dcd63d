/*
 * Keeps one DefaultConnector per server URL and sends requests, controls, reports and deploy
 * transfers through a connected one chosen by the dispatch policy, picking again after an
 * IOException. The constructor checks its settings, merges the given URLs with those held by
 * URLPersistUtils, and connects to each one; it fails if none connects. all_connectors holds every
 * connector created, and connected_connectors holds the ones senders may use. DynamicAimListener
 * moves connectors between the two maps as servers are announced, removed or restored. destroy
 * shuts down the connectors, the shared I/O event loop group and the executor, and after it the
 * sending methods return early, with null from the future-returning ones.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.channel.nio.NioEventLoopGroup;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.AimResponseMessage;
import cn.com.drabevia.afa.aim.connector.IDeployListener;
import cn.com.drabevia.afa.aim.connector.IOverrideListener;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.IReportListener;
import cn.com.drabevia.afa.aim.connector.aim.AimMessage;
import cn.com.drabevia.afa.aim.connector.aim.IDynamicAimListener;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.DispatchPolicyFactory;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.IDispatchPolicy;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.NamedThreadFactory;
import cn.com.drabevia.afa.aim.connector.util.NetAddressUtils;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.afa.aim.connector.util.URLPersistUtils;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * Both connector maps are private and are changed only here and in the inner DynamicAimListener,
 * from callers' threads and from the conNewAimService thread, and both are ConcurrentHashMaps
 * shared by these threads.
 */
public final class AimConnector {
    private static final Logger logger = LoggerFactory.getLogger(AimConnector.class);

    /**
     * Holds every connector created at start, by addAim or by addAimServer, whether connected or
     * not. A key is added only after checkForAllUrls found no existing key with the same ip and
     * port.
     */
    private final ConcurrentHashMap<URL, DefaultConnector> all_connectors = new ConcurrentHashMap<URL, DefaultConnector>();
    /**
     * The subset of all_connectors that senders choose from; isActive is false when it is empty.
     * Connectors dropped from it by deleteAimServer stay in all_connectors and can be put back.
     */
    private final ConcurrentHashMap<URL, DefaultConnector> connected_connectors = new ConcurrentHashMap<URL, DefaultConnector>();

    /**
     * Static, so one path is shared by every instance in the JVM and the last setReceivingFilePath
     * call wins. Null means getReceivingFilePath falls back to the user.dir system property.
     */
    private static volatile String receivingFilePath;

    private static final String DEVICE_NAME_SPLIT_FLAG = "_";

    private static final int DEFAULT_COUNT_OF_IOTHREADS = 1;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes. Like the path, the current value is
     * static and shared across instances.
     */
    private static final int DEFAULT_RECEIVING_FILE_TIMEOUT = 30 * 60 * 1000;
    private static volatile int receivingFileTimeout = AimConnector.DEFAULT_RECEIVING_FILE_TIMEOUT;

    /**
     * Single thread, so connections to servers announced through addAimServer are made one at a
     * time and off the announcing thread; shutdownNow in destroy stops it.
     */
    private final ExecutorService conNewAimService;
    /**
     * One group is shared by every DefaultConnector made in newConnector, not one group per
     * connection; its thread count comes from countOfThreads.
     */
    private final EventLoopGroup ioEventLoopGroup;

    private final String deviceName;

    /**
     * Not used here beyond storage; package code reads these three through getRegisterMc,
     * getRegisterTc and getData.
     */
    private final String registerMc;
    private final String registerTc;
    private final JSONObject data;

    private final IProtocolListener protocolListener;
    private volatile IOverrideListener overrideListener;
    private volatile IReportListener reportFailListener;
    private volatile IDispatchPolicy dispatchPolicy;

    private final int writeBufferHighMark;
    private final int writeBufferLowMark;

    /**
     * Per instance and changeable through setMaxRetryTimes.
     */
    private volatile int maxRetryTimes = 2;
    /**
     * Only ever set to true and never back, so a destroyed instance cannot be restarted. It is
     * volatile so sender threads see the change.
     */
    private volatile boolean destroyed;

    private final IDynamicAimListener aimListener;

    public AimConnector(List<URL> urls, String deviceName, String registerMc, String registerTc, JSONObject data,
            int countOfThreads, IProtocolListener protocolListener) throws AimConnetorException {
        this(urls, deviceName, registerMc, registerTc, data, null, countOfThreads, protocolListener);
    }

    public AimConnector(List<URL> urls, String deviceName, String registerMc, String registerTc, JSONObject data,
            String policyName, int countOfThreads, IProtocolListener protocolListener) throws AimConnetorException {
        // The default marks are 65536 and 32768 bytes, a gap of exactly 32768, which passes the
        // check below without a warning.
        this(urls, deviceName, registerMc, registerTc, data, policyName, countOfThreads, protocolListener, 64 * 1024,
                32 * 1024);
    }

    public AimConnector(List<URL> urls, String deviceName, String registerMc, String registerTc, JSONObject data,
            String policyName, int countOfThreads, IProtocolListener protocolListener, int writeBufferHighWaterMark,
            int writeBufferLowWaterMark) throws AimConnetorException {
        // Built first because newConnector attaches it to every connector, including those created
        // by initConnectors further down.
        aimListener = new DynamicAimListener();

        // Runs before any URL is stored or loaded, so a bad properties file fails the constructor
        // before the device name is checked or any thread is started.
        validPropertiesFile();
        // A name ending in "_" gets the local address appended, so "dev_" becomes "dev_" followed
        // by the address. Other names are kept as given.
        deviceName = getAndValidDeviceName(deviceName);

        this.deviceName = deviceName;
        this.registerMc = registerMc;
        this.registerTc = registerTc;
        this.data = data;
        this.protocolListener = protocolListener;

        // Zero or negative counts fall back to one I/O thread.
        if (countOfThreads <= 0) {
            countOfThreads = DEFAULT_COUNT_OF_IOTHREADS;
        }
        // Both marks must be positive, and a zero or negative value in either one throws. Equal
        // marks pass. A gap under 32 * 1024 only logs a warning: high 40K with low 32K gives a gap
        // of 8K and a warning, but no failure.
        if (writeBufferHighWaterMark > 0 && writeBufferLowWaterMark > 0) {
            if (writeBufferHighWaterMark < writeBufferLowWaterMark) {
                throw new AimConnetorException(
                        "Write_Buffer_High_Water_Mark must be more than Write_Buffer_Low_Water_Mark");
            }
            if ((writeBufferHighWaterMark - writeBufferLowWaterMark) < 32 * 1024) {
                logger.warn(
                        "The gap between WRITE_BUFFER_HIGH_WATER_MARK and WRITE_BUFFER_LOW_WATER_MARK is not enough 32K");
            }
        } else {
            throw new AimConnetorException(
                    "Write_Buffer_High_Water_Mark or Write_Buffer_Low_Water_Mark is less than zero");
        }

        this.writeBufferHighMark = writeBufferHighWaterMark;
        this.writeBufferLowMark = writeBufferLowWaterMark;

        try {
            // The caller's list goes to updateUrls first and is then replaced by what loadUrls
            // returns. From here on the constructor works with the persisted list, not the
            // caller's object.
            URLPersistUtils.updateUrls(urls);
            urls = URLPersistUtils.loadUrls();
            validUrls(urls);
        } catch (IOException e) {
            throw new AimConnetorException(e.getMessage(), e);
        }
        // A null policyName, as passed by the shortest constructor, goes to the factory unchanged.
        setDispactchPolicy(policyName);

        // Both the group and the executor must exist before initConnectors runs. Connectors use
        // the group, and a failed start calls destroy, which shuts both down.
        this.ioEventLoopGroup = new NioEventLoopGroup(countOfThreads, new NamedThreadFactory("Connector-IoWorker"));

        this.conNewAimService = Executors
                .newSingleThreadExecutor(new NamedThreadFactory("New_Aim_Connector_Worker"));

        logger.info("Connector starting");

        // Throws if no URL connects. destroy has already run by then, so the constructor fails
        // with its threads released.
        initConnectors(urls);

        logger.info("Connector started");
    }

    /**
     * Null or empty names throw IllegalArgumentException, not AimConnetorException. For names
     * ending in the split flag, getAFAIpByHost is tried first and getLocalAddress only when it
     * returns null; null from both throws.
     */
    private String getAndValidDeviceName(String deviceName) throws AimConnetorException {
        if (deviceName == null || deviceName.isEmpty()) {
            throw new IllegalArgumentException("DeviceName cannot be null or empty");
        }
        if (deviceName.endsWith(DEVICE_NAME_SPLIT_FLAG)) {
            String ip = NetAddressUtils.getAFAIpByHost();
            if (ip == null) {
                try {
                    ip = NetAddressUtils.getLocalAddress();
                } catch (IOException e) {
                    throw new AimConnetorException("Unable to get the local ip address", e);
                }
            }
            if (ip == null) {
                throw new AimConnetorException("Unable to get the local ip address");
            }

            deviceName = deviceName.concat(ip);
        }
        return deviceName;
    }

    private void validPropertiesFile() throws AimConnetorException {
        try {
            URLPersistUtils.validPropertiesFile();
        } catch (IOException e) {
            throw new AimConnetorException(e.getMessage(), e);
        }
    }

    /**
     * Null or empty input throws IllegalArgumentException. Otherwise the persisted list is loaded,
     * entries equal to ones already in urls are dropped, and the rest are appended to urls in
     * place, so the list must be mutable. For example, urls [A, B] and persisted [B, C] leave urls
     * as [A, B, C]. Equality here is URL.equals, unlike checkForAllUrls, which compares only ip
     * and port.
     */
    private void validUrls(List<URL> urls) throws AimConnetorException {
        if (urls == null || urls.size() == 0) {
            throw new IllegalArgumentException("Urls must contains one url at least");
        }
        try {
            List<URL> existedUrls = URLPersistUtils.loadUrls();
            List<URL> updateUrls = new ArrayList<URL>();
            if (existedUrls.size() > 0) {
                for (URL url : existedUrls) {
                    if (urls.contains(url)) {
                        updateUrls.add(url);
                    }
                }
                existedUrls.removeAll(updateUrls);
                if (existedUrls.size() > 0) {
                    urls.addAll(existedUrls);
                }
            }
        } catch (IOException e) {
            throw new AimConnetorException("Fail to load existed urls", e);
        }
    }

    private void initConnectors(List<URL> urls) throws AimConnetorException {
        try {
            int failedConnectCounter = 0;
            DefaultConnector defaultConnector;
            for (URL url : urls) {
                // A later URL whose ip and port are already present is skipped, so the first of
                // such duplicates wins.
                if (checkForAllUrls(url) != null) {
                    continue;
                }
                // connect logs a failed attempt and still returns the connector, so the connector
                // is kept in all_connectors even when it is not connected.
                defaultConnector = connect(url);
                all_connectors.put(url, defaultConnector);
                if (defaultConnector.isConnected()) {
                    connected_connectors.put(url, defaultConnector);
                } else {
                    failedConnectCounter++;
                }
            }
            // Only URLs that were tried, the ones in all_connectors, count. A URL skipped as an
            // ip+port duplicate is neither a success nor a failure, so with 3 URLs, 1 skipped and
            // 2 failed, 2 == 2 and the start fails.
            if (failedConnectCounter == all_connectors.size()) {
                destroy();
                throw new AimConnetorException("Failed to connect any server");
            }
        } catch (IOException e) {
            // Only the message of the IOException is carried into the new exception.
            throw new AimConnetorException(e.getMessage());
        }
    }

    /**
     * A connection failure does not propagate, so callers must check isConnected on the result.
     */
    private DefaultConnector connect(URL url) throws IOException {
        DefaultConnector connector = newConnector(url);
        try {
            connector.connect();
        } catch (IOException e) {
            logger.warn("Fail to connect to AIM[{}], cause by: {}", url, e);
        }
        return connector;
    }

    /**
     * Builds the connector without connecting it. Every connector gets this instance, the shared
     * event loop group, the listener and the water marks chosen in the constructor.
     */
    private DefaultConnector newConnector(URL url) {
        DefaultConnector connector = new DefaultConnector(AimConnector.this, url, ioEventLoopGroup);
        connector.setDynamicAimListener(aimListener);
        connector.setWriteBufferHighWaterMark(writeBufferHighMark);
        connector.setWriteBufferLowWaterMark(writeBufferLowMark);
        return connector;
    }

    /**
     * Can swap the policy while senders run. A sender reads the field on each selection, so one
     * call may use the old policy for its first pick and the new one on a retry.
     */
    public void setDispactchPolicy(String policyName) throws AimConnetorException {
        this.dispatchPolicy = DispatchPolicyFactory.getDispatchPolicy(policyName);
    }

    /**
     * Zero or negative values are ignored, and the previous value, 2 at first, stays.
     */
    public void setMaxRetryTimes(int max) {
        if (max > 0) {
            this.maxRetryTimes = max;
        }
    }

    /**
     * Negative values are ignored; zero is passed on. Only the connectors present right now are
     * updated, so ones created later by addAim or addAimServer get no call from here.
     */
    public void setMaxReconnectTimes(int max) {
        if (max < 0) {
            return;
        }
        for (DefaultConnector connector : all_connectors.values()) {
            connector.setMaxReconnectTimes(max);
        }
    }

    public void setOverrideListener(IOverrideListener overrideListener) {
        this.overrideListener = overrideListener;
    }

    public void setReportFailListener(IReportListener reportFailListener) {
        this.reportFailListener = reportFailListener;
    }

    /**
     * Package-private. The override listener runs before destroy, while the connectors are still
     * up.
     */
    void overrideConnector() {
        logger.warn("Connector has been overrode by another new connector");
        if (overrideListener != null) {
            overrideListener.override();
        }
        destroy();
    }

    /**
     * With no listener set, the failed message is dropped without notice.
     */
    void notifyReportFailListener(AimMessage message) {
        if (reportFailListener != null) {
            reportFailListener.reportFail(message);
        }
    }

    /**
     * Blocks on the future from the asynchronous overload, whose parameters take data before to
     * rather than after. A null future means the instance is destroyed or the retries ran out, and
     * it becomes an IOException. A TimeoutException cause is rethrown as is; any other cause
     * becomes an IOException carrying only its message.
     */
    public AimResponseMessage request(String mc, String tc, byte format, String to, JSONObject data, int timeout)
            throws IOException, TimeoutException {
        try {
            IFuture future = request(mc, tc, format, data, to, timeout);
            if (future == null) {
                throw new IOException("Fail to send request-message, the connector is destroyed or has no useful connection");
            }
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t instanceof TimeoutException) {
                throw (TimeoutException) t;
            } else {
                throw new IOException(t.getMessage());
            }
        }
    }

    /**
     * Returns null when destroyed instead of throwing. Otherwise it requires a non-empty to and at
     * least one connected connector.
     */
    public IFuture request(String mc, String tc, byte format, JSONObject data, String to, int timeout)
            throws IOException {
        if (isDestroyed()) {
            return null;
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (!isActive()) {
            throw new IOException("No useful connection found");
        }

        // A snapshot of the connected URLs. A connector removed from the map after this still
        // appears in the list, but get then returns null, which is treated like a send failure and
        // leads to another pick.
        List<URL> usefulConnectorUrls = new ArrayList<URL>(connected_connectors.keySet());
        // The selection may return null, which the loop also counts as a failure.
        URL firstUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
        URL tryUrl = firstUrl;
        int tryTime = 0;
        while (tryTime < maxRetryTimes) {
            try {
                DefaultConnector selectedConnector = tryUrl == null ? null : connected_connectors.get(tryUrl);
                if (selectedConnector == null) {
                    throw new IOException("Fail to send request-message with unuseful connection");
                }
                return selectedConnector.request(mc, tc, format, data, to, timeout);
            } catch (IOException e) {
                // After each IOException the policy picks again. The error is rethrown at once
                // when the pick is null or the first URL again, so a policy that keeps returning
                // the same URL allows one attempt. Example with maxRetryTimes 2: A fails, B is
                // picked, B fails, C is picked, tryTime reaches 2 and the loop ends.
                tryUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
                tryTime++;
                if (tryUrl == null || tryUrl.equals(firstUrl)) {
                    throw e;
                }
            }
        }
        // Reached only when the retries run out and the last pick was a new URL; the caller then
        // gets null rather than the last exception.
        return null;
    }

    /**
     * Same waiting and exception mapping as the blocking request, but over the asynchronous
     * control.
     */
    public AimResponseMessage control(String mc, String tc, byte format, String to, JSONObject data, int timeout)
            throws IOException, TimeoutException {
        try {
            IFuture future = control(mc, tc, format, data, to, timeout);
            if (future == null) {
                throw new IOException("Fail to send control-message, the connector is destroyed or has no useful connection");
            }
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t instanceof TimeoutException) {
                throw (TimeoutException) t;
            } else {
                throw new IOException(t.getMessage());
            }
        }
    }

    /**
     * Same checks, URL selection and retry rules as the asynchronous request; only the connector
     * call and the error text differ.
     */
    public IFuture control(String mc, String tc, byte format, JSONObject data, String to, int timeout)
            throws IOException {
        if (isDestroyed()) {
            return null;
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (!isActive()) {
            throw new IOException("No useful connection found");
        }

        List<URL> usefulConnectorUrls = new ArrayList<URL>(connected_connectors.keySet());
        URL firstUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
        URL tryUrl = firstUrl;
        int tryTime = 0;
        while (tryTime < maxRetryTimes) {
            try {
                DefaultConnector selectedConnector = tryUrl == null ? null : connected_connectors.get(tryUrl);
                if (selectedConnector == null) {
                    throw new IOException("Fail to send control-message with unuseful connection");
                }
                return selectedConnector.control(mc, tc, format, data, to, timeout);
            } catch (IOException e) {
                tryUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
                tryTime++;
                if (tryUrl == null || tryUrl.equals(firstUrl)) {
                    throw e;
                }
            }
        }
        return null;
    }

    /**
     * Uses the request retry loop but returns no result; break ends the loop after a send that did
     * not throw. When the instance is destroyed it returns without any sign. If the attempts run
     * out while the last pick is a new URL, the loop ends and the method returns normally.
     */
    public void report(String mc, String tc, byte format, JSONObject data, String to) throws IOException {
        if (isDestroyed()) {
            return;
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (!isActive()) {
            throw new IOException("No useful connection found");
        }

        List<URL> usefulConnectorUrls = new ArrayList<URL>(connected_connectors.keySet());
        URL firstUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
        URL tryUrl = firstUrl;
        int tryTime = 0;
        while (tryTime < maxRetryTimes) {
            try {
                DefaultConnector selectedConnector = tryUrl == null ? null : connected_connectors.get(tryUrl);
                if (selectedConnector == null) {
                    throw new IOException("Fail to send report-message with unuseful connection");
                }
                selectedConnector.report(mc, tc, format, data, to);
                break;
            } catch (IOException e) {
                tryUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
                tryTime++;
                if (tryUrl == null || tryUrl.equals(firstUrl)) {
                    throw e;
                }
            }
        }
    }

    /**
     * to is used only to choose the connector and is not passed to deployDownload itself. The
     * retry rules match request, and a destroyed instance returns without doing anything.
     */
    public void deployDownload(String remoteFileName, String localSavedDir, String to, int timeoutMillis,
            IDeployListener deployListener) throws IOException {
        if (isDestroyed()) {
            return;
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (!isActive()) {
            throw new IOException("No useful connection found");
        }

        List<URL> usefulConnectorUrls = new ArrayList<URL>(connected_connectors.keySet());
        URL firstUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
        URL tryUrl = firstUrl;
        int tryTime = 0;
        while (tryTime < maxRetryTimes) {
            try {
                DefaultConnector selectedConnector = tryUrl == null ? null : connected_connectors.get(tryUrl);
                if (selectedConnector == null) {
                    throw new IOException("Fail to send deployDownload-message with unuseful connection");
                }
                selectedConnector.deployDownload(remoteFileName, localSavedDir, timeoutMillis, deployListener);
                break;
            } catch (IOException e) {
                tryUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
                tryTime++;
                if (tryUrl == null || tryUrl.equals(firstUrl)) {
                    throw e;
                }
            }
        }
    }

    /**
     * Works the same way as deployDownload but sends a local file; here too, to serves only to
     * select the URL.
     */
    public void deployUpload(String localFileName, String localFileDir, String to, int timeoutMillis,
            IDeployListener deployListener) throws IOException {
        if (isDestroyed()) {
            return;
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (!isActive()) {
            throw new IOException("No useful connection found");
        }

        List<URL> usefulConnectorUrls = new ArrayList<URL>(connected_connectors.keySet());
        URL firstUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
        URL tryUrl = firstUrl;
        int tryTime = 0;
        while (tryTime < maxRetryTimes) {
            try {
                DefaultConnector selectedConnector = tryUrl == null ? null : connected_connectors.get(tryUrl);
                if (selectedConnector == null) {
                    throw new IOException("Fail to send deployUpload-message with unuseful connection");
                }
                selectedConnector.deployUpload(localFileName, localFileDir, timeoutMillis, deployListener);
                break;
            } catch (IOException e) {
                tryUrl = dispatchPolicy.selectUrl(usefulConnectorUrls, to);
                tryTime++;
                if (tryUrl == null || tryUrl.equals(firstUrl)) {
                    throw e;
                }
            }
        }
    }

    /**
     * Tries every connected connector even after one fails. It then destroys this instance whether
     * or not any call failed, and only afterwards throws the collected errors, so the instance is
     * unusable after this call in both cases.
     */
    public void unregister(String mc, String tc, JSONObject data) throws IOException {
        if (isDestroyed()) {
            return;
        }
        List<IOException> exceptions = new ArrayList<IOException>();
        for (DefaultConnector connector : connected_connectors.values()) {
            try {
                connector.unregister(mc, tc, data);
            } catch (IOException e) {
                // Each message names the failing connector by getTo and getUrl, so the joined text
                // from wrap tells them apart.
                exceptions.add(new IOException("Failed to unregister from " + connector.getTo() + connector.getUrl(), e));
            }
        }
        logger.debug("Succeed to unregister from AIM");
        destroy();
        if (exceptions.size() > 0) {
            throw wrap(exceptions);
        }
    }

    /**
     * A single error is returned as is and keeps its cause. Several errors are merged into a new
     * IOException whose message is their messages joined by newlines, and their causes are
     * dropped.
     */
    private IOException wrap(List<IOException> exceptions) {
        if (exceptions.size() == 1) {
            return exceptions.get(0);
        }
        StringBuilder messages = new StringBuilder();
        for (IOException e : exceptions) {
            messages.append(e.getMessage() + "\n");
        }
        return new IOException(messages.toString());
    }

    /**
     * A second call returns at once. The flag is set first so sending methods started after it
     * return early, and connected_connectors is cleared before the connectors are destroyed so
     * later selections find none of them.
     */
    public void destroy() {
        if (isDestroyed()) {
            return;
        }
        setDestroyed(true);

        logger.info("Connector destroying");

        connected_connectors.clear();
        for (DefaultConnector connector : all_connectors.values()) {
            connector.destroy();
        }
        if (ioEventLoopGroup != null) {
            ioEventLoopGroup.shutdownGracefully();
        }
        all_connectors.clear();
        if (conNewAimService != null) {
            conNewAimService.shutdownNow();
        }
        try {
            URLPersistUtils.updateUrls(new ArrayList<URL>(all_connectors.keySet()));
        } catch (IOException e) {
            logger.warn("Fail to persist all aim urls{}, cause by: {}", all_connectors.keySet(), e);
        }

        logger.info("Connector destroyed");
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /**
     * An instance method that still sets the static path for every instance. The path must name an
     * existing directory; otherwise the previous value stays and AimConnetorException is thrown.
     */
    public void setReceivingFilePath(String path) throws AimConnetorException {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            receivingFilePath = path;
        } else {
            throw new AimConnetorException("The setting path is not exist");
        }
    }

    public static String getReceivingFilePath() {
        if (receivingFilePath == null) {
            return System.getProperty("user.dir");
        }
        return receivingFilePath;
    }

    /**
     * Negative values are stored as 0. The field is static, so the change applies to all
     * instances.
     */
    public void setReceivingFileTimeout(int millis) {
        receivingFileTimeout = millis < 0 ? 0 : millis;
    }

    public static int getReceivingFileTimeout() {
        return receivingFileTimeout;
    }

    /**
     * Counts only the connectors in connected_connectors, not everything in all_connectors.
     */
    public boolean isActive() {
        if (connected_connectors.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The lookup compares only ip and port, so a URL that differs in other fields still finds the
     * stored one. The persisted entry is removed first; if that fails, the method throws and both
     * maps are left unchanged.
     */
    public void deleteAim(URL url) throws AimConnetorException {
        URL existedUrl = checkForAllUrls(url);
        if (existedUrl == null) {
            throw new AimConnetorException("No aim url" + url + " found");
        }
        try {
            URLPersistUtils.removeUrl(existedUrl);
        } catch (IOException e) {
            throw new AimConnetorException(e.getMessage(), e);
        }

        // The connector is destroyed only after it has left both maps, so new selections no longer
        // find it.
        DefaultConnector connector = all_connectors.remove(existedUrl);
        connected_connectors.remove(existedUrl);
        if (connector != null) {
            connector.destroy();
        }
        logger.warn("Succeed to remove url{}", url);
    }

    /**
     * Unlike in initConnectors, a connection failure here is an error.
     */
    public void addAim(URL url) throws AimConnetorException {
        if (checkForAllUrls(url) != null) {
            throw new AimConnetorException("Aim url" + url + " has been existed");
        }
        DefaultConnector connector = newConnector(url);
        try {
            // If connect fails the exception is rethrown and the connector is stored in neither
            // map, so it is destroyed and does not go on reconnecting.
            connector.connect();
            // The URL is persisted only after a successful connect. If addUrl throws, the
            // connected connector is destroyed the same way as after a failed connect.
            URLPersistUtils.addUrl(url);
        } catch (IOException e) {
            connector.destroy();
            logger.warn("Failed to add url{} for it has existed", url);
            throw new AimConnetorException("Failed to add url" + url, e);
        }
        // The connector enters both maps at once, and only after both the connect and the
        // persistence succeeded.
        all_connectors.put(url, connector);
        connected_connectors.put(url, connector);
        logger.warn("Succeed to add url{}", url);
    }

    /**
     * Returns a copy, so changing the list leaves the map alone. It lists connected and
     * unconnected URLs alike.
     */
    public List<URL> queryAllAims() {
        return new ArrayList<URL>(all_connectors.keySet());
    }

    String getRegisterMc() {
        return registerMc;
    }

    String getRegisterTc() {
        return registerTc;
    }

    JSONObject getData() {
        return data;
    }

    public String getDeviceName() {
        return deviceName;
    }

    IProtocolListener getProtocolListener() {
        return protocolListener;
    }

    /**
     * A linear scan that matches ip by equals and port by ==, ignoring other URL fields. It
     * returns the stored key, which may differ from url in those fields, or null.
     */
    private URL checkForAllUrls(URL url) {
        for (URL existedUrl : all_connectors.keySet()) {
            if (existedUrl.getIp().equals(url.getIp()) && (existedUrl.getPort() == url.getPort())) {
                return existedUrl;
            }
        }
        return null;
    }

    /**
     * newConnector attaches this listener to every connector. It moves connectors between the two
     * maps and sets their registered flag; of its methods, only destroyAimServer actually destroys
     * a connector.
     */
    private class DynamicAimListener implements IDynamicAimListener {

        /**
         * Removes the connector from connected_connectors only. It stays in all_connectors, so a
         * later addAimServer with reconnect true can restore it. An unknown URL is ignored.
         */
        public void deleteAimServer(URL url) {
            URL existedUrl = checkForAllUrls(url);
            if (existedUrl != null) {
                DefaultConnector connector = connected_connectors.remove(existedUrl);
                if (connector != null) {
                    connector.setRegistered(false);
                }
            }
        }

        /**
         * With reconnect true, a known connector goes back into connected_connectors and an
         * unknown URL is ignored. With reconnect false, an unknown URL gets a new connection in
         * the background, and a known one has its stored URL parameters updated in place.
         */
        public void addAimServer(final URL url, boolean reconnect) {
            URL existedUrl = checkForAllUrls(url);
            DefaultConnector connector = null;
            if (existedUrl != null) {
                connector = all_connectors.get(existedUrl);
            }
            if (reconnect) {
                if (connector != null) {
                    connected_connectors.put(existedUrl, connector);
                    connector.setRegistered(true);
                }
            } else {
                if (connector == null) {
                    // The connect runs on the single-thread executor, so the calling thread does
                    // not wait for it. The URL is persisted before the attempt, and the connector
                    // is kept in all_connectors even if it fails to connect.
                    conNewAimService.submit(new Runnable() {
                        public void run() {
                            try {
                                URLPersistUtils.addUrl(url);
                                DefaultConnector connector = connect(url);
                                all_connectors.put(url, connector);
                                if (connector.isConnected()) {
                                    connected_connectors.put(url, connector);
                                }
                                // Registered is set even when the connector is not connected; only
                                // connected ones enter connected_connectors.
                                connector.setRegistered(true);
                            } catch (IOException e) {
                                logger.warn("Fail to connect the new aim{}, cause by: {}", url, e);
                            }
                        }
                    });
                } else {
                    try {
                        // The persisted entry is updated first. modifyParamLists then changes the
                        // key object already stored in all_connectors instead of replacing it. If
                        // persistence throws, neither change happens.
                        URLPersistUtils.updateUrl(url);
                        existedUrl.modifyParamLists(url);
                    } catch (IOException e) {
                        logger.error("Fail to modify url{} to url{}, cause by {}", new Object[] { existedUrl, url, e });
                    }
                }
            }

        }

        /**
         * Removes the connector from both maps and destroys it, then removes the persisted entry.
         * Unlike in deleteAim, a persistence failure here is only logged, and the in-memory
         * removal stands.
         */
        public void destroyAimServer(URL url) {
            URL existedUrl = checkForAllUrls(url);
            if (existedUrl == null) {
                return;
            }
            DefaultConnector connector = all_connectors.remove(existedUrl);
            connected_connectors.remove(existedUrl);
            if (connector != null) {
                connector.destroy();
            }
            try {
                URLPersistUtils.removeUrl(existedUrl);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

}
