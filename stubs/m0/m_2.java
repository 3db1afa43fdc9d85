// Stand-in for Media3's VideoFrameMetadataListener, under its R8 name m0.m_2 (method d): told of
// each video frame as it is released for display.
package m0;

import android.media.MediaFormat;

import m.k_2;

public interface m_2 {
    void d(long presentationTimeUs, long releaseTimeNs, k_2 format, MediaFormat mediaFormat);
}
