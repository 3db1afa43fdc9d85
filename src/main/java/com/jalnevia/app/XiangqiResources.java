package com.jalnevia.app;

/**
 * The optional-asset ids of the Xiangqi game in the order its directory key is built from: the
 * engine model, then the 16 audio banks. XiangqiEngine, XiangqiUnityActivity and the component
 * download hash the first 17 entries, so the list holds exactly those 17.
 */
public final class XiangqiResources {
    public static String[] names() {
        String[] names = new String[17];
        names[0] = "xiangqi-model";
        for (int i = 1; i < names.length; i++) {
            names[i] = String.format(java.util.Locale.ROOT, "xiangqi-audio-%02d", i);
        }
        return names;
    }
}
