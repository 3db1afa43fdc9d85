// Stand-in for Media3's CeaUtil (ExoPlayer), called members only.
// Reads the SEI messages of one H.264/H.265 access unit and hands the CEA-608/708 caption bytes
// (cc_data) they carry to every caption output, as one key-frame sample at the access unit's time.
package extractor;

import app.core.ParsableByteArray;

public final class CaptionUtil {
    // SEI payload type user_data_registered_itu_t_t35, and the ATSC / DirecTV caption markers
    private static final int PAYLOAD_TYPE_CC = 4;
    private static final int COUNTRY_CODE = 0xB5;
    private static final int PROVIDER_CODE_ATSC = 0x31;
    private static final int PROVIDER_CODE_DIRECTV = 0x2F;
    private static final int USER_ID_GA94 = 0x47413934;
    private static final int USER_DATA_TYPE_CODE_MPEG_CC = 0x3;
    // C.TIME_UNSET and C.BUFFER_FLAG_KEY_FRAME
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int FLAG_KEY_FRAME = 1;

    /** Media3's TrackOutput as a caption track uses it: sample bytes, then the sample's time. */
    public interface Output {
        /** Takes the next length bytes of data. */
        void sampleData(ParsableByteArray data, int length);

        /** Ends the sample of size bytes written last. */
        void sampleMetadata(long timeUs, int flags, int size);
    }

    private CaptionUtil() {
    }

    /** data holds SEI messages (no NAL header, no emulation-prevention bytes). */
    public static void consume(long timeUs, ParsableByteArray data, Output[] outputs) {
        while (data.bytesLeft() > 1) {
            final int payloadType = readNon255TerminatedValue(data);
            final int payloadSize = readNon255TerminatedValue(data);
            int next = data.position + payloadSize;
            if (payloadSize == -1 || payloadSize > data.bytesLeft()) {
                // malformed: the rest of the unit is skipped
                next = data.limit;
            } else if (payloadType == PAYLOAD_TYPE_CC && payloadSize >= 8) {
                final int countryCode = data.readUnsignedByte();
                final int providerCode = data.readUnsignedShort();
                int userIdentifier = 0;
                if (providerCode == PROVIDER_CODE_ATSC) {
                    userIdentifier = data.readInt();
                }
                final int userDataTypeCode = data.readUnsignedByte();
                if (providerCode == PROVIDER_CODE_DIRECTV) {
                    data.skipBytes(1); // user_data_length
                }
                boolean caption = countryCode == COUNTRY_CODE
                        && (providerCode == PROVIDER_CODE_ATSC || providerCode == PROVIDER_CODE_DIRECTV)
                        && userDataTypeCode == USER_DATA_TYPE_CODE_MPEG_CC;
                if (providerCode == PROVIDER_CODE_ATSC) {
                    caption &= userIdentifier == USER_ID_GA94;
                }
                if (caption) {
                    consumeCcData(timeUs, data, outputs);
                }
            }
            data.position = next;
        }
    }

    // cc_data(): a flag byte with the count of 3-byte caption packets, em_data, then the packets
    private static void consumeCcData(long timeUs, ParsableByteArray data, Output[] outputs) {
        final int firstByte = data.readUnsignedByte();
        if ((firstByte & 0x40) == 0) {
            return; // process_cc_data_flag off: nothing to show
        }
        final int ccCount = firstByte & 0x1F;
        data.skipBytes(1); // em_data
        final int sampleLength = ccCount * 3;
        final int start = data.position;
        for (Output output : outputs) {
            data.position = start;
            output.sampleData(data, sampleLength);
            if (timeUs != TIME_UNSET) {
                output.sampleMetadata(timeUs, FLAG_KEY_FRAME, sampleLength);
            }
        }
    }

    // 255-byte runs add up until a byte below 255; -1 when the data ends first
    private static int readNon255TerminatedValue(ParsableByteArray data) {
        int value = 0;
        int b;
        do {
            if (data.bytesLeft() == 0) {
                return -1;
            }
            b = data.readUnsignedByte();
            value += b;
        } while (b == 0xFF);
        return value;
    }
}
