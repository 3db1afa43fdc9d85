/*
 * Applies the result of a support-contact refresh. It clears the pending flag, stores a changed
 * configuration, rebuilds the attached panels and runs the listeners, then answers every waiting
 * callback with whether the refresh succeeded.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ConfigApplyTask implements Runnable {
    public final CustomerSupport target;
    public final boolean success;
    public final List items;
    public final JSONObject json;

    public ConfigApplyTask(CustomerSupport target, boolean success, List items, JSONObject json) {
        this.target = target;
        this.success = success;
        this.items = items;
        this.json = json;
    }

    @Override
    public final void run() {
        final CustomerSupport support = target;
        support.refreshPending = false;
        final boolean succeeded = success;
        if (succeeded && items != null && json != null) {
            final String configJson = json.toString();
            // Compared as serialized JSON, so an unchanged configuration rebuilds nothing.
            if (!configJson.equals(support.configJson)) {
                support.configJson = configJson;
                support.contacts = items;
                // Iterating copies lets a panel or listener change the original collections
                // without disturbing these loops.
                final ArrayList panels = new ArrayList(support.attachedPanels);
                final Iterator panelIterator = panels.iterator();

                while (panelIterator.hasNext()) {
                    final CustomerSupport.ContactPanel panel = (CustomerSupport.ContactPanel) panelIterator.next();
                    panel.rebuildButtons();
                }

                final ArrayList listeners = new ArrayList(support.panelSet);
                final Iterator listenerIterator = listeners.iterator();

                while (listenerIterator.hasNext()) {
                    final Runnable listener = (Runnable) listenerIterator.next();
                    listener.run();
                }
            }
        }

        // Callbacks are copied and the list cleared first, so each is answered once and one that
        // registers again waits for the next refresh; they run even when the refresh failed.
        final ArrayList callbacks = new ArrayList(support.panelList);
        support.panelList.clear();
        final Iterator callbackIterator = callbacks.iterator();

        while (callbackIterator.hasNext()) {
            final Consumer callback = (Consumer) callbackIterator.next();
            callback.accept(succeeded);
        }

    }
}
