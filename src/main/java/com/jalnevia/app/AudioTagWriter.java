/*
 * Checks that a downloaded audio file matches the quality the user picked. chooseQuality maps the
 * URL's type and qn query parameters and the quality name to an expected tier string.
 * verifyDownloadQuality reads the file's real format through analyzeAudio, compares it with that
 * tier and throws IOException on a mismatch. analyzeAudio reads only container structure: the FLAC
 * STREAMINFO block, MP4 boxes walked by the recursive parseAtoms, or MP3 frame headers stepped
 * through one frame at a time. Fields the parser cannot determine stay 0, so any check that needs
 * them fails.
 */
package com.jalnevia.app;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

public final class AudioTagWriter {

    /* ── 下载音质校验：确认下载文件与所选音质对应 ── */

    /**
     * 结构解析得到的音频实测元数据：编码/比特率/位深/采样率。
     * codec：FLAC/AAC/MP3/未知；bitrate：比特率(bps，MP3 为平均码率)；bitDepth：位/样本；sampleRate：Hz。
     * 未能判定的字段取 0。
     */
    public static final class AudioInfo {
        /**
         * codec and bitrate are non-final because parseAtoms fills them in after construction;
         * bitDepth and sampleRate are set once.
         */
        public String codec;
        public int bitrate;
        public final int bitDepth;
        public final int sampleRate;
        public AudioInfo(String c, int b, int bd, int sr) { codec = c; bitrate = b; bitDepth = bd; sampleRate = sr; }
    }

    /**
     * 按所选音质校验下载文件格式。
     *
     * 解析真实音频格式/位深/采样率/比特率，与所选 type/qn/品质名期望的"档位"比对；不符则抛 IOException。
     */
    public static void verifyDownloadQuality(File f, String url, String qualityName) throws IOException {
        // 期望档位判定，决定按哪种格式/位深/采样率校验
        String exp = chooseQuality(url, qualityName);
        if (exp.isEmpty()) return;                                  // 无音质信息，不校验
        AudioInfo info = analyzeAudio(f);
        int bit = info.bitDepth, rate = info.sampleRate;
        boolean ok = true;
        if (exp.equals("lossless")) {        // cd/无损：要求 FLAC 且 ≥16bit/44.1kHz
            ok = info.codec.equals("FLAC") && bit >= 16 && rate >= 44100;
        } else if (exp.equals("hires")) {    // 高解析度：要求 FLAC 且 ≥24bit/44.1kHz
            ok = info.codec.equals("FLAC") && bit >= 24 && rate >= 44100;
        } else if (exp.equals("xmla")) {     // xmla：必须 AAC/MP3
            ok = (info.codec.equals("AAC") || info.codec.equals("MP3")) && info.bitrate > 0;
        } else if (exp.equals("master")) {   // 母带：要求 FLAC 且 ≥24bit/192kHz
            ok = info.codec.equals("FLAC") && bit >= 24 && rate >= 192000;
        } else if (exp.equals("special")) {  // 其余特殊音质：无法核验，不保存
            ok = false;
        } else {                             // 数字码：要求实测码率 ≈ 标称值（容错 ±10%）
            // chooseQuality returns only 128, 256 or 320 as numeric tiers, so parseInt sees one of
            // those. For 320 the accepted range is 288000 to 352000 bps, and any codec other than
            // MP3 or AAC fails outright.
            int expBps = Integer.parseInt(exp) * 1000;
            if (info.codec.equals("MP3") || info.codec.equals("AAC")) {
                ok = info.bitrate >= expBps * 0.9 && info.bitrate <= expBps * 1.1;
            } else ok = false;
        }
        // The message shows the quality name as the caller passed it, or the tier string when the
        // name is null or empty. It also reports the measured kbps (integer-divided), bit depth
        // and sample rate.
        if (!ok) throw new IOException("下载文件不符合所选“" + (qualityName == null || qualityName.isEmpty() ? exp : qualityName)
                + "”（实测：" + info.codec + " " + (info.bitrate / 1000) + " kbps，"
                + bit + "位/" + rate + "Hz），未保存。该品质不可用或无法核验，请重新选择。");
    }

