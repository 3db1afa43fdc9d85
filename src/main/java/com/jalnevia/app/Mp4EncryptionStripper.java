/*
 * Passes each extractor call to delegate. Only f wraps its input first, in StsdRewritingInput.
 * That wrapper waits for a read that completes a whole stsd box and checks every sample entry:
 * each must be AVC, HEVC or plain audio, end in a config box, then an 8-byte free box, then a zero
 * header with 92 bytes left, and contain no encryption box codes. Only when all entries pass are
 * those zero headers rewritten as 92-byte free boxes. A failed check anywhere leaves the bytes
 * exactly as read.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Wraps the MP4 extractor and turns zero-size padding boxes inside sample descriptions into "free" boxes.
 */
public final class Mp4EncryptionStripper implements o0.o_2 {
    public static final ai.onnxruntime.providers.a_2 sharedHelper = new ai.onnxruntime.providers.a_2();
    public final i1.i_2 delegate = new i1.i_2();

    @Override
    public void b(o0.q_2 output) {
        delegate.b(output);
    }

    @Override
    public boolean e(o0.p_2 input) throws IOException {
        return delegate.e(input);
    }

    @Override
    public int f(o0.p_2 input, o0.f0_2 seekPosition) throws IOException {
        // e and the other calls receive their arguments unchanged.
        return delegate.f(new StsdRewritingInput(input), seekPosition);
    }

    @Override
    public void c(long timeUs, long positionUs) {
        delegate.c(timeUs, positionUs);
    }

    @Override
    public void release() {
        delegate.release();
    }

    public static final class StsdRewritingInput extends o0.x_2 {
        public StsdRewritingInput(o0.p_2 input) { super(input); }

