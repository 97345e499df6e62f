package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.File;

/**
 * Class ShellCommand - This is a basic utility functionality
 * that provides methods to run a shell command on the OS and
 * captures all output streams ( for example, stdout and stderr
 * are processed ).
 * 
 */
public class ShellCommand {
	ProcessRunner fProcessRunner = new ProcessRunner();

	boolean fWaitFor = true;
	
	boolean fQuiet;

	public String runCommandCwd(String command, String cwd) {
		File cwdFile = null;
		if ((cwd != null) && !"undefined".equals(cwd)) {
			cwdFile = new File(cwd);
		}
		String resultStr = "";
		
		if (cwdFile != null ) {
			log("about to run shell command: " + command + ", in working directory " + cwd);
		}
		else {
			log("about to run shell command: " + command );
		}
		
		fProcessRunner.setWaitFor(fWaitFor);
		
		int ret = fProcessRunner.runCommand(cwdFile, command);
		if (ret != 0) {
			String ol = getErrorLines();
			resultStr = "Error: " + String.valueOf(ret) + ", " + ol;
		} else {
			resultStr = getOutputLines();
		}

		return resultStr;
		
	}
	
	public void log(String str) {
		if (fQuiet)
			return;
		Log.info(str);
	} // log

	@GlideScriptable
	public String runCommand(String command) {
		return runCommandCwd(command, null);
	}

	public String getOutputLines() {
		return StringUtil.arrayListToLines(fProcessRunner.getOutputLines());
	}

	public String getErrorLines() {
		return StringUtil.arrayListToLines(fProcessRunner.getErrorLines());
	}

	public String getClassName() {
		return "ShellAdaptor";
	}

	public boolean isWaitFor() {
		return fWaitFor;
	}

	public void setWaitFor(boolean waitFor) {
		this.fWaitFor = waitFor;
	}

	public void setQuiet(boolean b) {
		fQuiet = b;
	} // setQuiet
}
