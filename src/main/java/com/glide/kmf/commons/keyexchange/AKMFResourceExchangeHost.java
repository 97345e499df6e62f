package com.glide.kmf.commons.keyexchange;

import java.util.Objects;

/**
 * Abstract base class of all the classes running on the key-source instance,
 * which have access to modules and keys,
 * and process the key exchange request.
 * Like AKMFResourceExchangeRequestProcessor,
 *       KMFResourceExchangeRequestCreator,
 *       KMFModuleKeyExporter,  etc.
 *
 * The class has 3 main facilities:
 *     - fCurrentUser represents the user sys-id
 *     - fStatusTracker keeps track of the exchange status
 *     - fErrorHandler keeps track of exceptions and errors
 *
 * These facilities allow sub-classes to generate proper error-log record
 * in a tracking table and update the status of the key-exchange request
 * in the tracking table.
 */
public abstract class AKMFResourceExchangeHost {
	/**
	 * Keeps track of the key-exchange request.
	 */
	protected IResourceExchangeTrackable fStatusTracker;

	/**
	 * keeps track of the exceptions during the key-exchange processing.
	 */
	protected KMFResourceExchangeErrorHandler fErrorHandler;


	/**
	 * Construct the object and setup the tracking-table accessor fStatusTracker.
	 * Also, a default fErrorHandler is created.
	 * @param userSysId, the sys-id of the current user.
	 * @param tracker, controls the access to the key-exchange tracking table.
	 */
	public AKMFResourceExchangeHost(String userSysId, IResourceExchangeTrackable tracker) {
		// Both arguments are checked before any field is set, so a null aborts construction with a
		// NullPointerException and no half-built host exists.
		Objects.requireNonNull(userSysId);
		Objects.requireNonNull(tracker);

		// The "unknown" initializer of fCurrentUser runs before this constructor body even though
		// it is declared further down, so this assignment always replaces it.
		fCurrentUser = userSysId;
		fStatusTracker = tracker;
		// Each host starts with its own handler, and setErrorHandler can replace it afterwards.
		fErrorHandler = new KMFResourceExchangeErrorHandler();
	}


	/**
	 * Allow sub-classes to plug a customized fErrorHandler
	 * @param errorHandler is used to handle exceptions during the key exchange processing.
	 * @return a reference of this object, which can be chained with other method calls.
	 */
	public AKMFResourceExchangeHost setErrorHandler(KMFResourceExchangeErrorHandler errorHandler) {
		fErrorHandler = errorHandler;
		return this;
	}

	/**
	 *  The current user of running the code.
	 *  The user could be from the local instance or from remote instance.
	 */
	private String fCurrentUser = "unknown";

	/**
	 * Set the user info before the method of registering the
	 * key-exchange request is conducted.
	 * @param userSysId is the user to work with the keys.
	 * @return a reference of this object, which can be chained with other method calls.
	 */
	public AKMFResourceExchangeHost setCurrentUser(String userSysId) {
		// Unlike the constructor, this setter accepts null or empty values as given.
		fCurrentUser = userSysId;
		return this;
	}

	/**
	 * @return User sys_id.
	 */
	public String getCurrentUser() {
		return fCurrentUser;
	}


	/**
	 * @return the object for tracking status updates to the requests.
	 */
	public IResourceExchangeTrackable getStatusTracker() {
		return fStatusTracker;
	}


	/**
	 * Retrieve the error handler
	 * @return a reference to fErrorHandler, typically invoked to log errors or report exceptions.
	 */
	public KMFResourceExchangeErrorHandler getErrorHandler() {
		return fErrorHandler;
	}
}
