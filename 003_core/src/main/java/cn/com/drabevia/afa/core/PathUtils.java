package cn.com.drabevia.afa.core;

import java.io.File;

/**
 * Permanent path constant public class
 */
public class PathUtils {
	private static final String TAG_WORKSPACE_PATH = "${workspace}";
	private static final String TAG_SCRIPT_ROOT_PATH = "${scriptRoot}";
	
	/**
	 * Must stay declared before the paths below, which are built from it during class
	 * initialisation.
	 */
	public static final String AFA_HOME = getAfaHome();
	
	// Application log directory
	public static final String APPLOG_DIR = AFA_HOME + File.separator + "log" + File.separator + "app";
	// Workspace directory
	public static final String WORKSPACE_DIR = AFA_HOME + File.separator + "workspace";
	// The central repository directory of AAR
	public static final String AAR_REPOSITORY_DIR = AFA_HOME + File.separator + "data" + File.separator + "repository";
	// ActiveMQ  data store directory of AFA environment
	public static final String AMQ_DIR = System.getProperty("amq.dir");
	// Routing table file path
	public static final String ROUTINGTABLE_FILE = System.getProperty("routingtable.file");
	// Scoreboard of the shared memory file
	public static final String SCOREBOARD_FILE = System.getProperty("scoreboard.file");
	// Workgroup startup shell script
	public static final String GRP_STARTUP_SHELL = System.getProperty("grp.startup.shell");
	/**
	 * These are read once at class load; setting the property later has no effect. Each is null
	 * when unset.
	 */
	public static final String STARTING_STATE_FILE = System.getProperty("starting.state.file");
	//Engine system parameters key
	private static final String KEY_CONFIG_PATH = "platform.config.file";
	private static final String KEY_SCHEMA_PATH = "platform.schema.file";
	private static final String KEY_LICENSE_PATH = "platform.license.file";
	private static final String KEY_EXPORT_PATH = "registry.export.file";
	
	//Default path of license AFA4J.lic
	private static final String DEFAULT_LICENSE_PATH = 
			AFA_HOME + File.separator + "conf" + File.separator + "AFA4J.lic";
	
	// hibernate package directory
	public static final String HIBERNATE_LIB_PATH = AFA_HOME + File.separator + "lib" + File.separator + "hibernate";
	// Component package directory
	public static final String COMPONENT_LIB_PATH = AFA_HOME + File.separator + "lib" + File.separator + "component";
	
	/**
	 * Returns the platform configuration file path
	 * @return
	 */
	public static String getConfigPath() {
		return System.getProperty(KEY_CONFIG_PATH);
	}
	
	/**
	 * Returns the schema file path
	 * @return
	 */
	public static String getSchemaFile() {
		String schemaPath = System.getProperty(KEY_SCHEMA_PATH);
		if (schemaPath == null) {
			// Without an explicit schema path, platform.xsd beside the config file is used:
			// /opt/afa/conf/platform.xml gives /opt/afa/conf/platform.xsd, a bare platform.xml gives
			// platform.xsd. The config path property must then be set, since new File(null) throws
			// NullPointerException.
			return new File(new File(System.getProperty(KEY_CONFIG_PATH)).getParent(), "platform.xsd").getPath();
		}
		
		return schemaPath;
	}
	
	/**
	 * Save the configuration file path
	 */
	public static void saveConfigPath(String configPath) {
		// Null is ignored, so an earlier saved path stays.
		if (configPath != null) {
			System.setProperty(KEY_CONFIG_PATH, configPath);
		}
	}
	
	/**
	 * Returns the AFA home directory, defaulting to the current working directory
	 * @return
	 */
	private static String getAfaHome() {
		String afaHome = System.getProperty(PlatformConstants.PROPKEY_AFA_HOME);
		// A blank value counts as unset.
		if (afaHome == null || afaHome.trim().isEmpty()) {
			afaHome = System.getProperty("user.dir");
		}
		
		return afaHome;
	}
	
	/**
	 * Returns the license file path
	 * @return
	 */
	public static String getLicenseFile() {
		String licenseFile = System.getProperty(KEY_LICENSE_PATH);
		if (licenseFile == null || licenseFile.trim().isEmpty()) {
			licenseFile = DEFAULT_LICENSE_PATH;
		}
		
		return licenseFile;
	}
	
	/**
	 * Returns the export path of routing table. Return null, if there is no path
	 * 
	 * @return
	 */
	public static String getExportPath() {
		return System.getProperty(KEY_EXPORT_PATH);
	}
	
	/**
	 * Format script storage path
	 * @param originalPath original path
	 * @param scriptRoot service script root directory
	 * @return Format path
	 */
	public static String normalizeScriptPath(String originalPath, String scriptRoot) {
		// The script-root tag is replaced first, so a scriptRoot holding ${workspace} is expanded
		// too: "${scriptRoot}/a" with root "${workspace}/s" gives WORKSPACE_DIR/s/a.
		String normalPath = originalPath.replace(TAG_SCRIPT_ROOT_PATH, scriptRoot);
		normalPath = normalPath.replace(TAG_WORKSPACE_PATH, WORKSPACE_DIR);
		
		 try {
			File file = new File(normalPath);
			// Only existing directories are canonicalised; files and missing paths keep the
			// substituted string.
			if (file.isDirectory()) {
				normalPath = file.getCanonicalPath();
			}
		} catch (Throwable e) {
			// keep the unresolved path
		}
		
		return normalPath;
	}
	
	/**
	 * Format service script root path
	 * 
	 * @param originalRoot 
	 * @return Format path
	 */
	public static String normalizeScriptRoot(String originalRoot) {
		// Only ${workspace} is expanded here; ${scriptRoot} is left as it is.
		return originalRoot.replace(TAG_WORKSPACE_PATH, WORKSPACE_DIR);
	}
}
