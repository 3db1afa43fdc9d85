/*
 * Prepares song-recognition audio and reads the recognition reply. resampleToPcm8k turns recorded
 * 16-bit samples into 8 kHz little-endian bytes, and checkRecording judges exactly that byte
 * format for length and loudness. parseSearchResults validates the service JSON strictly and
 * formats each match as display text.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SongRecognizer {

    public static final class IntPair {
        public int left;
        public int right;
    }

    /**
     * Any malformed part of the reply throws the same IllegalArgumentException, rejecting the
     * whole result rather than skipping the bad item.
     */
    public static ArrayList<String> parseSearchResults(JSONObject root) {
        if (root == null || !(root.opt("matched") instanceof Boolean)
                || !(root.opt("items") instanceof JSONArray)) {
            throw new IllegalArgumentException("识别服务返回异常，请稍后重试。");
        }
        boolean matched = ((Boolean) root.opt("matched")).booleanValue();
        JSONArray items = root.optJSONArray("items");
        // matched must agree with the item count: true needs at least one item and false needs
        // none.
        if (!matched && items.length() != 0 || matched && items.length() == 0) {
            throw new IllegalArgumentException("识别服务返回异常，请稍后重试。");
        }
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || !(item.opt("id") instanceof String)
                    || item.optString("id").trim().isEmpty()
                    || !(item.opt("name") instanceof String)
                    || item.optString("name").trim().isEmpty()
                    || !"wyy".equals(item.opt("source"))) {
                throw new IllegalArgumentException("识别服务返回异常，请稍后重试。");
            }
            String singer = item.optString("singer", "").trim();
            String album = item.optString("album", "").trim();
            // Optional singer and album go on extra lines, so a name "A" with singer "B" and no
            // album becomes "A", a newline, then the singer line for "B".
            result.add(item.optString("name").trim()
                    + (singer.isEmpty() ? "" : "\n歌手：" + singer)
                    + (album.isEmpty() ? "" : "\n专辑：" + album));
        }
        return result;
    }

    /** 以 Hann 窗 sinc 核重采样为 8 kHz 16 位小端 PCM（最长 20 秒）；44.1 kHz 使用 80 相位核。 */
    public static byte[] resampleToPcm8k(short[] samples, int sourceRate) {
        if (samples == null || (sourceRate != 8_000 && sourceRate != 44_100 && sourceRate != 48_000)) {
            throw new IllegalArgumentException("不支持的录音格式");
        }
        int targetRate = 8_000;
        // Output is capped at 160000 samples, 20 seconds; the long product avoids overflow, and 5
        // s at 48 kHz gives 40000 samples, 80000 bytes.
        int outputLength = (int) Math.min(20L * targetRate, samples.length
                * (long) targetRate / sourceRate);
        byte[] output = new byte[outputLength * 2];
        if (sourceRate == targetRate) {
            for (int index = 0; index < outputLength; index += 1) {
                short sample = samples[index];
                output[index * 2] = (byte) sample;
                output[index * 2 + 1] = (byte) (sample >> 8);
            }
            return output;
        }
        double ratio = (double) sourceRate / targetRate;
        // At 48 kHz the ratio is exactly 6 and every output sits half a step past a source sample,
        // so one kernel fits all; at 44.1 kHz the ratio is 441/80, and the fractional offset
        // repeats every 80 outputs.
        int phaseCount = sourceRate == 44_100 ? 80 : 1;
        int radius = (int) Math.ceil(12 * ratio);
        // The cutoff sits at 90% of the 8 kHz Nyquist limit, measured in cycles per source sample.
        double cutoff = 0.45 / ratio;
        double[][] kernels = new double[phaseCount][radius * 2 + 1];
        for (int phase = 0; phase < phaseCount; phase += 1) {
            double phaseOffset = (phase + 0.5) * ratio - 0.5;
            double fraction = phaseOffset - Math.floor(phaseOffset);
            for (int tap = -radius; tap <= radius; tap += 1) {
                double argument = tap - fraction;
                if (Math.abs(argument) >= radius) continue;
                double ideal = Math.abs(argument) < 1e-12
                        ? 2 * cutoff
                        : Math.sin(2 * Math.PI * cutoff * argument) / (Math.PI * argument);
                kernels[phase][tap + radius] = ideal * (0.5
                        + 0.5 * Math.cos(Math.PI * argument / radius));
            }
        }
        for (int outputIndex = 0; outputIndex < outputLength; outputIndex += 1) {
            // Interruption is checked every 256 outputs and surfaces as CancellationException.
            if ((outputIndex & 0xFF) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            int left = (int) Math.floor((outputIndex + 0.5) * ratio - 0.5);
            double[] kernel = kernels[outputIndex % phaseCount];
            double total = 0D;
            double weightTotal = 0D;
            for (int tap = -radius; tap <= radius; tap += 1) {
                int sourceIndex = left + tap;
                if (sourceIndex < 0 || sourceIndex >= samples.length) continue;
                double weight = kernel[tap + radius];
                total += samples[sourceIndex] * weight;
                weightTotal += weight;
            }
            // Dividing by the summed weights keeps unit gain near the edges where taps fall
            // outside the input; clamping stops filter overshoot from wrapping around.
            int value = (int) Math.round(total / weightTotal);
            value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            output[outputIndex * 2] = (byte) value;
            output[outputIndex * 2 + 1] = (byte) (value >> 8);
        }
        return output;
    }

    public static String checkRecording(byte[] pcm) {
        // 48000 bytes is 3 s and 320000 bytes is 20 s of 8 kHz 16-bit audio; "" means the
        // recording passed.
        if (pcm == null || pcm.length < 48_000) return "录音不足3秒，请重新录音。";
        if ((pcm.length & 1) != 0 || pcm.length > 320_000) return "录音片段无效，请重新录音。";
        double sum = 0D;
        for (int index = 0; index < pcm.length; index += 2) {
            double sample = (short) (pcm[index] & 255 | pcm[index + 1] << 8);
            sum += sample * sample;
        }
        // A mean square below 1024, an RMS under 32, counts as too quiet.
        return sum / (pcm.length / 2) < 1024D
                ? "没有录到清晰声音，请靠近正在播放的歌曲重新录音。"
                : "";
    }

    /** One recognition screen's state: 0 idle, 1 recording, 2 recognizing, 3 preparing; requestId is bumped on every cancel. */
    public static final class Session {
        public int state;
        public int requestId;
    }
}
