package util.memoize;

/**
 * A supplier of values of one type, as Guava's Supplier but named supply() so that it does not
 * clash with the other get() methods of the classes that implement it.
 */
public interface Supplier2<T> {
    T supply();
}
