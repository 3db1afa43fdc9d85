// Stand-in for Media3's CacheDataSource (and, as Builder, its CacheDataSource.Factory): reads a
// request from the cache when a complete copy is there, else from upstream while writing a copy
// for next time. Flags as Media3's: 2 FLAG_IGNORE_CACHE_ON_ERROR (a failing cache write leaves the
// read going on from upstream alone).
package cache;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import source.Source;

public final class CacheFactory implements Source {
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    public final CacheStore cache;
    public final Source upstream;
    public final t.g keyFactory;
    public final int flags;
    public Uri uri;
    public String key;
    public InputStream cachedInput;
    public long cachedRemaining;
    // While reading from upstream: where the copy goes, or null when none is kept.
    public File copyFile;
    public OutputStream copy;
    public boolean upstreamOpen;

    public CacheFactory(CacheStore cache, Source upstream, t.g keyFactory, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.keyFactory = keyFactory;
        this.flags = flags;
    }

    @Override
    public long open(s.j_2 dataSpec) throws IOException {
        uri = dataSpec.a;
        key = keyFactory != null ? keyFactory.f(dataSpec) : dataSpec.h != null ? dataSpec.h : dataSpec.a.toString();
        File cached = cacheCall(() -> cache.getCached(key));
        if (cached != null && dataSpec.position <= cached.length()) {
            FileInputStream in = new FileInputStream(cached);
            long skip = dataSpec.position;
            while (skip > 0) skip -= in.skip(skip);
            cachedInput = in;
            long available = cached.length() - dataSpec.position;
            cachedRemaining = dataSpec.length == -1L ? available : Math.min(available, dataSpec.length);
            return cachedRemaining;
        }
        long length = upstream.open(dataSpec);
        upstreamOpen = true;
        // Only a read of the whole resource makes a complete copy.
        if (dataSpec.position == 0L && dataSpec.length == -1L) {
            File file = cacheCall(() -> cache.startFile(key));
            if (file != null) {
                try {
                    copy = new FileOutputStream(file);
                    copyFile = file;
                } catch (IOException e) {
                    if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) throw e;
                }
            }
        }
        return length;
    }

    public interface CacheCall<T> {
        T run() throws IOException;
    }

    public <T> T cacheCall(CacheCall<T> call) throws IOException {
        try {
            return call.run();
        } catch (IOException | RuntimeException e) {
            if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) throw e;
            return null;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (cachedInput != null) {
            if (cachedRemaining == 0) return RESULT_END_OF_INPUT;
            int read = cachedInput.read(buffer, offset, (int) Math.min(length, cachedRemaining));
            if (read == -1) return RESULT_END_OF_INPUT;
            cachedRemaining -= read;
            return read;
        }
        int read = upstream.read(buffer, offset, length);
        if (read > 0 && copy != null) {
            try {
                copy.write(buffer, offset, read);
            } catch (IOException e) {
                dropCopy();
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) throw e;
            }
        }
        if (read == RESULT_END_OF_INPUT && copy != null) {
            // Everything was read: the copy is complete and becomes the cached one.
            File done = copyFile;
            try {
                copy.close();
                copy = null;
                copyFile = null;
                cache.commitFile(key, done);
            } catch (IOException | RuntimeException e) {
                done.delete();
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) throw e;
            }
        }
        return read;
    }

    public void dropCopy() {
        try {
            if (copy != null) copy.close();
        } catch (IOException ignored) {
            // The partial copy is deleted anyway.
        }
        if (copyFile != null) copyFile.delete();
        copy = null;
        copyFile = null;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // A read that stopped early leaves no copy behind.
        dropCopy();
        try {
            if (cachedInput != null) cachedInput.close();
            if (upstreamOpen) upstream.close();
        } finally {
            cachedInput = null;
            upstreamOpen = false;
        }
    }

    public static final class Builder implements Source.Factory {
        public CacheStore cache;
        public Source.Factory upstream;
        public t.g keyFactory;
        public int flags;

        @Override
        public Source create() {
            return new CacheFactory(cache, upstream.create(), keyFactory, flags);
        }
    }
}
