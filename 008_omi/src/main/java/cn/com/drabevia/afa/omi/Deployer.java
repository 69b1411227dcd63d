package cn.com.drabevia.afa.omi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 应用发布辅助类
 * 
 */
public class Deployer {
	/**
	 * 单次传输字节上限<br/>
	 * 默认 1048576
	 */
	private static final int MAX_BYTES_PER_TRANSMISSION = 1024 * 1024;

	/**
	 * 传输进度监听器
	 */
	public interface IProgressListener {
		/**
		 * 每次回调时通知传输进度
		 * 
		 * @param transportedBytes 表示当前已经传输的字节数
		 * @param totalBytes 表示总共传输的字节数
		 */
		void update(long transportedBytes, long totalBytes);
	}

	/**
	 * 已经传输的总字节数(和多线程调用Deployer，不是一个计数)
	 */
	private static ThreadLocal<Long> transportedBytes = new ThreadLocal<Long>();

	/**
	 * 传输字节总数(和多线程调用Deployer，不是一个总数)
	 */
	private static ThreadLocal<Long> totalBytes = new ThreadLocal<Long>();

	/**
	 * 上传aar
	 * 
	 * @param om 运维管理器实例
	 * @param aarFile aar文件
	 * @param progressListener 进度监听器
	 * @return 已经传输的aar生成的id
	 * @throws OmiException 如果上传aar失败
	 */
	public static String transportAar(IOperationsManager om, File aarFile, IProgressListener progressListener) throws OmiException {
		String[] aarIds = transportAars(om, new File[] { aarFile }, progressListener);
		return aarIds[0];
	}

	/**
	 * 上传aar<br/>
	 * aar在aarFiles中的顺序和返回的aarId列表对应
	 * 
	 * @param om 运维管理器实例
	 * @param aarFiles aar文件列表
	 * @param progressListener 进度监听器
	 * @return 已经传输的aar生成的id
	 * @throws OmiException 如果上传aar失败
	 */
	public static String[] transportAars(IOperationsManager om, File[] aarFiles, IProgressListener progressListener) throws OmiException {
		// 初始化计数(每次调用重置计数)
		long totalLength = 0;
		// The total comes from File.length() before reading, so progress can disagree with the
		// bytes read if a file changes or is missing (length 0).
		for (File aarFile : aarFiles) {
			totalLength += aarFile.length();
		}
		transportedBytes.set(0L);
		totalBytes.set(totalLength);
		// 初始化aarId列表
		List<String> aarIds = new ArrayList<String>();
		// 逐个传输
		try {
			// An id is added only after its file is fully sent, so the cleanup below removes
			// complete aars only; a partly sent one is handled in doTransportAar.
			for (File aarFile : aarFiles) {
				String aarId = doTransportAar(om, aarFile, progressListener);
				aarIds.add(aarId);
			}
		} catch (OmiException e) {
			// 如果出现异常，使用移除接口清理已经传输部分aar
			for (String aarId : aarIds) {
				try {
					// Removal errors are swallowed so the original exception reaches the caller.
					om.removeAar(aarId);
				} catch (Throwable ignoreException) {
					/*
					 * ignore
					 */
				}
			}
			throw e;
		} finally {
			// 清理已经传送字节数和传输总字节数
			transportedBytes.remove();
			totalBytes.remove();
		}
		return aarIds.toArray(new String[] {});
	}

	/**
	 * 上传aar(单个aar文件)
	 * 
	 * @param om 运维管理器实例
	 * @param aarFile aar文件
	 * @param progressListener 进度监听器
	 * @return 已经传输的aar生成的id
	 * @throws OmiException 如果上传aar失败
	 */
	private static String doTransportAar(IOperationsManager om, File aarFile, IProgressListener progressListener) throws OmiException {
		boolean hasTransported = false;
		// 构造aarId，128位随机GUID转大写字符串+"_"+aarFile文件名
		String aarId = UUID.randomUUID().toString().replace("-", "").toUpperCase() + "_" + aarFile.getName();
		InputStream aarInputStream = null;
		try {
			// 读取aar文件字节
			aarInputStream = new BufferedInputStream(new FileInputStream(aarFile));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = -1;
			while ((len = aarInputStream.read(buf)) != -1) {
				// 写入缓存
				baos.write(buf, 0, len);
				// 累加已传输字节数
				transportedBytes.set(transportedBytes.get() + len);
				// 达到单次传输上限值
				if (baos.size() >= MAX_BYTES_PER_TRANSMISSION) {
					// 传输给运维服务器该字节数组
					om.transportAar(aarId, baos.toByteArray());
					hasTransported = true;
					// 复位输出流
					baos.reset();
					// 回调进度实时监听器
					notifyProgressListener(progressListener);
				}
			}
			// 传输剩余字节数组
			om.transportAar(aarId, baos.toByteArray());
			notifyProgressListener(progressListener);
		} catch (Throwable e) {
			// Removal is tried only once a full chunk has already gone out.
			if (hasTransported) {
				try {
					om.removeAar(aarId);
				} catch (Throwable ignoreException) {
					/*
					 * ignore
					 */
				}
			}
			// 封装并重新抛出异常
			if (e instanceof OmiException) {
				throw (OmiException) e;
			}
			// Any other Throwable, Errors included, is wrapped so callers see only OmiException.
			throw new OmiException(e.getMessage(), e);
		} finally {
			// 关闭输入流
			if (aarInputStream != null) {
				try {
					aarInputStream.close();
				} catch (IOException e) {
					throw new OmiException(e.getMessage(), e);
				}
			}
		}
		return aarId;
	}

	/**
	 * 监听传输百分比改变事件（多次调用）
	 * 
	 * @param progressListener 进度实时监听器
	 */
	private static void notifyProgressListener(IProgressListener progressListener) {
		if (progressListener != null) {
			progressListener.update(transportedBytes.get(), totalBytes.get());
		}
	}

	/**
	 * 部署应用
	 * 
	 * @param om 运维管理器实例
	 * @param gid 容器组GID
	 * @param aarId 待部署的aar id
	 * @throws OmiException 如果部署失败
	 */
	public static void deploy(IOperationsManager om, int gid, String aarId) throws OmiException {
		// 部署应用
		om.deploy(gid, aarId);
	}

	/**
	 * 删除工程
	 * 
	 * @param om 运维管理器实例
	 * @param gid 容器组GID
	 * @param projectName 工程名称
	 * @throws OmiException 如果删除失败
	 */
	public static void undeployProject(IOperationsManager om, int gid, String projectName) throws OmiException {
		// 删除工程
		om.undeployProject(gid, projectName);
	}

	/**
	 * 删除服务
	 * 
	 * @param om 运维管理器实例
	 * @param gid 容器组GID
	 * @param projectName 工程名称
	 * @param appName 服务名称
	 * @throws OmiException 如果删除失败
	 */
	public static void undeployApp(IOperationsManager om, int gid, String projectName, String appName) throws OmiException {
		// 删除服务
		om.undeployApp(gid, projectName, appName);
	}

	/**
	 * 删除Service
	 * 
	 * @param om 运维管理器实例
	 * @param gid 容器组GID
	 * @param projectName Project名称
	 * @param packageName Package名称
	 * @throws OmiException 如果删除失败
	 */
	public static void undeployService(IOperationsManager om, int gid, String projectName, String packageName) throws OmiException {
		// 删除Service
		om.undeployService(gid, projectName, packageName);
	}
}
