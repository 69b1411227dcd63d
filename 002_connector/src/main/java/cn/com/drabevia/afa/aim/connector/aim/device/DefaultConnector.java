/*
 * Runs one device-side connection to an AIM server on top of the Netty channel managed by
 * AbstractAimConnector, covering outgoing requests, controls, reports, deploys and unregister,
 * plus a listener that answers incoming messages. The server must accept register() before the
 * other sends work as intended: its acknowledgement sets the from and to addresses that every
 * later header built by invoke uses. Request, control and deploy go through send and return a
 * future bounded by a timeout, while report, unregister and reply are pushed with no future.
 * Incoming traffic goes to AimMessageListener, which dispatches on the protocol type to the
 * manager's protocol listener and sends back an ack with from and to swapped. The deploy path and
 * timeout maps are static, so all instances share them, keyed by session id.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import aim.io.netty.channel.EventLoopGroup;

import cn.com.drabevia.afa.aim.connector.AppHandlerException;
import cn.com.drabevia.afa.aim.connector.IDeployListener;
import cn.com.drabevia.afa.aim.connector.IMessageListener;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.aim.AbstractAimConnector;
import cn.com.drabevia.afa.aim.connector.aim.AimMessage;
import cn.com.drabevia.afa.aim.connector.aim.AimProtocolHeader;
import cn.com.drabevia.afa.aim.connector.aim.FileSender;
import cn.com.drabevia.afa.aim.connector.aim.ModeType;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolHolder;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.aim.RegionType;
import cn.com.drabevia.afa.aim.connector.aim.RegisterFailedException;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.future.IFutureListener;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import com.aim.alibaba.fastjson.JSONArray;
import com.aim.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * 
 * <b>AIM连接器操作，包括注册、请求、控制、上报、发布等操作</b>
 * <p>
 * 
 *
 */
public class DefaultConnector extends AbstractAimConnector {

	private static final Logger logger = LoggerFactory.getLogger(DefaultConnector.class);

	/**
	 * Deploy session id to canonical path: the save directory for a download, the local file for
	 * an upload. Entries are added in deploy and removed when invoke fails or the deploy future
	 * completes.
	 */
	private static final ConcurrentHashMap<String, String> DEPLOY_PATHS = new ConcurrentHashMap<String, String>();

	/**
	 * Deploy session id to timeout in milliseconds, with the same life cycle as DEPLOY_PATHS.
	 */
	private static final ConcurrentHashMap<String, Integer> DEPLOY_TIMEOUTS = new ConcurrentHashMap<String, Integer>();

	/**
	 * Our own address as the server knows it, taken from the To field of the register ack. It
	 * stays null until registration succeeds and becomes the From of every header that invoke
	 * builds.
	 */
	private String from;

	/**
	 * The peer address, taken from the From field of the register ack. invoke falls back to it
	 * whenever the caller passes a null or empty target.
	 */
	private String to;

	private volatile int maxReconnectTimes = 0;

	/**
	 * Becomes true only after a REGISTER_ACK_OK reply. It is volatile because it is set and read
	 * outside the synchronized methods.
	 */
	private volatile boolean isRegistered = false;

	/**
	 * Supplies the register mc, tc, device name and payload, plus the protocol listener. It also
	 * receives override requests and report-failure notices.
	 */
	private final AimConnector manager;

	/**
	 * 软总线连接监听器，处理软总线返回的AIM信息
	 * <p>
	 * 
	 *
	 */
	public class AimMessageListener implements IMessageListener<AimMessage> {

		private DefaultConnector connector;

		public AimMessageListener(DefaultConnector connector) {
			this.connector = connector;
		}

