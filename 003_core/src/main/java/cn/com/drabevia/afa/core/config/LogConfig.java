/*
 * Holds logging settings read from configuration: which levels are recorded, file size, count and
 * buffer limits, the root directory, the record, directory and filter modes, and the file
 * encoding. Size settings arrive as strings with an optional unit, and convertSize turns them into
 * bytes.
 */
package cn.com.drabevia.afa.core.config;

/**
 * 日志配置
 *
 */
public class LogConfig {

	/**
	 * Values for recordMode; the DATEDIRMODE constants below are the values for dateDirMode.
	 */
	public static final int RECORDMODE_NORMAL = 0;
	public static final int RECORDMODE_NOLOG = 1;

	public static final int DATEDIRMODE_DATEFIRST = 0; // 日期优先
	public static final int DATEDIRMODE_APPFIRST = 1; // 应用优先
	public static final int DATEDIRMODE_CUSTOM = 2; // 自定义目录结构

	private static final String DEFAULT_FILE_ENCODING = "utf-8";// 默认字符编码

	// 是否需要trace级别的日志
	private boolean traceEnabled;

	// 是否需要debug级别的日志
	private boolean debugEnabled;

	// 是否需要infor级别的日志
	private boolean inforEnabled;

	// 是否记录error级别日志
	private boolean errorEnabled;

	// 是否需要dump日志
	private boolean dumpEnabled;

	// 最大文件大小
	private long maxFileSize;

	// 数据缓冲区大小
	private int bufferSize;

	// 最大文件个数
	private int maxFileCount;

	// 根目录路径
	private String rootPath;

	// 记录模式
	private int recordMode;

	// 日志目录模式： 应用优先/日期优先
	private int dateDirMode;

	// 授权过滤模式
	private int filterMode;

	/**
	 * 日志文件编码
	 */
	private String fileEncoding = DEFAULT_FILE_ENCODING;

	public LogConfig() {
		super();
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * Lowercases the text and removes every space, apostrophe, pipe and b. It then reads a
	 * trailing g, m or k as a 1024-based multiplier. Example: "10 MB" becomes "10m" and yields 10
	 * * 1048576 = 10485760, while "512" with no unit yields 512. A null size makes toLowerCase
	 * throw, and an empty or non-numeric remainder makes Long.parseLong throw.
	 */
	private long convertSize(String size) {
		size = size.toLowerCase().replaceAll("[' '|'b']", "");
		long m = 1l;
		if (size.endsWith("g")) {// GiB
			m = 1024l * 1024l * 1024l;
			size = size.substring(0, size.length() - 1);
		} else if (size.endsWith("m")) {// MiB
			m = 1024l * 1024l;
			size = size.substring(0, size.length() - 1);
		} else if (size.endsWith("k")) {// KiB
			m = 1024l;
			size = size.substring(0, size.length() - 1);
		}
		// The multiplication is done in long, so 4g gives 4294967296 without wrapping.
		return m * Long.parseLong(size);
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(String bufferSize) {
		// The converted byte count is cast to int.
		this.bufferSize = (int) convertSize(bufferSize);
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = convertSize(maxFileSize);
	}

	public int getMaxFileCount() {
		return maxFileCount;
	}

	public void setMaxFileCount(int maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public int getRecordMode() {
		return recordMode;
	}

	public void setRecordMode(int recordMode) {
		this.recordMode = recordMode;
	}

	public int getDateDirMode() {
		return dateDirMode;
	}

	public void setDateDirMode(int dateDirMode) {
		this.dateDirMode = dateDirMode;
	}

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public void setTraceEnabled(boolean traceEnabled) {
		this.traceEnabled = traceEnabled;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public boolean isInforEnabled() {
		return inforEnabled;
	}

	public void setInforEnabled(boolean inforEnabled) {
		this.inforEnabled = inforEnabled;
	}

	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	public void setErrorEnabled(boolean errorEnabled) {
		this.errorEnabled = errorEnabled;
	}

	public boolean isDumpEnabled() {
		return dumpEnabled;
	}

	public void setDumpEnabled(boolean dumpEnabled) {
		this.dumpEnabled = dumpEnabled;
	}


	public int getFilterMode() {
		return filterMode;
	}


	public void setFilterMode(int filterMode) {
		this.filterMode = filterMode;
	}


	public String getFileEncoding() {
		return fileEncoding;
	}


	public void setFileEncoding(String fileEncoding) {
		// A null or blank encoding is ignored and the previous value is kept; that value starts as
		// utf-8.
		if (fileEncoding != null && !fileEncoding.trim().isEmpty()) {
			this.fileEncoding = fileEncoding;
		}
	}

}
