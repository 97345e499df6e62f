package com.glide.caller;

/**
 * Caller tracking: hands out callers that record, on the running thread, the name of the source
 * a call is made for. Tracking is on when the system property glide.caller.tracking is true.
 */
public final class CallerProvider {

	private static final ThreadLocal<String> fCurrent = new ThreadLocal<>();

	private CallerProvider() {
	}

	public static boolean enabled() {
		return Boolean.getBoolean("glide.caller.tracking");
	}

	public static <T> ICaller<T> caller(String name) {
		return new ICaller<T>() {
			@Override
			public <E extends Throwable> T call(ICallable<T, E> callable) throws E {
				String previous = fCurrent.get();
				fCurrent.set(name);
				try {
					return callable.call();
				} finally {
					fCurrent.set(previous);
				}
			}
		};
	}

	/**
	 * The name of the caller whose call is running on this thread, or null.
	 */
	public static String current() {
		return fCurrent.get();
	}
}
