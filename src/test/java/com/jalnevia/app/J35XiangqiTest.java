package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.jalnevia.stub.StubServer;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class J35XiangqiTest {
    /** The game engine stand-in keeps what it was sent across tests: each test starts with none. */
    @Before
    public void newGame() {
        synchronized (UnityPlayer.class) {
            UnityPlayer.sentMessages.clear();
        }
    }

    /** The commands the app has sent to the game's table so far. */
    static List<String> commands() {
        List<String> out = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.messages()) {
            if (m.gameObject.equals("JalneviaXiangqi") && m.method.equals("Command")) out.add(m.message);
        }
        return out;
    }

    static void touch(XiangqiUnityActivity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, down + 50, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void preparesResourcesThenPlaysGesturesAndEngineMoves() throws Exception {
        Ui.server();
        // Where the installed app's native libraries are: the engine process is started from there.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        MainActivity main = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("中国象棋");
        Ui.waitForText("资源已准备完成。");
        assertTrue(StubServer.requestLog().toString().contains("/app_update/component-xiangqi-model-"));
        Ui.tap("进入游戏");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(XiangqiUnityActivity.class.getName(), intent.getComponent().getClassName());
        XiangqiUnityActivity table = Robolectric.buildActivity(XiangqiUnityActivity.class, intent).setup().get();
        Ui.current = table;
        int before = UnityPlayer.messages().size();

        // The game's scene has loaded: the table is told to start.
        table.onTableReady();
        Ui.idle(100);
        assertTrue(commands().toString(), commands().contains("resume"));

        // One finger swiped to the right across the board moves the cursor right.
        long down = SystemClock.uptimeMillis();
        touch(table, down, MotionEvent.ACTION_DOWN, 100, 300);
        touch(table, down, MotionEvent.ACTION_MOVE, 400, 305);
        touch(table, down, MotionEvent.ACTION_UP, 400, 305);
        Ui.idle(100);
        List<String> sent = commands();
        assertEquals("right", sent.get(sent.size() - 1));
        // A second swipe, downwards, moves it down.
        down = SystemClock.uptimeMillis();
        touch(table, down, MotionEvent.ACTION_DOWN, 300, 200);
        touch(table, down, MotionEvent.ACTION_MOVE, 305, 500);
        touch(table, down, MotionEvent.ACTION_UP, 305, 500);
        Ui.idle(100);
        assertEquals("down", commands().get(commands().size() - 1));
        // A finger that slips a little is no swipe: the cursor stays, and the tap reads it aloud.
        int count = commands().size();
        down = SystemClock.uptimeMillis();
        touch(table, down, MotionEvent.ACTION_DOWN, 300, 300);
        touch(table, down, MotionEvent.ACTION_MOVE, 303, 302);
        touch(table, down, MotionEvent.ACTION_UP, 303, 302);
        Ui.pass(500);
        assertEquals(commands().toString(), java.util.Arrays.asList("read"), commands().subList(count, commands().size()));

        // Red played the central cannon; the game asks the engine for black's answer (request 7,
        // level 0) and gets a legal move with the position's judgement.
        table.requestXiangqiEngine("7:0:h2e2");
        Ui.waitFor("the engine's answer", () -> commands().stream().anyMatch(c -> c.startsWith("answer:7:")));
        String answer = commands().stream().filter(c -> c.startsWith("answer:7:")).findFirst().get();
        assertTrue(answer, answer.matches("answer:7:[a-i][5-9][a-i][0-9]\\|none"));
        assertTrue(UnityPlayer.messages().size() > before);

        // A request the engine cannot take (level 9 of 0-4) is told to the table, not searched.
        table.requestXiangqiEngine("8:9:h2e2");
        Ui.idle(100);
        assertEquals("voice-error:象棋引擎请求无效，请返回工具重试。", commands().get(commands().size() - 1));
        assertTrue(commands().stream().noneMatch(c -> c.startsWith("answer:8:")));
    }
}
