/*
 * Keeps, for one owner at a time, a list of catalog sources with their playlists, a prepared
 * result and a score table, stored as one AES-GCM encrypted, gzip-compressed JSON file.
 * load(owner) reads and checks the file when the owner changes, and deletes the stored files if
 * reading fails for any reason other than a missing file. applyManifest merges a server manifest
 * into the list, and applyCatalogResponse then fills in one source's playlist once the response's
 * revision equals the revision the manifest asked for. Each change is written through save(),
 * which writes a pending file and swaps it in through CacheFiles.commit, keeping a backup during
 * the swap. The additional data ties each file to the base URL and the owner, so a file written
 * for another owner fails its GCM check.
 */
package com.jalnevia.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Encrypted on-disk cache of the live line catalog and its playlists.
public final class CatalogCache {
   /**
    * Each playlist reference, after the per-source URL prefix, must be 64 lowercase hex characters
    * followed by ".m3u8".
    */
   public static final Pattern playlistNamePattern = Pattern.compile("[a-f0-9]{64}\\.m3u8");
   /**
    * Valid only while preparedKey equals currentKey(); getPreparedIfCurrent returns null
    * otherwise, and save drops it.
    */
   public JSONObject preparedSource;
   /**
    * Empty means no account is loaded; save then fails and setPrepared does nothing.
    */
   public String owner = "";
   public JSONArray sources = new JSONArray();
   public String preparedKey = "";
   public RequestScoreTable quality = new RequestScoreTable();
   /**
    * Set true after a successful save and false after a failed one.
    */
   public boolean hasCache = true;
   public final CatalogCache.CacheFiles files;
   public final CatalogCache.KeyProvider keyProvider;
   public final String baseUrl;

   public CatalogCache(File file, CatalogCache.KeyProvider keyProvider) {
      this.files = new CacheFiles(file);
      this.keyProvider = keyProvider;
      // Fixed server base, used both in the additional data and as the start of every allowed
      // playlist reference.
      this.baseUrl = "https://203.0.113.10/catalog_api/public/index.php";
   }

