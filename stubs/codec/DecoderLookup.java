// Stand-in for Media3's MediaCodecUtil: the device's decoders for a MIME type, from the platform's
// MediaCodecList in the platform's order, kept per (MIME type, secure, tunneling) once asked.
package codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import m.k_2;

public final class DecoderLookup {
    // The codec list does not change while the app runs, so each query is answered once.
    public static final HashMap<CacheKey, List<TrackInfo>> decoderCache = new HashMap<>();

    public static final class CacheKey {
        public final String mimeType;
        public final boolean secure;
        public final boolean tunneling;

        public CacheKey(String mimeType, boolean secure, boolean tunneling) {
            this.mimeType = mimeType;
            this.secure = secure;
            this.tunneling = tunneling;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) o;
            return mimeType.equals(other.mimeType) && secure == other.secure && tunneling == other.tunneling;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mimeType, secure, tunneling);
        }
    }

    /** Media3's ScoreProvider: ranks one decoder (a TrackInfo); a higher score sorts first. */
    public interface ScoreFunction {
        int matches(Object item);
    }

    /**
     * Media3's getAlternativeCodecMimeType: the MIME type of a decoder that can also play the
     * format. E-AC-3 JOC plays on an E-AC-3 decoder. Dolby Vision's base layer depends on the
     * profile in the format's codecs string, which the stand-in Format does not carry, so like
     * Media3 with an unknown profile it gives null; every other type has none either.
     */
    public static String alternateMimeType(k_2 format) {
        if ("audio/eac3-joc".equals(format.q)) return "audio/eac3";
        return null;
    }

    public static final class QueryException extends Exception {
        public QueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    public static synchronized List<TrackInfo> getDecoders(String mimeType, boolean secure, boolean tunneling) throws QueryException {
        if (mimeType == null) return Collections.emptyList();
        CacheKey key = new CacheKey(mimeType, secure, tunneling);
        List<TrackInfo> cached = decoderCache.get(key);
        if (cached != null) return cached;
        ArrayList<TrackInfo> decoders = new ArrayList<>();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder() || info.isAlias()) continue;
                String supported = null;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) supported = type;
                }
                if (supported == null) continue;
                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(supported);
                boolean secureSupported = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                boolean secureRequired = capabilities.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                boolean tunnelingSupported = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
                boolean tunnelingRequired = capabilities.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
                // A decoder must offer what is asked and must not insist on what is not.
                if ((secure && !secureSupported) || (!secure && secureRequired)) continue;
                if ((tunneling && !tunnelingSupported) || (!tunneling && tunnelingRequired)) continue;
                String name = info.getName();
                decoders.add(new TrackInfo(name, mimeType, info.isHardwareAccelerated(),
                        info.isSoftwareOnly() || isSoftwareName(name), info.isVendor(), secureSupported, tunnelingSupported));
            }
        } catch (RuntimeException e) {
            throw new QueryException(e);
        }
        List<TrackInfo> result = Collections.unmodifiableList(decoders);
        decoderCache.put(key, result);
        return result;
    }

    public static boolean isSoftwareName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.startsWith("omx.sec.")
                && lower.contains(".sw.");
    }
}
