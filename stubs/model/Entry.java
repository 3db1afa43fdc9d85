// Stand-in for Media3's playlist entry (ExoPlayer), called members only: the item it holds.
package model;

public final class Entry {
    public final Object value;

    public Entry(Object value) {
        this.value = value;
    }
}
