package com.jalnevia.app;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's intro/outro skip rules (片头片尾规则) as the app keeps them: each server rule with
 * the identity a delete names it by. Rules.SkipRule holds what a rule matches and skips but not
 * its identity, so a list of those alone cannot say which rule to delete.
 */
public final class SkipRules {

    /**
     * One rule. startPattern is the rule's id on the server (the videoId a delete sends),
     * startKey its normalized form (what two copies are compared by), endPattern its mixGuid.
     * rule is what it matches and skips; null for a key built only to find copies to remove.
     */
    public static final class Rule {
        public String startKey = "";
        public String startPattern = "";
        public String endPattern = "";
        public Rules.SkipRule rule;
        /** The server's JSON of the rule, kept so the saved copy reads back the same way. */
        public JSONObject json;
    }

    private SkipRules() {
    }

    /** Ids are compared trimmed and case-insensitively (the server may answer them in either case). */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * The rules of a /api/skip-rules answer ({enabled, rules}) or of a saved copy of it. A
     * disabled list, a disabled entry and an entry with nothing to match or skip are left out,
     * as Rules.parseRules leaves them out.
     */
    public static ArrayList<Rule> parse(JSONObject answer) {
        ArrayList<Rule> result = new ArrayList<>();
        if (answer == null || !answer.optBoolean("enabled", true)) return result;
        JSONArray items = answer.optJSONArray("rules");
        if (items == null) items = answer.optJSONArray("items");
        if (items == null) return result;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.optBoolean("enabled", true)) continue;
            Rules.SkipRule parsed = Rules.parseRule(item);
            if (!Rules.isUsableRule(parsed)) continue;
            Rule rule = new Rule();
            rule.startPattern = Rules.optFirstText(item, "id", "ruleId", "videoId");
            rule.startKey = normalize(rule.startPattern);
            rule.endPattern = Rules.optFirstText(item, "mixGuid", "mix_guid");
            rule.rule = parsed;
            rule.json = item;
            result.add(rule);
        }
        return result;
    }

    /** The list in the answer's own form, for the saved copy (parse reads it back). */
    public static JSONObject toJson(ArrayList<Rule> rules) throws JSONException {
        JSONArray items = new JSONArray();
        for (Rule rule : rules) {
            if (rule != null && rule.json != null) items.put(rule.json);
        }
        return new JSONObject().put("enabled", true).put("rules", items);
    }

    /** What playback matches against (Rules.findBestRule). */
    public static ArrayList<Rules.SkipRule> matchRules(ArrayList<Rule> rules) {
        ArrayList<Rules.SkipRule> result = new ArrayList<>();
        for (Rule rule : rules) {
            if (rule != null && rule.rule != null) result.add(rule.rule);
        }
        return result;
    }

    /** The kept rule whose match fields are those of found (as Rules.findBestRule returned it); null when none. */
    public static Rule find(ArrayList<Rule> rules, Rules.SkipRule found) {
        if (found == null) return null;
        for (Rule rule : rules) {
            if (rule != null && rule.rule == found) return rule;
        }
        return null;
    }
}
