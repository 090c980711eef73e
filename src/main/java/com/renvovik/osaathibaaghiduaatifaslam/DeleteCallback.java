package com.renvovik.osaathibaaghiduaatifaslam;

/**
 * Receives the result of a DeleteFileTask on the main thread.
 */
public interface DeleteCallback
{
	void onResult(boolean deleted);
}
