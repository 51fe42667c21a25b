package com.landicorp.android.eptapi.service;

/**
 * What an app's binder may ask of its client session.
 */
public interface ApplicationController {
	/**
	 * Ends the session: listeners detached, device instances dropped, logged out.
	 */
	void quitApp();

	/**
	 * Marks the current thread as serving a call from the given remote process.
	 */
	void setIPCInvokePid(int remotePid);

	/**
	 * Undoes setIPCInvokePid for the current thread once the remote call has been served.
	 */
	void clearIPCInvokePid();
}
