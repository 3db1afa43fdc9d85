package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.TextureView;
import com.jalnevia.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

/**
 * J19 subtitle read-aloud: the OCR components downloaded from 设置 (the ONNX Runtime natives of
 * this machine, x86-64 or Arm64), the engine loading them, and a subtitle on the playing video's
 * picture read and spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class J19SubtitleTest {

    @After
    public void signOut() {
        Ui.signOut();
    }
    @Test
    public void subtitleOnThePictureIsReadAloud() throws Exception {
        Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        // Subtitle recognition is for members: an administrator grants the membership.
        StubServer.grantVip(J20LiveTest.PHONE, 30);
        // A phone with both Arm ABIs, as the components are published for.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        J20LiveTest.startSignedIn();
        MainActivity activity = (MainActivity) Ui.current;
        Ui.tap("设置");
        // Nothing is installed yet, so the dialog downloads the five files, checks them against
        // their pins and opens the engine on them.
        Ui.tap("下载字幕所需模型");
        Ui.waitForText("字幕识别组件已就绪，可在视频菜单中开启字幕识别。");
        for (String part : new String[] {"det.onnx", "rec.onnx", "characters.txt", "libonnxruntime.so", "libonnxruntime4j_jni.so"}) {
            assertTrue(part, StubServer.requestLog().toString().contains("GET /ocr_update/ocr-" + part + ".gz 200"));
        }
        // ONNX Runtime runs on the downloaded natives (the path activateModelDir set), not on the
        // copy inside its jar.
        File dir = OcrModelManager.getInstance(activity).modelDir;
        String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
        assertTrue(maps.contains(new File(dir, "libonnxruntime.so").getCanonicalPath()));
        assertTrue(maps.contains(new File(dir, "libonnxruntime4j_jni.so").getCanonicalPath()));
        Ui.tap("关闭");

        Ui.tap("返回");
        J17VideoTest.openDocumentary();
        Ui.tapRow("第2集");
        Ui.waitForText("正在播放：第2集");
        // The picture shows the subtitle "1一" in white on black in its lower part. (The video page
        // sets no picture view, videoSurface, and the VLC stand-in draws nothing, so the test's
        // view hands out the frame.)
        int[] pixels = new int[640 * 360];
        Arrays.fill(pixels, 0xff000000);
        for (int[] r : new int[][] {{290, 290, 296, 320}, {302, 302, 332, 308}}) {
            for (int y = r[1]; y < r[3]; y++) Arrays.fill(pixels, y * 640 + r[0], y * 640 + r[2], 0xffffffff);
        }
        Bitmap picture = Bitmap.createBitmap(pixels, 640, 360, Bitmap.Config.ARGB_8888);
        activity.videoSurface = new TextureView(activity) {
            @Override
            public Bitmap getBitmap() {
                return picture.copy(Bitmap.Config.ARGB_8888, false);
            }
        };
        AtomicLong speech = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (format.getSampleRate() == 16000) speech.addAndGet(data.length);
        });
        // 开启字幕识别 in the menu of the episode's row in 选集 under the player (a long press).
        ScanSession session = activity.scanSession;
        Ui.waitFor("the subtitle setting read", () -> session.ready);
        Ui.longPressRow("第2集");
        Ui.tapRow("开启字幕识别");
        // The frame is read, and the new line goes to the speech engine, whose voice (16 kHz PCM)
        // says it.
        Ui.waitFor("the subtitle read", () -> "1一".equals(session.textFilter.lastText));
        assertTrue(session.subtitleEnabled && !session.modelMissing);
        Ui.waitFor("the subtitle said", () -> speech.get() > 0);
    }
}
