/*
 * Saves a voice chosen from a list into the engine's preferences and then stops any speech in
 * progress.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * The key is "voice" when the stored engine is empty and "system_voice_" plus the engine
 * otherwise. An index outside the list, or a false alive check, does nothing.
 */
public final class VoiceSelectionListener implements IntConsumer { public final BooleanSupplier alive; public final List voices; public final SpeechEngine prefs; public VoiceSelectionListener(BooleanSupplier alive, ArrayList voices, SpeechEngine prefs) { this.alive = alive; this.voices = voices; this.prefs = prefs; } @Override public final void accept(int which) { if (alive.getAsBoolean() && which>=0 && which<voices.size()) { String engine=prefs.prefs.getString("engine",""), key=engine.isEmpty()?"voice":"system_voice_"+engine; prefs.prefs.edit().putString(key,(String)voices.get(which)).apply(); prefs.stopSpeech(); } } }
