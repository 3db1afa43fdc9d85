/*
 * Answers whether a captured session still matches the activity: same session generation, same
 * current user, still logged in, and an unchanged saved phone and token.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class SessionMatchSupplier implements BooleanSupplier {
    public final MainActivity owner;
    public final int localRevision;
    public final String memberId;
    public final String cachedUserId;
    public final String cachedToken;

    public SessionMatchSupplier(MainActivity owner, int localRevision, String memberId, String cachedUserId, String cachedToken) {
        this.owner = owner;
        this.localRevision = localRevision;
        this.memberId = memberId;
        this.cachedUserId = cachedUserId;
        this.cachedToken = cachedToken;
    }

    @Override
    public final boolean getAsBoolean() {
        MainActivity owner = this.owner;
        int localRevision = this.localRevision;
        String memberId = this.memberId;
        String cachedUserId = this.cachedUserId;
        String cachedToken = this.cachedToken;
        long globalRevision = owner.sessionGeneration;
        // The int revision is widened to long for the comparison; the checks stop at the first
        // mismatch.
        if (localRevision != globalRevision) return false;
        if (!owner.isCurrentUser(memberId)) return false;
        if (!AppUtils.isLoggedIn(owner)) return false;
        String globalUserId = owner.savedPhone();
        // cachedUserId and cachedToken must be non-null; a null saved value simply compares
        // unequal and yields false.
        if (!cachedUserId.equals(globalUserId)) return false;
        String globalToken = owner.savedToken();
        if (!cachedToken.equals(globalToken)) return false;
        return true;
    }
}
