/*
 * Binds a speech request to its owner engine so that any BooleanSupplier consumer can poll whether
 * that request's generation has been superseded.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

// 请求已不再是 owner 的当前请求时返回 true。
public final class RuleCheck implements BooleanSupplier {
    public final SpeechEngine owner;
    public final SpeechEngine.SpeakRequest request;
    public RuleCheck(SpeechEngine owner, SpeechEngine.SpeakRequest request) {
        this.owner = owner; this.request = request;
    }
    @Override public final boolean getAsBoolean() { return !owner.isCurrent(request.generation); }
}
