/*
 * Static helpers for several unrelated jobs: lists of sound file paths that announce an hour,
 * cleanup of search history, lookups in the gender tables, and binary searches on sorted arrays,
 * where binarySearchLong backs LongObjectMap. Further helpers build and check VIP transfer
 * receipts held in JSON and work on media: Opus packet timing, the MIME type of a set of tracks,
 * and a box scan of HEIC input. buildTransferRequest runs validateTransfer on the server response
 * before it copies any field. The VIP text helpers treat expiry values at or above one boundary
 * constant as permanent.
 */
package app.util;

import i1.p_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import m.r_2;

import o0.g0_2;
import o0.m_2;
import o0.n0_2;
import o0.q_2;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.z_2;

/**
 * Static helpers for hour sound files, VIP status and transfer receipts,
 * search history and media parsing.
 */
public final class MediaUtils implements q_2 {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    private static final String FILE_EXTENSION = ".mp3";

    /**
     * Shared zero-length arrays, so callers need not allocate new empty ones.
     */
    public static final int[] EMPTY_INTS = new int[0];

    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /** Display labels for the gender indices. */
    public static final String[] GENDER_LABELS = { "\u8bf7\u9009\u62e9", "男性", "女性", "保密" };
    /**
     * Parallel by index to GENDER_LABELS; index 0 holds the empty key.
     */
    public static final String[] GENDER_KEYS = { "", "male", "female", "secret" };

    /**
     * The six numeric fields that are copied into a transfer request and compared against the
     * receipt.
     */
    public static final String[] TRANSFER_KEYS =
            { "sourceId", "targetId", "sourceExpires", "targetExpires", "sourceUpdated", "targetUpdated" };

    /** The standard Base64 alphabet. */
    public static final byte[] BASE64_ALPHABET = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81,
            82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
            112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    // -----------------------------------------------------------------------
    // Time and hour sound mapping
    // -----------------------------------------------------------------------

    /**
     * Returns hour sound file list based on type and 12h/24h mode.
     */
    public static List getHourSoundFiles(int type, int hour, boolean use12h) {
        // Rejects a bad hour before any type is checked, so even an unknown type throws for hour
        // 24.
        checkHour(hour);
        // Type 1 in 24h mode yields one path built from the hour, e.g. hour 15 gives the path
        // ending in 15.mp3; type 1 in 12h mode and type 2 both use the full sequence.
        if (type == 1 && !use12h) {
            return Collections.singletonList("整点/" + hour + FILE_EXTENSION);
        } else if (type == 2 || type == 1) {
            return getTimeSoundFiles(hour, use12h);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Prompt, "now", period label + hour file, with optional 12h conversion.
     */
    public static ArrayList getTimeSoundFiles(int hour, boolean use12h) {
        ArrayList result = new ArrayList();
        result.add("音效/信息提示音3.mp3");
        result.add("音效/现在.mp3");
        checkHour(hour);
        String periodLabel;
        // Period buckets: 0-4, 5, 6-7, 8-11, 12, 13-17 and 18-23.
        if (hour <= 4) {
            periodLabel = "音效/凌晨.mp3";
        } else if (hour == 5) {
            periodLabel = "音效/清晨.mp3";
        } else if (hour <= 7) {
            periodLabel = "音效/早上.mp3";
        } else if (hour <= 11) {
            periodLabel = "音效/上午.mp3";
        } else if (hour == 12) {
            periodLabel = "音效/中午.mp3";
        } else if (hour < 18) {
            periodLabel = "音效/下午.mp3";
        } else {
            periodLabel = "音效/晚上.mp3";
        }
        result.add(periodLabel);
        // Only hours above 12 are reduced: 15 gives 3, while 12 stays 12 and 0 stays 0.
        int displayHour = (use12h && hour > 12) ? (hour - 12) : hour;
        result.add("时/" + displayHour + FILE_EXTENSION);
        return result;
    }

    public static void checkHour(int hour) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("hour out of range");
        }
    }

    // -----------------------------------------------------------------------
    // Search history
    // -----------------------------------------------------------------------

