/*
 * Tracks audio-focus changes for one playback service instance: it records whether focus is held,
 * and it pauses playback when focus is lost. Callbacks that arrive while
 * NovelPlaybackService.instance is a different service return at once, so a stale listener cannot
 * touch the current service.
 */
package com.jalnevia.app;

import android.media.AudioManager;
import android.media.session.MediaSession;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final NovelPlaybackService service;

    public AudioFocusListener(NovelPlaybackService service) {
        this.service = service;
    }

    @Override public void onAudioFocusChange(int focusChange) {
        // 只处理当前服务实例的焦点回调，旧实例的回调直接忽略。
        if (NovelPlaybackService.instance != service) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.hasAudioFocus = true;
                break;
            // A duckable transient loss changes nothing here, so playback continues and
            // hasAudioFocus keeps its value.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                service.hasAudioFocus = false;
                // On transient or permanent loss, an active controller is paused and then passed
                // to releaseController. With no controller, the media session is only deactivated,
                // and only if one exists.
                NovelPlaybackService.PlaybackController c = NovelPlaybackService.getActiveController();
                if (c != null) {
                    c.pause();
                    NovelPlaybackService.releaseController(c);
                } else {
                    MediaSession ms = service.mediaSession;
                    if (ms != null) ms.setActive(false);
                }
                break;
        }
    }
}
