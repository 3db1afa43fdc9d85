/*
 * Orders SongInfo entries by how well they match the stored resolution. Songs with a positive
 * matchRank come first, lower rank first; the rest follow. Ties fall back to sortIndex.
 */
package com.jalnevia.app;

public final class ResolutionComparator implements java.util.Comparator {
    public final int resolution;

    public ResolutionComparator(int resolution) {
        this.resolution = resolution;
    }

    @Override
    public final int compare(java.lang.Object objectA, java.lang.Object objectB) {
        MainActivity.SongInfo songA = (MainActivity.SongInfo) objectA;
        MainActivity.SongInfo songB = (MainActivity.SongInfo) objectB;
        int resolution = this.resolution;
        int rankA = MainActivity.ApiClient.matchRank(resolution, songA);
        int rankB = MainActivity.ApiClient.matchRank(resolution, songB);
        // Both ranks positive and different: the lower rank sorts first, so ranks 1 and 3 put A
        // before B.
        if (rankA > 0 && rankB > 0 && rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        // A positive rank always sorts before a rank of zero or less.
        if (rankA > 0 && rankB <= 0) {
            return -1;
        }
        if (rankA <= 0 && rankB > 0) {
            return 1;
        }
        // When ranks do not decide the order, a null song counts as sortIndex 0.
        int aScore = songA == null ? 0 : songA.sortIndex;
        int bScore = songB == null ? 0 : songB.sortIndex;
        if (aScore == bScore) {
            return 0;
        }
        return aScore < bScore ? -1 : 1;
    }
}
