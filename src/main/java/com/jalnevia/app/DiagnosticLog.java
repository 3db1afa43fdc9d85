/*
 * Buffers diagnostic text in memory and appends it to a size-capped log file on one background
 * thread. A DiagnosticWriter collects text within a byte limit. Its run method takes a snapshot of
 * the buffer under stateLock, then reads the file, merges and trims the text, and replaces the
 * file under fileLock. truncateBytes keeps the newest lines while carrying forward the last
 * cursor-marker line, and writeFileAtomic writes a temporary file and moves it over the target.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiagnosticLog {
  /**
   * stateLock guards pendingWriter and the buffer snapshot; fileLock serialises each
   * read-merge-write cycle on the file.
   */
  public static final Object fileLock = new Object(), stateLock = new Object();
  /**
   * With a single thread, queued writers run one at a time in the order they were submitted.
   */
  public static final ExecutorService writerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory2(0));
  public static DiagnosticWriter pendingWriter;

  public static final class DiagnosticWriter implements Runnable {
    public final Callable<File> fileSupplier;
    public final Object context;
    /**
     * This 300000-byte cap applies both to the buffer and to the merged file.
     */
    public final int maxBytes = 300000;
    public StringBuilder buffer = new StringBuilder();
    public int byteCount;

    public DiagnosticWriter(Context context, TaskCallable fileSupplier) {
      this.context = context;
      this.fileSupplier = fileSupplier;
    }

    public final void append(String text) {
      int previousLength = buffer.length(), previousBytes = byteCount;
      buffer.append(text);
      // Counts UTF-8 bytes rather than chars; for example, a three-byte CJK character adds 3.
      byteCount += text.getBytes(StandardCharsets.UTF_8).length;
      if (byteCount > maxBytes) {
        String truncated = DiagnosticLog.truncateBytes(maxBytes, buffer.toString());
        // When trimming cannot fit the text, the append is undone and the buffer and its count
        // return to their earlier values.
        if (truncated == null) {
          buffer.setLength(previousLength);
          byteCount = previousBytes;
        } else {
          buffer = new StringBuilder(truncated);
          byteCount = truncated.getBytes(StandardCharsets.UTF_8).length;
        }
      }
    }

    @Override public final void run() {
      String pending;
      synchronized (stateLock) {
        // The shared slot is cleared only while it still points here, so a newer writer is left in
        // place.
        if (pendingWriter == this) pendingWriter = null;
        pending = buffer.toString();
      }
      try {
        // An empty buffer skips the file entirely.
        if (pending.isEmpty()) return;
        File file = fileSupplier.call();
        synchronized (fileLock) {
          try {
            String merged = DiagnosticLog.truncateBytes(maxBytes, DiagnosticLog.readFile(file).concat(pending));
            if (merged != null) DiagnosticLog.writeFileAtomic(file, merged);
          } catch (IOException ignored) {}
        }
      } catch (Exception ignored) {}
    }
  }

  public static final class DiagnosticMarker {
    public final String cursorText, markerId, source;

    public DiagnosticMarker(String cursorText, String markerId, String source) {
      this.cursorText = cursorText;
      this.markerId = markerId;
      this.source = source;
    }
  }

  // Keeps the newest bytes, starting at a line boundary, and preserves the last cursor marker line.
  public static String truncateBytes(int maxBytes, String source) {
    byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
    if (bytes.length <= maxBytes) return source;
    String pointerLabel = " [" + "diagnostic" + "_" + "auto" + "_" + "cursor] marker=";
    int pointerStart = source.lastIndexOf(pointerLabel);
    int markerEnd = pointerStart < 0 ? -1 : source.indexOf('\n', pointerStart);
    // The marker is the whole line that holds the label, including its newline. With no label, or
    // no newline after it, the marker is empty.
    String marker = markerEnd < 0 ? "" : source.substring(source.lastIndexOf('\n', pointerStart) + 1, markerEnd + 1);
    // Bytes left for the tail after reserving room for the marker; for example, a 100-byte marker
    // under a 300000 cap leaves 299900.
    int keepBytes = maxBytes - marker.getBytes(StandardCharsets.UTF_8).length;
    if (keepBytes <= 0) return null;
    // Cutting at a byte offset can split a multi-byte character, so everything up to the first
    // newline is dropped to remove that partial line.
    String tail = new String(bytes, bytes.length - keepBytes, keepBytes, StandardCharsets.UTF_8);
    int firstLine = tail.indexOf('\n');
    // A tail with no newline becomes empty text.
    tail = firstLine < 0 ? "" : tail.substring(firstLine + 1);
    // The marker is prepended only when the kept tail does not already contain it.
    return marker.isEmpty() || tail.contains(marker) ? tail : marker.concat(tail);
  }

  public static String readFile(File file) throws IOException {
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  public static void writeFileAtomic(File file, String text) throws IOException {
    File temp = new File(file.getPath() + ".tmp");
    try {
      try (FileOutputStream output = new FileOutputStream(temp)) {
        output.write(text.getBytes(StandardCharsets.UTF_8));
        // Syncs to disk before the move, so the file that replaces the log is fully written.
        output.getFD().sync();
      }
      for (int attempt = 0; ; attempt++) {
        try {
          Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
          return;
        } catch (AccessDeniedException accessDenied) {
          // Three moves are tried in all. After an access-denied failure it sleeps 10 ms, then 20
          // ms, and the third failure is thrown.
          if (attempt >= 2) throw accessDenied;
          try {
            Thread.sleep(10L * (attempt + 1L));
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Diagnostic replacement interrupted", interrupted);
          }
        }
      }
    } finally {
      // Removes any leftover temp file after a failure; after a successful move the temp file no
      // longer exists.
      if (temp.isFile()) temp.delete();
    }
  }
}