		@Override
		public void messageReceived(AimMessage msg) {

			AimProtocolHeader aimProtocolHeader = msg.getProtocolHeader();

			IProtocolListener protocolListener = manager.getProtocolListener();

			// A message without a header, or arriving before a protocol listener exists, is
			// dropped with no reply.
			if (aimProtocolHeader == null || protocolListener == null) {
				return;
			}

			// The holder is filled before any listener callback, so listener code can reach the
			// current connector and message.
			ProtocolHolder protocolHolder = ProtocolHolder.getHolder();
			protocolHolder.setConnector(connector);
			protocolHolder.setAimMessage(msg);

			JSONObject rspData = null;
			String errorMsg = null;
			switch (aimProtocolHeader.getProtocol()) {
				// A failed registration never gets a reply. Only OVERRIDE mode makes the manager
				// act.
				case REGISTER_ACK_FAIL:
					if (ModeType.valueOf(aimProtocolHeader.getMode()) == ModeType.OVERRIDE) {
						manager.overrideConnector();
					}
					return;
				// The listener maps the requested name to a local path, which must be an existing
				// file, not a directory. The ack carrying the path is flushed before FileSender
				// streams the bytes, so the peer sees the header first. Any exception, not only
				// AppHandlerException, is turned into DEPLOY_DOWNLOAD_ACK_FAIL with the exception
				// text as content.
				case DEPLOY_DOWNLOAD:
					try {
						String localFileAbsoluteName = protocolListener.deployDownloadListener(msg.getProtocolHeader().getFileName());
						File downloadFile = new File(localFileAbsoluteName);
						if (!downloadFile.exists() || downloadFile.isDirectory()) {
							throw new AppHandlerException("File[" + msg.getProtocolHeader().getFileName() + "] not exist");
						}
						aimProtocolHeader.setProtocol(ProtocolType.DEPLOY_DOWNLOAD_ACK_OK);
						msg.setFilePath(localFileAbsoluteName);

						connector.getChannel().writeAndFlush(msg);
						FileSender.sendFile(connector.getChannel(), localFileAbsoluteName);
						return;
					} catch (Exception e) {
						logger.error(e.getMessage(), e);

						errorMsg = e.getMessage();

						aimProtocolHeader.setProtocol(ProtocolType.DEPLOY_DOWNLOAD_ACK_FAIL);
					}
					break;
				// The peer reports the upload result here. Listener errors are only logged, and
				// with no data or error message the check below sends nothing back.
				case DEPLOY_UPLOAD:
					try {
						protocolListener.deployUploadListener(msg.isDeploySuccess(), aimProtocolHeader.getFileName());
					} catch (AppHandlerException e) {
						logger.error(e.getMessage(), e);
					}
					break;
				// The content is parsed as JSON and the listener's return value becomes the reply
				// body. Only AppHandlerException becomes REQUEST_ACK_FAIL; other exceptions leave
				// this method.
				case REQUEST:
					try {
						rspData = protocolListener.requestListener(aimProtocolHeader.getMc(), aimProtocolHeader.getTc(),
								aimProtocolHeader.getMode(), JSONObject.parseObject(msg.getContent()));
						aimProtocolHeader.setProtocol(ProtocolType.REQUEST_ACK_OK);
					} catch (AppHandlerException e) {
						logger.error(e.getMessage(), e);

						errorMsg = e.getMessage();

						aimProtocolHeader.setProtocol(ProtocolType.REQUEST_ACK_FAIL);
					}
					break;
				// Reports are one-way: the header keeps the REPORT type, so the return after the
				// switch skips any reply.
				case REPORT:
					try {
						protocolListener.reportListener(aimProtocolHeader.getMc(), aimProtocolHeader.getTc(), aimProtocolHeader.getMode(),
								JSONObject.parseObject(msg.getContent()));
					} catch (AppHandlerException e) {
						logger.error(e.getMessage(), e);
					}
					break;
				// Handled like REQUEST, but with CONTROL_ACK_OK or CONTROL_ACK_FAIL.
				case CONTROL:
					try {
						rspData = protocolListener.controlListener(aimProtocolHeader.getMc(), aimProtocolHeader.getTc(),
								aimProtocolHeader.getMode(), JSONObject.parseObject(msg.getContent()));
						aimProtocolHeader.setProtocol(ProtocolType.CONTROL_ACK_OK);
					} catch (AppHandlerException e) {
						logger.error(e.getMessage(), e);

						errorMsg = e.getMessage();

						aimProtocolHeader.setProtocol(ProtocolType.CONTROL_ACK_FAIL);
					}
					break;
				// Server-list updates change the dynamic AIM set and never get a reply.
				case ADD_AIM: {
					addAimServer(msg);
					return;
				}
				case DEL_AIM: {
					delAimServer(msg);
					return;
				}
				default:
					break;
			}

			ProtocolHolder.clear();
			// The header type now holds whatever ack the switch set, or the original type where no
			// case changed it.
			ProtocolType type = aimProtocolHeader.getProtocol();
			if (type == ProtocolType.REPORT) {
				return;
			}

			// A reply goes out only when there is response data or an error message, or for either
			// deploy download ack; a listener that returns null or empty data and throws nothing
			// causes no reply, which also covers DEPLOY_UPLOAD.
			if ((rspData == null || rspData.isEmpty()) && (errorMsg == null || errorMsg.isEmpty()) && type != ProtocolType.DEPLOY_DOWNLOAD_ACK_OK
					&& type != ProtocolType.DEPLOY_DOWNLOAD_ACK_FAIL) {
				return;
			}

			// Swapping From and To sends the reply back to the sender. The correlation id is left
			// as it was, so the peer can match the reply to its call.
			String from = aimProtocolHeader.getFrom();
			aimProtocolHeader.setFrom(aimProtocolHeader.getTo());
			aimProtocolHeader.setTo(from);

			// An error message wins over response data. For example, a request listener throwing
			// "bad mc" produces REQUEST_ACK_FAIL with content "bad mc".
			if(errorMsg == null) {
				msg.setContent(rspData == null ? null : rspData.toJSONString());				
			}else {
				msg.setContent(errorMsg);
			}
			
			msg.setProtocolHeader(aimProtocolHeader);
			try {
				// A failed reply is only logged, and the caller of messageReceived never sees it.
				pushMsg(msg);
			} catch (IOException e) {
				logger.warn("Can not send response message[{}], cause by: {}", msg, e);
			}
		}

