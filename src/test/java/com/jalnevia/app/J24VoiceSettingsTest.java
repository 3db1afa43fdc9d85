package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J24VoiceSettingsTest {
    /** A swipe up or down on a TalkBack choice button: the next choice. */
    static void swipeNext(String label) {
        Ui.waitFor("\"" + label + "\"", () -> Ui.find(label, true) != null);
        View button = Ui.find(label, true);
        assertTrue(button.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        Ui.idle(100);
    }

    /** The visible view TalkBack announces as description. */
    static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void changesSpeakerOverTheReadingThenReadingGoesOn() throws Exception {
        Ui.server();
        // The phone also has a TTS app of its own (手机语音), which the settings offer as an engine.
        ResolveInfo phoneTts = new ResolveInfo();
        phoneTts.serviceInfo = new ServiceInfo();
        phoneTts.serviceInfo.packageName = "com.example.phonetts";
        phoneTts.serviceInfo.name = "com.example.phonetts.TtsService";
        phoneTts.nonLocalizedLabel = "手机语音";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), phoneTts);
        NovelSearchPanel.ChapterReader reader = J22NovelTest.openChapter(null, "星辰", "星辰之海", "第1章");
        MainActivity activity = (MainActivity) Ui.current;
        // 语音设置 opens before anything was read too; closing it leaves the reader silent, its
        // line as it was.
        Ui.tap("语音设置");
        Ui.waitForText("语音引擎：内置讯飞");
        Ui.tap("完成");
        assertFalse(reader.isPlaying());
        Ui.waitForText("第1章，点击正文开始朗读。");
        Ui.tap("朗读");
        Ui.waitForText("本章已读完。");

        // After a reading that ended the settings read nothing on. The phone's TTS, picked by
        // mistake, cannot start: 试听 says so, and once the built-in engine is picked again and
        // the settings close, the reader's line no longer does.
        Ui.tap("语音设置");
        Ui.waitForText("语音引擎：内置讯飞");
        swipeNext("语音引擎：内置讯飞");
        Ui.waitForText("语音引擎：手机语音");
        Ui.tap("试听语音");
        Ui.waitFor("the phone engine bound", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        String refused = "所选手机 TTS 无法启动，请更换语音引擎。";
        Ui.waitFor("the refusal", () -> Ui.shown().contains(refused) || refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Ui.find("语音引擎：手机语音", true).performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        Ui.waitForText("语音引擎：内置讯飞");
        Ui.tap("完成");
        assertFalse(reader.isPlaying());
        Ui.waitForText("本章已读完。");
        assertFalse(Ui.shown(), Ui.shown().contains(refused));

        // The settings pause a reading under way; the built-in engine with 小燕 is what reads now.
        Ui.tap("朗读");
        Ui.tap("语音设置");
        Ui.waitForText("语音引擎：内置讯飞");
        assertTrue(reader.paused);
        swipeNext("发音人：小燕");
        Ui.waitForText("发音人：小峰");
        assertEquals("xiaofeng", activity.getSharedPreferences("subtitle_voice", 0).getString("voice", ""));
        // The speed bar (TalkBack reads it as 语速) moves up a step.
        View speed = described(Ui.roots().get(0), "语速");
        assertTrue(speed.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        Ui.waitForText("语速：55");
        Ui.waitFor("a faster speed stored", () -> activity.getSharedPreferences("subtitle_voice", 0).getInt("speed", 50) > 50);

        // 试听 speaks with the new speaker; 完成 goes back to the reading, which reads on (here to
        // the chapter's end again) with 小峰.
        Ui.tap("试听语音");
        Ui.idle(500);
        Ui.tap("完成");
        Ui.waitForText("本章已读完。");
    }
}
