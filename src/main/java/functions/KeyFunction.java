package functions;

import java.io.File;
import java.util.function.Function;

/**
 * Sort keys for Comparator.comparing, by kind: 1 orders files by name (the local bookshelf, whose
 * file names never change, so its order stays the same from one listing to the next).
 */
public final class KeyFunction implements Function<Object, String> {
    public final int kind;

    public KeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final String apply(Object value) {
        switch (kind) {
            case 1:
                return ((File) value).getName();
            default:
                throw new IllegalStateException("KeyFunction kind " + kind);
        }
    }
}
