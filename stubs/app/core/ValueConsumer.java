// Stand-in for Media3's Consumer (ExoPlayer), called members only.
package app.core;

public interface ValueConsumer<T> {
    void accept(T value);
}
