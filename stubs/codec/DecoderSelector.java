// Stand-in for Media3's MediaCodecSelector: picks, in order of preference, the decoders a renderer
// may use for a MIME type.
package codec;

import java.util.List;

public interface DecoderSelector {
    DecoderSelector DEFAULT = DecoderLookup::getDecoders;

    List<TrackInfo> selectDecoders(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws DecoderLookup.QueryException;
}
