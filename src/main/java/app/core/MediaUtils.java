/*
 * Collects static helpers for playback and networking: little-endian byte reading and writing,
 * deflate and inflate, URL query and host rewriting, public-key pinning, channel-name
 * normalization, date parsing and error descriptions. It also acts as a SampleStream that always
 * reports ready and answers every read with the same flag and result code. Several helpers build
 * on each other: appendTimeRange uses removeQueryParam, rewriteHost uses isApiPath,
 * resolveChannelKey uses normalizeChannelId and containsText, parseDate uses parseDateWithPattern,
 * and readLittleEndianLong uses readFully. The only shared mutable state is the lazily created
 * single-thread executor.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.callback.FormatHolder;
import app.callback.OperationTimeoutException;
import codec.TrackInfo;
import http.HttpException;
import decoder.DecoderInputBuffer;
import media.CodeException;
import source.SampleStream;

public final class MediaUtils implements SampleStream {

  /**
   * Display labels whose positions are the indexes stored under RATE_PREFERENCE_KEY;
   * readRateMultiplierIndex rejects any index outside this array.
   */
  public static final String[] RATE_LABELS = {"1倍", "1.5倍", "2倍", "2.5倍"};
  private static final String RATE_PREFERENCE_KEY = "rate_multiplier_index";
  /**
   * Host that isPinnedCertificate requires as an IP-type subject alternative name, and that
   * rewriteHost puts into rewritten URLs.
   */
  private static final String PINNED_API_HOST = "203.0.113.10";
  /**
   * Host whose API-path URLs rewriteHost redirects to PINNED_API_HOST.
   */
  private static final String PINNED_DOMAIN_HOST = "203.0.113.20";
  /**
   * Uppercase hex SHA-256 of the encoded public key, compared as a string to the digest built in
   * isPinnedCertificate.
   */
  private static final String PINNED_PUBLIC_KEY_SHA256 =
      "D75B663A7F1C8EA0D3458B0A1AC116D976DC3039E36D775FA35622CB0563850F";
  /**
   * Caps the cause chain walked by describeError, so a very long chain still yields a bounded
   * string.
   */
  private static final int MAX_CAUSE_CHAIN_DEPTH = 8;
  private static final long SAFE_BACKFILL_LIVE_EDGE_DELAY_MS = 60000L;

  /**
   * Created on first use by getBackgroundExecutor and reused after that.
   */
  public static ExecutorService executor;

  /** Returns the end clamped to one minute before now, or -1 when no valid range remains. */
  public static long computeSafeEnd(long startTimeMs, long endTimeMs, long nowMs) {
    if (startTimeMs <= 0L || endTimeMs <= startTimeMs) {
      return -1L;
    }
    // Example: start 1000, end 200000, now 150000 gives min(200000, 90000) = 90000, which is above
    // start and is returned; with now 50000 the cap is negative and -1 is returned. A negative now
    // is treated as 0.
    long safeEndMs = Math.min(endTimeMs, Math.max(0L, nowMs) - SAFE_BACKFILL_LIVE_EDGE_DELAY_MS);
    return safeEndMs > startTimeMs ? safeEndMs : -1L;
  }
  /**
   * Joins the build identity fields, with nulls turned into empty strings, lowercases them, and
   * returns true if any marker substring appears anywhere in the joined text.
   */
  public static boolean isEmulator() {
    String fp = Build.FINGERPRINT;
    String model = Build.MODEL;
    String manu = Build.MANUFACTURER;
    String brand = Build.BRAND;
    String device = Build.DEVICE;
    String hardware = Build.HARDWARE;
    String product = Build.PRODUCT;
    String all = (fp == null ? "" : fp) + " " + (model == null ? "" : model) + " " + (manu == null ? "" : manu) + " " + (brand == null ? "" : brand) + " " + (device == null ? "" : device) + " " + (hardware == null ? "" : hardware) + " " + (product == null ? "" : product);
    all = all.toLowerCase(Locale.ROOT);
    return all.contains("generic") || all.contains("emulator") || all.contains("sdk_gphone") || all.contains("goldfish")
        || all.contains("ranchu");
  }
  public static boolean isLowBandwidth(int w, int h, int d, boolean isWiFi, boolean isEthernet, boolean isCellular) {
    boolean allUnknown = !isWiFi && !isEthernet && !isCellular;
    // Low bandwidth is only considered when no transport flag is set and d is at least 600000; any
    // known transport returns false at once.
    boolean looksLow = allUnknown && Math.max(0, d) >= 600000;
    if (!looksLow) return false;
    // The edge limit is 30% of d, computed in long so it cannot overflow; for d = 600000 the limit
    // is 180000, so a 1920x1080 size qualifies.
    long minEdge = Math.max(0, d) * 30L / 100L;
    int width = Math.max(0, w);
    int height = Math.max(0, h);
    // A size of 0x0 (or negatives, clamped to 0) counts as unknown and returns false.
    boolean hasSize = width > 0 || height > 0;
    return hasSize && width <= minEdge && height <= minEdge;
  }
  /**
   * Lists at most six tracks separated by " | ", each as its name plus "[sw]" or "[hw]", with
   * "[sw]" winning when both flags are set; with eight tracks the text ends in " | +2".
   */
  public static String describeTracks(List<TrackInfo> tracks) {
    if (tracks == null || tracks.isEmpty()) {
      return "none";
    }
    StringBuilder builder = new StringBuilder();
    int count = Math.min(tracks.size(), 6);
    for (int i = 0; i < count; i++) {
      TrackInfo track = tracks.get(i);
      if (i > 0) {
        builder.append(" | ");
      }
      if (track == null) {
        builder.append("null");
      } else {
        String mime = track.name;
        if (mime == null) {
          mime = "";
        }
        builder.append(mime);
        builder.append(track.softwareOnly ? "[sw]" : track.hardwareAccelerated ? "[hw]" : "");
      }
    }
    if (tracks.size() > count) {
      builder.append(" | +").append(tracks.size() - count);
    }
    return builder.toString();
  }
  /**
   * Passing a null KeyStore makes the factory use the platform's default trust store; the first
   * X509TrustManager it offers is returned.
   */
  public static X509TrustManager getSystemTrustManager() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        return (X509TrustManager) manager;
      }
    }
    throw new CertificateException("系统证书验证不可用");
  }
  /**
   * Writes the lowest byte first; for value 0x1234 and byteCount 2 the stream gets 0x34 then 0x12.
   */
  public static void writeLittleEndian(ByteArrayOutputStream stream, long value, int byteCount)
      throws IOException {
    byte[] buffer = new byte[byteCount];
    for (int i = 0; i < byteCount; i++) {
      buffer[i] = (byte) ((value >> (8 * i)) & 0xFF);
    }
    stream.write(buffer);
  }

  public static void writeShort(ByteArrayOutputStream stream, int value) throws IOException {
    writeLittleEndian(stream, value, 2);
  }
  /**
   * Returns the trimmed URL unchanged if the URL, start or end is blank. Existing begintimeabs and
   * endtimeabs parameters are removed first so the new pair is never duplicated, and both values
   * are appended as given, without encoding.
   */
  public static String appendTimeRange(String url, String startTime, String endTime) {
    String result = url == null ? "" : url;
    String start = startTime == null ? "" : startTime;
    String end = endTime == null ? "" : endTime;

    result = result.trim();
    start = start.trim();
    end = end.trim();
    if (result.length() == 0 || start.length() == 0 || end.length() == 0) {
      return result;
    }

    result = removeQueryParam(result, "begintimeabs");
    result = removeQueryParam(result, "endtimeabs");
    result = result + (result.contains("?") ? "&" : "?")
        + "begintimeabs=" + start
        + "&endtimeabs=" + end;
    return result;
  }
  public static boolean isApiPath(String path) {
    if (path == null) return false;
    String[] patterns = {
            "/appsvc_api",
            "/appsvc_tvbox_api",
            "/appsvc_media",
            "/appsvc_official",
            "/appsvc_clock",
            "/appsvc_update",
            "/qcb"
    };
    for (String pattern : patterns) {
      // A pattern matches only as the whole path or followed by "/", so "/qcb/x" matches while
      // "/qcbx" does not.
      if (path.equals(pattern) || path.startsWith(pattern + "/")) return true;
    }
    return false;
  }
  /**
   * Uppercases the input, turns the full-width plus into "+", and strips whitespace, "-", "_" and
   * "." before matching, so " cctv-13 " becomes "CCTV13" and yields "cctv13". Anything not
   * starting with "CCTV" after cleanup yields "".
   */
  public static String normalizeChannelId(String raw) {
    String value = raw == null ? "" : raw.trim().replace('＋', '+').toUpperCase(Locale.US);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (!Character.isWhitespace(c) && c != '-' && c != '_' && c != '.') {
        builder.append(c);
      }
    }
    value = builder.toString();
    if (value.length() == 0 || !value.startsWith("CCTV")) {
      return "";
    }
    // The longer forms are tested before their shorter prefixes: "CCTV5+" would otherwise match
    // "CCTV5" and "CCTV4K" would match "CCTV4".
    if (value.startsWith("CCTV5+")) return "cctv5plus";
    if (value.startsWith("CCTV4K")) return "cctv4k";
    if (value.startsWith("CCTV8K")) return "cctv8k";
    // "CCTV1" is a prefix of the two-digit numbers, so 10 to 17 are excluded here and handled
    // further down.
    if (value.startsWith("CCTV1") && !value.startsWith("CCTV10") && !value.startsWith("CCTV11")
        && !value.startsWith("CCTV12") && !value.startsWith("CCTV13") && !value.startsWith("CCTV14")
        && !value.startsWith("CCTV15") && !value.startsWith("CCTV16") && !value.startsWith("CCTV17")) return "cctv1";
    if (value.startsWith("CCTV2")) return "cctv2";
    if (value.startsWith("CCTV3")) return "cctv3";
    if (value.startsWith("CCTV4")) return "cctv4";
    if (value.startsWith("CCTV5")) return "cctv5";
    if (value.startsWith("CCTV6")) return "cctv6";
    if (value.startsWith("CCTV7")) return "cctv7";
    if (value.startsWith("CCTV8")) return "cctv8";
    if (value.startsWith("CCTV9")) return "cctvjilu";
    if (value.startsWith("CCTV10")) return "cctv10";
    if (value.startsWith("CCTV11")) return "cctv11";
    if (value.startsWith("CCTV12")) return "cctv12";
    if (value.startsWith("CCTV13")) return "cctv13";
    if (value.startsWith("CCTV14")) return "cctvchild";
    if (value.startsWith("CCTV15")) return "cctv15";
    if (value.startsWith("CCTV16")) return "cctv16";
    if (value.startsWith("CCTV17")) return "cctv17";
    return "";
  }
  /**
   * Uses the fastest compression level. Closing the stream writes the remaining compressed bytes
   * before toByteArray reads them, and end() releases the Deflater because the stream does not end
   * a Deflater supplied by the caller.
   */
  public static byte[] deflate(byte[] data) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    DeflaterOutputStream stream = null;
    try {
      stream = new DeflaterOutputStream(output, deflater);
      stream.write(data);
    } finally {
      if (stream != null) {
        stream.close();
      }
      deflater.end();
    }
    return output.toByteArray();
  }
  /**
   * Plain substring test; value must not be null.
   */
  public static boolean containsText(String value, String keyword) {
    return value.indexOf(keyword) >= 0;
  }
  /**
   * Produces text such as "code=5, cause0=media.CodeException, cause1=java.io.IOException", adding
   * the HTTP status or the timeout operation name where the cause type has one.
   */
  public static String describeError(Throwable error) {
    StringBuilder builder = new StringBuilder();
    if (error instanceof CodeException) {
      builder.append("code=").append(((CodeException) error).errorCode);
    }
    // The identity set stops the walk if a cause chain loops back on itself; together with the
    // depth cap it bounds the loop.
    Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
    Throwable current = error;
    int index = 0;
    while (current != null && index < MAX_CAUSE_CHAIN_DEPTH && visited.add(current)) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append("cause").append(index).append('=').append(current.getClass().getName());
      if (current instanceof HttpException) {
        builder.append(", httpCode=").append(((HttpException) current).responseCode);
      }
      if (current instanceof OperationTimeoutException) {
        OperationTimeoutException timeout = (OperationTimeoutException) current;
        builder.append(", timeoutOperation=");
        int op = timeout.operation;
        builder.append(
            op == 1
                ? "release"
                : op == 2 ? "foreground_mode" : op == 3 ? "detach_surface" : "undefined");
      }
      current = current.getCause();
      index++;
    }
    // Only a null error leaves the builder empty, because any non-null error adds at least cause0.
    return builder.length() == 0 ? "cause=unknown" : builder.toString();
  }
  public static String formatDateCompact(Date date) {
    if (date == null) {
      return "";
    }
    // A new formatter on each call, since SimpleDateFormat instances are not safe to share across
    // threads; it formats in the default time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
    return format.format(date);
  }
  /**
   * Synchronized so concurrent first calls create only one executor; tasks run one at a time in
   * submission order on its single thread.
   */
  public static synchronized Executor getBackgroundExecutor() {
    if (executor == null) {
      executor =
          Executors.newSingleThreadExecutor(task -> new Thread(task, "ExoPlayer:BackgroundExecutor"));
    }
    return executor;
  }
  /**
   * Rejects a certificate outside its validity period, then compares the uppercase hex SHA-256 of
   * its encoded public key with the pinned value, and finally requires an IP-type alternative name
   * equal to PINNED_API_HOST. Any exception, including a null certificate, returns false.
   */
  public static boolean isPinnedCertificate(X509Certificate certificate) {
    try {
      certificate.checkValidity();
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] encoded = digest.digest(certificate.getPublicKey().getEncoded());
      StringBuilder builder = new StringBuilder();
      for (byte value : encoded) {
        builder.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
      }
      if (!PINNED_PUBLIC_KEY_SHA256.equals(builder.toString())) {
        return false;
      }
      Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
      if (alternativeNames != null) {
        for (List<?> name : alternativeNames) {
          // Type 7 is an IP address entry.
          if (Integer.valueOf(7).equals(name.get(0))
              && PINNED_API_HOST.equals(name.get(1))) {
            return true;
          }
        }
      }
      return false;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Returns "" for null. Only an http or https URL on PINNED_DOMAIN_HOST, with no user info, no
   * explicit port and an API path, is rewritten, to https on PINNED_API_HOST with its raw path,
   * query and fragment unchanged; anything else, including unparsable input, is returned as is.
   */
  public static String rewriteHost(String url) {
    if (url == null) {
      return "";
    }
    try {
      URI source = new URI(url);
      if (PINNED_DOMAIN_HOST.equals(source.getHost())
          && source.getRawUserInfo() == null
          && source.getPort() == -1
          && ("https".equals(source.getScheme()) || "http".equals(source.getScheme()))
          && isApiPath(source.getRawPath())) {
        return "https://" + PINNED_API_HOST
              + source.getRawPath()
              + (source.getRawQuery() == null ? "" : "?" + source.getRawQuery())
              + (source.getRawFragment() == null ? "" : "#" + source.getRawFragment());
      }
    } catch (Exception ignored) {
    }
    return url;
  }
  /**
   * rawValue must not be null. All-digit input with a year from 1900 to 2999 in its first four
   * digits and a length of 12 or 14 is parsed as a compact date-time; other all-digit input is
   * read as an epoch number. Other text is tried against the two dash patterns in order.
   */
  public static Date parseDate(String rawValue) {
    String value = rawValue.trim();
    if (value.length() == 0) {
      return null;
    }
    boolean digitsOnly = !value.isEmpty();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < '0' || c > '9') {
        digitsOnly = false;
        break;
      }
    }
    if (digitsOnly) {
      String pattern;
      int year = 0;
      if (value.length() >= 4) {
        year = Integer.parseInt(value.substring(0, 4));
      }
      boolean plausibleYear = year >= 1900 && year <= 2999;
      if (plausibleYear && value.length() == 12) {
        pattern = "yyyyMMddHHmm";
      } else if (plausibleYear && value.length() == 14) {
        pattern = "yyyyMMddHHmmss";
      } else {
        try {
          // Input too long for a long makes parseLong throw, which returns null; a ten-digit value
          // is below the threshold and gets multiplied by 1000.
          long number = Long.parseLong(value);
          // Values below this threshold are treated as seconds rather than milliseconds.
          return new Date(number < 100000000000L ? number * 1000L : number);
        } catch (Exception ignored) {
          return null;
        }
      }
      return parseDateWithPattern(value, pattern);
    }
    String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
    for (String pattern : patterns) {
      Date parsed = parseDateWithPattern(value, pattern);
      if (parsed != null) {
        return parsed;
      }
    }
    return null;
  }
  /**
   * Parsing is strict, must consume the whole string and must format back to exactly the same
   * text, so values whose fields lack zero padding are rejected.
   */
  public static Date parseDateWithPattern(String value, String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
    format.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    Date parsed = format.parse(value, position);
    if (parsed == null || position.getIndex() != value.length()) {
      return null;
    }
    return format.format(parsed).equals(value) ? parsed : null;
  }
  /**
   * Only exact uppercase "GET" and "HEAD" count as non-writing; lowercase "get" or any other
   * method returns true.
   */
  public static boolean isWriteMethod(String method) {
    return !(method.equals("GET") || method.equals("HEAD"));
  }
  /**
   * Keeps trimmed http or https URLs that contain a known media extension anywhere and no excluded
   * pattern, dropping blanks and null entries. Duplicates are removed while keeping first-seen
   * order.
   */
  public static ArrayList<String> filterPlayableUrls(String channel, ArrayList<String> rawUrls) {
    channel.trim().toLowerCase(Locale.US);
    ArrayList<String> urls = new ArrayList<>();
    for (String raw : rawUrls) {
      String value = raw == null ? "" : raw.trim();
      value = value.trim();
      if (value.length() == 0) {
        continue;
      }
      String lowerValue = value.toLowerCase(Locale.US);
      boolean blocked =
          lowerValue.contains("ottrrs.hl.chinamobile.com")
              || lowerValue.contains("/pltv/88888888/224/322122");
      boolean looksLikeMedia =
          (lowerValue.startsWith("http://") || lowerValue.startsWith("https://"))
              && (lowerValue.contains(".m3u8")
                  || lowerValue.contains(".mp4")
                  || lowerValue.contains(".m4v")
                  || lowerValue.contains(".mov"));
      if (blocked || !looksLikeMedia) {
        continue;
      }
      if (!urls.contains(value)) {
        urls.add(value);
      }
    }
    return urls;
  }
  /**
   * Loops because read may return fewer bytes than asked; reaching end of stream before count
   * bytes throws IllegalStateException.
   */
  public static byte[] readFully(InputStream stream, int count) throws IOException {
    byte[] data = new byte[count];
    int totalRead = 0;
    while (totalRead < count) {
      int bytesRead = stream.read(data, totalRead, count - totalRead);
      if (bytesRead < 0) {
        throw new IllegalStateException("Not enough bytes to read: " + count);
      }
      totalRead += bytesRead;
    }
    return data;
  }
  /**
   * Reads 2048-byte chunks and inflates each straight into a buffer of uncompressedSize bytes. The
   * loop stops when the inflater finishes, needs a dictionary, or compressedSize bytes have been
   * fed. Afterwards the fed count must equal compressedSize exactly and the inflater must be
   * finished, otherwise IllegalStateException is thrown.
   */
  public static byte[] inflateBytes(FileInputStream stream, int compressedSize, int uncompressedSize)
      throws IOException {
    Inflater inflater = new Inflater();
    try {
      byte[] dest = new byte[uncompressedSize];
      byte[] src = new byte[2048];
      int offset = 0;
      int totalBytesRead = 0;
      while (!inflater.finished() && !inflater.needsDictionary()) {
        if (totalBytesRead >= compressedSize) {
          break;
        }
        int bytesRead = stream.read(src);
        if (bytesRead < 0) {
          throw new IllegalStateException(
              "Invalid zip data. Stream ended after " + totalBytesRead + " bytes. Expected " + compressedSize
                  + " bytes");
        }
        inflater.setInput(src, 0, bytesRead);
        try {
          int dstLength = uncompressedSize - offset;
          offset += inflater.inflate(dest, offset, dstLength);
          totalBytesRead += bytesRead;
        } catch (DataFormatException error) {
          String message = error.getMessage();
          throw new IllegalStateException(message);
        }
      }
      if (totalBytesRead != compressedSize) {
        throw new IllegalStateException(
            "Didn't read enough bytes during decompression. expected="
                + compressedSize
                + " actual="
                + totalBytesRead);
      }
      if (!inflater.finished()) {
        throw new IllegalStateException("Inflater did not finish");
      }
      return dest;
    } finally {
      // Frees the inflater's native memory on every path, including the exception paths.
      inflater.end();
    }
  }

  public static int readRateMultiplierIndex(SharedPreferences preferences) {
    int index = preferences.getInt(RATE_PREFERENCE_KEY, 0);
    // A stored index outside the label array falls back to 0, the first label.
    return index < 0 || index >= RATE_LABELS.length ? 0 : index;
  }

  public static long readLittleEndianLong(InputStream stream, int length) throws IOException {
    byte[] bytes = readFully(stream, length);
    long result = 0L;
    for (int i = 0; i < length; i++) {
      // Masking with 255 stops sign extension of each byte; bytes 0xFF, 0x01 give 0x01FF = 511.
      result += ((long) bytes[i] & 255L) << (8 * i);
    }
    return result;
  }

  public static int readUnsignedShort(InputStream stream) throws IOException {
    // Two bytes, so the result is always between 0 and 65535.
    return (int) readLittleEndianLong(stream, 2);
  }
  /**
   * Drops every query part whose name matches "name=" ignoring case, and drops the "?" when no
   * parts remain. The quick check on the next lines is case-sensitive and returns the URL
   * unchanged when the key is absent in that exact case; name must not be null.
   */
  public static String removeQueryParam(String url, String name) {
    String result = url == null ? "" : url;
    String key = name.concat("=");
    int index = result.indexOf('?');
    if (index < 0 || result.indexOf(key, index + 1) < 0) {
      return result;
    }
    String base = result.substring(0, index);
    String query = result.substring(index + 1);
    String[] parts = query.split("&");
    StringBuilder kept = new StringBuilder();
    for (String part : parts) {
      if (part.toLowerCase(Locale.US).startsWith(key.toLowerCase(Locale.US))) {
        continue;
      }
      if (kept.length() > 0) {
        kept.append('&');
      }
      kept.append(part);
    }
    if (kept.length() == 0) {
      return base;
    }
    return base + "?" + kept.toString();
  }
  /**
   * Tries sources in order: an "online:" title, a "cctv" title, the group run through
   * normalizeChannelId, title source prefixes, then region keywords in the group. For example
   * "online:cctv-5+" gives "cctv5plus"; a "cctv" title that does not normalize is returned as the
   * lowercased title itself.
   */
  public static String resolveChannelKey(String title, String group) {
    String label = (title == null ? "" : title).trim().toLowerCase(Locale.US);
    String area = group == null ? "" : group;
    String cctv = "";
    if (label.startsWith("online:")) {
      cctv = normalizeChannelId(label.substring("online:".length()));
      // An "online:" title whose remainder does not normalize is not returned; it falls through to
      // the group checks.
      if (cctv.length() > 0) {
        return cctv;
      }
    } else if (label.startsWith("cctv")) {
      cctv = normalizeChannelId(label);
      return cctv.length() > 0 ? cctv : label;
    }
    cctv = normalizeChannelId(area);
    if (cctv.length() > 0) {
      return cctv;
    }
    if (label.startsWith("jstv:")) return "jiangsu";
    if (label.startsWith("cztv:")) return "zhejiang";
    if (label.startsWith("jxntv:")) return "jiangxi";
    if (label.startsWith("iqilu:")) return "shandong";
    if (containsText(area, "江苏")) return "jiangsu";
    if (containsText(area, "浙江")) return "zhejiang";
    if (containsText(area, "江西")) return "jiangxi";
    if (containsText(area, "山东")) return "shandong";
    if (containsText(area, "湖南")) return "hunan";
    if (containsText(area, "河北")) return "hebei";
    if (containsText(area, "黑龙江")) return "heilongjiang";
    if (containsText(area, "贵州")) return "guizhou";
    // The longer keyword is tested before the shorter one it contains, so such groups get ""
    // instead of the shorter keyword's key.
    if (containsText(area, "西藏藏语")) return "";
    if (containsText(area, "西藏")) return "xizang";
    if (containsText(area, "陕西")) return "shan3xi";
    if (containsText(area, "山西")) return "shan1xi";
    if (containsText(area, "海南")) return "travel";
    if (containsText(area, "农林")) {
      return "";
    }
    return "";
  }

  /**
   * The stream never fails, is always ready and never skips; every readData call sets buffer flag
   * 4 and returns -4, whatever is passed in.
   */
  @Override
  public void maybeThrowError() {
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public int skipData(long positionUs) {
    return 0;
  }

  @Override
  public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
    buffer.flags = 4;
    return -4;
  }

}
