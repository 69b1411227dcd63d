/*
 * Reads the current process ID, and checks or ends other processes by ID. The os.name property
 * decides the tools: tasklist and tskill on Windows, the kill command elsewhere. The Windows
 * liveness check reads the tasklist output directly. kill and tskill run through ShellExecutor,
 * where an exit code of 0 counts as success.
 */
package cn.com.drabevia.afa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {
	private static final Logger logger = LoggerFactory.getLogger(ProcessUtil.class);

	/**
	 * When the runtime name has the form pid@host, the part before '@' is parsed, e.g. "4321@host"
	 * gives 4321. Any parse failure is logged and -1 is returned.
	 */
	public static int getPid(){
    	int pid=-1;
        RuntimeMXBean mxbean=ManagementFactory.getRuntimeMXBean();
        try{
        	pid = Integer.parseInt(mxbean.getName().split("@")[0]);
        }catch(Exception e){
        	logger.error(e.getMessage(),e);
        }
        return pid;
    }
    public static boolean isAlive(int pid){
        if(isWindowsOS()){
        	return taskList(pid);
        }else{
            // Signal 0 delivers nothing and only tests whether the process exists and can be
            // signalled.
            return kill(pid,"0");
        }
    }	
    /**
     * The boolean results are discarded, so the caller cannot tell whether the kill succeeded.
     */
    public static void killProcess(int pid){
        if(isWindowsOS()){
        	tsKill(pid);
        }else{
            kill(pid,"9");
        }
    }
    /**
     * Sends a signal to the process whose ID is specified.
     */
    private static boolean kill(int pid, String signal) {
        String[] command = new String[] { "kill", "-" + signal, String.valueOf(pid) };
        try {
            // Any exception, including an IOException from starting the command, is logged and
            // reported as false.
            return ShellExecutor.execute(command) == 0;
        } catch (Exception e) {
        	logger.error("Error sending signal " + signal + " to process "
                    + pid + " ." + e.getMessage());
            return false;
        }
    }
    private static boolean taskList(int pid){
        try {
            // The filter limits tasklist to the one PID. The process counts as alive when its
            // decimal ID appears anywhere in the output.
            String command="tasklist /FI \"pid eq "+String.valueOf(pid)+"\"";
            Process p = java.lang.Runtime.getRuntime().exec(command);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = p.getInputStream();
            byte b[] = new byte[1024];
            int n;
            try{
                // read returns -1 at end of stream, which ends the loop.
                while((n=is.read(b))>0){
                    baos.write(b,0,n);
                }
            }finally{
                // The streams are closed and the process destroyed even if reading fails. Any
                // IOException makes the check return false.
                is.close();
                p.getErrorStream().close();
                p.getOutputStream().close();
                p.destroy();
            }
            String s=baos.toString();
            if(s.indexOf(String.valueOf(pid))>=0){
                return true;
            }else{
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }
    private static boolean tsKill(int pid) {
        String[] command = new String[]{ "tskill", String.valueOf(pid) };
        try {
            return ShellExecutor.execute(command) == 0;
        } catch (Exception e) {
            logger.error("Error to kill " + pid + " ." + e.getMessage());
            return false;
        }
    }
    private static boolean isWindowsOS(){
        boolean isWindowsOS = false;
        String osName = System.getProperty("os.name");
        if(osName.toLowerCase().indexOf("windows")>-1){
            isWindowsOS = true;
        }
        return isWindowsOS;
    }
    
    public static void main(String[] args) throws Exception{
    }

}
