/*
 * Reports that collections in the source data do not line up with the target path. The path-based
 * constructors keep the source path, target path and original cause, which the getters and the
 * overridden getCause return. The wrapping constructor re-labels an inner instance with a new
 * source path while keeping its target path and root cause. Instances built only from a message or
 * cause return null from both path getters.
 */
package com.glide.transform.transformer.exceptions;

public class MismatchedCardinalityException extends TransformerException {
	private static final long serialVersionUID = 1L;
	
	private String fSourcePath;
	private String fTargetPath;
	private Throwable fOriginThrowable;

	public MismatchedCardinalityException(String message) {
		super(message);
	}

	public MismatchedCardinalityException(Throwable cause) {
		super(cause);
	}
	
	public MismatchedCardinalityException(String sourcePath, MismatchedCardinalityException cause) {
		// Takes the inner exception's target path and its own cause, not the inner exception
		// itself, so getCause on the result still reaches the original failure rather than another
		// layer of this type.
		this(sourcePath, cause.getTargetPath(), cause.getCause());
		fSourcePath = sourcePath;
	}

	public MismatchedCardinalityException(String sourcePath, String targetPath, Throwable cause) {
		this("Mismatched cardinality between elements along source path '" + sourcePath + "' and associated target path '" + targetPath + "'; " +
				"this is likely caused by either the occurrence of unexpected collection(s) or the absence of expected collection(s) in the source data; " +
				"check target path against source data along the path '"+ sourcePath +"'", cause);
		fSourcePath = sourcePath;
		fTargetPath = targetPath;
		// Kept separately so getCause can return it through the override.
		fOriginThrowable = cause;
	}

	public MismatchedCardinalityException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getSourcePath() {
		return fSourcePath;
	}

	public String getTargetPath() {
		return fTargetPath;
	}

	/**
	 * Returns the cause stored by the three-argument constructors, or otherwise the cause
	 * passed to the superclass.
	 */
	@Override
	public Throwable getCause() {
		return fOriginThrowable != null ? fOriginThrowable : super.getCause();
	}
}
