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

@RunWith(RobolectricTestRunner.class)
public class J36DoudizhuTest {
    static final String PHONE = "13500135000";

    /** The game engine stand-in keeps what it was sent across tests: each test starts with none. */
    @Before
    public void newGame() {
        synchronized (UnityPlayer.class) {
            UnityPlayer.sentMessages.clear();
        }
    }

    /** The commands the app has sent to the Dou Dizhu table so far. */
    static List<String> commands() {
        List<String> out = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.messages()) {
            if (m.gameObject.equals("JalneviaDoudizhu") && m.method.equals("Command")) out.add(m.message);
        }
        return out;
    }

    static String last() {
        List<String> sent = commands();
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }

    static void touch(DoudizhuUnityActivity activity, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Signed in as PHONE, 斗地主 from the main menu: the table it starts. */
    static DoudizhuUnityActivity openTable() {
        J03RegisterTest.startAtAccountPage();
        MainActivity main = (MainActivity) Ui.current;
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老张（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("斗地主");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DoudizhuUnityActivity.class.getName(), intent.getComponent().getClassName());
        DoudizhuUnityActivity table = Robolectric.buildActivity(DoudizhuUnityActivity.class, intent).setup().get();
        Ui.current = table;
        return table;
    }

    @Test
    public void playsWithGesturesAndTheVoiceMenuShowsCoins() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "老张", "secret1");
        StubServer.grantVip(PHONE, 30);
        DoudizhuUnityActivity table = openTable();
        // The game's scene has loaded: the table resumes under the host's access.
        table.onTableReady();
        Ui.waitFor("the table to resume", () -> commands().contains("resume"));
        assertTrue(commands().toString(), commands().contains("host-authorized:30000"));

        // One finger swiped to the right across the middle of the table.
        long down = SystemClock.uptimeMillis();
        int w = table.rootLayout.getWidth(), h = table.rootLayout.getHeight();
        touch(table, down, down, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f);
        touch(table, down, down + 40, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.5f);
        touch(table, down, down + 80, MotionEvent.ACTION_MOVE, w * 0.8f, h * 0.5f);
        touch(table, down, down + 100, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f);
        Ui.idle(100);
        assertEquals("right", last());

        // The menu key pressed by mistake: back leaves the voice menu and the table resumes.
        table.dispatchCommand("menu");
        assertEquals("pause", last());
        table.dispatchCommand("back");
        assertEquals("resume", last());
        // A swipe to the left reaches the table again.
        down = SystemClock.uptimeMillis();
        touch(table, down, down, MotionEvent.ACTION_DOWN, w * 0.8f, h * 0.5f);
        touch(table, down, down + 40, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.5f);
        touch(table, down, down + 80, MotionEvent.ACTION_MOVE, w * 0.2f, h * 0.5f);
        touch(table, down, down + 100, MotionEvent.ACTION_UP, w * 0.2f, h * 0.5f);
        Ui.idle(100);
        assertEquals("left", last());

        // The voice menu (the game's menu key) pauses the table; 个人中心 is its second item and
        // reads the player's coins from the host: every account opens with 10000.
        table.dispatchCommand("menu");
        assertEquals("pause", last());
        table.dispatchCommand("down");
        table.dispatchCommand("confirm");
        Ui.waitForText("斗地主个人中心");
        Ui.waitFor("the coins", () -> Ui.shown().contains("10000"));
        assertTrue(StubServer.requestLog().toString().contains("/api/doudizhu/coins 200"));
    }

    @Test
    public void tableClosesWithoutAccess() throws Exception {
        Ui.server();
        // Not a VIP member: the host's access check refuses the table.
        StubServer.addUser(PHONE, "老张", "secret1");
        DoudizhuUnityActivity table = openTable();
        Ui.idle(300);
        assertTrue(table.isFinishing());
        assertTrue(table.exiting);
        assertTrue(commands().toString(), commands().stream().noneMatch(c -> c.startsWith("host-authorized:")));
    }
}
