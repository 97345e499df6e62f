package org.mozilla.javascript;

/**
 * Stand-in for the engine's wrapper of an error raised by an interpreted script: it carries the
 * script's source name and line, and the error as its cause.
 */
public class InterpretedScriptException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String fSourceFile;
	private final int fSourceLine;

	public InterpretedScriptException(String sourceFile, int sourceLine, Throwable cause) {
		super(sourceFile + "#" + sourceLine, cause);
		fSourceFile = sourceFile;
		fSourceLine = sourceLine;
	}

	public String getSourceFile() {
		return fSourceFile;
	}

	public int getSourceLine() {
		return fSourceLine;
	}
}
