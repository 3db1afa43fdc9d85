// Stand-in for Media3's MimeTypes, under its R8 name m.r_2: i isAudio, k isImage, m isVideo.
package m;

public final class r_2 {

    public static String topLevelType(String mimeType) {
        if (mimeType == null) return null;
        int slash = mimeType.indexOf('/');
        return slash == -1 ? null : mimeType.substring(0, slash);
    }

    // isAudio
    public static boolean i(String mimeType) {
        return "audio".equals(topLevelType(mimeType));
    }

    // isImage
    public static boolean k(String mimeType) {
        return "image".equals(topLevelType(mimeType));
    }

    // isVideo
    public static boolean m(String mimeType) {
        return "video".equals(topLevelType(mimeType));
    }
}
