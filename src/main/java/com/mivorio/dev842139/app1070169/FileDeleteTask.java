/*
 * Each path passed to execute is deleted in turn on a worker thread. One failure sets the result
 * to false without stopping the loop, and the listener gets that combined result on the main
 * thread.
 */
package com.mivorio.dev842139.app1070169;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // With no paths the result stays true.
        boolean success = true;
        for (String path : paths)
        {
            if (!new File(path).delete())
            {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onResult(success);
    }
}
