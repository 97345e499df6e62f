package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.google.common.collect.Lists;
import com.draritra.automation_common.integration.exceptions.ErrorType;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command through Runtime.exec and collects stdout and stderr on gobbler threads. Each run
 * overwrites the exit value, output and error fields, so one instance serves one run at a time.
 */
public class ProcessRunner {

    /**
	 * Code to be returned by runCommand when the waitFor() command doesn't
	 * run.
	 */
	public final static int NO_RC = -88;

	private final static int ONE_SECOND = 1000;

	private final static int NOT_EXECUTED = -99;

	private final static int INVOCATION_ERROR = -1;

    /**
     * Returned when the command times out
     */
    private final static int EXECUTION_TIMEOUT = ErrorType.COMMAND_TIMEOUT.getErrorCode();

	private final static String DEFAULT_SHELL_WINDOWS = "cmd.exe";

	private final static String DEFAULT_SHELL_UNIX = "/bin/sh";

	// instance data
	private int fExitValue;

	private StreamGobbler fErrorGobbler;

	private StreamGobbler fOutputGobbler;

	private boolean fWaitFor = true;

	private boolean fEcho;

	private SpecialOutputLineHandler fSpecialOutputLineHandler;

	private boolean fCloseOutputToStart;

	private boolean fLogCommandError = true;

	private String fInvocationError;

	private boolean fDebug;

	File fCwd;

	private String[] fEnv;

	@FunctionalInterface
	public interface SpecialOutputLineHandler {
		/**
		 * @return true if line should be dropped;
		 */
		public boolean handleSpecialLine(String line);
	}

	/**
	 * Set a special output line handler for lines written to the standard output.
	 *
	 * @param handler
	 *            the handler to receive each line
	 */
	public void setSpecialOutputLineHandler(SpecialOutputLineHandler handler) {
		fSpecialOutputLineHandler = handler;
	}

	/**
	 * Run a script from a particular directory
	 *
	 * @param runDir
	 *            the directory to run the script from
	 * @return the return code, or -88 if you aren't waiting for the return
	 */
	public int runCommand(File runDir, String command) {
		fCwd = runDir;
		return runCommand(command);
	}

	/**
	 * Execute the specified command on a local OS shell script
	 *
	 * @param command
	 *            the command to be executed
	 * @return the return code, or -88 if you aren't waiting for the return
	 */
	@GlideScriptable
	public int runCommand(String command) {
		return runCommand( command, (Duration)null );
	}

	public int runCommand(String command, Duration timeout) {
		// The shell is chosen by OS. A null timeout waits with no limit.
		return (SystemUtil.isWindows()) ? runWindowsCommand(DEFAULT_SHELL_WINDOWS, command, timeout) : runUnixCommand(DEFAULT_SHELL_UNIX, command, timeout);
	}

	/**
	 * execute the specified command on a local OS shell script specifying the shell
	 * to be used
	 *
	 * @param shell
	 *            the shell (Windows) or script interpreter (Unix)
	 * @param command
	 *            the commande to be executed
	 * @return the return code, or -88 if you aren't waiting for the return
	 */
	public int runCommand(String shell, String command) {
		return runCommand(shell, command, null);
	}

	public int runCommand(String shell, String command, Duration timeout) {
		int answer = NOT_EXECUTED;
		if (SystemUtil.isWindows()) {
			answer = runWindowsCommand(shell, command, timeout);
		} else {
			answer = runUnixCommand(shell, command, timeout);
		}
		return answer;
	}

	/**
	 * Execute the specified script as a new thread with a specific script
	 * interpreter (e.g. Bourne Shell, Korn Shell, etc.)
	 *
	 * @param shell
	 *            the script interpreter (Bourne, Korn, etc.)
	 * @param command
	 *            the command to be executed
	 * @return the return code, or -88 if you aren't waiting for the return
	 */
	public int runUnixCommand(String shell, String command) {
		return runUnixCommand(shell, command, null);
	}

