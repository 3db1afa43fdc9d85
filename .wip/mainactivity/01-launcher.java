/** The launcher: builds its screen in code and shows the main menu that opens every section. */
public final class MainActivity extends Activity {
    public static final String TAG = "Jalnevia";

    public boolean blackWhiteMode;
    public LinearLayout content;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        blackWhiteMode = prefs.getBoolean("black_white_mode", false);
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(blackWhiteMode ? R.style.Theme_JalneViaReader_Blackwhite : R.style.Theme_JalneViaReader);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor()));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(12));
        scroll.addView(content);
        setContentView(scroll);
        showMainMenu();
        startApp();
    }

    public int backgroundColor() {
        return blackWhiteMode ? 0xff000000 : 0xfff6f7fb;
    }

    public int textColor() {
        return blackWhiteMode ? 0xffffffff : 0xff171a1f;
    }

    public int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /** Clears the screen and shows the main menu: one button a section. */
    public void showMainMenu() {
        content.removeAllViews();
        TextView title = addLabel(getString(R.string.app_name));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setAccessibilityHeading(true);
        statusView = addLabel("");
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        for (String[] section : MENU) {
            addButton(section[0], v -> openSection(section[1]));
        }
    }

    /** Sections in the order of the main menu: label, then the key openSection takes. */
    static final String[][] MENU = {
            {"音乐", "music"}, {"视频", "video"}, {"直播", "live"}, {"电台", "radio"},
            {"小说", "novel"}, {"时钟与计时", "clock"}, {"AI 聊天", "ai"}, {"AI 音频", "aiaudio"}, {"消息", "messages"},
            {"声音巴士", "vbus"}, {"直链工具", "files"}, {"听歌识曲", "recognize"},
            {"中国象棋", "xiangqi"}, {"斗地主", "doudizhu"}, {"我的账号", "account"},
            {"设置", "settings"},
    };

    /** Opens the section behind a main-menu entry. */
    public void openSection(String key) {
        openSectionPage(key);
    }

    public TextView addLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(textColor());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setPadding(0, dp(6), 0, dp(6));
        content.addView(label);
        return label;
    }

    public Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setOnClickListener(listener);
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** Shows a message in the status line and as a toast; screen readers announce both. */
    public void showMessage(String message) {
        if (statusView != null) statusView.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
