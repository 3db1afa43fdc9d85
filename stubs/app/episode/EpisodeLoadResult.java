// Stand-in for Media3's ProgressiveMediaPeriod (ExoPlayer), called members only.
// headers is its ICY_METADATA_HEADERS (asks a stream server to interleave ICY metadata); TaskRunnable
// kind 7 reads it only to initialise the class, then runs the period's posted load step. The step
// is the period's own work, so the stand-in is the interface it implements.
package app.episode;

import java.util.Collections;
import java.util.Map;

public interface EpisodeLoadResult {
    Map<String, String> headers = Collections.singletonMap("Icy-MetaData", "1");

    void load();
}