        @Override
        public void readFully(byte[] target, int offset, int length) throws IOException {
            super.readFully(target, offset, length);
            // Acts only when the read fills target from index 8 to its end. In that case the array
            // holds a whole box, with its 8-byte header already in the first bytes.
            if (offset != 8 || offset + length != target.length) return;
            int declaredSize = target.length;
            // Boxes under 16 bytes cannot hold an entry count, and boxes over 1 MiB are left
            // alone.
            if (declaredSize < 16 || declaredSize > 1048576) return;
            long boxSize = readUint32(0, target);
            if (boxSize != target.length || !hasFourCcAt(4, "stsd", target)) return;
            // The entry count follows the 8-byte header and 4 bytes of version and flags, and
            // entries start at offset 16. Counts outside 1 to 64 stop processing.
            long entryCount = readUint32(12, target);
            if (entryCount < 1L || entryCount > 64L) return;
            int position = 16;
            ArrayList<Integer> targets = new ArrayList<>();
            for (int entry = 0; entry < entryCount; entry++) {
                // Each entry needs room for its own 8-byte header and must fit in what is left of
                // the box.
                if (position > target.length - 8) return;
                long entrySize = readUint32(position, target);
                if (entrySize < 8L || entrySize > target.length - position) return;
                int child = position + 8;
                int end = position + (int) entrySize;
                if (hasFourCcAt(position + 4, "hvc1", target) || hasFourCcAt(position + 4, "hev1", target)) {
                    // Skips the 78 bytes of fixed visual sample-entry fields that follow the entry
                    // header, to reach the child boxes.
                    child += 78;
                    boolean hasVideoConfig = false, hasTerminator = false, encryptionInData = false;
                    while (child < end) {
                        int remaining = end - child;
                        if (remaining < 8) return;
                        long childSize = readUint32(child, target);
                        // A header whose size and type are both zero is the only thing rewritten.
                        // It must come after a config box and an 8-byte free box, and sit exactly
                        // 92 bytes before the entry end so that the 92-byte free box written later
                        // ends there. For example, with end 200 the header must be at 108.
                        if (childSize == 0L && readUint32(child + 4, target) == 0L) {
                            if (!hasVideoConfig || !hasTerminator || remaining != 92) return;
                            // Every byte offset of the trailing bytes is scanned, not just box
                            // boundaries, so an encryption code anywhere in the padding blocks the
                            // rewrite.
                            for (int scan = child; scan <= end - 4; scan++) encryptionInData |= isEncryptionBox(scan, target);
                            if (encryptionInData) return;
                            targets.add(child);
                            child = end;
                            break;
                        }
                        if (childSize < 8L || childSize > remaining) return;
                        // Any child box with an encryption type aborts the whole rewrite.
                        if (isEncryptionBox(child + 4, target)) return;
                        if (hasFourCcAt(child + 4, "hvcC", target)) {
                            // An hvcC shorter than 31 bytes stops processing.
                            if (childSize < 31L) return;
                            hasVideoConfig = true;
                        }
                        // Reassigned for every child, so it is true only when the child just
                        // before the zero header was an 8-byte free box.
                        hasTerminator = childSize == 8L && hasFourCcAt(child + 4, "free", target);
                        child += (int) childSize;
                    }
                } else if (hasFourCcAt(position + 4, "avc1", target) || hasFourCcAt(position + 4, "avc3", target)) {
                    child += 78;
                    boolean hasVideoConfig = false, hasTerminator = false;
                    while (child < end) {
                        int remaining = end - child;
                        if (remaining < 8) return;
                        long childSize = readUint32(child, target);
                        if (childSize == 0L && readUint32(child + 4, target) == 0L) {
                            boolean encryptionInData = false;
                            if (!hasVideoConfig || !hasTerminator || remaining != 92) return;
                            for (int scan = child; scan <= end - 4; scan++) encryptionInData |= isEncryptionBox(scan, target);
                            if (encryptionInData) return;
                            targets.add(child);
                            child = end;
                            break;
                        }
                        if (childSize < 8L || childSize > remaining) return;
                        if (isEncryptionBox(child + 4, target)) return;
                        if (hasFourCcAt(child + 4, "avcC", target)) {
                            if (childSize < 15L) return;
                            hasVideoConfig = true;
                        }
                        hasTerminator = childSize == 8L && hasFourCcAt(child + 4, "free", target);
                        child += (int) childSize;
                    }
                } else if (hasFourCcAt(position + 4, "mp4a", target) && entrySize >= 36L
                        && target[position + 16] == 0 && target[position + 17] == 0) {
                    child += 28;
                    boolean hasAudioConfig = false, hasTerminator = false, encryptionInData = false;
                    while (child < end) {
                        int remaining = end - child;
                        if (remaining < 8) return;
                        long childSize = readUint32(child, target);
                        if (childSize == 0L && readUint32(child + 4, target) == 0L) {
                            if (!hasAudioConfig || !hasTerminator || remaining != 92) return;
                            for (int scan = child; scan <= end - 4; scan++) encryptionInData |= isEncryptionBox(scan, target);
                            if (encryptionInData) return;
                            targets.add(child);
                            child = end;
                            break;
                        }
                        if (childSize < 8L || childSize > remaining) return;
                        if (isEncryptionBox(child + 4, target)) return;
                        if (hasFourCcAt(child + 4, "esds", target)) {
                            if (childSize < 12L) return;
                            hasAudioConfig = true;
                        }
                        hasTerminator = childSize == 8L && hasFourCcAt(child + 4, "free", target);
                        child += (int) childSize;
                    }
                } else {
                    return;
                }
                // The children must end exactly at the entry boundary, or nothing is changed.
                if (child != end) return;
                position = end;
            }
            // Writes happen only after every entry has passed, so a box is never partly rewritten.
            // A box with no zero header found stays as read.
            if (position != target.length || targets.isEmpty()) return;
            // Rewrite each zero-size header as a 92-byte "free" box.
            for (Integer index : targets) {
                target[index] = 0;
                target[index + 1] = 0;
                target[index + 2] = 0;
                target[index + 3] = 92;
                target[index + 4] = 'f';
                target[index + 5] = 'r';
                target[index + 6] = 'e';
                target[index + 7] = 'e';
            }
        }
    }

    /**
     * An out-of-range offset returns false instead of throwing, so callers can probe near the end
     * of the array. Bytes are compared as unsigned values against the characters of the string.
     */
    public static boolean hasFourCcAt(int offset, String type, byte[] data) {
        if (offset < 0 || offset > data.length - 4) return false;
        for (int index = 0; index < 4; index++) if ((data[offset + index] & 0xff) != type.charAt(index)) return false;
        return true;
    }

    /**
     * Big-endian unsigned read; for example, bytes 00 00 01 5C give 348. The caller must make sure
     * four bytes exist at offset.
     */
    public static long readUint32(int offset, byte[] data) {
        return ((long) (data[offset] & 0xff) << 24) | ((long) (data[offset + 1] & 0xff) << 16)
                | ((long) (data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Matches any one of five encryption-related box types, only at exactly this offset.
     */
    public static boolean isEncryptionBox(int offset, byte[] data) {
        return hasFourCcAt(offset, "sinf", data) || hasFourCcAt(offset, "tenc", data)
                || hasFourCcAt(offset, "pssh", data) || hasFourCcAt(offset, "encv", data)
                || hasFourCcAt(offset, "enca", data);
    }
}
