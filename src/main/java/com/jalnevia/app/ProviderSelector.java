/*
 * Picks which of two source factories builds the data source for a selected provider type.
 */
package com.jalnevia.app;

import cache.CacheFactory;
import selector.SourceSelector;
import source.Upstream;
import source.Source;

/** Types 1 and 2 use the first factory, all other types the second. */
public final class ProviderSelector implements SourceSelector {
    public final Source.Factory tencentFactory, fallbackFactory;

    public ProviderSelector(CacheFactory.Builder qq, Upstream.DataSourceFactory kugou) {
        tencentFactory = qq;
        fallbackFactory = kugou;
    }

    @Override public final Source create(int selected) {
        // The chosen factory's create() is called on every request; for example, type 3 goes to
        // the second factory.
        return (selected == 1 || selected == 2 ? tencentFactory : fallbackFactory).create();
    }
}
