package com.ibm.team.repository.migration;

/* Stand-in for the Jazz framework's ItemWriteAccessController (host absent): a per-thread "writes allowed" flag. */
public class ItemWriteAccessController {
	private static final ThreadLocal<Boolean> ALLOWED = new ThreadLocal<Boolean>();

	/** Allows writes on this thread and returns the previous value. */
	public static Boolean setCurrentThreadAllowedAccess() {
		Boolean previous = ALLOWED.get();
		ALLOWED.set(Boolean.TRUE);
		return previous;
	}

	public static void resetCurrentThreadAllowedAccess(Boolean previous) {
		if (previous == null)
			ALLOWED.remove();
		else
			ALLOWED.set(previous);
	}
}
