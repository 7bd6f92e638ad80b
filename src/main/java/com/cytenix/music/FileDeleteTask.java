/*
 * Deletes a file on an AsyncTask worker thread and hands the result to a callback on the main
 * thread.
 */
package com.cytenix.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then reports on the main
 * thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// False when the file does not exist or could not be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleteResult(success);
	}
}