	public int runUnixCommand(String shell, String command, Duration timeout) {
		// With -c the shell parses the whole command string as one argument, so pipes and quoting
		// are handled by the shell.
		String[] cmd = new String[3];
		cmd[0] = shell;
		cmd[1] = "-c";
		cmd[2] = command;

		int answer = runCommand(cmd, timeout);

		return answer;
	}

	/**
	 * Execute the specified script as a with a specific script interpreter (e.g.
	 * Bourne Shell, Korn Shell, etc.)
	 *
	 * @param command
	 *            the command to be executed
	 * @return the return code, -88 if you aren't waiting for the return, -1 if
	 *         the process could not be executed
	 */
	public int runUnixCommand(String[] command) {
		return runCommand(command, null);
	}

	/**
	 * Execute the specified script as a new thread. Override this method to provide
	 * for some sort of side effect, like logging
	 *
	 * @param command
	 *            the command to be executed
	 * @return the return code, -88 if you aren't waiting for the return, -1 if
	 *         the process could not be executed
	 */
	public int runCommand(String[] command) {
		return runCommand(command, null);
	}

	public int runCommand(String[] command, Duration timeout) {
		boolean interrupted = false;
		Process proc = null;
		// These are cleared so that getters after a failed exec do not return the previous run's
		// output.
		fOutputGobbler = null;
		fErrorGobbler = null;

		try {
			Runtime rt = Runtime.getRuntime();
			// A null fEnv makes the child inherit this process's environment; a null fCwd uses the
			// current directory.
			proc = fCwd == null ? rt.exec(command, fEnv) : rt.exec(command, fEnv, fCwd);

			String threadName = getThreadName(command);
			debug("Thread name is " + threadName);

			// any error message?
			fErrorGobbler = new StreamGobbler(proc.getErrorStream(), "Gobbling stderr: " + threadName);

			if (fEcho)
				fErrorGobbler.setEcho(true);

			// any output
			fOutputGobbler = new StreamGobbler(proc.getInputStream(), "Gobbling stdout: " + threadName);

			if (fEcho)
				fOutputGobbler.setEcho(true);

			if (fSpecialOutputLineHandler != null)
				fOutputGobbler.setSpecialOutputLineHandler(fSpecialOutputLineHandler);

			// Both streams are drained concurrently before waiting, so the child does not block on
			// a full pipe.
			fErrorGobbler.start();
			fOutputGobbler.start();

			// wait for the process to finish
			if (fWaitFor) {
				try {

					// Closing the child's stdin lets a program that reads input see end of stream
					// instead of waiting.
					if (fCloseOutputToStart) {
						proc.getOutputStream().close();
					}
					if (timeout == null) {
						fExitValue = proc.waitFor();
					} else if (proc.waitFor( timeout.toMillis(), TimeUnit.MILLISECONDS )) {
						fExitValue = proc.exitValue();
						debug("The exit value from waitFor() is " + fExitValue);
					} else {
						// On timeout the exit value becomes EXECUTION_TIMEOUT, and the process is
						// destroyed in finally.
						String msg = String.format("%s was interrupted to complete in %d seconds",
								getClass().getSimpleName(), timeout.getSeconds());
						timeoutExceeded( msg );
					}
					debug("The exit value from waitFor() is " + fExitValue);

					// wait for the gobblers to finish before we proceed...
					fOutputGobbler.join(ONE_SECOND);
					// Each join waits at most ONE_SECOND. Output written after that may be missing
					// from getOutputLines.
					fErrorGobbler.join(ONE_SECOND);
				} catch (InterruptedException ie) {
					interrupted = true;
					String msg = String.format("%s terminated due to interrupt %s", getClass().getSimpleName(), ie);
					timeoutExceeded( msg );
				}
			} else {
                // Without waiting no exit code is read, and callers get NO_RC.
                fExitValue = NO_RC;
			}
		} catch (Throwable t) {
			// Any failure, including exec itself failing, maps to -1. The message is kept for
			// getInvocationError.
			fExitValue = INVOCATION_ERROR;
			fInvocationError = t.getMessage();

			if (fLogCommandError) {
				com.glide.util.Log.error("Error while trying to execute process " + com.glide.util.StringUtil.join(command, " "), t);
			}

		} finally {
			boolean release = fWaitFor || fExitValue == INVOCATION_ERROR;
			if (release && fOutputGobbler != null) {
				fOutputGobbler.close();
			}

			if (release && fErrorGobbler != null) {
				fErrorGobbler.close();
			}

			if( release && proc != null ) {
				// The process is destroyed when waiting (including timeout and interrupt) or on error;
				// a background command is left running.
				proc.destroy();
			}
		}
		// restore the interrupt status swallowed while waiting
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return fExitValue;
	}

