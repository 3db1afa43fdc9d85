/*
 * Holds two compiled regexes: one captures a 1–5 digit number before an episode-type suffix, and
 * the other captures a bare number with its leading zeros dropped.
 */
package com.jalnevia.app;

import java.util.regex.Pattern;

public final class EpisodePatterns {
    public static final Pattern EPISODE_PATTERN =
            Pattern.compile("(?:第\\s*)?(\\d{1,5})\\s*(?:集|章|期|回|话|話|节|節)");
    public static final Pattern NUMBER_PATTERN =
            Pattern.compile("^\\s*0*(\\d{1,5})\\s*$");
}
