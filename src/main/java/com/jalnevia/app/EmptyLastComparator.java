/*
 * Orders playlist sources so that those whose url MainActivity.isPreferredSource accepts come
 * before the rest. Each side maps to 0 if preferred and 1 if not, a null source counts as an empty
 * url, and the difference is the result: a preferred first against a non-preferred second gives 0
 * - 1 = -1.
 */
package com.jalnevia.app;

import java.util.Comparator;

public final class EmptyLastComparator implements Comparator {
    public final MainActivity activity;

    public EmptyLastComparator(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        PlaylistSourceParser.PlaylistSource first = (PlaylistSourceParser.PlaylistSource) obj;
        PlaylistSourceParser.PlaylistSource second = (PlaylistSourceParser.PlaylistSource) obj2;
        String str = MainActivity.TAG;
        String str3 = "";
        String url = first == null ? str3 : first.url;
        int i = (!MainActivity.isPreferredSource(url) ? 1 : 0)
                - (!MainActivity.isPreferredSource(second != null ? second.url : str3) ? 1 : 0);
        return i == 0 ? 0 : i;
    }
}
