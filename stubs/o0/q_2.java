// Stand-in for Media3's ExtractorOutput, under its R8 name o0.q_2: where an extractor declares its
// tracks (n track(id, type)), says that all are declared (f endTracks) and gives its seek map
// (v seekMap).
package o0;

public interface q_2 {
    void f();

    n0_2 n(int id, int type);

    void v(g0_2 seekMap);
}
