package util.memoize;

/** A function from one value to another, as Guava's Function. */
public interface Function2<F, T> {
    T apply(F input);
}
