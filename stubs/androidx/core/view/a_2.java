// Stand-in for AndroidX core's AccessibilityDelegateCompat, under the R8 name the tree subclasses
// (androidx.core.view.a_2, bridge a_2.a_3), with its methods under their R8 names, which follow
// the alphabetical order of the real ones (a dispatchPopulateAccessibilityEvent,
// b getAccessibilityNodeProvider, c onInitializeAccessibilityEvent,
// d onInitializeAccessibilityNodeInfo, e onPopulateAccessibilityEvent,
// f onRequestSendAccessibilityEvent, g performAccessibilityAction, h sendAccessibilityEvent,
// i sendAccessibilityEventUnchecked). The compat wrapper types of node info and node provider
// are replaced by the framework's own.
package androidx.core.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

public class a_2 {
    // The framework's default behaviour, used when no original delegate is wrapped.
    public static final View.AccessibilityDelegate a = new View.AccessibilityDelegate();

    public final View.AccessibilityDelegate original;
    public final a_3 bridge;

    public a_2() {
        this(a);
    }

    public a_2(View.AccessibilityDelegate original) {
        this.original = original == null ? a : original;
        this.bridge = new a_3(this);
    }

    /** The framework delegate to set on a view (View.setAccessibilityDelegate). */
    public final View.AccessibilityDelegate getBridge() {
        return bridge;
    }

    public boolean a(View host, AccessibilityEvent event) {
        return original.dispatchPopulateAccessibilityEvent(host, event);
    }

    public AccessibilityNodeProvider b(View host) {
        return original.getAccessibilityNodeProvider(host);
    }

    public void c(View host, AccessibilityEvent event) {
        original.onInitializeAccessibilityEvent(host, event);
    }

    public void d(View host, AccessibilityNodeInfo info) {
        original.onInitializeAccessibilityNodeInfo(host, info);
    }

    public void e(View host, AccessibilityEvent event) {
        original.onPopulateAccessibilityEvent(host, event);
    }

    public boolean f(ViewGroup host, View child, AccessibilityEvent event) {
        return original.onRequestSendAccessibilityEvent(host, child, event);
    }

    public boolean g(View host, int action, Bundle arguments) {
        return original.performAccessibilityAction(host, action, arguments);
    }

    public void h(View host, int eventType) {
        original.sendAccessibilityEvent(host, eventType);
    }

    public void i(View host, AccessibilityEvent event) {
        original.sendAccessibilityEventUnchecked(host, event);
    }

    /** The framework delegate that hands every call to its compat delegate a. */
    public static final class a_3 extends View.AccessibilityDelegate {
        public final a_2 a;

        public a_3(a_2 compat) {
            this.a = compat;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return a.a(host, event);
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            return a.b(host);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            a.c(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            a.d(host, info);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            a.e(host, event);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            return a.f(host, child, event);
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
            return a.g(host, action, arguments);
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            a.h(host, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            a.i(host, event);
        }
    }
}