   /**
    * Returns the AES key stored under a fixed alias in the Android Keystore, generating a 256-bit
    * GCM/NoPadding key on first use; the class lock stops two callers from both finding the alias
    * missing and each generating a key.
    */
   public static SecretKey loadOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
      SecretKey key;
      synchronized(CatalogCache.class) {
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         // The Android Keystore must be loaded with a null parameter before aliases can be
         // queried.
         keyStore.load(null);
         if (keyStore.containsAlias("jalnevia.live.catalog.v1")) {
            key = (SecretKey)keyStore.getKey("jalnevia.live.catalog.v1", null);
         } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3: encrypt and decrypt
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder("jalnevia.live.catalog.v1", 3)).setKeySize(256).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).build();
            generator.init(spec);
            key = generator.generateKey();
         }
      }

      return key;
   }

   // Binds the ciphertext to the server and to the owning account.
   public final byte[] additionalData() {
      // Because owner is part of this text, decrypting with a different owner fails the tag check,
      // and load then deletes the files.
      return ("jalnevia.live.catalog.v1|" + this.baseUrl + "|" + this.owner).getBytes(StandardCharsets.UTF_8);
   }

   /**
    * Rejects the response with IOException, changing nothing, unless the source exists and is
    * available and the response matches its id and identity with schema 1 and ok set.
    */
   public final synchronized void applyCatalogResponse(String id, JSONObject response) throws IOException, JSONException {
      JSONObject source = this.findSource(id);
      if (source == null || !source.optBoolean("available", true) || !id.equals(response.getString("id"))
            || response.getInt("schema") != 1 || !response.getBoolean("ok")
            || !source.getString("identity").equals(response.getString("identity"))) {
         throw new IOException("catalog identity");
      }

      String revision = response.getString("revision");
      String playlist = response.getString("playlist");
      if (!revision.matches("[a-f0-9]{64}")) {
         throw new IOException("catalog revision");
      }

      // wantedRevision comes from the latest manifest, so a response for any other revision is
      // refused and an outdated playlist is never stored.
      if (!revision.equals(source.optString("wantedRevision"))) {
         throw new IOException("stale catalog response");
      }

      this.validatePlaylist(id, playlist);
      // After this, revision equals wantedRevision and the playlist is non-empty, so
      // needsRefresh(id) returns false.
      source.put("revision", revision).put("wantedRevision", revision).put("playlist", playlist);
      this.save();
   }

   /**
    * Only the manifest's list shape is checked here, not playlists; if "enabled" is false the
    * merged list is empty and every source is dropped.
    */
   public final synchronized void applyManifest(JSONObject manifest) throws IOException, JSONException {
      if (manifest.getInt("schema") != 1 || !manifest.getBoolean("ok")) {
         throw new IOException("catalog manifest");
      }

      JSONArray listed = manifest.getJSONArray("sources");
      this.validateSources(listed, false);
      JSONArray merged = new JSONArray();
      if (manifest.getBoolean("enabled")) {
         for(int i = 0; i < listed.length(); ++i) {
            JSONObject entry = listed.getJSONObject(i);
            JSONObject known = this.findSource(entry.getString("id"));
            JSONObject copy = new JSONObject(entry.toString());
            // The manifest's revision becomes the target; revision and playlist start empty so
            // needsRefresh reports the source until a catalog response arrives.
            copy.put("wantedRevision", copy.optString("revision"));
            copy.put("revision", "").put("playlist", "");
            // Keep the stored playlist while the source identity is unchanged
            if (known != null && known.getString("identity").equals(copy.getString("identity"))) {
               // Example: stored revision X, manifest revision Y, same identity: the copy keeps X
               // and its playlist with wantedRevision Y, so needsRefresh is true until Y is
               // applied.
               copy.put("revision", known.optString("revision")).put("playlist", known.optString("playlist"));
            }

            merged.put(copy);
         }
      }

      // When the serialized text is identical, the file is not rewritten.
      if (this.sources.toString().equals(merged.toString())) {
         return;
      }

      this.sources = merged;
      this.save();
   }

   /**
    * Afterwards owner is empty, so save fails until load sets a new owner.
    */
   public final synchronized void clear() {
      this.owner = "";
      this.sources = new JSONArray();
      this.preparedSource = null;
      this.preparedKey = "";
      this.quality = new RequestScoreTable();
      CacheFiles files = this.files;
      files.current.delete();
      files.pending.delete();
      files.backup.delete();
   }

   /**
    * Linear scan returning the first match or null; it returns the stored object itself, so puts
    * on it change sources directly.
    */
   public final JSONObject findSource(String id) {
      for(int i = 0; i < this.sources.length(); ++i) {
         JSONObject source = this.sources.optJSONObject(i);
         if (source != null && id.equals(source.optString("id"))) {
            return source;
         }
      }

      return null;
   }

   /**
    * True if any source is listed, or if a prepared result is still current.
    */
   public final synchronized boolean hasSources() {
      return this.sources.length() > 0 || this.getPreparedIfCurrent() != null;
   }

   /**
    * A null or empty owner clears everything; the same owner returns at once without rereading; a
    * new owner resets all state before reading.
    */
   public final synchronized void load(String owner) {
      if (owner == null || owner.isEmpty()) {
         this.clear();
         return;
      }

      if (owner.equals(this.owner)) {
         return;
      }

      this.owner = owner;
      this.sources = new JSONArray();
      byte[] plain = null;
      this.preparedSource = null;
      this.preparedKey = "";
      this.quality = new RequestScoreTable();

      try {
         // openForRead first restores the backup when only the backup exists.
         try (InputStream input = this.files.openForRead()) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while((read = input.read(buffer)) != -1) {
               // Stops reading once the file would exceed 25165824 bytes (24 MiB).
               if (raw.size() + read > 25165824) {
                  throw new IOException("cache size");
               }

               raw.write(buffer, 0, read);
            }

            // Layout: format byte, 12-byte IV, AES-GCM ciphertext (format 2 holds gzip data)
            byte[] sealed = raw.toByteArray();
            // Format 1 holds plain JSON after decryption and format 2 holds gzip data; save writes
            // only format 2.
            if (sealed.length < 33 || sealed[0] != 1 && sealed[0] != 2) {
               throw new IOException("cache format");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is decrypt; bytes 1 to 12 are the IV and the tag is 128 bits.
            cipher.init(2, this.keyProvider.get(), new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, 13)));
            cipher.updateAAD(this.additionalData());
            // doFinal checks the GCM tag; a wrong key, altered bytes or different additional data
            // make it throw, and the catch below deletes the files.
            plain = cipher.doFinal(sealed, 13, sealed.length - 13);
            if (sealed[0] == 2) {
               byte[] compressed = plain;
               try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                  ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                  while((read = gzip.read(buffer)) != -1) {
                     // The inflated size has the same 24 MiB cap, so a small gzip input cannot
                     // expand without bound.
                     if (inflated.size() + read > 25165824) {
                        throw new IOException("cache size");
                     }

                     inflated.write(buffer, 0, read);
                  }

                  plain = inflated.toByteArray();
               } finally {
                  // The decrypted gzip bytes are zeroed once inflated, even when inflation fails.
                  Arrays.fill(compressed, (byte)0);
               }
            }

            JSONObject cache = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if (cache.getInt("schema") != 1) {
               throw new IOException("cache schema");
            }

            JSONArray cachedSources = cache.getJSONArray("sources");
            // Cached entries may carry playlists, so those are validated too.
            this.validateSources(cachedSources, true);
            this.sources = cachedSources;
            this.quality.loadFrom(System.currentTimeMillis(), cache.optJSONObject("quality"));
            // The prepared result is restored only if it was saved for exactly the source list
            // just loaded.
            if (this.currentKey().equals(cache.optString("preparedKey"))) {
               this.preparedSource = cache.optJSONObject("prepared");
               this.preparedKey = this.currentKey();
            }
         }
      } catch (FileNotFoundException ignored) {
         // No cache stored yet
      } catch (Exception ignored) {
         CacheFiles files = this.files;
         files.current.delete();
         files.pending.delete();
         files.backup.delete();
      } finally {
         if (plain != null) {
            // The decrypted plaintext is zeroed on every path.
            Arrays.fill(plain, (byte)0);
         }
      }
   }

   /**
    * False for unknown or unavailable sources; otherwise true when the playlist is empty or
    * revision differs from wantedRevision.
    */
   public final synchronized boolean needsRefresh(String id) {
      JSONObject source = this.findSource(id);
      return source != null && source.optBoolean("available", true)
            && (source.optString("playlist").isEmpty() || !source.optString("wantedRevision").equals(source.optString("revision")));
   }

   public final synchronized JSONObject getPreparedIfCurrent() {
      return this.preparedKey.equals(this.currentKey()) ? this.preparedSource : null;
   }

   /**
    * Returns a digest key only when the URL starts with a source's line prefix and equals one
    * trimmed line of that source's playlist; otherwise, or for a null URL, it returns an empty
    * string.
    */
   public final synchronized String resolveSegmentUrl(String url, String token) {
      if (url == null) {
         return "";
      }

      for(int i = 0; i < this.sources.length(); ++i) {
         JSONObject source = this.sources.optJSONObject(i);
         if (url.startsWith(this.baseUrl + "/api/live/line/" + source.optString("id") + "/")) {
            String[] lines = source.optString("playlist").split("\n");

            for(String line : lines) {
               if (line.trim().equals(url)) {
                  return RequestScoreTable.digestKey(source.optString("identity"), url, token);
               }
            }
         }
      }

      return "";
   }

   /**
    * Builds a JSON array of [id, name, identity, revision] per source, so a change to any of these
    * fields invalidates the prepared result.
    */
   public final synchronized String currentKey() {
      JSONArray key = new JSONArray();

      for(int i = 0; i < this.sources.length(); ++i) {
         JSONObject source = this.sources.optJSONObject(i);
         key.put((new JSONArray()).put(source.optString("id")).put(source.optString("name")).put(source.optString("identity")).put(source.optString("revision")));
      }

      return key.toString();
   }

   /**
    * Not synchronized itself; it is called from the synchronized methods of this class.
    */
   public final void save() {
      CacheFiles files = this.files;
      FileOutputStream output = null;
      byte[] plain = null;

      try {
         if (this.owner.isEmpty()) {
            throw new IOException("cache owner");
         }

         // A prepared result built for another source list is not written.
         if (!this.preparedKey.equals(this.currentKey())) {
            this.preparedSource = null;
            this.preparedKey = "";
         }

         plain = (new JSONObject()).put("schema", 1).put("sources", this.sources).put("preparedKey", this.preparedKey).put("prepared", this.preparedSource).put("quality", this.quality.toJson(System.currentTimeMillis())).toString().getBytes(StandardCharsets.UTF_8);
         // The plaintext limit is slightly under the 24 MiB read cap.
         if (plain.length > 25165760) {
            throw new IOException("cache size");
         }

         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // Mode 1 is encrypt; no IV is passed, so the provider picks one and getIV() returns it
         // for the file header.
         cipher.init(1, this.keyProvider.get());
         cipher.updateAAD(this.additionalData());
         ByteArrayOutputStream compressed = new ByteArrayOutputStream();
         // Compression must happen before encryption, because ciphertext does not compress.
         try (OutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(plain);
         }

         byte[] compressedBytes = compressed.toByteArray();
         byte[] sealed;
         try {
            sealed = cipher.doFinal(compressedBytes);
         } finally {
            Arrays.fill(compressedBytes, (byte)0);
         }

         output = new FileOutputStream(files.pending);
         // File layout matches load: format byte 2, then the IV, which load reads as bytes 1 to
         // 12, then the ciphertext with its tag.
         output.write(2);
         output.write(cipher.getIV());
         output.write(sealed);
         files.commit(output);
         this.hasCache = true;
      } catch (Exception e) {
         // Discard the unfinished temporary file, then drop the stored cache
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {
            }

            files.pending.delete();
            if (!files.current.exists() && files.backup.exists()) {
               files.backup.renameTo(files.current);
            }
         }

         // Whatever failed, the stored cache is removed and hasCache becomes false.
         files.current.delete();
         files.pending.delete();
         files.backup.delete();
         this.hasCache = false;
      } finally {
         if (plain != null) {
            Arrays.fill(plain, (byte)0);
         }
      }
   }

   /**
    * Ignored when no owner is set or when the key no longer matches currentKey(), so a result
    * prepared for an older source list is dropped.
    */
   public final synchronized void setPrepared(String key, JSONObject prepared) {
      if (this.owner.isEmpty()) {
         return;
      }

      if (!key.equals(this.currentKey())) {
         return;
      }

      this.preparedSource = prepared;
      this.preparedKey = key;
      this.save();
   }

   /**
    * A deep copy made through text, so callers cannot change the cache's state; a parse failure
    * yields an empty array.
    */
   public final synchronized JSONArray copySources() {
      try {
         return new JSONArray(this.sources.toString());
      } catch (JSONException e) {
         return new JSONArray();
      }
   }

   /**
    * The playlist must start with #EXTM3U, be at most 24 MiB, and contain at least one reference;
    * every non-empty line not starting with # must be prefix plus a name matching
    * playlistNamePattern.
    */
   public final void validatePlaylist(String id, String playlist) throws IOException {
      if (playlist.length() <= 25165824 && playlist.startsWith("#EXTM3U")) {
         // Example: for id "a1" each reference is baseUrl + "/api/live/line/a1/" + 64 hex
         // characters + ".m3u8".
         String prefix = this.baseUrl + "/api/live/line/" + id + "/";
         String[] lines = playlist.split("\n");
         int count = 0;

         for(String rawLine : lines) {
            String line = rawLine.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
               if (!line.startsWith(prefix)) {
                  throw new IOException("catalog reference");
               }

               if (!playlistNamePattern.matcher(line.substring(prefix.length())).matches()) {
                  throw new IOException("catalog reference");
               }

               ++count;
            }
         }

         if (count == 0) {
            throw new IOException("empty catalog");
         }
      } else {
         throw new IOException("catalog content");
      }
   }

   public final void validateSources(JSONArray list, boolean withPlaylists) throws IOException, JSONException {
      HashSet<String> seen = new HashSet<>();

      for(int i = 0; i < list.length(); ++i) {
         JSONObject source = list.getJSONObject(i);
         String id = source.getString("id");
         // The id must be 1 to 64 characters from [A-Za-z0-9_-] and unique in the list; identity
         // must be 64 hex characters, and revision empty or 64 hex characters.
         if (!id.matches("[A-Za-z0-9_-]{1,64}") || !seen.add(id) || !source.getString("identity").matches("[a-f0-9]{64}") || !source.getString("revision").matches("(?:[a-f0-9]{64})?")) {
            throw new IOException("catalog metadata");
         }

         // Throws JSONException when name is missing.
         source.getString("name");
         if (source.has("available") && !(source.get("available") instanceof Boolean)) {
            throw new IOException("catalog availability");
         }

         // Only the load path passes true; manifests carry no playlists to check.
         if (withPlaylists && !source.optString("playlist").isEmpty()) {
            this.validatePlaylist(id, source.getString("playlist"));
         }
      }

   }

   /**
    * Three paths: the live file, a ".new" file being written, and a ".bak" copy kept during a
    * swap.
    */
   public static final class CacheFiles {
      public final File current;
      public final File pending;
      public final File backup;

      public CacheFiles(File current) {
         this.current = current;
         StringBuilder path = new StringBuilder();
         path.append(current.getPath());
         path.append(".new");
         this.pending = new File(path.toString());
         path = new StringBuilder();
         path.append(current.getPath());
         path.append(".bak");
         this.backup = new File(path.toString());
      }

      // Replaces the current file with the pending one, keeping a backup until the swap succeeds.
      public final void commit(FileOutputStream output) throws IOException {
         // Flushing to storage before the rename keeps the swap from exposing a partly written
         // file.
         output.getFD().sync();
         output.close();
         if (this.current.exists()) {
            // An old backup is removed first, so the rename of the current file does not collide
            // with it.
            if (this.backup.exists() && !this.backup.delete()) {
               throw new IOException("cache backup");
            }

            if (!this.current.renameTo(this.backup)) {
               throw new IOException("cache backup");
            }
         }

         if (!this.pending.renameTo(this.current)) {
            // If the pending file cannot be moved in, the previous file is put back from the
            // backup.
            if (this.backup.exists()) {
               this.backup.renameTo(this.current);
            }

            throw new IOException("cache replacement");
         } else {
            if (this.backup.exists()) {
               this.backup.delete();
            }

         }
      }

      public final FileInputStream openForRead() throws IOException {
         // If the current file is missing but a backup exists, as after a swap cut off between
         // renames, the backup is restored first; if neither exists, FileInputStream throws
         // FileNotFoundException, which load treats as no cache.
         if (!this.current.exists() && this.backup.exists() && !this.backup.renameTo(this.current)) {
            throw new IOException("cache recovery");
         } else {
            return new FileInputStream(this.current);
         }
      }
   }

   /**
    * Supplies the AES key to load and save; loadOrCreateKey has the matching signature.
    */
   public interface KeyProvider {
      SecretKey get() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException;
   }
}
