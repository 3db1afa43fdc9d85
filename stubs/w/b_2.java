// Stand-in for the decoder and sink events of Media3's renderer listeners, under the R8 name w.b_2:
// b audio sink error, c audio codec error, d video codec error, i video decoder initialized,
// j audio decoder initialized.
package w;

public interface b_2 {
    void b(Exception audioSinkError);

    void c(Exception audioCodecError);

    void d(Exception videoCodecError);

    void i(String decoderName, long initializationDurationMs);

    void j(String decoderName, long initializationDurationMs);
}
