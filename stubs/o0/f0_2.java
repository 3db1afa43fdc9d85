// Stand-in for Media3's PositionHolder, under its R8 name o0.f0_2: where an extractor that answers
// RESULT_SEEK wants the input to continue from.
package o0;

public final class f0_2 {
    public long position;
}