    public static ArrayList dedupeSearchHistory(ArrayList history) {
        ArrayList cleaned = new ArrayList();
        // Items are trimmed and compared case-insensitively under Locale.ROOT, so ["  Cat", "cat",
        // null] yields ["Cat"]. The first spelling is kept, and null or blank items are skipped.
        for (int i = 0; i < history.size() && cleaned.size() < Integer.MAX_VALUE; i++) {
            String item = (String) history.get(i);
            if (item == null) item = "";
            item = item.trim();
            if (item.length() <= 0) continue;

            boolean duplicate = false;
            for (int x = 0; x < cleaned.size(); x++) {
                String v = (String) cleaned.get(x);
                if (v == null) v = "";
                if (v.trim().toLowerCase(Locale.ROOT)
                        .equals(item.trim().toLowerCase(Locale.ROOT))) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) cleaned.add(item);
        }

        ArrayList result = new ArrayList();
        // An empty cleaned list is replaced by a single placeholder entry, so callers never
        // receive an empty list.
        if (cleaned.size() == 0) {
            result.add("\u6682\u65e0\u641c\u7d22\u8bb0\u5f55");
        } else {
            for (int i = 0; i < cleaned.size(); i++) {
                result.add((String) cleaned.get(i));
            }
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Gender helpers
    // -----------------------------------------------------------------------

    public static int indexOfString(String[] arr, String value) {
        // Returns -1 for a null or empty array, but 0 when no element matches; a null value is
        // searched as the empty string.
        if (arr == null || arr.length == 0) {
            return -1;
        }
        if (value == null) {
            value = "";
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null && arr[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    public static int genderToIndex(String gender) {
        // Starts at 1, so null, the empty string and unknown keys all map to index 0.
        for (int n = 1; n < 4; n++) {
            if (GENDER_KEYS[n].equals(gender)) {
                return n;
            }
        }
        return 0;
    }

    // -----------------------------------------------------------------------
    // Binary search
    // -----------------------------------------------------------------------

    /**
     * Standard binary search on a long array.
     */
    public static int binarySearchLong(long[] arr, int arrayLength, long key) {
        // Only the first arrayLength elements are searched, and they must be ascending. On a miss
        // it returns the complement of the insertion point: for [10, 20, 30] and key 25, min ends
        // at 2 and the result is -3.
        int min = 0;
        int max = arrayLength - 1;
        while (min <= max) {
            // The unsigned shift keeps the midpoint right even if min + max overflows int.
            int mid = (min + max) >>> 1;
            long mValue = arr[mid];
            if (mValue < key) {
                min = mid + ((int) 1);
            } else if (mValue > key) {
                max = mid - ((int) 1);
            } else {
                return mid;
            }
        }
        return ~min;
    }

    /**
     * Standard binary search on an int array.
     */
    public static int binarySearchInt(int length, int value, int[] array) {
        // Same search as binarySearchLong, with the length and key taking the first two
        // parameters.
        int min = 0;
        int max = length - 1;
        while (min <= max) {
            int mid = (min + max) >>> 1;
            int mValue = array[mid];
            if (mValue < value) {
                min = mid + ((int) 1);
            } else if (mValue > value) {
                max = mid - ((int) 1);
            } else {
                return mid;
            }
        }
        return ~min;
    }

    // -----------------------------------------------------------------------
    // Transfer helpers
    // -----------------------------------------------------------------------

    public static JSONObject buildTransferRequest(JSONObject response) throws JSONException {
        // With no request only the receipt's own checks run; a missing key makes getLong throw
        // JSONException.
        validateTransfer(response, null);
        JSONObject body = new JSONObject();
        for (int i = 0; i < 6; i++) {
            String key = TRANSFER_KEYS[i];
            body.put(key, response.getLong(key));
        }
        // A random UUID without dashes gives a 32-character hex id for matching the later receipt.
        body.put("requestId", UUID.randomUUID().toString().replace("-", ""));
        body.put("reason", "\u7ba1\u7406\u53f7\u7533\u8bf7\u8f6c\u79fbVIP");
        return body;
    }

    public static void validateTransfer(JSONObject server, JSONObject request) {
        try {
            // Stage one checks structure: distinct positive ids, a zero sourceAfter, a source
            // expiry after serverTime, and non-empty labels.
            if (server == null
                    || server.getLong("sourceId") <= 0L
                    || server.getLong("targetId") <= 0L
                    || server.getLong("sourceId") == server.getLong("targetId")
                    || server.getLong("sourceAfter") != 0L
                    || server.getLong("sourceExpires") <= server.getLong("serverTime")
                    || server.getString("sourceLabel").isEmpty()
                    || server.getString("targetLabel").isEmpty()) {
                throw new IllegalStateException("\u8f6c\u79fb\u56de\u6267\u4e0d\u5b8c\u6574\uff0c\u8bf7\u6838\u5bf9\u539f\u64cd\u4f5c\u3002");
            }
            boolean permanent = server.getBoolean("permanent");
            long permanentBoundary = 4102444800L;
            // The permanent flag must agree with the boundary. A permanent receipt needs zero
            // remainingSeconds and a targetAfter equal to the boundary. Otherwise, with serverTime
            // 1000, sourceExpires 5000 and targetExpires 800, remainingSeconds must be 4000 and
            // targetAfter max(1000, 800) + 4000 = 5000.
            if (permanent != (server.getLong("sourceExpires") >= permanentBoundary)
                    || permanent
                    && (server.getLong("remainingSeconds") != 0L
                    || server.getLong("targetAfter") != permanentBoundary)
                    || !permanent
                    && (server.getLong("remainingSeconds")
                    != Math.subtractExact(server.getLong("sourceExpires"), server.getLong("serverTime"))
                    || server.getLong("targetAfter")
                    != Math.addExact(Math.max(server.getLong("serverTime"), server.getLong("targetExpires")),
                    server.getLong("remainingSeconds")))) {
                throw new IllegalStateException("\u8f6c\u79fb\u56de\u6267\u65f6\u957f\u4e0d\u5339\u914d\u3002");
            }
            // When a request is given, its six keys, its id and its reason must all match the
            // receipt.
            if (request != null) {
                for (int i = 0; i < 6; i++) {
                    String key = TRANSFER_KEYS[i];
                    if (server.getLong(key) != request.getLong(key)) {
                        throw new IllegalStateException("\u8f6c\u79fb\u8d26\u53f7\u6216\u72b6\u6001\u4e0d\u5339\u914d\u3002");
                    }
                }
                if (!server.getString("id").equals(request.getString("requestId"))
                        || !server.getString("reason").equals(request.getString("reason"))) {
                    throw new IllegalStateException("\u8f6c\u79fb\u56de\u6267\u7f16\u53f7\u4e0d\u5339\u914d\u3002");
                }
            }
        } catch (Throwable thrown) {
            // Catches everything, including its own IllegalStateExceptions, JSONException and the
            // ArithmeticException from the exact math, and rethrows each unchanged without
            // declaring it.
            throw sneakyThrow(thrown);
        }
    }

    // -----------------------------------------------------------------------
    // Audio/video detail helpers
    // -----------------------------------------------------------------------

    /**
     * Returns the duration of an Opus packet in microseconds, from its TOC byte
     * and, for code 3 packets, the frame count byte.
     */
    public static long getOpusPacketDuration(byte code, byte token) {
        int config = code & 0xFF;
        // The low two bits pick the frame count: 0 gives one frame, 1 or 2 give two, and 3 reads
        // the count from the low six bits of token.
        int codeLow = config & 3;
        int frameCount;
        if (codeLow == 0) {
            frameCount = 1;
        } else if (codeLow != 1 && codeLow != 2) {
            frameCount = token & 63;
        } else {
            frameCount = 2;
        }
        // configIndex is the top five bits and sizeIndex its low two. TOC 0x03 with token 5 gives
        // configIndex 0, a base of 10000 and a result of 50000.
        int configIndex = config >> 3;
        int sizeIndex = configIndex & 3;
        int baseDuration;
        if (configIndex >= 16) {
            // Indexes 16 and up give 2500, 5000, 10000 or 20000; indexes 12-15 give 10000 or 20000
            // from bit 0; lower indexes give 10000, 20000, 40000 or 60000.
            baseDuration = 2500 << sizeIndex;
        } else {
            if (configIndex >= 12) {
                baseDuration = 10000 << (sizeIndex & 1);
            } else {
                if (sizeIndex == 3) {
                    baseDuration = 60000;
                } else {
                    baseDuration = 10000 << sizeIndex;
                }
            }
        }
        return (long) frameCount * baseDuration;
    }

    /**
     * Returns the header, the pre-skip (bytes 10-11 at 48 kHz) in nanoseconds
     * and a fixed 80 ms value, the last two as native-order longs.
     */
    public static ArrayList splitAudioFrames(byte[] data) {
        // A little-endian 16-bit count, so data needs at least 12 bytes; a count of 312 gives 312
        // * 10^9 / 48000 = 6,500,000 ns.
        int count = (data[11] & 0xFF) << 8 | (data[10] & 0xFF);
        long nanos = (count * 1000000000L) / 48000L;
        ArrayList frames = new ArrayList(3);
        // The input array is added itself as the first element.
        frames.add(data);
        frames.add(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(nanos).array());
        frames.add(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(80000000L).array());
        return frames;
    }

    public static String resolveMimeType(ArrayList tracks) {
        boolean audio = false;
        String needsUpdate = null;

        // The first track to pass the first check returns at once. Otherwise any track passing the
        // second check makes the result audio, which beats images, and among image types a later
        // heic or avif track overrides an earlier one.
        for (p_2 track : (ArrayList<p_2>) tracks) {
            String trackMime = track.a.g.q;
            if (r_2.m(trackMime)) {
                return "video/mp4";
            }
            if (r_2.i(trackMime)) {
                audio = true;
            } else if (r_2.k(trackMime)) {
                if (Objects.equals(trackMime, "image/heic")) {
                    needsUpdate = "image/heif";
                } else if (Objects.equals(trackMime, "image/avif")) {
                    needsUpdate = "image/avif";
                }
            }
        }
        if (audio) {
            return "audio/mp4";
        }
        if (needsUpdate != null) {
            return needsUpdate;
        }
        // Also the result for an empty track list.
        return "application/mp4";
    }

    // -----------------------------------------------------------------------
    // Miscellaneous helpers
    // -----------------------------------------------------------------------

    public static void closeQuietly(source.Source source) {
        // Null is ignored, and only IOException is swallowed; other exceptions still propagate.
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
                // Errors while closing are ignored.
            }
        }
    }

    /** Formats a VIP expiry time given in seconds. */
    public static String formatVipExpiry(long expires) {
        // The boundary is checked first, then non-positive values. The date uses the default time
        // zone, and seconds are multiplied by 1000 because Date takes milliseconds.
        if (expires >= 4102444800L) {
            return "永久VIP";
        }
        if (expires <= 0L) {
            return "普通用户";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(expires * 1000L));
    }

    /** Describes the VIP state; remaining days are rounded up. */
    public static String describeVipStatus(
            long vipExpires,
            long serverTime,
            String vipLabel,
            boolean vipActive
    ) {
        // An inactive flag or an expiry at or before serverTime wins over every other case, even
        // an expiry past the boundary.
        if (!vipActive || vipExpires <= serverTime) {
            return "普通用户";
        }
        if (vipExpires >= 4102444800L) {
            return "当前状态：永久 VIP | 尊贵身份永不过期";
        }
        // A negative serverTime counts as 0. Days round up: 90000 seconds gives 1 + 1 = 2 days,
        // while exactly 86400 gives 1.
        long remainingSeconds = vipExpires - Math.max(0L, serverTime);
        long remainingDays = remainingSeconds / 86400L
                + (remainingSeconds % 86400L == 0L ? 0L : 1L);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d日H时", Locale.CHINA);
        // The zone is fixed here, unlike formatVipExpiry, which uses the default zone.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String statusName = vipLabel != null && vipLabel.contains("试用")
                ? "试用VIP"
                : "VIP 尊享中";
        return "当前状态：" + statusName
                + " | 剩余 "
                + remainingDays
                + " 天（"
                + formatter.format(new Date(vipExpires * 1000L))
                + "到期）";
    }

    public static char bytesToChar(byte a, byte b) {
        // Big-endian: b is masked so its sign bits cannot overwrite a's byte. For a = 0x12 and b =
        // (byte) 0xF0 the result is 0x12F0, and the cast to char drops a's sign extension.
        return (char) ((a << ((int) 8)) | (b & 255));
    }

    public static boolean isEnabledOrShake(int flag, String trigger) {
        // Calling equals on the literal makes a null trigger simply false.
        return flag != 0 || "shake".equals(trigger);
    }

    /**
     * Merges the entries looked up by names into target, or builds the result
     * from them alone when target is null.
     */
    public static q1.f_2 mergeFromNames(
            q1.f_2 target,
            String[] names,
            Map nameToSetMap
    ) {
        // When target is null, a single name returns the map entry itself, possibly null. Several
        // names build a fresh f_2 and pass each entry to its a method, while a zero-length names
        // array falls through and returns null.
        if (target == null) {
            if (names == null) {
                return null;
            }
            if (names.length == 1) {
                return (q1.f_2) nameToSetMap.get(names[0]);
            }
            if (names.length > 1) {
                q1.f_2 merged = new q1.f_2();
                for (String name : names) {
                    merged.a((q1.f_2) nameToSetMap.get(name));
                }
                return merged;
            }
        } else if (names != null && names.length == 1) {
            // A non-null target receives each looked-up entry through a and is returned; null or
            // empty names leave it untouched.
            target.a((q1.f_2) nameToSetMap.get(names[0]));
        } else if (names != null && names.length > 1) {
            for (String name : names) {
                target.a((q1.f_2) nameToSetMap.get(name));
            }
        }
        return target;
    }

    /**
     * Checks that the first box is an ftyp box with the heic brand and, if
     * requested, skips top-level boxes until a moov box is found.
     */
    public static boolean seekMoovBox(o0.p_2 input, boolean seekMoov)
            throws IOException {
        z_2 scratch = new z_2(16);
        boolean firstBox = true;
        while (true) {
            scratch.M(8);
            if (!input.k(scratch.a, 0, 8, true)) {
                return false;
            }
            // The header is 8 bytes, or 16 when the size field is 1, and remaining is the rest of
            // the box. A 24-byte box with an 8-byte header leaves 16.
            long atomSize = scratch.E();
            int atomType = scratch.n();
            int headerSize;
            if (atomSize == 1L) {
                // 64-bit size follows the type field
                if (!input.k(scratch.a, 8, 8, true)) {
                    return false;
                }
                scratch.O(16);
                atomSize = scratch.I();
                headerSize = 16;
            } else {
                headerSize = 8;
            }
            // A size smaller than its own header means the box is malformed, so the scan stops.
            if (atomSize < headerSize) {
                return false;
            }
            int remaining = (int) (atomSize - headerSize);
            // Only the first box may be ftyp, and it needs at least 8 payload bytes for the brand
            // check; any other first box fails.
            if (firstBox) {
                // "ftyp" with the major brand "heic"
                if (atomType == 1718909296 && remaining >= 8) {
                    scratch.M(4);
                    input.n(scratch.a, 0, 4);
                    if (scratch.n() != 1751476579) {
                        return false;
                    }
                    if (!seekMoov) {
                        return true;
                    }
                    // The 4 brand bytes are already read, so only the rest of the ftyp payload is
                    // skipped before the scan continues.
                    remaining -= 4;
                    input.o(remaining);
                    firstBox = false;
                    continue;
                }
                return false;
            }

            // "moov"
            if (atomType == 1836086884) {
                return true;
            }
            // Any box other than moov is skipped whole; the loop ends only on moov or on a failed
            // read.
            if (remaining != 0) {
                input.o(remaining);
            }
        }
    }

    /**
     * Returns the significand of a finite double, including the implicit
     * leading bit for normal values.
     */
    public static long toLongMantissa(double v) {
        // Guava's checkArgument throws IllegalArgumentException for infinity and NaN.
        com.google.common.base.Preconditions.checkArgument(isNormalDouble(v), "not a normal value");
        int exp = Math.getExponent(v);
        // The mask keeps only the fraction field.
        long bits = Double.doubleToRawLongBits(v) & 4503599627370495L;
        long returnedValue;
        // Subnormals and zero report exponent -1023; their fraction is shifted left once rather
        // than given the implicit bit. For 1.0 the fraction is 0, so the result is the implicit
        // bit alone.
        if (exp == -1023) {
            returnedValue = bits << 1;
        } else {
            returnedValue = bits | 4503599627370496L;
        }
        return returnedValue;
    }

    /**
     * Returns true if v is finite (neither infinite nor NaN).
     */
    public static boolean isNormalDouble(double v) {
        // getExponent returns 1024 for infinity and NaN, so every finite value passes, zero and
        // subnormals included.
        return Math.getExponent(v) <= 1023;
    }

    @Override
    public void f() {
    }

    @Override
    public n0_2 n(int i, int i2) {
        // Returns a new instance on every call, whatever the arguments.
        return new m_2();
    }

    @Override
    public void v(g0_2 seekMap) {
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type inference makes T unchecked at the call site, so the original throwable escapes
        // undeclared; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