    /**
     * 解析下载文件的编码与真实参数（只读结构，逐帧/逐段跳转，不读 PCM）。
     * FLAC：读 STREAMINFO 取位深/采样率；MP4/M4A：读 stsd 判 AAC，mdhd+stsz 推平均码率；
     * MP3：逐帧累加推平均码率与采样率。无法识别时返回“未知”。
     */
    private static AudioInfo analyzeAudio(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // 42 bytes cover the 4-byte FLAC marker, the 4-byte metadata block header and the
            // 34-byte STREAMINFO body; any shorter file is reported as unknown.
            if (len < 42) return new AudioInfo("未知", 0, 0, 0);
            byte[] h = new byte[42];
            raf.readFully(h);
            // The low 7 bits of byte 4 give the first metadata block's type, and 0 means
            // STREAMINFO, so the fields read below sit at fixed offsets.
            if (h[0] == 'f' && h[1] == 'L' && h[2] == 'a' && h[3] == 'C' && (h[4] & 0x7f) == 0) {
                // FLAC：STREAMINFO 中 64-bit 依次为 采样率(20bit)/声道(3)/位深-1(5)/总采样数(36)
                long v = 0; for (int i = 18; i < 26; i++) v = (v << 8) | (h[i] & 0xff);
                // Example: for a 44100 Hz, 16-bit stream, the top 20 bits of v hold 44100 and the
                // 5 bits after the 3 channel bits hold 15, giving sr 44100 and bps 16.
                int sr = (int) (v >>> 44), bps = (int) ((v >> 36) & 0x1f) + 1;
                return new AudioInfo("FLAC", 0, bps, sr);
            }
            // An MP4/M4A file starts with an ftyp box, whose type code occupies bytes 4 to 7.
            if (h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') {
                AudioInfo mp4 = new AudioInfo("未知", 0, 0, 0);
                // The top-level stats array is never read afterwards; each trak gathers its own
                // totals inside parseAtoms.
                parseAtoms(raf, 0, raf.length(), 0, mp4, new long[3]);
                return mp4;
            }
            // MP3：逐帧跳转（帧长 = 144*码率/采样率 + padding，MPEG2/2.5 为 72），累加平均码率与采样率
            long p = 0;
            if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                // The ID3v2 tag size is four syncsafe bytes of 7 bits each, plus the 10-byte
                // header; for example, size bytes 0,0,2,1 give 10 + 256 + 1 = 267.
                p = 10 + ((h[6] & 0x7f) << 21) + ((h[7] & 0x7f) << 14) + ((h[8] & 0x7f) << 7) + (h[9] & 0x7f);
                // Flag bit 0x10 in byte 5 marks a 10-byte footer after the tag.
                if ((h[5] & 0x10) != 0) p += 10;
            }
            long start = p;
            long total = 0; int frames = 0, srOut = 0;
            // The loop below moves forward one byte at a time until it finds the first valid
            // header. Once frames have been found, the first invalid header ends the scan, so
            // trailing tags stop it.
            long endLimit = raf.length();
            // 找到首帧前最多向后搜索 1 MiB
            while (p + 4 < endLimit && (frames != 0 || p - start <= (1 << 20))) {
                // Interrupting the thread aborts a long scan with InterruptedIOException, which
                // callers receive as an IOException.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("下载校验已取消");
                raf.seek(p);
                int hdr = raf.readInt();
                int ver = (hdr >>> 19) & 3; int brI = (hdr >>> 12) & 0xf;
                int srI = (hdr >>> 10) & 3; int pad = (hdr >>> 9) & 1;
                // The mask keeps the 11 sync bits. Version 1 is reserved, layer bits equal to 1
                // mean Layer III, and bitrate index 0 or 15 and sample-rate index 3 are rejected.
                if ((hdr & 0xffe00000) != 0xffe00000 || ver == 1 || ((hdr >>> 17) & 3) != 1
                        || brI == 0 || brI == 15 || srI == 3) {
                    // Before the first frame, a mismatch advances one byte; after it, a mismatch
                    // is treated as the end of the audio.
                    if (frames > 0) break; p++; continue;
                }
                // Version 3 is MPEG-1 and uses the higher table; versions 2 and 0 (MPEG-2 and 2.5)
                // share the lower one.
                int[] brTbl = ver == 3
                        ? new int[]{0,32,40,48,56,64,80,96,112,128,160,192,224,256,320}
                        : new int[]{0,8,16,24,32,40,48,56,64,80,96,112,128,144,160};
                int[] srTbl = {44100, 48000, 32000};
                // MPEG-2 halves and MPEG-2.5 quarters the base rate, so index 0 gives 22050 or
                // 11025 Hz.
                int sr = srTbl[srI] / (ver == 3 ? 1 : (ver == 2 ? 2 : 4));
                int br = brTbl[brI] * 1000;
                // Example: an MPEG-1 frame at 128 kbps and 44100 Hz without padding is
                // 144*128000/44100 = 417 bytes.
                p += (ver == 3 ? 144 : 72) * br / sr + pad;
                if (p > raf.length()) break;
                // The first frame's bitrate is left out of total, which matches the divisor frames
                // - 1 below.
                if (frames > 0) total += br;
                frames++;
                srOut = sr;
            }
            // Requiring three frames means at least two bitrates go into the average.
            if (frames >= 3) {
                return new AudioInfo("MP3", (int) (total / (frames - 1)), 0, srOut);
            }
        }
        return new AudioInfo("未知", 0, 0, 0);
    }

    /**
     * 递归解析 MP4 box。stats：[0]=时长(ms)，[1]=采样总字节数，[2]=1 表示音轨。
     * 每个 trak 单独统计，音轨的编码与平均码率写入 info。
     */
    public static void parseAtoms(RandomAccessFile raf, long start, long end, int depth, AudioInfo info, long[] stats) throws IOException {
        // Nesting deeper than 8 levels is ignored, which bounds recursion on malformed files.
        if (depth > 8) return;
        long pos = start;
        while (pos + 8 <= end) {
            raf.seek(pos);
            long atomSize = raf.readInt() & 0xffffffffL;
            int atomTypeInt = raf.readInt();
            long contentStart = pos + 8;
            // Size 1 means a 64-bit size follows the type, and size 0 means the box runs to the
            // end of the enclosing range.
            if (atomSize == 1) {
                atomSize = raf.readLong();
                contentStart += 8;
            } else if (atomSize == 0) {
                atomSize = end - pos;
            }
            // A size smaller than its own header, or one that reaches past the parent, ends the
            // scan at this level; this also guarantees that pos moves forward.
            if (atomSize < (contentStart - pos) || atomSize > (end - pos)) break;
            long nextPos = pos + atomSize;

            if (atomTypeInt == 0x7472616b) { // trak
                // Each track gets fresh stats and a fresh AudioInfo, so any hdlr, mdhd, stsz and
                // stsd found under it count for that track only.
                long[] trackStats = new long[3];
                AudioInfo track = new AudioInfo("未知", 0, 0, 0);
                parseAtoms(raf, contentStart, nextPos, depth + 1, track, trackStats);
                // Only sound tracks with both a duration and a byte count update info, and a later
                // qualifying track overwrites an earlier one. Example: 4,000,000 bytes over
                // 100,000 ms gives 320,000 bps.
                if (trackStats[2] == 1 && trackStats[0] > 0 && trackStats[1] > 0) {
                    info.codec = track.codec;
                    info.bitrate = (int) (trackStats[1] * 8000 / trackStats[0]);
                }
            } else if (atomTypeInt == 0x6d6f6f76 || atomTypeInt == 0x6d646961 || atomTypeInt == 0x6d696e66 || atomTypeInt == 0x7374626c) {
                // moov / mdia / minf / stbl
                parseAtoms(raf, contentStart, nextPos, depth + 1, info, stats);
            } else if (atomTypeInt == 0x68646c72) { // hdlr：handler 为 soun 即音轨
                if (nextPos - contentStart >= 12) {
                    // handler_type follows the 4-byte version/flags field and the 4-byte
                    // pre_defined field.
                    raf.seek(contentStart + 8);
                    stats[2] = raf.readInt() == 0x736f756e ? 1 : 0;
                }
            } else if (atomTypeInt == 0x73747364) { // stsd：首个条目为 mp4a 即 AAC
                if (nextPos - contentStart >= 16) {
                    // Offset 12 skips version/flags, the entry count and the first entry's size,
                    // landing on its format code.
                    raf.seek(contentStart + 12);
                    if (raf.readInt() == 0x6d703461) info.codec = "AAC";
                }
            } else if (atomTypeInt == 0x6d646864) { // mdhd
                if (nextPos - contentStart >= 24) {
                    raf.seek(contentStart);
                    int version = raf.readUnsignedByte();
                    raf.seek(contentStart + (version == 1 ? 20 : 12)); // Skip version, flags, creation, modification
                    long timescale = raf.readInt() & 0xffffffffL;
                    long duration = version == 1 ? raf.readLong() : (raf.readInt() & 0xffffffffL);
                    // Version 1 stores the duration in 64 bits. Example: timescale 44100 with
                    // duration 8,820,000 gives 200,000 ms.
                    if (timescale > 0 && duration > 0) {
                        stats[0] = duration * 1000 / timescale; // Duration in ms
                    }
                }
            } else if (atomTypeInt == 0x7374737a) { // stsz (Sample Size)
                if (nextPos - contentStart >= 12) {
                    raf.seek(contentStart + 4); // skip version/flags
                    long sampleSize = raf.readInt() & 0xffffffffL;
                    long sampleCount = raf.readInt() & 0xffffffffL;
                    // A nonzero fixed size means every sample has that size, so no table follows.
                    if (sampleSize > 0) {
                        stats[1] = sampleSize * sampleCount;
                    } else if (sampleCount <= 10_000_000 && sampleCount * 4 <= nextPos - raf.getFilePointer()) {
                        // Otherwise the per-sample table is summed, but only when it has at most
                        // 10 million entries and fits inside the box.
                        for (long i = 0; i < sampleCount; i++) {
                            stats[1] += raf.readInt() & 0xffffffffL;
                        }
                    }
                }
            }
            pos = nextPos;
        }
    }

    /**
     * Checks run in order and the first match wins: xmla_url with qn 0 to 2 is caught before qn 2
     * can mean lossless, hi-res comes before master, and the special names come before lossless
     * names such as flac. For the listed types, qn 1 or a name containing 高品质 or 320 gives 320
     * (256 for qishui_url), qn 0 gives 128, and any other nonempty qn gives special. A nonempty
     * name without 默认 also gives special, and an empty string means no check.
     */
    public static String chooseQuality(String url, String qualityName) {
        String type = MainActivity.ApiClient.queryParam(url, "type");
        String qn = CryptoUtil.normalizeQualityCode(MainActivity.ApiClient.queryParam(url, "qn"));
        // A null name becomes empty and is lowercased with Locale.US, so the hi-res, flac and hifi
        // matches ignore case.
        String name = (qualityName == null ? "" : qualityName).toLowerCase(Locale.US);

        if ("xmla_url".equals(type) && ("0".equals(qn) || "1".equals(qn) || "2".equals(qn))) return "xmla";
        if (name.contains("hi-res") || (("3".equals(qn) || "4".equals(qn)) && "wyy_url".equals(type))) return "hires";
        if (name.contains("母带") || "master".equals(qn)) return "master";
        if (name.contains("全景") || name.contains("hifi") || name.contains("臻品")
                || name.contains("品质 4") || name.contains("品质 5") || name.contains("3d")
                || name.contains("清澈") || name.contains("磁带") || name.contains("多音轨")) return "special";
        if (name.contains("无损") || name.contains("lossless") || name.contains("flac")
                || "2".equals(qn)) return "lossless";

        if (Arrays.asList("wyy_url", "qq_url", "kg_url", "kw_url", "mg_url", "qian_url", "qishui_url").contains(type)) {
            if ("1".equals(qn) || name.contains("高品质") || name.contains("320")) return "qishui_url".equals(type) ? "256" : "320";
            if ("0".equals(qn) || name.contains("标准")) return "128";
            if (!qn.isEmpty()) return "special";
        }
        if (!name.contains("默认") && !name.isEmpty()) return "special";
        return "";
    }

}
