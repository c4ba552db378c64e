package com.mivorio.dev842139.app1070169;

import android.os.AsyncTask;

/**
 * Loads the metadata of one source (P) into a result (R) off the main thread and hands it to a
 * callback on the main thread. A callback that reports itself cancelled receives nothing.
 */
public abstract class MetadataLoader<P, R> extends AsyncTask<P, Void, R> {

    public interface MetadataLoaderCallback<T> {
        boolean isCancelled();

        void onMetadataLoaded(T metadata);

        void onMetadataNotLoaded(MetadataLoadError error);
    }

    private final MetadataLoaderCallback<R> callback;
    private MetadataLoadError error;

    protected MetadataLoader(MetadataLoaderCallback<R> callback) {
        this.callback = callback;
    }

    protected abstract R load(P source) throws MetadataLoadError;

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        try {
            return load(sources[0]);
        }
        catch (MetadataLoadError e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (callback == null || callback.isCancelled()) {
            return;
        }
        if (error != null) {
            callback.onMetadataNotLoaded(error);
        }
        else {
            callback.onMetadataLoaded(result);
        }
    }
}
