package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** J19 subtitle read-aloud: the OCR components downloaded from 设置 and checked against their pins. */
@RunWith(RobolectricTestRunner.class)
public class J19SubtitleTest {
    @Test
    public void componentsDownloadAndVerify() throws Exception {
        Ui.server();
        // A phone with both Arm ABIs, as the components are published for.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("设置");
        // Nothing is installed yet, so the dialog starts the download itself.
        Ui.tap("下载字幕所需模型");
        String[] parts = {"det.onnx", "rec.onnx", "characters.txt", "libonnxruntime.so", "libonnxruntime4j_jni.so"};
        Ui.waitFor("the five components", () -> {
            String log = StubServer.requestLog().toString();
            for (String part : parts) if (!log.contains("GET /ocr_update/ocr-" + part + ".gz 200")) return false;
            return Ui.find("正在下载", true) == null;
        });
        // Each file is in place with its pinned size and SHA-256. (Loading the natives, pinned
        // for x86-64 hosts, is the dialog's last step: 字幕识别组件已就绪 there.)
        assertTrue(OcrModelManager.getInstance(activity).verifyAll(new OcrModelManager.CancelToken()));
    }
}