		/**
		 * Expects content to be a JSON array of URL objects. Returns false when no entry yields a
		 * valid URL.
		 */
		private boolean addAimServer(AimMessage msg) {
			JSONArray array = JSONArray.parseArray(msg.getContent());
			List<URL> addedUrls = getUrlFromJson(array);
			if (addedUrls.size() == 0) {
				return false;
			}

			for (URL addedUrl : addedUrls) {
				getDynamicAimListener().addAimServer(addedUrl, false);
			}
			return true;
		}

		private boolean delAimServer(AimMessage msg) {
			JSONArray array = JSONArray.parseArray(msg.getContent());
			List<URL> deletedUrls = getUrlFromJson(array);
			if (deletedUrls.size() == 0) {
				return false;
			}

			for (URL deletedUrl : deletedUrls) {
				getDynamicAimListener().destroyAimServer(deletedUrl);
			}
			return true;

		}

		/**
		 * Each object's keys become string parameters for URL.valueOf. Entries it rejects are
		 * logged and skipped, so three objects with one bad entry yield two URLs. A null array
		 * yields an empty list.
		 */
		private List<URL> getUrlFromJson(JSONArray array) {
			List<URL> urls = new ArrayList<URL>();
			if (array != null) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject urlObj = array.getJSONObject(i);
					Map<String, String> parameters = new HashMap<String, String>();
					for (String key : urlObj.keySet()) {
						parameters.put(key, urlObj.getString(key));
					}
					try {
						urls.add(URL.valueOf(parameters));
					} catch (Exception e) {
						logger.warn("The new adding url[{}] is illegal, cause by {}", urlObj.toJSONString(), e);
					}
				}
			}
			return urls;
		}
	}

	/**
	 * 初始化默认连接器
	 * 
	 * @param manager AIM连接器管理
	 * @param url 连接的AIM服务器的地址信息
	 * @param bossGroup Netty的线程池
	 */
	public DefaultConnector(AimConnector manager, URL url, EventLoopGroup bossGroup) {
		super(url, bossGroup);

		this.manager = manager;
		// The listener is installed through super because this class's own setMessageListener
		// always throws.
		super.setMessageListener(new AimMessageListener(this));

		setSoKeepAlive(true);
		setTcpNoDelay(true);
	}

	@Override
	public void connect() throws IOException {
		super.connect();
		logger.info("connect to AIM[ip={},port={}]", url.getIp(), url.getPort());
	}

	/**
	 * The target is required and a new correlation id is used per call. The returned future
	 * completes with the peer's ack, or fails once timeoutMillis passes.
	 */
	public IFuture request(String mc, String tc, byte mode, JSONObject data, String to, int timeoutMillis) throws IOException {
		if (to == null || to.isEmpty()) {
			throw new IllegalArgumentException("To cannot be null or empty");
		} else {
			return invoke(mc, tc, ProtocolType.REQUEST, mode, data == null ? null : data.toJSONString(), to, timeoutMillis, null, randomUUID());
		}
	}

	public IFuture control(String mc, String tc, byte mode, JSONObject data, String to, int timeoutMillis) throws IOException {
		if (to == null || to.isEmpty()) {
			throw new IllegalArgumentException("To cannot be null or empty");
		} else {
			return invoke(mc, tc, ProtocolType.CONTROL, mode, data == null ? null : data.toJSONString(), to, timeoutMillis, null, randomUUID());
		}
	}

	/**
	 * Fire-and-forget: nothing waits for an answer.
	 */
	public void report(String mc, String tc, byte mode, JSONObject data, String to) throws IOException {
		if (to == null || to.isEmpty()) {
			throw new IllegalArgumentException("To cannot be null or empty");
		} else {
			invoke(mc, tc, ProtocolType.REPORT, mode, data == null ? null : data.toJSONString(), to, null, randomUUID());
		}
	}

	/**
	 * 发布下载操作，
	 * 
	 * @param remoteFileName 对端服务器的文件名称，包括文件后缀
	 * @param localSavedDir 本地服务器文件保存地址
	 * @param timeoutMillis 发布超时时间，单位：毫秒
	 * @param listener 监听器
	 * @throws IOException
	 */
	public void deployDownload(String remoteFileName, String localSavedDir, int timeoutMillis, IDeployListener listener) throws IOException {
		// The directory must exist, and its canonical path is what gets stored for the session.
		File savedDir = new File(localSavedDir);
		if (!savedDir.exists()) {
			throw new IOException("Local saved direction[" + savedDir.getCanonicalPath() + "] does not exist");
		}
		deploy(ProtocolType.DEPLOY_DOWNLOAD, savedDir.getCanonicalPath(), remoteFileName, timeoutMillis, listener);
	}

	/**
	 * 发布上传操作，
	 * 
	 * @param localFileName 本地文件名称
	 * @param localFileDir 本地文件所在目录
	 * @param timeoutMillis 上传超时时间，单位：毫秒
	 * @param listener 监听器
	 * @throws IOException
	 */
	public void deployUpload(String localFileName, String localFileDir, int timeoutMillis, IDeployListener listener) throws IOException {
		// The path is the directory plus the platform separator plus the name. The deploy header
		// goes out first and the file bytes follow on the same channel. Streaming errors are
		// rethrown as IOException.
		File localFile = new File(localFileDir + File.separator + localFileName);

		if (!localFile.exists()) {
			throw new IOException("Local file[" + localFile.getCanonicalPath() + "] does not exist");
		}

		deploy(ProtocolType.DEPLOY_UPLOAD, localFile.getCanonicalPath(), localFileName, timeoutMillis, listener);

		try {
			FileSender.sendFile(getChannel(), localFile.getCanonicalPath());
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * 发布操作，异步返回发布结果
	 * 
	 * @param type 发布类型
	 * @param path 绝对路径
	 * @param fileName 文件名称
	 * @param timeoutMillis 超时时间，单位：毫秒
	 * @param listener 异步监听器
	 * @throws IOException
	 */
	private void deploy(ProtocolType type, String path, String fileName, int timeoutMillis, IDeployListener listener) throws IOException {
		// The session id doubles as the correlation id. The maps are filled before the message is
		// sent, so the entries exist as soon as the peer can answer.
		final String sessionId = randomUUID();
		DEPLOY_PATHS.put(sessionId, path);
		DEPLOY_TIMEOUTS.put(sessionId, timeoutMillis);
		IFuture future = null;
		try {
			// Deploy carries no mc, tc or data, uses mode 1, and a null target falls back to the
			// registered peer.
			future = invoke(null, null, type, (byte) 1, null, null, timeoutMillis, fileName, sessionId);
		} catch (IOException e) {
			DEPLOY_PATHS.remove(sessionId);
			DEPLOY_TIMEOUTS.remove(sessionId);
			throw e;
		}

		// Both map entries are cleared however the future ends. A successful future holds a
		// Boolean: true calls success and false calls fail. A failed future also calls fail, and a
		// null listener is ignored.
		if (future != null) {
			future.addListener(new IFutureListener() {
				@Override
				public void operationCompleted(IFuture future) throws Exception {
					DEPLOY_PATHS.remove(sessionId);
					DEPLOY_TIMEOUTS.remove(sessionId);
					if (future.isSuccess()) {
						boolean isDeploySuccess = (Boolean) future.get();
						if (listener == null) {
							return;
						} else if (isDeploySuccess) {
							listener.success();
						} else {
							listener.fail();
						}
					} else if (listener != null) {
						listener.fail();
					}
				}
			});
		}
	}

	/**
	 * Unregistering reuses the REGISTER protocol with UNREGISTER mode and does not wait for an
	 * answer.
	 */
	void unregister(String mc, String tc, JSONObject data) throws IOException {
		String sessionId = randomUUID();
		invoke(mc, tc, ProtocolType.REGISTER, ModeType.UNREGISTER.getValue(), data == null ? null : data.toJSONString(), null, null, sessionId);
	}

	/**
	 * Unlike the other senders, reply keeps the caller's session id, so an answer can carry the id
	 * of the message it responds to.
	 */
	public void reply(String mc, String tc, ProtocolType type, byte mode, String data, String to, String fileName, String sessionId) throws IOException {
		this.invoke(mc, tc, type, mode, data, to, fileName, sessionId);
	}

	public static String getDeployPath(String sessionId) {
		return DEPLOY_PATHS.get(sessionId);
	}

	/**
	 * The stored Integer is unboxed, so it should only be read while the session's entry is
	 * present.
	 */
	public static int getDeployDownloadTimeout(String sessionId) {
		return DEPLOY_TIMEOUTS.get(sessionId);
	}

	/**
	 * A null or empty target falls back to the registered peer. The From field is always the
	 * identity taken from the register ack.
	 */
	private IFuture invoke(String mc, String tc, ProtocolType type, byte mode, String data, String to, int timeoutMillis, String fileName, String sessionId)
			throws IOException {
		if (to == null || to.isEmpty()) {
			to = getTo();
		}

		AimProtocolHeader aimProtocolHeader = createProtocolHeader(mc, tc, type, mode, from, to, sessionId, fileName);
		AimMessage aimMsg = createAimMessage(aimProtocolHeader, data);

		return send(aimMsg, timeoutMillis);
	}

	/**
	 * Same header building as the timed variant, but pushed with no future.
	 */
	private void invoke(String mc, String tc, ProtocolType type, byte mode, String data, String to, String fileName, String sessionId) throws IOException {
		if (to == null || to.isEmpty()) {
			to = getTo();
		}

		AimProtocolHeader aimProtocolHeader = createProtocolHeader(mc, tc, type, mode, from, to, sessionId, fileName);
		AimMessage aimMsg = createAimMessage(aimProtocolHeader, data);

		pushMsg(aimMsg);
	}

	/**
	 * Builds the header from the manager's settings, addressed to the server IP, and blocks on the
	 * future for up to REGISTER_TIMEOUT. Any ack other than REGISTER_ACK_OK raises
	 * RegisterFailedException with its protocol and mode. A TimeoutException cause becomes
	 * "Register timeout".
	 */
	@Override
	protected void register() throws IOException {
		AimProtocolHeader protocolHeader = new AimProtocolHeader();
		protocolHeader.setMc(manager.getRegisterMc());
		protocolHeader.setTc(manager.getRegisterTc());
		protocolHeader.setFrom(manager.getDeviceName());
		protocolHeader.setTo(url.getIp());
		protocolHeader.setRegion(RegionType.DEFAULT);
		protocolHeader.setProtocol(ProtocolType.REGISTER);
		protocolHeader.setRequestCorrid(randomUUID());

		AimMessage msg = new AimMessage(protocolHeader, manager.getData() == null ? null : manager.getData().toJSONString());

		IFuture future = send(msg, REGISTER_TIMEOUT);
		try {
			AimMessage responseMsg = future.get();
			AimProtocolHeader rspProtocolHeader = responseMsg.getProtocolHeader();
			byte mode = rspProtocolHeader.getMode();
			if (rspProtocolHeader.getProtocol() != ProtocolType.REGISTER_ACK_OK) {
				throw new RegisterFailedException("Response protocol type:[" + rspProtocolHeader.getProtocol() + "] and mode type:[" + mode + "]");
			}

			// The ack's From is the peer and its To is our own identity, so both are stored
			// crosswise.
			this.to = rspProtocolHeader.getFrom();
			this.from = rspProtocolHeader.getTo();

			setRegistered(true);
		} catch (InterruptedException e) {
			throw new RegisterFailedException(e.getMessage(), e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof TimeoutException) {
				throw new RegisterFailedException("Register timeout");
			} else {
				throw new RegisterFailedException(e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized void reconnect() throws IOException {
		super.reconnect();
	}

	@Override
	public void setMessageListener(IMessageListener<AimMessage> messageListener) {
		// Replacing the listener is refused, because the listener is bound to this connector at
		// construction.
		throw new Error("An unsupported operation was attempted");
	}

	private AimMessage createAimMessage(AimProtocolHeader aimProtocolHeader, String content) {
		return new AimMessage(aimProtocolHeader, content);
	}

	/**
	 * Region is always DEFAULT and the session id is used as the request correlation id.
	 */
	@Override
	protected AimProtocolHeader createProtocolHeader(String mc, String tc, ProtocolType type, byte mode, String from, String to, String sessionId,
			String fileName) {
		AimProtocolHeader aimProtocolHeader = new AimProtocolHeader();
		aimProtocolHeader.setProtocol(type);
		aimProtocolHeader.setFrom(from);
		aimProtocolHeader.setTo(to);
		aimProtocolHeader.setRegion(RegionType.DEFAULT);

		aimProtocolHeader.setRequestCorrid(sessionId);

		aimProtocolHeader.setMc(mc);
		aimProtocolHeader.setTc(tc);
		aimProtocolHeader.setMode(mode);
		aimProtocolHeader.setFileName(fileName);
		return aimProtocolHeader;
	}

	@Override
	protected synchronized void disconnect() {
		super.disconnect();
	}

	@Override
	protected String getFrom() {
		return from;
	}

	@Override
	protected String getTo() {
		return to;
	}

	@Override
	protected int getMaxReconnectTimes() {
		return this.maxReconnectTimes;
	}

	@Override
	protected void notifyReportFailListener(AimMessage reportMsg) {
		manager.notifyReportFailListener(reportMsg);
	}

	@Override
	protected boolean isRegistered() {
		return isRegistered;
	}

	void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	void setMaxReconnectTimes(int maxReconnectTimes) {
		this.maxReconnectTimes = maxReconnectTimes;
	}

	/**
	 * Yields 32 hex characters, because the four dashes of the standard UUID text are removed.
	 */
	private String randomUUID() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
}
