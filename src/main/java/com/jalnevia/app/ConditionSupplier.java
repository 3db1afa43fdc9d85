/*
 * A BooleanSupplier whose test is chosen by kind. Kind 0 asks the activity whether an account is
 * still current. Kind 1 combines two suppliers with a short-circuit AND. Kind 2 asks a speech
 * engine whether a request's generation is still current. Any other kind, including the 3 set by
 * the two-argument constructor, requires the flag to be set and the activity to be neither
 * finishing nor destroyed.
 */
package com.jalnevia.app;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ConditionSupplier implements BooleanSupplier {
    public final int kind;
    public final Object first;
    public final Object second;

    public ConditionSupplier(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * The argument order differs from the fields: the flag goes into second and the activity into
     * first, which is what the default branch reads back.
     */
    public ConditionSupplier(AtomicBoolean atomicBoolean, MainActivity mainActivity) {
        this.kind = 3;
        this.second = atomicBoolean;
        this.first = mainActivity;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.first;
                MainActivity.Account account = (MainActivity.Account) this.second;
                String str = MainActivity.TAG;
                return mainActivity.isAccountCurrent(account);
            case 1:
                BooleanSupplier supplier = (BooleanSupplier) this.first;
                BooleanSupplier supplier2 = (BooleanSupplier) this.second;
                String str2 = MainActivity.TAG;
                // The second supplier is never evaluated when the first returns false.
                return supplier.getAsBoolean() && supplier2.getAsBoolean();
            case 2:
                SpeechEngine voxSpeaker = (SpeechEngine) this.first;
                SpeechEngine.SpeakRequest speakRequest = (SpeechEngine.SpeakRequest) this.second;
                SpeechEngine.SpeechHost speechExecutor = SpeechEngine.defaultHost;
                voxSpeaker.getClass();
                return voxSpeaker.isCurrent(speakRequest.generation);
            default:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.second;
                Activity mainActivity2 = (MainActivity) this.first;
                ExecutorService executorService = WidgetFactory.executor;
                // The flag is checked first, so a cleared flag returns false without consulting
                // the activity.
                return atomicBoolean.get() && !mainActivity2.isFinishing() && !mainActivity2.isDestroyed();
        }
    }
}