	/**
	 * Timeouts and interrupts share the COMMAND_TIMEOUT error code.
	 */
	private void timeoutExceeded(String errMessage) {
		Log.warn( errMessage );
		fExitValue = EXECUTION_TIMEOUT;
		fInvocationError = errMessage;
	}

	/**
	 * execute the specified command (including a script) using the specified shell.
	 * The command is passed to the shell with /C.
	 */
	public int runWindowsCommand(String shell, String command) {
		return runWindowsCommand( shell, command, null );
	}

	public int runWindowsCommand(String shell, String command, Duration timeout) {
		String[] cmd = new String[3];
		cmd[0] = shell;
		// With /C, cmd.exe runs the string and then exits.
		cmd[1] = "/C";
		cmd[2] = command;

		fExitValue = runCommand(cmd, timeout);
		return fExitValue;
	}

	public int getExitValue() {
		return fExitValue;
	}

	/**
	 * lines are stored in an array list
	 *
	 * @return lines of output
	 */
	public ArrayList getOutputLines() {
		if (fOutputGobbler != null) {
			return fOutputGobbler.getOutputLines();
		}
		return new ArrayList();
	}

	/**
	 * get the output, concatenated
	 *
	 * @return output of command
	 */
	public String getOutput() {
		return com.glide.util.StringUtil.join(getOutputLines(), "\n");
	}

	/**
	 * @return error lines from executing command
	 */
	public ArrayList getErrorLines() {
		if (fErrorGobbler != null) {
			return fErrorGobbler.getOutputLines();
		}
		return new ArrayList();
	}

	/**
	 * @return error lines concatenated
	 */
	public String getError() {
		return com.glide.util.StringUtil.join(getErrorLines(), "\n");
	}

	/**
	 * @return invocation error
	 */
	public String getInvocationError() {
		return fInvocationError;
	}

	/**
	 * @return whether or not ProcessRunner is to wait for script to finish running
	 */
	public boolean isWaitFor() {
		return fWaitFor;
	}

	/**
	 * set whether or not ProcessRunner is to wait for script to finish running
	 *
	 * @param b if true, wait for script to finish running
	 */
	@GlideScriptable
	public void setWaitFor(boolean b) {
		fWaitFor = b;
	}

	/**
	 * set if ProcessRunner is to log command errors
	 *
	 * @param logCommandError
	 */
	public void setLogCommandError(boolean logCommandError) {
		fLogCommandError = logCommandError;
	}

	/**
	 * set whether or not to close the input of the process being launched
	 *
	 * @param closeOutputToStart
	 */
	public void setCloseOutputToStart(boolean closeOutputToStart) {
		fCloseOutputToStart = closeOutputToStart;
	}

	/**
	 * echo
	 *
	 * @param echo echo
	 */
	public void setEcho(boolean echo) {
		fEcho = echo;
	}

	/**
	 * set environment
	 *
	 * @param env environment
	 */
	public void setEnv(String[] env) {
		fEnv = env;
	}

