package app.core;

import java.util.concurrent.ThreadFactory;

/**
 * {@link ThreadFactory} whose threads all carry the audio track release thread name.
 */
public final class AudioReleaseThreadFactory implements ThreadFactory {
  public final String threadName;

  public AudioReleaseThreadFactory() {
    threadName = "ExoPlayer:AudioTrackReleaseThread";
  }

  @Override
  public final Thread newThread(Runnable r) {
    // Every thread made here shares one name, so the name never tells two release threads apart.
    return new Thread(r, threadName);
  }
}
