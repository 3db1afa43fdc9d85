/*
 * Downloads, verifies and activates a pinned set of OCR model files and native libraries that a
 * bundled JSON manifest describes. getInstance reads the manifest once and chooses the ABI, and
 * the constructor validates the manifest and keeps the assets for that platform. downloadAll first
 * reuses valid legacy copies and then fetches each remaining gzip file with OkHttp. Each download
 * is inflated into a ".part" file, checked, and atomically moved into the model directory, and all
 * files are hashed again at the end. A shared CancelToken is checked between steps, and
 * activateModelDir binds the onnxruntime native path to one directory per process.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OcrModelManager {
    /**
     * Keys read from the manifest root and from each entry of its files array.
     */
    private static final String SCHEMA="schema",VERSION="version",BASE_URL="baseUrl",FILES="files",NAME="name",ASSET_SIZE="size",ASSET_SHA="sha256",DOWNLOAD_PATH="download",DOWNLOAD_SIZE="downloadSize",DOWNLOAD_SHA="downloadSha256";
    private static final String OFFICIAL_BASE_URL="https://downloads.example/ocr_update/";
    /**
     * Size caps: 64*1024 = 65536 bytes for the manifest, 64,000,000 bytes for each asset's
     * compressed and inflated size, and MIN_FREE as headroom on top of the pending download total.
     */
    private static final long MAX_MANIFEST_BYTES=64*1024,MAX_ASSET_BYTES=64_000_000,MIN_FREE=64_000_000;
    private static final String LEGACY_DIR="subtitle-models-v6-1";
    public static OcrModelManager instance;
    /**
     * Canonical model directory recorded by activateModelDir. Once it is set, downloadAll refuses
     * to download anything, and activating a different directory fails.
     */
    public static String nativeLibPath;
    /**
     * assets holds only the entries for this platform or for "all". The downloading flag lets one
     * downloadAll run at a time per instance.
     */
    public final File modelDir,legacyModelDir;public final String baseUrl;public final ArrayList<OcrAsset>assets=new ArrayList<>();public final okhttp3.OkHttpClient client;public final AtomicBoolean downloading=new AtomicBoolean();
    // The download progress sink (ProgressPoster): bytes done of total, and the step shown.
    public interface ProgressSink{void onProgress(long done,long total,String status);}
    /**
     * Cancellation is either the flag or the current thread's interrupt, and both surface as
     * InterruptedIOException. call is volatile and holds the in-flight OkHttp call so other
     * threads can read it.
     */
    public static final class CancelToken{public final AtomicBoolean cancelled=new AtomicBoolean();public volatile okhttp3.Call call;public final void throwIfCancelled()throws InterruptedIOException{if(cancelled.get()||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Cancelled");}}
    public OcrModelManager(File base,String platform,JSONObject m)throws IOException,JSONException{
        okhttp3.OkHttpClient.Builder builder=new okhttp3.OkHttpClient.Builder();
        // With redirects off, a 3xx reply comes back as is and fails the 200-only check in
        // downloadAsset.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        TimeUnit seconds=TimeUnit.SECONDS;
        builder.connectTimeout(15L,seconds);
        builder.readTimeout(30L,seconds);
        // The call timeout bounds the whole request, including reading the body, on top of the
        // per-read limit.
        builder.callTimeout(5L,TimeUnit.MINUTES);
        // toRealPath fails if base does not exist, and it resolves links before the path is
        // checked.
        client=builder.build();File root=base.toPath().toRealPath().toFile();assertSafePath(root.toPath());String ver=m.getString(VERSION);baseUrl=m.getString(BASE_URL);
        // The manifest is refused unless the schema is 1, the version matches the pattern, the
        // base URL equals the built-in constant, and the platform is one of the two Android ABIs.
        if(m.getInt(SCHEMA)!=1||!ver.matches("ocr-[a-zA-Z0-9-]+")||!baseUrl.equals(OFFICIAL_BASE_URL)||!Arrays.asList("android-arm64-v8a","android-armeabi-v7a").contains(platform))throw new IOException("Invalid OCR manifest");
        // Example: version "ocr-a1" with platform "android-arm64-v8a" gives the directory
        // "ocr-a1-android-arm64-v8a" under root.
        modelDir=new File(root,ver+"-"+platform);legacyModelDir=new File(root,LEGACY_DIR);JSONArray ja=m.getJSONArray(FILES);HashSet<String>names=new HashSet<>();
        for(int i=0;i<ja.length();i++){JSONObject o=ja.getJSONObject(i);String p=o.getString("platform");if(p.equals("all")||p.equals(platform)){OcrAsset a=new OcrAsset(o);if(!names.add(a.name))throw new IOException("Duplicate OCR asset");assets.add(a);}}
        // The names must be exactly these five, so a missing or an extra asset both fail.
        if(!names.equals(new HashSet<>(Arrays.asList("det.onnx","rec.onnx","characters.txt","libonnxruntime.so","libonnxruntime4j_jni.so"))))throw new IOException("Incomplete OCR manifest");
    }
    public static synchronized OcrModelManager getInstance(Context c)throws IOException,JSONException{
        // The size is checked before each write, so a manifest of 65537 bytes throws instead of
        // being truncated.
        if(instance==null){byte[]json;try(InputStream in=c.getAssets().open("subtitle-components.json")){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buf=new byte[4096];int n;while((n=in.read(buf))!=-1){if(out.size()+n>MAX_MANIFEST_BYTES)throw new IOException("Manifest too large");out.write(buf,0,n);}json=out.toByteArray();}
        // The ABI follows the process bitness, and the device must also list it as supported.
        File base=c.getNoBackupFilesDir();String abi=android.os.Process.is64Bit()?"arm64-v8a":"armeabi-v7a";if(!Arrays.asList(Build.SUPPORTED_ABIS).contains(abi))throw new IOException("当前设备架构暂不支持字幕识别。");
        instance=new OcrModelManager(base,"android-"+abi,new JSONObject(new String(json,"UTF-8")));}return instance;
    }
    /**
     * Each byte is masked to 0..255 and printed as two lowercase digits (byte -1 becomes "ff"),
     * which matches the lowercase hashes the manifest requires.
     */
    public static String toHex(byte[]bytes){StringBuilder hex=new StringBuilder();for(byte b:bytes)hex.append(String.format(Locale.ROOT,"%02x",b&255));return hex.toString();}
    /**
     * A file that is already missing is not an error, but an unsafe path is.
     */
    public static void deleteFile(File f)throws IOException{assertSafePath(f.toPath());Files.deleteIfExists(f.toPath());}
    // Rejects symbolic links and special files on every existing part of the path.
    public static void assertSafePath(Path p)throws IOException{Path cur=p.toAbsolutePath();while(cur!=null){try{BasicFileAttributes a=Files.readAttributes(cur,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);if(a.isSymbolicLink()||a.isOther())throw new IOException("字幕组件路径异常，请检查存储位置。");}catch(NoSuchFileException ignored){}cur=cur.getParent();}}
    /**
     * The cheap checks for a regular file and the exact size run before hashing. A mismatch
     * returns false, while an unsafe path or a cancellation throws.
     */
    public static boolean isAssetValid(File f,OcrAsset a,CancelToken t)throws IOException{t.throwIfCancelled();assertSafePath(f.toPath());if(!f.isFile()||f.length()!=a.size)return false;
        try(InputStream in=new FileInputStream(f)){MessageDigest md=MessageDigest.getInstance("SHA-256");byte[]buf=new byte[65536];while(true){t.throwIfCancelled();int n=in.read(buf);if(n==-1)break;md.update(buf,0,n);}t.throwIfCancelled();return toHex(md.digest()).equals(a.sha256);}catch(NoSuchAlgorithmException e){throw new IOException(e);}
    }
        /**
         * The compareAndSet makes a second concurrent call fail at once. Legacy reuse runs before
         * the pending list is built, so reused files are not downloaded. total sums the compressed
         * downloadSize: two pending files of 10 MB and 20 MB need 30 MB plus MIN_FREE of usable
         * space.
         */
        public final void downloadAll(CancelToken t,ProgressPoster p)throws IOException,NoSuchAlgorithmException{if(!downloading.compareAndSet(false,true))throw new IOException("字幕组件正在下载，请等待当前下载完成。");try{t.throwIfCancelled();assertSafePath(modelDir.toPath());Files.createDirectories(modelDir.toPath());assertSafePath(modelDir.toPath());for(OcrAsset a:assets){t.throwIfCancelled();reuseOldAsset(a,t);}long total=0;ArrayList<OcrAsset>pending=new ArrayList<>();for(OcrAsset a:assets){File f=new File(modelDir,a.name);if(!isAssetValid(f,a,t)){pending.add(a);total+=a.downloadSize;}}
        // Once a native path is bound in this process, pending files are never replaced in place,
        // and the user is asked to restart instead.
        if(!pending.isEmpty()&&nativeLibPath!=null)throw new IOException("请重启好追后重新下载字幕组件。");if(modelDir.getUsableSpace()<total+MIN_FREE)throw new IOException("存储空间不足，请至少预留100 MB后重试。");
        // done advances by each asset's compressed size, matching total. verifyAll then hashes
        // every asset again, including files that were already valid.
        p.onProgress(0,total,"正在下载");long done=0;for(OcrAsset a:pending){t.throwIfCancelled();downloadAsset(a,done,total,t,p);done+=a.downloadSize;}t.throwIfCancelled();p.onProgress(done,total,"正在校验");if(!verifyAll(t))throw new IOException("字幕组件校验失败，请重试下载。");
        // The finally block clears the call and the busy flag even when a step throws, so a later
        // download can start.
        p.onProgress(done,total,"下载完成");}finally{t.call=null;downloading.set(false);}}
    /**
     * The identity encoding keeps OkHttp from adding transparent gzip, so the body is the raw .gz
     * file whose length is compared with downloadSize. The call is stored in the token before the
     * cancel check.
     */
    public final void downloadAsset(OcrAsset a,long start,long total,CancelToken t,ProgressPoster p)throws IOException,NoSuchAlgorithmException{okhttp3.Request.Builder requestBuilder=new okhttp3.Request.Builder();requestBuilder.url(Nat64MirrorUtils.map(baseUrl+a.downloadPath));requestBuilder.addHeader("Accept-Encoding","identity");okhttp3.Request request=requestBuilder.build();okhttp3.Call c=t.call=client.newCall(request);t.throwIfCancelled();
        // An unknown length reports -1 and so also fails the length check.
        try(okhttp3.Response resp=c.execute()){okhttp3.ResponseBody body;if(resp.code()!=200||(body=resp.body())==null)throw new IOException("下载暂时不可用，请稍后重试。");if(body.contentLength()!=a.downloadSize)throw new IOException("下载文件长度不匹配，请重试。");
            extractAsset(a,body.byteStream(),start,total,t,p);}finally{t.call=null;}}
    /**
     * The atomic move within modelDir leaves the target either as the old file or as the complete
     * new one.
     */
    public final void installAsset(File temp,OcrAsset a)throws IOException{final File target=new File(modelDir,a.name);assertSafePath(target.toPath());Files.move(temp.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}
    /**
     * Uses a fresh token, so this activation cannot be cancelled.
     */
    public final File getModelDir()throws IOException{return activateModelDir(new CancelToken());}
    // The native library path can be bound to a single model directory per process.
    public final File activateModelDir(CancelToken token)throws IOException{if(!verifyAll(token))throw new IOException("请先在设置中点击“下载字幕所需模型”，下载完成后即可识别字幕。");token.throwIfCancelled();synchronized(OcrModelManager.class){token.throwIfCancelled();String dir=modelDir.getCanonicalPath();if(nativeLibPath!=null&&!nativeLibPath.equals(dir))throw new IOException("字幕组件已更新，请重启好追后使用。");System.setProperty("onnxruntime.native.path",dir);nativeLibPath=dir;}return modelDir;}
    /**
     * Stops at the first missing or mismatched asset.
     */
    public final boolean verifyAll(CancelToken t)throws IOException{t.throwIfCancelled();for(OcrAsset a:assets)if(!isAssetValid(new File(modelDir,a.name),a,t))return false;t.throwIfCancelled();return true;}
    /**
     * The digest and the counters are handed to ProgressDigestInputStream along with the raw body.
     * After inflating, they must equal downloadSha256 and downloadSize.
     */
    public final void extractAsset(OcrAsset a,InputStream raw,long start,long total,CancelToken t,ProgressPoster p)throws IOException,NoSuchAlgorithmException{final File temp=new File(modelDir,a.name+".part");assertSafePath(temp.toPath());MessageDigest md=MessageDigest.getInstance("SHA-256");
        // One-element arrays let the wrapping stream update the counts that this method reads
        // afterwards.
        final long[]compressed={0};final long[]done={0};
        try{
            try(GZIPInputStream input=new GZIPInputStream(new ProgressDigestInputStream(raw,t,compressed,a,md,done,p,start,total),65536);FileOutputStream output=new FileOutputStream(temp)){
                // Inflated bytes are counted before each write, so at most size bytes reach the
                // disk before an oversized stream aborts. sync flushes the data to storage before
                // the move.
                byte[]buf=new byte[65536];long wroteBytes=0;int n;while((n=input.read(buf))!=-1){t.throwIfCancelled();wroteBytes+=n;if(wroteBytes>a.size)throw new IOException("Oversized component");output.write(buf,0,n);}output.getFD().sync();
            }
            // The checks run in order: compressed length, compressed hash, then the inflated
            // file's size and hash. Only after all pass does the file replace the target.
            t.throwIfCancelled();if(compressed[0]!=a.downloadSize||!toHex(md.digest()).equals(a.downloadSha256)||!isAssetValid(temp,a,t))throw new IOException("字幕组件校验失败，请重试下载。");t.throwIfCancelled();installAsset(temp,a);
        }
        finally{deleteFile(temp);}
    }
    // Copies a still valid model from the legacy directory instead of downloading it again.
    public final void reuseOldAsset(OcrAsset a,CancelToken t)throws IOException{File f=new File(modelDir,a.name);if(isAssetValid(f,a,t))return;File old=new File(legacyModelDir,a.name);if(!isAssetValid(old,a,t))return;File temp=new File(modelDir,a.name+".part");assertSafePath(temp.toPath());
        // The copy goes through a temp file that is verified before it is installed, so a legacy
        // file changing mid-copy never replaces the target.
        try{
            try(InputStream input=new FileInputStream(old);FileOutputStream output=new FileOutputStream(temp)){byte[]buf=new byte[65536];int n;while((n=input.read(buf))!=-1){t.throwIfCancelled();output.write(buf,0,n);}output.getFD().sync();}
            // The legacy copy is deleted only after installation, and only if it still validates.
            t.throwIfCancelled();if(!isAssetValid(temp,a,t))throw new IOException("Old model changed during reuse");t.throwIfCancelled();installAsset(temp,a);if(isAssetValid(old,a,t)){assertSafePath(old.toPath());Files.delete(old.toPath());}
        }
        finally{deleteFile(temp);}
    }
    /**
     * Names and download paths are limited to plain file-name characters without "..", so they
     * stay inside modelDir and under baseUrl. Hashes must be 64 lowercase hex digits, and both
     * sizes must fall in 1..64,000,000.
     */
    public static final class OcrAsset{public final String name,sha256,downloadPath,downloadSha256;public final long size,downloadSize;public OcrAsset(JSONObject o)throws IOException,JSONException{name=o.getString(NAME);sha256=o.getString(ASSET_SHA);downloadPath=o.getString(DOWNLOAD_PATH);downloadSha256=o.getString(DOWNLOAD_SHA);size=o.getLong(ASSET_SIZE);downloadSize=o.getLong(DOWNLOAD_SIZE);if(!name.matches("[A-Za-z0-9_.-]+")||name.contains("..")||!downloadPath.matches("ocr-[A-Za-z0-9_.-]+\\.gz")||downloadPath.contains("..")||!sha256.matches("[a-f0-9]{64}")||!downloadSha256.matches("[a-f0-9]{64}")||size<1||size>MAX_ASSET_BYTES||downloadSize<1||downloadSize>MAX_ASSET_BYTES)throw new IOException("Invalid pinned OCR asset");}}
}
