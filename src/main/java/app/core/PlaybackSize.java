/*
 * Immutable width and height pair, where -1 in either field means unspecified; UNSPECIFIED holds
 * -1 in both, and equality and hashing use both fields.
 */
package app.core;

import util.memoize.Assertions;

public final class PlaybackSize {
  public static final PlaybackSize UNSPECIFIED = new PlaybackSize(-1, -1);

  public final int width;
  public final int height;

  static {
    new PlaybackSize(0, 0);
    PlayerUtil.keyForField(0);
    PlayerUtil.keyForField(1);
  }

  public PlaybackSize(int width, int height) {
    // Each dimension must be -1 or non-negative; -2 or below fails the check.
    Assertions.checkArgument((width == -1 || width >= 0) && (height == -1 || height >= 0));
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (this == o) {
      return true;
    }
    if (o instanceof PlaybackSize) {
      PlaybackSize other = (PlaybackSize) o;
      return width == other.width && height == other.height;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Rotates width by 16 bits before the XOR, so swapping width and height usually gives
    // different hashes.
    return height ^ (((width << 16) | (width >>> 16)));
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
