// Stand-in for Media3's CacheKeyFactory, under its R8 name t.g (method f buildCacheKey): the key a
// request's bytes are cached under.
package t;

public interface g {
    String f(s.j_2 dataSpec);
}
