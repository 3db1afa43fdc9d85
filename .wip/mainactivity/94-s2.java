import android.content.DialogInterface;
import android.widget.EditText;
import org.json.JSONException;
import org.json.JSONObject;

    // ---- S2/H2: 片头片尾规则 of the video page (J17). The video page of an episode has a
    // 片头片尾 button: its dialog (SkipSettingsClickListener) saves the video's rule
    // (SaveSkipSettingsTask) or, with both lengths 0, deletes it after a confirmation
    // (SkipRuleDeleteConfirmListener -> DeleteSkipRulesTask). While an episode plays,
    // skipRuleTicker applies the rule: the intro is passed over at the start and the outro
    // goes on to the next episode.

    /** Guards skipRules, skipRulesVersion, skipRulesLoadedAt and skipRulesDirty. */
    public final Object skipRulesLock = new Object();
    /** Raised at each local change of skipRules, so a server list read before it is not taken over it. */
    public long skipRulesVersion;
    /** The signed-in account's rules with their ids (what a delete names); replaced, never changed in place. */
    public ArrayList<SkipRules.Rule> skipRules = new ArrayList<>();
    /** When skipRules was last read from the server (System.currentTimeMillis); 0 = read again before use. */
    public long skipRulesLoadedAt;
    /** skipRules changed locally and its saved copy is behind. */
    public boolean skipRulesDirty;
    /** Whose rules skipRules holds (AccountStore.currentUserId); another login reads its own. */
    public String skipRulesOwner = "";
    /**
     * The request handle of the open skip dialog's requests (ApiClient.activeRoute on their
     * worker): closing the dialog cancels it, so a request of a closed dialog is dropped.
     */
    public ReaderHost skipRuleScope = new ReaderHost();
    /** Raised for each rules read, so only the latest read's answer is taken. */
    public int skipRulesReadSerial;

    /** Rules older than this are read again when the dialog opens or an episode starts. */
    public static final long SKIP_RULES_MAX_AGE_MS = 10 * 60 * 1000L;

    /** A copy of rules that can be edited without changing the list others hold. */
    public static ArrayList<SkipRules.Rule> copyRules(ArrayList<SkipRules.Rule> rules) {
        return rules == null ? new ArrayList<>() : new ArrayList<>(rules);
    }

    /** The same rule on the server: same id (compared normalized) and same mixGuid. */
    public static boolean sameRule(SkipRules.Rule a, SkipRules.Rule b) {
        if (a == null || b == null) return false;
        return a.startKey.equals(b.startKey) && orDefault(a.endPattern, "").trim().equals(orDefault(b.endPattern, "").trim());
    }

    /**
     * Keeps skipRules: what playback matches (videoSkipRules) follows it, and the list is saved
     * (per account, jalnevia_settings) so the rules apply at the next start before the server
     * answers. Called after every change, outside skipRulesLock.
     */
    public void saveSkipRules() {
        ArrayList<SkipRules.Rule> rules;
        String owner;
        synchronized (skipRulesLock) {
            rules = skipRules;
            owner = skipRulesOwner;
            skipRulesDirty = false;
        }
        videoSkipRules = SkipRules.matchRules(rules);
        if (owner.isEmpty()) return;
        try {
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .putString("skip_rules_" + owner, SkipRules.toJson(rules).toString())
                    .apply();
        } catch (JSONException e) {
            synchronized (skipRulesLock) {
                skipRulesDirty = true;
            }
        }
    }

    /**
     * Makes skipRules the signed-in account's: after a login change the saved copy of that
     * account is read (none when signed out). True when they belong to a signed-in account.
     */
    public boolean useSkipRulesOfCurrentUser() {
        String owner = savedToken().isEmpty() ? "" : AccountStore.currentUserId(this);
        synchronized (skipRulesLock) {
            if (owner.equals(skipRulesOwner)) return !owner.isEmpty();
            skipRulesOwner = owner;
            skipRulesVersion += 1L;
            skipRulesLoadedAt = 0L;
            skipRulesDirty = false;
            ArrayList<SkipRules.Rule> saved = new ArrayList<>();
            if (!owner.isEmpty()) {
                String text = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("skip_rules_" + owner, "");
                try {
                    if (!text.isEmpty()) saved = SkipRules.parse(new JSONObject(text));
                } catch (JSONException ignored) {
                    // A damaged copy is read again from the server.
                }
            }
            skipRules = saved;
        }
        videoSkipRules = SkipRules.matchRules(skipRules);
        return !owner.isEmpty();
    }

    /**
     * Reads the account's rules (GET /api/skip-rules) off the main thread when force or when
     * they are older than SKIP_RULES_MAX_AGE_MS; then (on the main thread) runs done with true,
     * or with false when the read failed (the message is said). Signed out: done(false) at once.
     */
    public void loadSkipRules(boolean force, java.util.function.Consumer<Boolean> done) {
        if (!useSkipRulesOfCurrentUser()) {
            if (done != null) done.accept(false);
            return;
        }
        final long version;
        final String owner;
        synchronized (skipRulesLock) {
            if (!force && skipRulesLoadedAt > 0 && System.currentTimeMillis() - skipRulesLoadedAt < SKIP_RULES_MAX_AGE_MS) {
                if (done != null) done.accept(true);
                return;
            }
            version = skipRulesVersion;
            owner = skipRulesOwner;
        }
        final int serial = ++skipRulesReadSerial;
        LIST_LOADER.execute(() -> {
            ArrayList<SkipRules.Rule> read = null;
            Exception failure = null;
            try {
                JSONObject answer = ApiClient.request("GET", "/api/skip-rules", null, requireSessionKey(), 20);
                read = SkipRules.parse(answer);
            } catch (Exception e) {
                failure = e;
            }
            final ArrayList<SkipRules.Rule> rules = read;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || serial != skipRulesReadSerial) return;
                boolean taken = false;
                synchronized (skipRulesLock) {
                    // A local change (a delete) or another login since the read keeps what is there now.
                    if (rules != null && version == skipRulesVersion && owner.equals(skipRulesOwner)) {
                        skipRules = rules;
                        skipRulesLoadedAt = System.currentTimeMillis();
                        taken = true;
                    }
                }
                if (taken) saveSkipRules();
                if (error != null) {
                    if (isLoginExpired(error)) handleSessionExpired(currentAccount());
                    else showVideoStatus("读取片头片尾规则失败：" + messageOr(error.getMessage(), "请稍后重试"));
                }
                if (done != null) done.accept(error == null);
            });
        });
    }

    /**
     * Deletes one rule of the account (DeleteSkipRulesTask): POST /api/skip-rules
     * {action: delete, id, videoId, mixGuid, client}. Answers the account's rules left
     * ({ok, enabled, rules}); a rule the server does not have is an ApiException (404).
     */
    public static JSONObject deleteSkipRule(String token, String videoId, String mixGuid, JSONObject client)
            throws java.io.IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "delete");
        body.put("id", orDefault(videoId, "").trim());
        body.put("videoId", orDefault(videoId, "").trim());
        body.put("mixGuid", orDefault(mixGuid, "").trim());
        if (client != null) body.put("client", client);
        return ApiClient.request("POST", "/api/skip-rules", body, token, 20);
    }

    /** The episode list and title the video page plays from (set when it opens); null for a stream that is not an episode. */
    public EpisodeList skipRuleList;

    /** The rule for what the video page plays (best match of its video address and title); null when none. */
    public Rules.SkipRule currentSkipRule() {
        EpisodeList list = skipRuleList;
        if (list == null || isLive) return null;
        return Rules.findBestRule(list.detailUrl, list.title, videoSkipRules);
    }

    /**
     * Called as the video page is built (89-live openVideoPage): when it plays an episode of the
     * video page shown (86-lists), the page gets 片头片尾 and the rule of that video is applied.
     */
    public void addSkipSettingsButton(LinearLayout page) {
        mainHandler.removeCallbacks(skipRuleTicker);
        skipRuleList = null;
        if (pageStack.isEmpty() || episodeIndex < 0 || isLive) {
            episodeIndex = -1;
            return;
        }
        EpisodeList list = refreshEpisodeList();
        if (episodeIndex >= list.episodes.size()) {
            episodeIndex = -1;
            return;
        }
        skipRuleList = list;
        addButton(page, "片头片尾").setOnClickListener(v -> openSkipSettings());
        skipIntroGeneration = -1;
        skipOutroGeneration = -1;
        // The saved rules apply at once; a stale list is read again meanwhile.
        loadSkipRules(false, null);
        mainHandler.postDelayed(skipRuleTicker, 500L);
    }

    /** The player (videoGeneration) whose start was checked for an intro, and whose end for an outro. */
    public int skipIntroGeneration = -1;
    public int skipOutroGeneration = -1;

    /**
     * Applies the rule twice a second while an episode plays: a player that starts at the
     * beginning (within the first 3 s) goes past the intro, once; the outro's last seconds go
     * on to the next episode (or the page says it ended), once per player.
     */
    public final Runnable skipRuleTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (!videoActive || playbackMode != 3 || skipRuleList == null) return;
            mainHandler.postDelayed(this, 500L);
            Rules.SkipRule rule = currentSkipRule();
            int duration = durationMs();
            if (rule == null || player == null && !softwareDecoding || duration <= 0 || videoPaused) return;
            int position = currentPositionMs();
            if (skipIntroGeneration != videoGeneration) {
                skipIntroGeneration = videoGeneration;
                if (rule.openingMs > 0 && position < 3000 && rule.openingMs > position && rule.openingMs < duration) {
                    seekVideo(rule.openingMs);
                    showVideoStatus("已跳过片头" + (rule.openingMs / 1000) + "秒");
                    return;
                }
            }
            if (rule.endingMs > 0 && skipOutroGeneration != videoGeneration && position > rule.openingMs
                    && position >= duration - rule.endingMs) {
                skipOutroGeneration = videoGeneration;
                EpisodeList list = skipRuleList;
                int next = episodeIndex + 1;
                if (list == episodeList && episodeIndex >= 0 && next < list.episodes.size()) {
                    showToast("已跳过片尾，即将播放" + episodeTitle(list.episodes.get(next), next));
                    playEpisode(next);
                } else {
                    seekVideo(duration);
                    showVideoStatus("已跳过片尾");
                }
            }
        }
    };

    /** 片头片尾 on the video page: the account's rules are read first (their ids name what a delete removes). */
    public void openSkipSettings() {
        if (savedToken().isEmpty()) {
            showLoginRequired(this);
            return;
        }
        if (skipRuleState != null && skipRuleState.isOpen()) return;
        final EpisodeList list = skipRuleList;
        final int index = episodeIndex;
        final int generation = videoGeneration;
        showVideoStatus("正在读取片头片尾规则");
        loadSkipRules(true, ok -> {
            if (!ok || !videoActive || playbackMode != 3 || skipRuleList != list || episodeIndex != index) return;
            showSkipSettingsDialog(list, index, generation == videoGeneration ? currentPositionMs() : 0);
        });
    }

    /**
     * The skip dialog of episode index: 片头 ends at the position playing now less 回退秒数
     * (said late is corrected back), 片尾 is the length cut from the end; both 0 deletes the
     * video's rule. 保存 is SkipSettingsClickListener.
     */
    public void showSkipSettingsDialog(EpisodeList list, int index, int positionMs) {
        Episode episode = list.episodes.get(index);
        Rules.SkipRule matched = Rules.findBestRule(list.detailUrl, list.title, SkipRules.matchRules(skipRules));
        SkipRules.Rule known = SkipRules.find(skipRules, matched);
        int start = Math.max(0, positionMs / 1000);
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        addLabel(form, matched == null ? "这部剧还没有片头片尾规则。"
                : "当前规则：片头" + (matched.openingMs / 1000) + "秒，片尾" + (matched.endingMs / 1000) + "秒。");
        addLabel(form, "当前播放位置" + start + "秒。片头将设为当前位置减去回退秒数；两项都为0时删除这部剧的规则。");
        TimePoint startPoint = new TimePoint(0);
        TimePoint endPoint = new TimePoint(matched == null ? 0 : matched.endingMs / 1000);
        EditText back = addInput(form, "回退秒数", android.text.InputType.TYPE_CLASS_NUMBER);
        back.setText("0");
        EditText ending = addInput(form, "片尾秒数", android.text.InputType.TYPE_CLASS_NUMBER);
        ending.setText(String.valueOf(endPoint.seconds));
        back.addTextChangedListener(secondsWatcher(startPoint));
        ending.addTextChangedListener(secondsWatcher(endPoint));
        Button save = addButton(form, "保存");
        styleTree(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "片头片尾设置";
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        SkipRuleState state = new SkipRuleState(dialog, episode, index, list,
                known == null ? "" : known.startPattern, known == null ? "" : known.endPattern);
        skipRuleState = state;
        skipRuleScope.cancel();
        skipRuleScope = new ReaderHost();
        final ReaderHost scope = skipRuleScope;
        save.setOnClickListener(new SkipSettingsClickListener(this, state, save, start, startPoint, endPoint, index, episode, dialog));
        dialog.dismissListener = d -> {
            state.closed = true;
            scope.cancel();
            if (skipRuleState == state) skipRuleState = null;
        };
        dialog.show();
    }

    /** Keeps point at the whole seconds typed (empty or unreadable: 0). */
    public static android.text.TextWatcher secondsWatcher(final TimePoint point) {
        return new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                int value = 0;
                try {
                    value = Integer.parseInt(s.toString().trim());
                } catch (NumberFormatException ignored) {
                    // An empty field counts as 0.
                }
                point.seconds = Math.max(0, Math.min(3600, value));
            }
        };
    }