	/**
	 * Retrieve the current environment variable PATH (if any) and append to it
	 *
	 * @param pathToAppend
	 */
	public void addToPathEnvironmentVariable(String pathToAppend) {
		if (fEnv == null) {
			populateEnv();
		}
		boolean pathFound = false;
		String pathPrefix;
		// Windows variable names ignore case, so matching is done on lowercased entries there.
		boolean caseSensitive = !System.getProperty("os.name").toLowerCase().contains("windows");

		if (caseSensitive) {
			pathPrefix = "PATH=";
		} else {
			pathPrefix = "path=";
		}

		for (int i = 0; i < fEnv.length; i++) {
			String curr = caseSensitive ? fEnv[i] : fEnv[i].toLowerCase();
			if (curr.startsWith(pathPrefix)) {
				// Only the first PATH entry is extended. On Unix, "PATH=/usr/bin" plus "/opt/x"
				// becomes "PATH=/usr/bin:/opt/x".
				fEnv[i] = fEnv[i] + System.getProperty("path.separator") + pathToAppend;
				pathFound = true;
				break;
			}
		}
		// else PATH was not set, so add it all:
		if (!pathFound) {
			// When no PATH entry exists, the array grows by one to hold a new entry.
			fEnv = Arrays.copyOf(fEnv, fEnv.length + 1);
			fEnv[fEnv.length - 1] = pathPrefix + pathToAppend;

		}
	}

	/**
	 * This method can be used to add environment variables to the envp array used
	 * to execute script. If no environment has been set yet, the parent
	 * environment is collected first, then the new environment variables are
	 * merged over it. Note that entries with an empty value are ignored, so this
	 * does NOT support overriding the environment with empty values.
	 *
	 * @param envVars new environment
	 */
	public void addEnvironmentVariable(String[] envVars) {
		if (envVars == null || envVars.length < 1) {
			return;
		}

		if (fEnv == null) {
			populateEnv();
		}

		Map<String, String> envMap = new HashMap<>();
		// first populate from "global" environment variables
		if (fEnv != null) {
			for (String ev : fEnv) {
				int index = ev.indexOf('=');
				// The split is at the first '=', so values may contain more '='. Entries like "A="
				// or "=B" are dropped.
				if (index > 0 && index < ev.length() - 1) {
					envMap.put(ev.substring(0, index), ev.substring(index + 1));
				}
			}
		}
		// then override with the "local & specific" environment variables
		for (String ev : envVars) {
			// Entries given here override inherited ones with the same name. Within envVars, the
			// last duplicate wins.
			int index = ev.indexOf('=');
			if (index > 0 && index < ev.length() - 1) {
				envMap.put(ev.substring(0, index), ev.substring(index + 1));
			}
		}

		List<String> envList = com.google.common.collect.Lists.newArrayList();
		// HashMap order is unspecified, so the original entry order is not kept.
		for (Map.Entry<String, String> entry : envMap.entrySet()) {
			envList.add(entry.getKey() + "=" + entry.getValue());
		}
		this.fEnv = envList.toArray(new String[envList.size()]);
	}

	/**
	 * Populate environment variables from the current process environment,
	 * as "name=value" entries.
	 */
	private void populateEnv() {
		List<String> env = com.google.common.collect.Lists.newArrayList();
		// This is a snapshot; later changes to the process environment are not reflected.
		Iterator<Map.Entry<String, String>> iterator = System.getenv().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> item = iterator.next();
			env.add(item.getKey() + "=" + item.getValue());
		}
		this.fEnv = env.toArray(new String[env.size()]);
	}

	protected String getThreadName(String[] command) {
		return com.glide.util.StringUtil.join(command, " ");
	}

	public void setDebug(boolean debug) {
		fDebug = debug;
		// Debug mode also turns on echo for both streams.
		setEcho(debug);
	}

	protected void debug(String msg) {
		if (!fDebug) {
			return;
		}
		com.glide.util.Log.info("DEBUG: " + msg);
	}
}
