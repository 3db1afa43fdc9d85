/*
 * Binds many single-method callback interfaces to one target object fixed at construction, with an
 * int tag choosing the branch where one interface method serves several callers. onResult,
 * consume, invoke and run switch on the tag; the remaining methods cast the target directly. Each
 * tag must therefore be paired with the target type its branch casts to, or the cast fails when
 * the callback fires. The callbacks span chat replies, saved-audio status, caption samples,
 * time-to-sample scaling, paid-service summaries, playback speed, playlist paging, window insets,
 * player listener events and timer updates.
 */
package app.callback;

import android.view.View;
import android.widget.TextView;

import android.view.WindowInsets;

import analytics.MediaInfo;
import analytics.PlayerEvents;
import analytics.TrackInfo;
import app.core.ListenerSet;
import app.core.MathUtil;
import app.core.ParsableByteArray;
import app.core.ValueConsumer;
import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.AlarmPlaylistPlayer;
import com.jalnevia.app.ButtonLayoutUtils;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.DoudizhuUnityActivity;
import com.jalnevia.app.GestureController;
import com.jalnevia.app.JalneviaClockService;
import com.jalnevia.app.PlaybackQueue;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.PersonalContent;
import com.jalnevia.app.PlaybackKeepAliveService;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.VBusAccountHelper;
import com.jalnevia.app.VBusNetworkClient;
import command.CommandInfo;
import dispatch.EventDispatcher;
import extractor.CaptionQueue;
import extractor.CaptionUtil;
import extractor.StreamMetadata;
import mp4.FragmentedParser;
import seek.TimeSeeker;
import session.SessionConnector;
import ts.SeiParser;
import ui.SpeedPanel;
import ui.SpeedSelector;
import ui.SpeedState;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackDispatcher implements ListenerSet.ListenerEvent, ValueConsumer, SpeedSelector.OnSpeedChangeListener, CaptionQueue.SampleConsumer, TimeSeeker.TimestampConverter, EventDispatcher.Receiver, AiChatPage.ResultCallback, TimerPage.Job, TimerController.Callback, AudioTaskController.ResultCallback, GestureController.Callback, AlarmPlaylistPlayer.PlaybackListener, PaidChatPendingController.JsonResultCallback, PlaybackQueue.PlaylistPageLoader, View.OnApplyWindowInsetsListener {
    /**
     * Tags used below are 10 and default in onResult, 6 and default in consume, 0, 1 and default
     * in invoke, and 11 and default in run.
     */
    public final int tag;
    public final Object target;

    public CallbackDispatcher(int tag, Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public final void onResult(JSONObject object) {
        try {
            int kind = this.tag;
            Object target = this.target;
            switch (kind) {
                case 10:
                    {
                        AiChatPage chatPage = (AiChatPage) target;
                        chatPage.applySettings(object.optJSONObject("conversation"));
                        JSONObject item = object.optJSONObject("item");
                        // The message comes from "item", falling back to "exchange" when "item" is
                        // absent.
                        AiChatPage.ChatMessage message = AiChatPage.ChatMessage.fromJson(item == null ? object.optJSONObject("exchange") : item);
                        long id = message.id;
                        // Only positive ids are merged, using a linear search that replaces a
                        // message with the same id or appends otherwise. For example, with ids [3,
                        // 5], an incoming 5 replaces index 1 and an incoming 7 is appended.
                        if (id > 0L) {
                            int index = 0;

                            int found;
                            ArrayList<AiChatPage.ChatMessage> messages;
                            while(true) {
                                messages = chatPage.messages;
                                int size = messages.size();
                                found = -1;
                                if (index >= size) {
                                    break;
                                }

                                if (messages.get(index).id == id) {
                                    found = index;
                                    break;
                                }

                                ++index;
                            }

                            if (found >= 0) {
                                messages.set(found, message);
                            } else {
                                messages.add(message);
                            }
                        }

                        // Clears the pending image data and restores the button label so the next
                        // message starts without an attachment.
                        chatPage.imageData = "";
                        TextView imageButton = chatPage.imageButton;
                        if (imageButton != null) {
                            imageButton.setText("添加图片");
                        }

                        // After the merge, the reply state is reset before the list is rebuilt, a
                        // sound plays and the status text is updated.
                        chatPage.resetReplyState();
                        chatPage.rebuildList();
                        chatPage.activity.playSound(2131230721);
                        chatPage.setStatus("回复完成");
                        return;
                    }
                default:
                    // getString throws if "path" is missing; the catch below rethrows it
                    // unchecked, since onResult declares no checked exceptions.
                    TextSetter.setTextIfChanged(((AudioTaskController) target).statusView, "音频已保存：" + object.getString("path"));
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void accept(final Object value) {
        ((SessionConnector.Callback)this.target).onCommand((CommandInfo) value);
    }

    @Override
    public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
        final ButtonLayoutUtils.InsetsPaddingLayout target = (ButtonLayoutUtils.InsetsPaddingLayout)this.target;
        // Takes the union of system-bar and display-cutout insets, and returns the insets
        // unchanged so they still reach other listeners and children.
        target.systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        target.applyInsetsPadding();
        return insets;
    }

    @Override
    public final void consume(final long time, final ParsableByteArray data) {
        final int tag = this.tag;
        final Object target = this.target;
        switch (tag) {
            case 6:
                // Tag 6 routes caption samples to the fragmented parser's outputs; any other tag
                // uses the SEI parser's outputs.
                CaptionUtil.consume(time, data, ((FragmentedParser)target).captionOutputs);
                break;
            default:
                CaptionUtil.consume(time, data, ((SeiParser)target).outputs);
                break;
        }
    }

    @Override
    public final long scale(long value) {
        final StreamMetadata target = (StreamMetadata)this.target;
        // Multiplies by sampleRate and divides by 1,000,000 to turn microseconds into a sample
        // index, then clamps to [0, totalSamples - 1]. For example, 2,000,000 at 44100 gives
        // 88200, lowered to totalSamples - 1 if the stream is shorter.
        return MathUtil.clamp(value * target.sampleRate / 1000000L, 0L, target.totalSamples - 1L);
    }

    @Override
    public final void accept(final JSONObject object) throws JSONException {
        final TextView target = (TextView)this.target;
        // The header reflects "enabled", then adds one line per model as name：priceText, with a
        // pause suffix when "available" is false. The search price line is added only when it is
        // non-empty.
        final StringBuilder sb = new StringBuilder(object.optBoolean("enabled") ? "收费服务已开放" : "收费服务未开放");
        final JSONArray optJSONArray = object.optJSONArray("models");
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); ++i) {
                final JSONObject jsonObject = optJSONArray.getJSONObject(i);
                sb.append("\n").append(jsonObject.optString("name"))
                        .append("：").append(jsonObject.optString("priceText"));
                String s;
                if (jsonObject.optBoolean("available")) {
                    s = "";
                } else {
                    s = "（暂停）";
                }
                sb.append(s);
            }
        }
        if (!object.optString("searchPriceText").isEmpty()) {
            sb.append("\n").append(object.optString("searchPriceText"));
        }
        target.setText((CharSequence)sb);
    }

    @Override
    public final void setSpeed(final float speed) {
        final SpeedPanel target = (SpeedPanel)this.target;
        final SpeedState state = target.speedControl.state;
        // State is written and listeners notified only when the speed actually changes; the panel
        // is refreshed in every case.
        if (state.speed != speed) {
            state.speed = speed;
            state.notifyChanged(false);
        }
        target.refresh(target.current);
    }

    @Override
    public final MainActivity.TrackListResult loadPage(final MainActivity.PlaybackCallback request, final int page) throws UnsupportedEncodingException, JSONException {
        final PlaybackKeepAliveService target = (PlaybackKeepAliveService)this.target;
        VBusAccountHelper.StoredSession loadSession;
        VBusNetworkClient voiceLoginChecker;
        if (request.song == null) {
            // With no song, a plain track list page of 30 items is loaded without any account
            // session.
            return MainActivity.ApiClient.loadTrackList(request.source, request.listId, request.listType, page, 30);
        }
        // A stored session and its cookies are used only for an audio-bus song with a valid
        // section key; otherwise both stay null.
        if (MainActivity.isAudioBusSource(request.song.source) && PersonalContent.isValidSectionKey(request.song.sectionKey)) {
            loadSession = new VBusAccountHelper.AccountManager(target).loadSession();
            voiceLoginChecker = new VBusNetworkClient();
            if (loadSession != null) {
                voiceLoginChecker.restoreCookies(loadSession.cookies);
            }
        } else {
            loadSession = null;
            voiceLoginChecker = null;
        }
        final MainActivity.SongInfo song = request.song;
        VBusAccountHelper.AccountSession session;
        if (loadSession == null) {
            session = null;
        } else {
            session = loadSession.session;
        }
        final MainActivity.TrackListResult songs = PlaybackQueue.fetchSongs(song, page, null, session, voiceLoginChecker);
        if (loadSession != null) {
            // the account must not have switched while the list was loading
            final VBusAccountHelper.StoredSession loadSession2 = new VBusAccountHelper.AccountManager(target).loadSession();
            VBusAccountHelper.AccountSession session2;
            if (loadSession2 != null) {
                session2 = loadSession2.session;
            } else {
                session2 = null;
            }
            // Reloads the stored session after the fetch. If it is gone or differs from the one
            // used, the fetched page is discarded by throwing.
            if (!loadSession.session.equals(session2)) {
                throw new IllegalStateException("声音巴士账号已改变");
            }
        }
        return songs;
    }

    public final void sendToUnity(String message) {
        final DoudizhuUnityActivity target = (DoudizhuUnityActivity)this.target;
        // Hands the raw message to the Unity activity's command dispatcher.
        target.dispatchCommand(message);
    }

    @Override
    public final void invoke(final Object o) {
        final int tag = this.tag;
        final Object target = this.target;
        switch (tag) {
            // Tag 0 reports the target as media info, tag 1 reports the enclosing holder's current
            // media info, and any other tag reports track info.
            case 0:
                ((PlayerEvents.Listener)o).onMediaInfoChanged((MediaInfo)target);
                break;
            case 1:
                ((PlayerEvents.Listener)o).onMediaInfoChanged(((PlayerHolder.InternalListener)target).outer.mediaInfo);
                break;
            default:
                ((PlayerEvents.Listener)o).onTracksInfoChanged((TrackInfo)target);
                break;
        }
    }

    @Override
    public final void run() {
        final int tag = this.tag;
        final Object target = this.target;
        switch (tag) {
            case 11:
                ((Runnable)target).run();
                break;
            default:
                final TimerController controller = (TimerController)target;
                controller.update();
                // stop the clock service once nothing keeps it busy: the service's reconcile
                // checks the chime, shortcuts, the timer record and the controller's work itself
                JalneviaClockService.postRefresh(controller.context);
                break;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this throws the original throwable unwrapped; the return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
