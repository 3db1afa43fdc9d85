/*
 * Speaks text either through a native built-in synthesizer that streams PCM into an AudioStream,
 * or through an Android TextToSpeech engine named by the "engine" setting, where an empty setting
 * selects the built-in path. Each speak, cancel or release bumps generationCounter, and queued
 * requests, sinks and callbacks keep the generation they started in, so isCurrent lets stale work
 * stop itself. Built-in requests pass through pendingRequest, which keeps only the newest one, and
 * drainQueue handles them on the shared single-thread executor. Settings come from
 * overrideSettings when set, otherwise from SharedPreferences, and short synthesized clips are
 * kept in audioCache keyed by voice and settings.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import tasks.SerialQueueTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class SpeechEngine {
    public interface MessageListener { void onMessage(String message); }

    public interface StreamFactory {
        AudioStream createStream(int rateMultiplierIndex, BooleanSupplier canContinue);
    }

    public interface AudioStream extends AutoCloseable {
        boolean write(byte[] bytes);
        void finish();
        void cancel();
        @Override
        void close();
    }

    public interface SpeechHost {}

    /**
     * Valid built-in voice ids; drainQueue and warmUpInternal replace any saved voice outside this
     * list with "xiaoyan".
     */
    public static final String[] VOICE_IDS = {"xiaoyan", "xiaofeng"};
    public static final String[] VOICE_LABELS = {"小燕", "小峰"};

    public static final SpeechHost defaultHost = new SpeechHost() {};
    /**
     * Static, so every engine instance shares one worker thread: drainQueue, warm-up and
     * construction cleanup run on it one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Context appContext;
    public final MessageListener callback;
    public final SpeechHost host;
    public final Executor executor2;
    public final StreamFactory factory;
    public final SharedPreferences prefs;
    public final ByteArrayLruCache audioCache;
    public final ExecutorService workerExecutor;
    public final Executor taskExecutor;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicInteger generationCounter = new AtomicInteger();
    public final Object streamLock = new Object();
    public final Object taskLock = new Object();

    /**
     * Volatile because it is read from the shared executor, the task executor and the main thread.
     */
    public volatile boolean released;
    public AudioStream currentStream;
    public TextToSpeech tts;
    public File builtinVoiceFile;
    public String builtinVoiceLoaded = "";
    public String lastSystemVoice;
    public boolean ttsReady;
    public int initGeneration;
    public float pitch = Float.NaN;
    public float rate = Float.NaN;
    public int pendingGeneration;
    public Runnable pendingOnReady;
    public String engineName = "";
    public Runnable deferredTask;
    public boolean deferredScheduled;
    public boolean draining;
    /**
     * Holds only the newest unstarted built-in request; a later speak overwrites it before
     * drainQueue takes it.
     */
    public volatile SpeakRequest pendingRequest;
    public Runnable onDone;
    public int doneGeneration;
    public IntConsumer progressListener;
    public final SpeechPrefListener prefsListener = new SpeechPrefListener(this);

    // -1 uses the saved rate multiplier index; any other value overrides it.
    public volatile int rateOverride = -1;

    // When set, settings are read from this bundle instead of SharedPreferences.
    public volatile Bundle overrideSettings;

    public SpeechEngine(Context context, MessageListener callback, boolean builtinXunfei) {
        StreamFactory streamFactory = builtinXunfei
                ? (rate, canContinue) -> new PcmStreamWriter(rate, canContinue)
                : new ai.onnxruntime.providers.a_2(13);
        appContext = context.getApplicationContext();
        this.callback = callback;
        this.host = defaultHost;
        this.executor2 = executor;
        this.factory = streamFactory;
        // The byte cache and the private daemon worker exist only in built-in mode; warmUp and the
        // audioCache checks in drainQueue treat a null cache as the system-engine mode.
        audioCache = builtinXunfei ? new ByteArrayLruCache() : null;
        workerExecutor = builtinXunfei ? Executors.newSingleThreadExecutor(new DaemonThreadFactory(7)) : null;
        // Serial tasks run on the worker thread in built-in mode and are posted to the main looper
        // otherwise.
        taskExecutor = workerExecutor != null ? workerExecutor : (Executor) mainHandler::post;
        prefs = context.getSharedPreferences("subtitle_voice", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        executor2.execute(new SpeechCleanupTask(this, 2));
    }

    /**
     * Reads a 0..100 setting, defaulting to 100 for "volume" and 50 for the rest, then clamps it;
     * a stored 130 gives 100 and -5 gives 0.
     */
    public final int getClampedSetting(String k) {
        int raw = overrideSettings == null
                ? prefs.getInt(k, k.equals("volume") ? 100 : 50)
                : overrideSettings.getInt(k, k.equals("volume") ? 100 : 50);
        return Math.max(0, Math.min(100, raw));
    }

    /** Schedules a warm-up task for the current generation; only used with the builtin cache. */
    public final void warmUp() {
        // Runs only in built-in mode (cache present), and then only while speech is enabled and
        // the engine is not released.
        if (released || !isSpeechEnabled() || audioCache == null) return;
        if (!getStringSetting("engine", "").isEmpty()) {
            // System voice engine path runs on the serial task queue.
            int g = generationCounter.get();
            runSerially(new app.audio.DeferredTask(g, 4, this));
            return;
        }
        int g = generationCounter.get();
        executor2.execute(() -> warmUpInternal(this, g));
    }

    /** Lifecycle-only cleanup. */
    public final void release() {
        if (released) return;
        released = true;
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // Makes every captured generation stale, so drain loops, sinks and canContinue suppliers
        // stop at their next check.
        generationCounter.incrementAndGet();
        pendingRequest = null;
        synchronized (streamLock) {
            if (currentStream != null) currentStream.cancel();
        }
        if (audioCache != null) {
            synchronized (audioCache) {
                audioCache.entries.clear();
                audioCache.totalSize = 0;
            }
        }
        var cleanup = new SpeechCleanupTask(this, 1);
        // In built-in mode cleanup goes through the serial queue so it is ordered after queued
        // system-engine tasks; otherwise it runs on the calling thread.
        if (audioCache != null) runSerially(cleanup);
        else cleanup.run();
    }

    public final String getStringSetting(String k, String d) {
        return overrideSettings == null ? prefs.getString(k, d) : overrideSettings.getString(k, d);
    }

    public final boolean isSpeechEnabled() {
        BaseBundle settings = overrideSettings;
        return settings == null
                ? prefs.getBoolean("speech_enabled", true)
                : settings.getBoolean("speech_enabled", true);
    }

    public final void speak(String text, Runnable onDone, IntConsumer progressListener) {
        // Null or blank text returns before cancelling, so the current speech keeps playing.
        if (released || !isSpeechEnabled() || text == null || text.trim().isEmpty()) return;
        boolean systemEngine = !getStringSetting("engine", "").isEmpty();
        // Passes true only for the built-in path, so the cleanup task runs there; the system path
        // just bumps the generation and cancels any stream.
        cancelCurrent(!systemEngine);
        // Read after cancelCurrent so g is the freshly bumped generation that this request owns.
        int g = generationCounter.get();
        this.onDone = onDone;
        this.doneGeneration = g;
        this.progressListener = progressListener;
        if (systemEngine) {
            var bgTask = new app.callback.TaskRunnable(this, g, text, 8);
            if (audioCache != null) runSerially(bgTask);
            else bgTask.run();
            return;
        }
        // Locked on the engine, matching drainQueue, so either a running drain sees the new
        // request on its next loop or this call starts a new one; a request is never left without
        // a drainer.
        synchronized (this) {
            pendingRequest = new SpeakRequest(text, g);
            if (draining) return;
            draining = true;
        }
        executor2.execute(new app.audio.TaskRunnable(23, this));
    }

    /**
     * Takes pendingRequest until it is empty, skipping requests whose generation is already stale,
     * preparing the voice file, then playing cached bytes or streaming native synthesis into an
     * AudioStream. Success posts SpeechTask mode 2 to the main thread; failures post an error
     * message instead.
     */
    public static void drainQueue(SpeechEngine engine) {
        while (true) {
            SpeakRequest r;
            synchronized (engine) {
                r = engine.pendingRequest;
                engine.pendingRequest = null;
                // draining is cleared inside the same lock that speak checks, so no request can
                // slip in between the empty read and the flag reset.
                if (r == null) {
                    engine.draining = false;
                    return;
                }
            }
            if (!engine.isCurrent(r.generation)) continue;
            try {
                String system = engine.getStringSetting("voice", "xiaoyan");
                if (!Arrays.asList(VOICE_IDS).contains(system)) system = "xiaoyan";
                var voice = system;
                File voiceFile = engine.builtinVoiceFile;
                // Reuses the prepared file while the voice is unchanged; a failure anywhere below
                // sets builtinVoiceFile to null and forces a new preparation next time.
                if (voiceFile == null || !voice.equals(engine.builtinVoiceLoaded)) {
                    try {
                        // The supplier lets preparation give up once this request's generation is
                        // no longer current.
                        voiceFile = VoiceFileUtils.prepareVoiceFile(engine.appContext, voice, () -> !engine.isCurrent(r.generation));
                        engine.builtinVoiceFile = voiceFile;
                        engine.builtinVoiceLoaded = voice;
                    } catch (IOException e) {
                        engine.builtinVoiceFile = null;
                        Log.w("SubtitleSpeech", "Builtin voice resource preparation failed", e);
                        // Only known resource messages are appended for the user.
                        String message = e.getMessage();
                        String[] knownMessages = {
                                "存储空间不足，请释放空间后重试。",
                                "资源下载暂不可用，请稍后重试。",
                                "资源下载中断，可重试继续下载。",
                                "资源校验失败，请重试。",
                                "资源目录无效。",
                                "资源路径包含链接。",
                                "无法创建资源目录。"
                        };
                        String detail = "";
                        // Only an exact match on one of these messages is appended; any other
                        // exception text is dropped from the user message.
                        for (String known : knownMessages) {
                            if (known.equals(message)) {
                                detail = known;
                                break;
                            }
                        }
                        engine.showError(r.generation, "内置语音资源准备失败，请重新打开语音设置后重试。" + detail);
                        continue;
                    }
                }
                if (!engine.isCurrent(r.generation)) continue;
                int speed = engine.getClampedSetting("speed");
                int pitch = engine.getClampedSetting("pitch");
                int volume = engine.getClampedSetting("volume");
                // Only texts of at most 100 chars are cacheable; voice xiaoyan at speed 50, pitch
                // 50, volume 100 and text "hi" gives the key "xiaoyan:50:50:100:hi".
                var cacheKey = engine.audioCache != null && r.text.length() <= 100 ? voice + ':' + speed + ':' + pitch + ':' + volume + ':' + r.text : null;
                var cached = engine.audioCache == null ? null : engine.audioCache.get(cacheKey);
                int rateIndex;
                if (engine.rateOverride < 0) {
                    rateIndex = engine.overrideSettings == null
                            ? engine.prefs.getInt("rate_multiplier_index", 0)
                            : engine.overrideSettings.getInt("rate_multiplier_index", 0);
                    // Valid indexes are 0..3; any other saved value falls back to 0, while
                    // rateOverride is used unchecked.
                    if (rateIndex < 0 || rateIndex >= 4) rateIndex = 0;
                } else {
                    rateIndex = engine.rateOverride;
                }
                // The stream gets the same currency check, so it can stop by itself after a
                // cancel.
                AudioStream stream = engine.factory.createStream(rateIndex, () -> engine.isCurrent(r.generation));
                try {
                    synchronized (engine.streamLock) {
                        // A continue here still runs the finally block, which closes the unused
                        // stream.
                        if (!engine.isCurrent(r.generation)) continue;
                        engine.currentStream = stream;
                    }
                    if (cached != null) {
                        if (!stream.write(cached)) {
                            // A failed write is an error only if the request is still current;
                            // writes cut short by a cancel are ignored.
                            if (engine.isCurrent(r.generation)) throw new IllegalStateException("Audio output failed");
                            continue;
                        }
                        if (engine.isCurrent(r.generation)) stream.finish();
                    } else {
                        var sink = engine.new SynthesisSink(r.generation, stream, cacheKey != null);
                        boolean ok = false;
                        if (sink.isActive()) {
                            if (!XunfeiNative.nativeInit(voiceFile.getAbsolutePath(), "YOUR_XUNFEI_APP_ID")) {
                                throw new IllegalStateException("Voice init failed");
                            }
                            // Synthesis runs only while the sink is active, and the sink receives
                            // the PCM chunks as they are produced.
                            ok = sink.isActive() && XunfeiNative.nativeSynthesizeStream(r.text, voice, speed, pitch, volume, 16000, 0, voiceFile.getAbsolutePath(), sink);
                        }
                        if (!engine.isCurrent(r.generation)) continue;
                        if (sink.error != null) throw sink.error;
                        // A native success that delivered no bytes still counts as a failure.
                        if (!ok || sink.bytesWritten == 0) throw new IllegalStateException("Voice synthesis failed");
                        // collector is null when the text was not cacheable or the audio grew past
                        // the size limit, so only complete short clips enter the cache.
                        if (engine.audioCache != null && sink.collector != null) engine.audioCache.put(cacheKey, sink.collector.toByteArray());
                        stream.finish();
                    }
                } finally {
                    // Clears the slot only if it still holds this stream, so a stream installed
                    // later is not lost.
                    synchronized (engine.streamLock) { if (engine.currentStream == stream) engine.currentStream = null; }
                    if (stream != null) stream.close();
                }
                engine.mainHandler.post(new SpeechTask(engine, r.generation, 2));
                continue;
            } catch (Throwable ignored) {}
            engine.builtinVoiceFile = null;
            engine.showError(r.generation, "内置讯飞朗读失败，请在语音设置中重新选择发音人，或切换手机 TTS。");
        }
    }

    /**
     * Prepares the built-in voice file and initializes the native engine ahead of the first speak,
     * returning early once the generation is stale or a system engine is selected. Any failure
     * only clears builtinVoiceFile, so the next speak or warm-up prepares again.
     */
    public static void warmUpInternal(SpeechEngine engine, int generation) {
        if (!engine.isCurrent(generation) || !engine.getStringSetting("engine", "").isEmpty()) return;
        String voice;
        try {
            voice = engine.getStringSetting("voice", "xiaoyan");
            if (!Arrays.asList(VOICE_IDS).contains(voice)) voice = "xiaoyan";
        } catch (Exception e) {
            engine.builtinVoiceFile = null;
            return;
        }
        try {
            if (engine.builtinVoiceFile == null || !voice.equals(engine.builtinVoiceLoaded)) {
                engine.builtinVoiceFile = VoiceFileUtils.prepareVoiceFile(engine.appContext, voice, () -> !engine.isCurrent(generation));
                engine.builtinVoiceLoaded = voice;
            }
            // Initialization is skipped when the generation went stale during preparation, but the
            // prepared file is still kept.
            if (engine.isCurrent(generation) && !XunfeiNative.nativeInit(engine.builtinVoiceFile.getAbsolutePath(), "YOUR_XUNFEI_APP_ID")) {
                throw new IllegalStateException("Voice init failed");
            }
        } catch (Exception e) {
            engine.builtinVoiceFile = null;
        }
    }

    public final void stopSpeech() {
        if (!released) cancelCurrent(true);
    }

    public final void showError(int generation, String message) {
        mainHandler.post(new SpeechTask2(this, generation, message));
    }

    /**
     * Bumps the generation and drops the queued request, completion callback and progress
     * listener, so pending work becomes stale; stopAudio decides whether the cleanup task runs as
     * well.
     */
    public final void cancelCurrent(boolean stopAudio) {
        int g = generationCounter.incrementAndGet();
        pendingRequest = null;
        onDone = null;
        progressListener = null;
        var cleanup = new SpeechTask(this, g, 0);
        if (stopAudio) {
            if (audioCache != null) runSerially(cleanup);
            else cleanup.run();
        }
        // Cancels the stream directly so playback stops without waiting for its next canContinue
        // check.
        synchronized (streamLock) { if (currentStream != null) currentStream.cancel(); }
    }

    /**
     * Coalescing: deferredTask always holds the latest task, and SerialQueueTask is submitted only
     * when none is scheduled yet, so a call made while one is pending only overwrites
     * deferredTask.
     */
    public final void runSerially(Runnable task) {
        synchronized (taskLock) {
            deferredTask = task;
            if (deferredScheduled) return;
            deferredScheduled = true;
        }
        taskExecutor.execute(new SerialQueueTask(28, this));
    }

    /**
     * Disabling speech or releasing the engine makes every generation stale, not only superseded
     * ones.
     */
    public final boolean isCurrent(int generation) { return !released && isSpeechEnabled() && generation == generationCounter.get(); }

    /**
     * Binds the TextToSpeech engine named in settings. If that engine is already bound, onReady
     * runs now when it is ready, or is stored until initialization finishes; otherwise the old
     * engine is shut down and a new one created with a listener that carries the new init number.
     */
    public final void initEngine(Runnable onReady) {
        String name = getStringSetting("engine", "");
        if (name.isEmpty()) return;

        final int g = generationCounter.get();
        pendingGeneration = g;

        if (tts != null && engineName.equals(name)) {
            // Engine already bound — either ready already, or still initializing.
            if (ttsReady) {
                onReady.run();
            } else {
                pendingOnReady = onReady;
            }
            return;
        }

        if (tts != null) tts.shutdown();
        // Resetting the cached voice, pitch and rate forces configureTts to apply them all to the
        // new engine; NaN never equals any float, so the first comparisons always differ.
        lastSystemVoice = null; pitch = Float.NaN; rate = Float.NaN;
        ttsReady = false;
        engineName = name;
        pendingOnReady = onReady;
        // Each bind gets its own number, so a listener from an earlier bind can be told apart from
        // the current one.
        final int initGen = ++initGeneration;

        tts = new TextToSpeech(appContext, new TtsInitListener(this, initGen), name);
    }

    /**
     * Applies speed, pitch and voice to the bound engine, skipping values that match what was last
     * applied, and returns whether the generation is still current. It returns false when the
     * engine is not ready or the voice cannot be set.
     */
    public final boolean configureTts(int g) {
        if (!isCurrent(g) || tts == null || !ttsReady) return false;
        int s=getClampedSetting("speed"), p=getClampedSetting("pitch");
        int rm = rateOverride >= 0 ? rateOverride : (overrideSettings == null ? prefs.getInt("rate_multiplier_index",0) : overrideSettings.getInt("rate_multiplier_index",0));
        if (rm < 0 || rm >= 4) rm = 0;
        // Speed scales the rate by a power of two around 1, from 0.5 to 2, and the multiplier
        // index adds 0.5 per step; index 1 at speed 100 gives 1.5 * 2 = 3.0.
        float r = (1f + rm * 0.5f) * (float) Math.pow(2, (Math.max(0, Math.min(100, s)) - 50) / 50.0);
        // Pitch uses the same curve: 50 gives 1.0, 0 gives 0.5 and 100 gives 2.0.
        float np = (float) Math.pow(2, (p - 50) / 50.0);
        // The cached values change only when the engine accepts them, so a rejected value is tried
        // again on the next call.
        if (r != rate && tts.setSpeechRate(r) == TextToSpeech.SUCCESS) rate = r;
        if (np != pitch && tts.setPitch(np) == TextToSpeech.SUCCESS) pitch = np;
        var voice = getStringSetting("system_voice_" + engineName, "");
        try { if (!voice.equals(lastSystemVoice)) {
            boolean built = false;
            if (!voice.isEmpty()) {
                var voices = tts.getVoices();
                // Picks the saved voice by exact name; if it is missing, rejected or not saved,
                // the language fallback below is used.
                if (voices != null) { for (Voice item : voices) if (item.getName().equals(voice)) { built = tts.setVoice(item) == TextToSpeech.SUCCESS; break; } }
            }
            // A negative setLanguage result means the language is missing or unsupported, so the
            // error is shown and lastSystemVoice stays unchanged, which makes the next call retry.
            if (!built && tts.setLanguage(Locale.SIMPLIFIED_CHINESE) < 0) { showError(g, "所选手机 TTS 尚未安装中文语音，请在手机语音设置中安装。"); return false; }
            lastSystemVoice = voice;
        } } catch (Exception e) { showError(g, "所选手机 TTS 发音人不可用，请重新选择。"); return false; }
        return isCurrent(g);
    }

    public static final class SpeakRequest {
        public final String text;
        public final int generation;
        public SpeakRequest(String text, int generation) { this.text = text; this.generation = generation; }
    }

    /**
     * Receives native PCM chunks for one request, forwards them to the stream, counts the bytes
     * and copies them for the cache. It reports inactive once its generation goes stale or after
     * the first error, which the native synthesis calls can poll.
     */
    public final class SynthesisSink implements XunfeiNative.AudioSink {
        public final int generation;
        public final AudioStream stream;
        public ByteArrayOutputStream collector;
        public int bytesWritten;
        public Exception error;

        public SynthesisSink(int generation, AudioStream stream, boolean cacheable) {
            this.generation = generation;
            this.stream = stream;
            collector = cacheable ? new ByteArrayOutputStream() : null;
        }

        @Override public boolean isActive() { return isCurrent(generation) && error == null; }

        @Override
        public boolean onAudio(byte[] bytes) {
            if (!isActive()) return false;
            try {
                // PCM chunks must be non-empty and even in length, a whole number of 16-bit
                // samples; anything else is stored as the error and ends synthesis.
                if (bytes == null || bytes.length == 0 || (bytes.length & 1) != 0) throw new IllegalStateException("Invalid speech PCM");
                if (!stream.write(bytes) || !isActive()) return false;
                bytesWritten += bytes.length;
                if (collector != null) {
                    // Copying stops past 2097152 bytes in total; the chunk that crosses the limit
                    // drops the whole collector, so the clip is not cached.
                    if (bytesWritten <= 2097152) collector.write(bytes, 0, bytes.length);
                    else collector = null;
                }
                return true;
            } catch (Exception e) {
                error = e;
                return false;
            }
        }
    }
}
