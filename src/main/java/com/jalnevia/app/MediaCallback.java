/*
 * Routes media-session transport callbacks to whatever PlaybackController NovelPlaybackService
 * reports as active, and does nothing when there is none. Hardware button events are handed to the
 * service's key filter, whose return value tells the session whether the event was consumed.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

public final class MediaCallback extends MediaSession.Callback {
@Override public boolean onMediaButtonEvent(Intent intent){return NovelPlaybackService.handleMediaKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));}
@Override public void onPlay(){NovelPlaybackService.PlaybackController c=NovelPlaybackService.getActiveController();if(c!=null&&!c.isPlaying())c.play();}
@Override public void onPause(){NovelPlaybackService.PlaybackController c=NovelPlaybackService.getActiveController();if(c!=null)c.pause();}
/**
 * Stop only pauses, so the controller stays registered and playback can resume later.
 */
@Override public void onStop(){onPause();}
@Override public void onSkipToNext(){NovelPlaybackService.PlaybackController c=NovelPlaybackService.getActiveController();if(c!=null)c.skip(1);}
@Override public void onSkipToPrevious(){NovelPlaybackService.PlaybackController c=NovelPlaybackService.getActiveController();if(c!=null)c.skip(-1);}
}
