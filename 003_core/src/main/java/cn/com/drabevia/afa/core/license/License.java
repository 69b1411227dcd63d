/*
 * Loads the license model once, lazily and under a lock, into a static volatile field shared by
 * the lifecycle instance and the static limit getters. Starting forces the load, turning a
 * LicenseException into a LifecycleException, and schedules an hourly check that only logs once
 * the expiration date has passed; destroying shuts that scheduler down. The static getters read
 * named values from the model and fall back to fixed defaults on any failure. getDetails formats
 * the model and each limit into a report and requires the STARTED state.
 */
package cn.com.drabevia.afa.core.license;

import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;
import cn.com.drabevia.afa.core.lifecycle.LifecycleState;
import cn.com.drabevia.license.LicenseReader;
import cn.com.drabevia.license.exception.LicenseException;
import cn.com.drabevia.license.model.LicenseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class License extends DefaultLifecycle {
	private static final Logger logger = LoggerFactory.getLogger(License.class);
	
	private static final String FILE_PATH = PathUtils.getLicenseFile();
	private static final String PRODUCT_ID = "AFA4J";
	
	/**
	 * Single-thread scheduler created with the instance; it runs only the expiry check.
	 */
	private ScheduledExecutorService taskExecutor = Executors.newScheduledThreadPool(1);
	
	/**
	 * Static so the static getters can use it before, or without, a started instance.
	 */
	private static volatile LicenseModel model;
	
	@Override
	protected void startInternal() throws LifecycleException {
		try{
			model = getLicenseModel();
		}catch(LicenseException e){
			throw new LifecycleException(e.getMessage());
		}
		
		// The first check runs 10 seconds after start and then every hour; expiry is only logged
		// and nothing is stopped.
		taskExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (isExpiration(model)){
					logger.info("The license has bean expired, please obtain a valid license.");
				}
			}
		}, 10000L, 3600000L, TimeUnit.MILLISECONDS);
	}
	
	@Override
	protected void destroyInternal() throws LifecycleException {
		taskExecutor.shutdown();
	}
	
	public static int getMaxGroups(){
		return getIntProperty("MaxGroups",1);
	}
	
	public static int getMaxThreadsPerSvc(){
		return getIntProperty("MaxThreadsPerSvc",1);
	}
	
	public static int getMaxServicesPerModule(){
		return getIntProperty("MaxServicesPerModule",1);
	}
	
	public static boolean isRpcServiceEnabled(){
		return getBooleanProperty("RpcServiceEnabled",false);
	}
	
	public static boolean isMqServiceEnabled(){
		return getBooleanProperty("MqServiceEnabled",false);
	}
	
	public static boolean isParamMemorizeEnabled(){
		return getBooleanProperty("ParamMemorizeEnabled",false);
	}
	
	public static boolean isDelayServiceEnabled(){
		return getBooleanProperty("DelayServiceEnabled",false);
	}
	
	public static boolean isJavaEngineEnabled(){
		return getBooleanProperty("JavaEngineEnabled",false);
	}
	
	public static boolean isMvmEnabled(){
		return getBooleanProperty("MvmEnabled",false);
	}
	
	/**
	 * Any failure, including a failed load, yields defaultValue, but a value other than "true" in
	 * any letter case yields false rather than the default.
	 */
	private static boolean getBooleanProperty(String key, boolean defaultValue){
		try {
			return Boolean.parseBoolean(getLicenseModel().getValue(key));
		}catch(Throwable e){
			logger.error(e.getMessage(), e);
			return defaultValue;
		}
	}
	
	/**
	 * A non-numeric value makes parseInt throw, so the error is logged and the default is
	 * returned, which is 1 for each limit getter.
	 */
	private static int getIntProperty(String key, int defaultValue){
		try {
			return Integer.parseInt(getLicenseModel().getValue(key));
		}catch(Throwable e){
			logger.error(e.getMessage(), e);
			return defaultValue;
		}
	}
	
	/**
	 * Synchronized so concurrent first calls read the file once; later calls return the cached
	 * model without rereading, so later file changes are not seen.
	 */
	private static synchronized LicenseModel getLicenseModel() throws LicenseException{
		if (model == null){
			model = LicenseReader.getLicenseModel(FILE_PATH, PRODUCT_ID, false);
		}
		
		return model;
	}
	
	/**
	 * Compares the dates as yyyyMMdd integers, which sort like calendar dates because year, month
	 * and day fill descending digit positions; the strict > keeps the license valid through its
	 * expiration day itself.
	 */
	private boolean isExpiration(LicenseModel model) {
		int expirationDate = Integer.parseInt(model.getExpirationDate());
		
		if (getCurrentDate() > expirationDate) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A new SimpleDateFormat on each call avoids sharing that non-thread-safe class; it formats in
	 * the default time zone.
	 */
	private int getCurrentDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		
		return Integer.parseInt(format.format(new Date()));
	}
	
	/**
	 * The limit lines go through the static getters, so an unparsable value prints that getter's
	 * default.
	 */
	public String getDetails() {
		if (getState() != LifecycleState.STARTED) throw new IllegalStateException();
		
		StringBuilder builder = new StringBuilder();
		
		String line = System.getProperty("line.separator");
		
		builder.append(line+"================================许可证信息===================================="+line);
		builder.append("客户名称:              " + model.getCustomer()+line);
		builder.append("许可证类型:            " + model.getLicenseType()+line);
		builder.append("产品标识:              " + model.getProductID()+line);
		builder.append("产品名称:              " + model.getProductName()+line);
		builder.append("发证日期:              " + model.getIssuingDate()+line);
		builder.append("到期日期:              " + model.getExpirationDate()+line);
		builder.append("最大工作组数:          " + getMaxGroups()+line);
		builder.append("每个处理器最大线程数:   " + getMaxThreadsPerSvc()+line);
		builder.append("每个适配器最大服务数:   " + getMaxServicesPerModule()+line);
		builder.append("RPC接入服务是否可用:    " + isRpcServiceEnabled()+line);
		builder.append("MQ服务是否可用:         " + isMqServiceEnabled()+line);
		builder.append("延时接出服务是否可用:   " + isDelayServiceEnabled()+line);
		builder.append("参数内存化是否可用:     " + isParamMemorizeEnabled()+line);
		builder.append("Java引擎是否可用:       " + isJavaEngineEnabled() + line);
		builder.append("多JVM版本是否可用:      " + isMvmEnabled()+ line);
		builder.append("=============================================================================="+line);
		builder.append(model.getCopyrightNotice());
		
		return builder.toString();
	}
}
