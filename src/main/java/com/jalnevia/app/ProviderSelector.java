package com.jalnevia.app;

import remote.RemoteSource;
import selector.SourceSelector;
import source.FallbackSource;
import source.Source;

/** Types 1 and 2 use the first factory, all other types the second. */
public final class ProviderSelector implements SourceSelector {
    public final Source.Factory tencentFactory, fallbackFactory;

    public ProviderSelector(RemoteSource.Factory qq, FallbackSource.Factory kugou) {
        tencentFactory = qq;
        fallbackFactory = kugou;
    }

    /**
     * Each call creates a new source; 0, negative and any other value go to fallbackFactory.
     */
    @Override public final Source create(int selected) {
        return (selected == 1 || selected == 2 ? tencentFactory : fallbackFactory).create();
    }
}
