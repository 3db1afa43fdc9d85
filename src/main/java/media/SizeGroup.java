package media;

/**
 * Stand-in for Media3's TrackGroup as the track selector's size filter reads it: the group's
 * formats (items) and how many there are (count).
 */
public final class SizeGroup {
    public final int count;
    public final Size[] items;

    public SizeGroup(Size... items) {
        this.items = items.clone();
        this.count = this.items.length;
    }
}
