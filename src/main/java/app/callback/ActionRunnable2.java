/*
 * Defers one of several actions behind a single Runnable that carries four untyped arguments and
 * an int tag. run() casts the arguments to the types the tag's branch expects, so callers must
 * pair each tag with matching objects or a ClassCastException follows at run time. The branches
 * forward a load event, report a sound-save result on a timer page, label an option button from a
 * stored int preference, run account state work and post its outcome to a handler, describe the
 * download archive layout, and fill a voice picker from the speech engine.
 */
package app.callback;

import android.util.Pair;
import android.widget.Button;
import android.widget.TextView;

import com.jalnevia.app.BackgroundExecutor;
import com.jalnevia.app.ClockTimerHelper;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.AccountStore;

import app.source.LoadData;
import app.source.LoadInfo;
import app.source.MediaSource;

import com.jalnevia.app.Comparators;
import com.jalnevia.app.WidgetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * The meaning of first to fourth depends entirely on tag, and any tag other than 0 to 4 falls
 * through to the voice-picker branch.
 */
public final class ActionRunnable2 implements Runnable {
    public final int tag;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ActionRunnable2(final Object first, final Object second, final Object third, final Object fourth, final int tag) {
        this.tag = tag;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        final int tag = this.tag;
        final Object first = this.first;
        final Object second = this.second;
        final Object third = this.third;
        final Object fourth = this.fourth;
        switch (tag) {
            case 0:
                ((SourceList.ForwardingListener)first).outer.listener.onLoadEvent((Integer)((Pair)second).first, (MediaSource.PeriodId)((Pair)second).second, (LoadInfo)third, (LoadData)fourth);
                break;
            case 1:
                final TimerPage timerPage = (TimerPage)first;
                final Exception saveError = (Exception)third;
                // Nothing changes unless the supplier returns true at run time; with no error, tab
                // 2 is shown again only if it is already the current tab.
                if (((BooleanSupplier)second).getAsBoolean()) {
                    if (saveError != null) {
                        ((TextView)fourth).setText("音效保存失败，请检查存储后重试。");
                    } else if (timerPage.tab == 2) {
                        timerPage.showTab(2);
                    }
                }
                break;
            case 2:
                final TimerPage optionPage = (TimerPage)first;
                ((Button)second).setText((String)third + "：" + ClockTimerHelper.statusMessages[ClockTimerHelper.readIntPref(optionPage.activity, (String)fourth)]);
                break;
            case 3:
                final BooleanSupplier booleanSupplier = (BooleanSupplier)first;
                Exception ex = null;
                try {
                    // Any exception from either step is caught rather than thrown here, so the
                    // handler always gets a posted ActionRunnable with tag 11, carrying null on
                    // success or the caught exception.
                    AccountStore.ensureActive(booleanSupplier);
                    ((AccountStore.StateGuard)second).edit2(booleanSupplier);
                } catch (Exception error) {
                    ex = error;
                }
                ((Handler)third).post(new ActionRunnable((Consumer)fourth, booleanSupplier, ex, 11));
                break;
            case 4:
                final int[] selection = (int[])third;
                ((Button)first).setText((CharSequence)("歌曲下载归档方式：" + ((String[])second)[((int[])third)[0]]));
                ((Button)first).setContentDescription(((Button)first).getText());
                ((TextView)fourth).setText(new StringBuilder("保存到：下载根目录／")
                        .append(selection[0] == 0 ? "站点" : "歌手")
                        .append("／歌曲文件。")
                        .append(selection[0] == 1 ? "没有歌手信息时，放到“未知歌手”文件夹。" : "")
                        .toString());
                break;
            default:
                final BooleanSupplier stillShown = (BooleanSupplier)first;
                // If the supplier returns false, neither the list nor the picker is touched.
                if (stillShown.getAsBoolean()) {
                    ((List)second).clear();
                    final ArrayList labels = new ArrayList();
                    final SpeechEngine speechEngine = (SpeechEngine)third;
                    final String engine = speechEngine.prefs.getString("engine", "");
                    String prefKey;
                    // An empty engine preference selects the built-in id and label tables under
                    // key "voice". Otherwise the list starts with an empty-id default entry and is
                    // followed by system voices under a per-engine key.
                    if (engine.isEmpty()) {
                        ((List)second).addAll(Arrays.asList(SpeechEngine.VOICE_IDS));
                        labels.addAll(Arrays.asList(SpeechEngine.VOICE_LABELS));
                        prefKey = "voice";
                    }
                    else {
                        ((List)second).add("");
                        labels.add("默认中文发音人");
                        final TextToSpeech tts = speechEngine.tts;
                        List<Voice> systemVoices;
                        // Voices are queried only when the engine exists and is ready; a null set
                        // or any exception yields an empty list, so the picker still offers the
                        // default entry.
                        if (tts != null && speechEngine.ttsReady) {
                            try {
                                final Set<Voice> voices = tts.getVoices();
                                List<Voice> sortedVoices;
                                if (voices == null) {
                                    sortedVoices = Collections.emptyList();
                                }
                                else {
                                    sortedVoices = new ArrayList<>(voices);
                                    Collections.sort(sortedVoices, new Comparators.SortComparator(6));
                                }
                                systemVoices = sortedVoices;
                            }
                            catch (Exception error) {
                                systemVoices = Collections.emptyList();
                            }
                        }
                        else {
                            systemVoices = Collections.emptyList();
                        }
                        for (final Voice voice : systemVoices) {
                            ((List)second).add(voice.getName());
                            labels.add(voice.getName());
                        }
                        prefKey = "system_voice_".concat(engine);
                    }
                    String defaultVoice;
                    if (engine.isEmpty()) {
                        defaultVoice = "xiaoyan";
                    }
                    else {
                        defaultVoice = "";
                    }
                    final SharedPreferences prefs = speechEngine.prefs;
                    // For example, if the stored id is no longer in the list, indexOf gives -1.
                    // The index then becomes 0, and the first id is written back so the preference
                    // matches what the picker shows.
                    int index = ((List)second).indexOf(prefs.getString(prefKey, defaultVoice));
                    if (index < 0) {
                        index = 0;
                        prefs.edit().putString(prefKey, (String)((List)second).get(0)).apply();
                    }
                    ((WidgetFactory.OptionPicker)fourth).setOptions(index, labels);
                    ((WidgetFactory.OptionPicker)fourth).button.setEnabled(true);
                    break;
                }
                break;
        }
    }
}
