/*
 * Maps a JSON object to its "ended" value; optLong gives 0 when the field is missing or not
 * numeric.
 */
package com.jalnevia.app;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class EndedTimeExtractor implements ToLongFunction {
    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        return ((JSONObject) obj).optLong("ended");
    }
}
