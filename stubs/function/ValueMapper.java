// Stand-in for Media3's value-mapping callback (ExoPlayer), called members only: the type
// ai.onnxruntime.providers.a_2 is handed over as; no member of it is called in this app.
package function;

public interface ValueMapper {
}
