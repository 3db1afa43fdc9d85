package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class J34SongRecognitionTest {
    /**
     * What the microphone hears: a song playing near the phone, here a pure tone at hz (the stub
     * recognizes its catalogue's songs by their tone), at the 8 kHz rate the activity asks first.
     */
    static void songPlaying(double hz, int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * n / 8000.0));
                return size;
            }
        });
    }

    /** 听歌识曲 from the main menu, with the microphone allowed. */
    static SongRecognitionActivity openRecognition() {
        MainActivity main = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.tap("听歌识曲");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SongRecognitionActivity.class.getName(), intent.getComponent().getClassName());
        SongRecognitionActivity activity = Robolectric.buildActivity(SongRecognitionActivity.class, intent).setup().get();
        Ui.current = activity;
        Ui.waitForText("准备就绪，点击开始录音。");
        return activity;
    }

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAndShowsTheRecognizedSong() throws Exception {
        Ui.server();
        // 远方来信 is the third wyy song of the stub's catalogue: 300 + 40 * 2 Hz.
        songPlaying(380, 8000);
        openRecognition();
        Ui.tap("开始录音");
        Ui.waitForText("识别完成，找到1个结果，请向下浏览。");
        assertTrue(Ui.shown(), Ui.shown().contains("远方来信\n歌手：许知远行\n专辑：信笺"));
        assertTrue(StubServer.requestLog().toString(), StubServer.requestLog().toString().contains("/api/music/recognize 200"));

        // Another song near the phone, recorded again: 山间小路 is the seventh, 300 + 40 * 6 Hz.
        songPlaying(540, 8000);
        Ui.tap("开始录音");
        Ui.waitFor("the second song", () -> Ui.shown().contains("山间小路\n歌手：陈晓云\n专辑：归途"));
        assertTrue(Ui.shown(), !Ui.shown().contains("远方来信"));
    }

    @Test
    public void silenceIsNotSentForRecognition() throws Exception {
        Ui.server();
        // Nothing playing near the phone: the microphone hears silence.
        songPlaying(380, 0);
        openRecognition();
        Ui.tap("开始录音");
        Ui.waitForText("没有录到清晰声音，请靠近正在播放的歌曲重新录音。");
        Ui.waitForText("开始录音");
        assertTrue(StubServer.requestLog().toString(), !StubServer.requestLog().toString().contains("/api/music/recognize"));
    }
}
