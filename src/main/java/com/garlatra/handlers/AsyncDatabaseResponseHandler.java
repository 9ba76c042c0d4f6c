package com.garlatra.handlers;

/**
 * Told on the main thread whether a language database was downloaded or changed.
 */
public interface AsyncDatabaseResponseHandler {

	void onSuccess();

	/**
	 * ex says what went wrong; whatever was installed before is kept.
	 */
	void onFailure(Exception ex);
}
