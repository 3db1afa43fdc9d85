/*
 * Wraps an external Xiangqi engine process: it validates request strings, reads engine output
 * under a total size limit, asks for an adjudication and locates a verified model file.
 * killProcess raises a generation counter, and isCurrent lets work tagged with an older generation
 * see that it is stale. close also marks the engine closed and shuts down both executors.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class XiangqiEngine implements AutoCloseable {
    public static final int[] delaysMs = {200, 500, 1000, 2500, 5000};
    public static final int[] timeLimits = {1, 3, 6, 12, 0};
    public static final int[] multiPvs = {8, 4, 2, 1, 1};
    public final Context context;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public Process process;
    public int generation;
    public boolean closed;

    public XiangqiEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A request is id:level:moves, split at the first two colons only; the id is 1–18 digits
     * without a leading zero, level is one digit 0–4, and moves is empty or space-separated
     * four-character moves with files a–i and ranks 0–9, up to 15000 characters. Example:
     * "12:2:h2e2 h9g7" yields "12", "2", "h2e2 h9g7"; "12:5:" is rejected.
     */
    public static String[] parseRequest(String request) {
        String[] parts = request.split(":", 3);
        if (parts.length != 3 || !parts[0].matches("[1-9][0-9]{0,17}") || !parts[1].matches("[0-4]") || parts[2].length() > 15000 || !parts[2].matches("(?:[a-i][0-9][a-i][0-9](?: [a-i][0-9][a-i][0-9])*)?")) {
            throw new IllegalArgumentException("Invalid Xiangqi request");
        }
        return parts;
    }

    public static String readLimited(BufferedReader reader, int[] count) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("Engine failed");
        }
        // count accumulates across every call given the same array, so the 2000000 limit caps
        // total characters read, not one line; newlines are not counted.
        count[0] = count[0] + line.length();
        if (count[0] > 2000000 || line.contains("CRITICAL ERROR")) {
            throw new IOException("Engine failed");
        }
        return line;
    }

    /**
     * Other engine output is skipped until the reply arrives. substring(14) drops the 14-character
     * prefix "jalnevia-rule ".
     */
    public static String queryAdjudication(BufferedWriter writer, BufferedReader reader, int[] count) throws IOException {
        // The loop ends only with the reply or an IOException from readLimited, whose size cap
        // bounds how much other output can be skipped.
        writeLine(writer, "jalnevia-rule");
        while (true) {
            String line = readLimited(reader, count);
            if (line.startsWith("jalnevia-rule ")) {
                String result = line.substring(14);
                // Anything after the prefix other than exactly none, draw, red or black is
                // rejected.
                if (!result.matches("none|draw|red|black")) {
                    throw new IOException("Invalid adjudication");
                }
                return result;
            }
        }
    }

    public static void writeLine(BufferedWriter writer, String line) throws IOException {
        writer.write(line);
        writer.newLine();
        writer.flush();
    }

    @Override
    public final synchronized void close() {
        // closed is set first, so isCurrent is false for every generation afterwards; shutdownNow
        // also tries to interrupt running tasks.
        this.closed = true;
        killProcess();
        this.worker.shutdownNow();
        this.scheduler.shutdownNow();
    }

    public final synchronized void killProcess() {
        // The generation rises even when no process is running, so every earlier generation stops
        // being current.
        this.generation++;
        if (this.process != null) {
            this.process.destroyForcibly();
            this.process = null;
        }
    }

    public final synchronized boolean isCurrent(int generation) {
        return !this.closed && this.generation == generation;
    }

    public final File resolveModelFile(int generation) throws IOException {
        VoiceStore store = VoiceStore.getInstance(this.context);
        StringBuilder model = new StringBuilder();
        String[] resources = XiangqiResources.names();
        // The directory is named after a hash of the first 17 resource checksums, so changing any
        // of them selects a different directory; names must hold at least 17 entries.
        for (int i = 0; i < 17; i++) {
            model.append(store.getEntry(resources[i]).sha256);
        }
        String sha256 = VoiceStore.sha256(model.toString().getBytes(StandardCharsets.UTF_8));
        File modelDir = store.resolveFile("xiangqi-" + sha256);
        NegatedCheck stillCurrent = new NegatedCheck(generation, 1, this);
        VoiceStore.ResourceEntry modelEntry = store.getEntry("xiangqi-model");
        File modelFile = new File(modelDir, modelEntry.name);
        // The file is returned only if VoiceStore accepts its size and checksum along with a check
        // tied to this generation; otherwise a fixed error is thrown.
        if (store.isValid(modelFile, modelEntry.size, modelEntry.sha256, stillCurrent)) {
            return modelFile;
        }
        throw new IOException("象棋模型未准备完成，请返回工具后重新进入象棋。");
    }
}
