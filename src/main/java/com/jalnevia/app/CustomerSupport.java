/*
 * Loads, validates and shows a list of support contacts from a JSON configuration kept in shared
 * preferences. The constructor parses the saved text through parseContacts, which checks the
 * optional agreement block with parseAgreement and each item with ContactEntry, and falls back to
 * an empty item list when the stored text fails. Each ContactPanel renders the contacts whose
 * placements include its own and, while attached, polls requestRefresh every 5 seconds on the main
 * handler. requestRefresh throttles with refreshPending and lastRefreshTime and hands the work to
 * a task on the AsyncTask thread pool.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.DelayedGestureTask;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerSupport {
    public final ConfigSource configSource;
    public final SharedPreferences prefs;
    /**
     * Raw text of the configuration the current contacts came from; after a failed load it holds
     * the empty default, but prefs is not rewritten here.
     */
    public String configJson;
    /**
     * Unmodifiable and in configuration order; rebuildButtons reads it on every rebuild, so a new
     * list shows in a panel only after that panel rebuilds.
     */
    public List<ContactEntry> contacts;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Panels currently attached to a window, added in onAttachedToWindow and removed in
     * onDetachedFromWindow.
     */
    public final HashSet<ContactPanel> attachedPanels = new HashSet<>();
    public final HashSet<ContactPanel> panelSet = new HashSet<>();
    /**
     * requestRefresh only sets this; while it is true, every further request, forced or not, is
     * ignored.
     */
    public boolean refreshPending;
    /**
     * Starts in the past so the first unforced request passes: elapsedRealtime is never negative,
     * so the gap is at least 10000 ms, above the 4500 ms limit.
     */
    public long lastRefreshTime = -10_000L;
    /**
     * Callbacks waiting for the end of the next contacts refresh (the agreement step of the start
     * queues one before requestRefresh(true)); each is handed whether the load worked, once, by
     * ConfigApplyTask, which then empties the list.
     */
    public final ArrayList<Consumer<Boolean>> panelList = new ArrayList<>();

    /**
     * If the stored text is not valid JSON or fails any check, the empty default is used instead;
     * if even that fails, the object cannot be built.
     */
    public CustomerSupport(Context context) {
        this.configSource = new ai.onnxruntime.providers.c_2(14);
        prefs = context.getApplicationContext().getSharedPreferences("customer_support", 0);
        configJson = prefs.getString("config", "{\"items\":[]}");
        try {
            contacts = parseContacts(new JSONObject(configJson));
        } catch (Exception ignored) {
            configJson = "{\"items\":[]}";
            try {
                contacts = parseContacts(new JSONObject(configJson));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static List<ContactEntry> parseContacts(JSONObject configObject) throws JSONException {
        // Called only to validate: a bad agreement block rejects the whole configuration, and the
        // parsed result is discarded here.
        parseAgreement(configObject);
        // The limit applies to the re-serialised text in UTF-8 bytes, which can differ slightly
        // from the stored string.
        if (configObject.toString().getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new JSONException("Contact configuration too large");
        }
        JSONArray itemsArray = configObject.getJSONArray("items");
        if (itemsArray.length() > 20) {
            throw new JSONException("Too many contacts");
        }
        // Boolean.TRUE.equals needs a JSON boolean true, so a string "true" or a missing flag
        // fails; an empty item list needs no flag, which lets the default configuration parse.
        if (itemsArray.length() > 0 && !Boolean.TRUE.equals(configObject.opt("managed"))) {
            throw new JSONException("Unmanaged contact configuration");
        }
        ArrayList<ContactEntry> parsedContacts = new ArrayList<>();
        HashSet<String> contactIds = new HashSet<>();
        for (int index = 0; index < itemsArray.length(); ++index) {
            ContactEntry entry = new ContactEntry(itemsArray.getJSONObject(index));
            // Ids must be unique across items; the first repeat rejects the whole list rather than
            // skipping that entry.
            if (!contactIds.add(entry.contactId)) {
                throw new JSONException("Duplicate contact");
            }
            parsedContacts.add(entry);
        }
        // The order of the items array is kept, and panels show contacts in this order.
        return Collections.unmodifiableList(parsedContacts);
    }

    /**
     * Returns null when the key is missing or JSON null; a present block is accepted only together
     * with managed true, and its fields are then checked by AgreementConfig.
     */
    public static AgreementConfig parseAgreement(JSONObject configObject) throws JSONException {
        if (configObject.has("agreement") && !configObject.isNull("agreement")) {
            if (Boolean.TRUE.equals(configObject.opt("managed"))) {
                return new AgreementConfig(configObject.getJSONObject("agreement"));
            }
            throw new JSONException("Unmanaged agreement");
        }
        return null;
    }

    public static boolean isValidGroupInvite(String rawUrl, String groupCode) {
        String decodedValue;
        if (rawUrl.isEmpty()) {
            return true;
        }
        // Length, whitespace, control characters and backslashes are checked on the raw text
        // before any URI parsing.
        if (rawUrl.length() <= 2048 && !rawUrl.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) {
            try {
                URI uri = new URI(rawUrl);
                // The scheme is compared case-sensitively while the authority ignores case;
                // comparing the raw authority also rules out a port or user info, and the path
                // must match exactly.
                if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                        && "qm.qq.com".equalsIgnoreCase(uri.getRawAuthority())
                        && "/cgi-bin/qm/qr".equals(uri.getRawPath())
                        && uri.getRawFragment() == null && uri.getRawQuery() != null) {
                    HashMap<String, String> parameters = new HashMap<>();
                    // The -1 limit keeps empty pieces, so a query like k=a& yields an empty
                    // parameter that then fails the = check.
                    for (String parameter : uri.getRawQuery().split("&", -1)) {
                        String[] parameterPair = parameter.split("=", 2);
                        if (parameterPair.length != 2) {
                            return false;
                        }
                        // Names are compared as written, without percent-decoding.
                        String name = parameterPair[0];
                        // Literal plus signs are kept instead of being decoded as spaces.
                        decodedValue = URLDecoder.decode(
                                parameterPair[1].replace("+", "%2B"), "UTF-8");
                        // put returning a previous value means the name repeats; values are
                        // checked after decoding, so an encoded space or control character is
                        // refused as well.
                        if (!Arrays.asList("_wv", "k", "authKey", "noverify",
                                "group_code", "jump_from").contains(name)
                                || parameters.put(name, decodedValue) != null
                                || decodedValue.isEmpty()
                                || decodedValue.matches("(?s).*[\\x00-\\x20\\x7f].*")) {
                            return false;
                        }
                    }
                    // k is required and limited to letters, digits, underscore and hyphen;
                    // group_code is optional, but when given it must equal the contact's number
                    // exactly.
                    return parameters.containsKey("k")
                            && parameters.get("k").matches("[A-Za-z0-9_-]+")
                            && (!parameters.containsKey("group_code")
                            || groupCode.equals(parameters.get("group_code")));
                }
            } catch (Exception ignored) {
            }
        }
        // Reached for overlong or unsafe text, a link of any other shape, or any parsing or
        // decoding exception such as a malformed percent escape.
        return false;
    }

    // Starts a background refresh at most once every 4.5 seconds unless forced.
    public final void requestRefresh(boolean force) {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle. Example:
        // last start at 10000 ms, an unforced call at 13000 is dropped (3000 < 4500), one at 14500
        // starts.
        long requestTime = SystemClock.elapsedRealtime();
        // force skips only the time check; a pending refresh still blocks it.
        if (!refreshPending && (force || requestTime - lastRefreshTime >= 4500L)) {
            refreshPending = true;
            lastRefreshTime = requestTime;
            // lastRefreshTime is stamped when the task is handed off, not when it finishes.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new DelayedGestureTask(13, this));
        }
    }

    /**
     * One validated contact; the constructor throws JSONException at the first failed check, so
     * every built entry has passed all the rules below.
     */
    public static final class ContactEntry {
        public final String contactId;
        public final String kind;
        public final String number;
        public final String link;
        public final String contactTitle;
        public final String copyLabel;
        public final LinkedHashSet placements;

        public ContactEntry(JSONObject contactObject) throws JSONException {
            contactId = contactObject.getString("id");
            contactTitle = contactObject.getString("title");
            kind = contactObject.getString("kind");
            number = contactObject.getString("number");
            // Group contacts read groupLink and the others read link; for qq the value is looked
            // up but ignored, and link becomes empty.
            Object linkValue = contactObject.opt(kind.equals("group") ? "groupLink" : "link");
            // A non-string link on a group or custom contact falls to the final else and is
            // rejected as an invalid link.
            if ((kind.equals("qq") || linkValue == null || linkValue instanceof String)) {
                link = kind.equals("qq") || linkValue == null ? "" : (String) linkValue;
                Object copyLabelValue = contactObject.opt("copyLabel");
                if (copyLabelValue != null && !(copyLabelValue instanceof String)) {
                    throw new JSONException("Invalid copy label");
                }
                // Trimmed before the limits, so surrounding spaces don't count toward the 240
                // bytes; an empty result means getCopyText uses its default text.
                copyLabel = copyLabelValue != null ? ((String) copyLabelValue).trim() : "";
                if (copyLabel.getBytes(StandardCharsets.UTF_8).length > 240
                        || copyLabel.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                    throw new JSONException("Invalid copy label");
                }
                // Kind is checked here, after the link lookup, so an unknown kind with a string or
                // absent link is rejected as an invalid contact.
                if (!contactId.matches("[a-zA-Z0-9_-]{1,64}") || contactTitle.trim().isEmpty()
                        || contactTitle.getBytes(StandardCharsets.UTF_8).length > 240
                        || contactTitle.matches("(?s).*[\\x00-\\x1f\\x7f].*")
                        || !kind.equals("qq") && !kind.equals("group") && !kind.equals("custom")) {
                    throw new JSONException("Invalid contact");
                }
                if (kind.equals("custom")) {
                    // A custom link is optional; when present it must be a plain https URL.
                    boolean validLink = link.isEmpty();
                    // The scheme check ignores case; getPort returns -1 when no port is written,
                    // which passes, while an explicit port 0 fails.
                    if (!validLink && link.getBytes(StandardCharsets.UTF_8).length <= 2048
                            && !link.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) {
                        try {
                            URI uri = new URI(link);
                            validLink = "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                                    && uri.getUserInfo() == null && uri.getPort() != 0
                                    && uri.getPort() <= 65535;
                        } catch (Exception ignored) {
                        }
                    }
                    // For custom contacts number is free text: non-blank, at most 2048 UTF-8 bytes
                    // and without control characters.
                    if (number.trim().isEmpty() || number.getBytes(StandardCharsets.UTF_8).length > 2048
                            || number.matches("(?s).*[\\x00-\\x1f\\x7f].*") || !validLink) {
                        throw new JSONException("Invalid custom contact");
                    }
                } else if (!number.matches("[1-9][0-9]{4,11}")) {
                    throw new JSONException("Invalid QQ number");
                }
                // Runs after the number check, so the code compared against the link is already a
                // valid number; an empty groupLink passes.
                if (kind.equals("group") && !CustomerSupport.isValidGroupInvite(link, number)) {
                    throw new JSONException("Invalid group invitation");
                }
                JSONArray placementsArray = contactObject.getJSONArray("placements");
                placements = new LinkedHashSet();
                // Between one and five placements, each from the fixed set and none repeated;
                // LinkedHashSet keeps their order.
                if (placementsArray.length() < 1 || placementsArray.length() > 5) {
                    throw new JSONException("Invalid placements");
                }
                for (int index = 0; index < placementsArray.length(); ++index) {
                    String placement = placementsArray.getString(index);
                    if (!Arrays.asList("about", "vip_required", "agreement", "update", "user_center").contains(placement)
                            || !placements.add(placement)) {
                        throw new JSONException("Invalid placement");
                    }
                }
            } else {
                throw new JSONException("Invalid contact link");
            }
        }

        /**
         * A non-empty copyLabel wins; otherwise custom contacts get a fixed prefix before their
         * title, and qq and group contacts get a fixed text per kind.
         */
        public final String getCopyText() {
            if (!copyLabel.isEmpty()) {
                return copyLabel;
            }
            return kind.equals("custom") ? "\u590d\u5236" + contactTitle
                    : (kind.equals("group") ? "\u590d\u5236QQ\u7fa4" : "\u590d\u5236\u6211\u7684QQ\u53f7");
        }
    }

    /**
     * Vertical list of texts and buttons for the contacts carrying this panel's placement; as an
     * inner class it reads the enclosing contacts and handler directly.
     */
    public final class ContactPanel extends LinearLayout {
        public final String placement;
        public final BooleanSupplier visibilityCheck;
        public final Consumer<ContactEntry> onOpenAction;
        public final Consumer<ContactEntry> onCopyAction;
        public final Consumer<TextView> decorator;

        // Requests a refresh every 5 seconds while the panel is attached and visible.
        public final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // Once detached, the task returns without rescheduling, which ends the loop;
                // attaching again starts a new one.
                if (isAttachedToWindow()) {
                    // The 5 second period is above requestRefresh's 4.5 second throttle, so each
                    // tick can start a refresh unless one is pending.
                    if (isShown() && visibilityCheck.getAsBoolean()) {
                        CustomerSupport.this.requestRefresh(false);
                    }
                    CustomerSupport.this.mainHandler.postDelayed(this, 5000L);
                }
            }
        };

        public ContactPanel(Context context, String placement, BooleanSupplier contactCheck, Consumer<ContactEntry> openContact, Consumer<ContactEntry> copyContact, Consumer<TextView> decorator) {
            super(context);
            this.placement = placement;
            this.visibilityCheck = contactCheck;
            this.onOpenAction = openContact;
            this.onCopyAction = copyContact;
            this.decorator = decorator;
            // 1 is LinearLayout.VERTICAL; this first rebuild uses whatever contacts are loaded at
            // construction.
            setOrientation(1);
            rebuildButtons();
        }

        // Reuses existing views by tag and restores input and accessibility focus afterwards.
        public final void rebuildButtons() {
            // Focus is recorded by tag before children move, because the view objects may be
            // removed or replaced below.
            View focusedView = findFocus();
            Object focusedTag = focusedView == null ? null : focusedView.getTag();
            HashMap<String, TextView> viewsByTag = new HashMap<>();
            Object accessibilityTag = null;
            for (int index = 0; index < getChildCount(); ++index) {
                View child = getChildAt(index);
                if (child.isAccessibilityFocused()) {
                    accessibilityTag = child.getTag();
                }
                // Only TextViews with String tags are reused; each is keyed by its contactId:role
                // tag.
                if (child instanceof TextView && child.getTag() instanceof String) {
                    TextView view = (TextView) child;
                    viewsByTag.put((String) child.getTag(), view);
                }
            }
            ArrayList<TextView> orderedViews = new ArrayList<>();
            // Example: contact A (custom, no link) and contact B (qq), both with this placement,
            // give A:description, A:copy, B:open, B:copy in that order.
            for (ContactEntry entry : contacts) {
                if (entry.placements.contains(this.placement)) {
                    Consumer<TextView> decorator = this.decorator;
                    String contactTitle = entry.contactTitle;
                    String contactId = entry.contactId;
                    // A custom contact without a link gets a plain focusable text instead of an
                    // open button; every matching contact gets a copy button.
                    if (entry.kind.equals("custom") && entry.link.isEmpty()) {
                        TextView title = viewsByTag.remove(contactId + ":description");
                        if (title == null) {
                            title = new TextView(getContext());
                        }
                        title.setText(contactTitle);
                        title.setContentDescription(contactTitle);
                        title.setTag(contactId + ":description");
                        decorator.accept(title);
                        title.setFocusable(true);
                        title.setImportantForAccessibility(1);
                        orderedViews.add(title);
                    }
                    if (!entry.kind.equals("custom") || !entry.link.isEmpty()) {
                        // Removing a view from the map marks it as still used; whatever remains
                        // after the loop is removed from the layout.
                        Button openButton = (Button) viewsByTag.remove(contactId + ":open");
                        if (openButton == null) {
                            openButton = new Button(getContext());
                        }
                        openButton.setText(contactTitle);
                        openButton.setContentDescription(contactTitle);
                        openButton.setTag(contactId + ":open");
                        decorator.accept(openButton);
                        openButton.setFocusable(true);
                        openButton.setImportantForAccessibility(1);
                        openButton.setOnClickListener(new ClickAction2(this, entry, 1));
                        orderedViews.add(openButton);
                    }
                    Button copyButton = (Button) viewsByTag.remove(contactId + ":copy");
                    if (copyButton == null) {
                        copyButton = new Button(getContext());
                    }
                    String copyText = entry.getCopyText();
                    copyButton.setText(copyText);
                    copyButton.setContentDescription(copyText);
                    copyButton.setTag(contactId + ":copy");
                    decorator.accept(copyButton);
                    copyButton.setFocusable(true);
                    copyButton.setImportantForAccessibility(1);
                    copyButton.setOnClickListener(new ClickAction3(this, entry, 1));
                    orderedViews.add(copyButton);
                }
            }
            for (TextView obsoleteView : viewsByTag.values()) {
                removeView(obsoleteView);
            }
            for (int index = 0; index < orderedViews.size(); ++index) {
                TextView view = orderedViews.get(index);
                // Views already at their index stay put; a view elsewhere in this layout is
                // removed first, because addView refuses a child that already has a parent.
                if (indexOfChild(view) != index) {
                    if (view.getParent() == this) {
                        removeView(view);
                    }
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    addView(view, index, new LayoutParams(-1, -2));
                }
            }
            if (focusedTag != null) {
                // If the focused view's contact is gone, focus falls to the first button, then to
                // a FOCUS_FORWARD (2) search.
                View focusedChild = findViewWithTag(focusedTag);
                if (focusedChild == null) {
                    for (int index = 0; index < getChildCount(); ++index) {
                        if (getChildAt(index) instanceof Button) {
                            focusedChild = getChildAt(index);
                            break;
                        }
                    }
                }
                if (focusedChild == null) {
                    focusedChild = focusSearch(2);
                }
                if (focusedChild != null) {
                    focusedChild.requestFocus();
                }
            }
            if (accessibilityTag != null) {
                View focusedAccessibilityChild = findViewWithTag(accessibilityTag);
                if (focusedAccessibilityChild == null) {
                    for (TextView view : orderedViews) {
                        if (view instanceof Button) {
                            focusedAccessibilityChild = view;
                            break;
                        }
                    }
                }
                if (focusedAccessibilityChild == null) {
                    focusedAccessibilityChild = focusSearch(2);
                }
                if (focusedAccessibilityChild != null && !focusedAccessibilityChild.isAccessibilityFocused()) {
                    // 64 is the accessibility-focus action; it is sent only when the target lacks
                    // that focus, so screen reader users keep their place.
                    focusedAccessibilityChild.performAccessibilityAction(64, null);
                }
            }
        }

        @Override
        public final void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The first tick runs on a later pass of the main loop, not inside this call.
            CustomerSupport.this.attachedPanels.add(this);
            CustomerSupport.this.mainHandler.post(refreshTask);
        }

        @Override
        public final void onDetachedFromWindow() {
            CustomerSupport.this.attachedPanels.remove(this);
            // Cancelling the queued tick stops polling at once instead of waiting for the next
            // tick's attachment check.
            CustomerSupport.this.mainHandler.removeCallbacks(refreshTask);
            super.onDetachedFromWindow();
        }
    }

    public interface ConfigSource {
    }

    /**
     * Title follows the same rules as contact titles; content may be up to 24000 UTF-8 bytes and,
     * unlike title, allows tab, line feed and carriage return.
     */
    public static final class AgreementConfig {
        public final String title;
        public final String content;

        public AgreementConfig(JSONObject agreement) throws JSONException {
            title = agreement.getString("title");
            content = agreement.getString("content");
            if (title.trim().isEmpty() || title.getBytes(StandardCharsets.UTF_8).length > 240
                    || title.matches("(?s).*[\\x00-\\x1f\\x7f].*") || content.trim().isEmpty()
                    || content.getBytes(StandardCharsets.UTF_8).length > 24_000
                    || content.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) {
                throw new JSONException("Invalid agreement");
            }
        }
    }
}
