package com.renvovik.osaathibaaghiduaatifaslam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() in the background, then reports to its callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
