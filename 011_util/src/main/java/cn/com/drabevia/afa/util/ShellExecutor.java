/*
 * Runs an external command as a child process and returns its exit code. Stderr is merged into
 * stdout, and a separate pump thread logs each output line at info level. An instance holds the
 * command, an optional working directory and extra environment entries. The static execute helpers
 * build an instance with the default settings and run it once.
 */
package cn.com.drabevia.afa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellExecutor {
    private static final Logger logger = LoggerFactory.getLogger(ShellExecutor.class);
    /**
     * Numbers the pump threads from 1 so each thread gets a distinct name.
     */
    private static final AtomicInteger THREAD_ID = new AtomicInteger(1);
    private Map<String, String> environment;
    private File workingDir;
    private String[] command;

    /**
     * When true, execute waits for the pump thread to finish reading output before returning.
     */
    private boolean sync;

    public ShellExecutor(String[] command) {
        this(command, true);
    }

    public ShellExecutor(String[] command, boolean sync) {
        this(command, sync, null);
    }

    public ShellExecutor(String[] command, boolean sync, File workingDir) {
        this(command, sync, workingDir, null);
    }

    public ShellExecutor(String[] command, boolean sync, File workingDir, Map<String, String> env) {
        // The array is cloned, so changes the caller makes to it afterwards do not affect the
        // command that runs.
        this.command = command.clone();
        this.sync = sync;
        this.workingDir = workingDir;
        this.environment = env;
    }

    public int execute() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        // With the streams merged, one pump thread drains all output, so the child cannot block on
        // an unread stderr pipe.
        builder.redirectErrorStream(true);
        if (environment != null) {
            // The entries are added to, or override, the environment inherited from this JVM.
            builder.environment().putAll(environment);
        }
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        final Process process = builder.start();

        final BufferedReader inReader =
            new BufferedReader(new InputStreamReader(process.getInputStream()));

        Thread pumperThread =
            new Thread("SubProcess-StreamPumper-" + THREAD_ID.getAndIncrement()) {
                @Override
                public void run() {
                    try {
                        String line = inReader.readLine();
                        // Reading stops at end of stream or once the thread is interrupted.
                        while (line != null && !isInterrupted()) {
                            logger.info(line);
                            line = inReader.readLine();
                        }
                    } catch (IOException e) {
                    } finally {
                        try {
                            inReader.close();
                        } catch (IOException ioe) {
                        	logger.error(ioe.getMessage(), ioe);
                        }
                    }
                }
            };

        pumperThread.start();

        int exitCode;
        try {
            exitCode = process.waitFor();
            // Joined before destroy(), which closes the pipe under the pump and drops unread lines.
            if (this.sync) {
                try {
                    pumperThread.join();
                } catch (InterruptedException e) {
                	logger.warn("Interrupted while reading the output stream", e);
                }
            }
        } catch (InterruptedException e) {
            try {
                inReader.close();
            } catch (IOException ioe) {
            	logger.warn("Error while closing the input stream", ioe);
            }
            if (pumperThread.isAlive()) {
                pumperThread.interrupt();
            }
            throw new IOException(e.toString());
        } finally {
            // The child is destroyed on every path, including after a normal exit.
            process.destroy();
        }
        return exitCode;
    }

    /**
     * Runs synchronously, with no working directory or extra environment.
     */
    public static int execute(String[] command) throws IOException {
        return new ShellExecutor(command).execute();
    }

    public static int execute(String[] command, boolean sync) throws IOException {
        return new ShellExecutor(command, sync).execute();
    }
}
