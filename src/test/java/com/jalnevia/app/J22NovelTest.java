package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J22NovelTest {
    @Test
    public void searchesOpensCatalogAndReadsChapterAloud() throws Exception {
        StubServer server = Ui.server();
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("小说");
        System.out.println("SHOWN1 " + Ui.shown());
        Ui.type(0, "长安");
        Ui.tap("搜索");
        Ui.idle(1500);
        System.out.println("SHOWN2 " + Ui.shown());
        Ui.tapRow("长安十二时辰");
        Ui.idle(1500);
        System.out.println("SHOWN3 " + Ui.shown());
        Ui.tapRow("第1章");
        Ui.idle(3000);
        System.out.println("SHOWN4 " + Ui.shown());
        System.out.println("LOG " + StubServer.requestLog());
    }
}
