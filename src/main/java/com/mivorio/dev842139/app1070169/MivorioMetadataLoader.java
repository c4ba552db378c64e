package com.mivorio.dev842139.app1070169;

/**
 * Holder of the callback base that the screens extend anonymously.
 */
public final class MivorioMetadataLoader {

    private MivorioMetadataLoader() {
    }

    /**
     * A callback that never asks to be cancelled unless it overrides isCancelled; cancelling the
     * task itself still stops delivery.
     */
    public abstract static class MivorioMetadataLoaderCallback<T> implements MetadataLoader.MetadataLoaderCallback<T> {
        @Override
        public boolean isCancelled() {
            return false;
        }
    }
}
