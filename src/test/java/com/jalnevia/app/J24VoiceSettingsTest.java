package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        NovelSearchPanel.ChapterReader reader = J22NovelTest.openChapter("星辰", "星辰之海", "第1章");
        MainActivity activity = (MainActivity) Ui.current;
        Ui.tap("朗读");
        Ui.waitForText("本章已读完。");

        // The settings pause the reading; the built-in engine with 小燕 is what reads now.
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
