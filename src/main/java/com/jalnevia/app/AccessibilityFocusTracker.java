/*
 * Remembers which view holds keyboard or accessibility focus inside a view tree and puts focus
 * back after the tree changes. FocusSnapshot.capture builds a ViewPathNode that can find the
 * focused view again, plus ViewRestorer actions for list, text and scroll state. saveAndClear
 * stores one snapshot per focusKey, while runAndRestore wraps a change to a ListView and then
 * posts a FocusRestoreTask. The counter isFirstFocus is a focus generation: delegates added by
 * installDelegate raise it on user-driven accessibility events and actions, and
 * isCurrentGeneration compares a saved value with it. While first is true, focus moves the tracker
 * makes itself leave the generation unchanged.
 */
package com.jalnevia.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class AccessibilityFocusTracker {
   /**
    * Incremented each time setActive actually changes the enabled state.
    */
   public long layoutGeneration;
   /**
    * Filled by saveAndClear under the focusKey current at that moment; a repeated key replaces the
    * older snapshot.
    */
   public final HashMap<String, AccessibilityFocusTracker.FocusSnapshot> snapshots = new HashMap<>();
   /**
    * True while the tracker moves focus itself or runs a change in runAndRestore; bumpGeneration
    * does nothing during that window.
    */
   public boolean first;
   /**
    * When false, saveAndClear keeps snapshots without a focus path and runAndRestore posts no
    * restore task.
    */
   public boolean enabled;
   public boolean restorePending;
   /**
    * Root of the tracked tree; focusView records lastFocused only for views inside it, and
    * saveAndClear captures from it.
    */
   public View focusedView;
   /**
    * Latest accessibility-focused view seen by focusView or a delegate; capture uses it as the
    * fallback target.
    */
   public View lastFocused;
   public ViewTreeObserver observer;
   public String focusKey;
   /**
    * Focus generation counter, raised by bumpGeneration and saveAndClear and compared by
    * isCurrentGeneration.
    */
   public long isFirstFocus;
   /**
    * Weak keys let views that leave the UI be collected; a put that returns null marks the first
    * visit and gates the one-time delegate setup.
    */
   public final WeakHashMap<View, Boolean> watchedViews = new WeakHashMap<>();
   public final WeakHashMap<View, Boolean> editTexts = new WeakHashMap<>();
   public final FocusTracker listener = new FocusTracker(this);

   // Position of the item with the given text, else the fallback clamped to the list, or -1 for an empty list.
   public static int findPosition(ListView listView, String text, int fallback) {
      // An empty text skips the search, so it never matches rows whose text is also empty.
      if (text.length() > 0) {
         for(int i = 0; i < listView.getCount(); ++i) {
            if (text.equals(getItemText(listView, i))) {
               return i;
            }
         }
      }

      int position = -1;
      if (listView.getCount() != 0) {
         // Clamps the fallback into the list: with 5 rows a fallback of 7 gives 4, and a fallback
         // of -3 gives 0.
         position = Math.max(0, Math.min(fallback, listView.getCount() - 1));
      }

      return position;
   }

   /**
    * Climbs parent links from view; true when ancestor is view itself or one of its View parents,
    * false for a null view or once a parent is not a View.
    */
   public static boolean isAncestor(View ancestor, View view) {
      while(view != null) {
         if (view == ancestor) {
            return true;
         }

         if (view.getParent() instanceof View) {
            view = (View)view.getParent();
         } else {
            view = null;
         }
      }

      return false;
   }

   /**
    * Gives an empty string when there is no adapter, the position is out of range (such as -1 for
    * no selection) or the item is null.
    */
   public static String getItemText(ListView listView, int position) {
      Object item = null;
      if (listView.getAdapter() != null && position >= 0 && position < listView.getCount()) {
         item = listView.getItemAtPosition(position);
      }

      return item == null ? "" : item.toString();
   }

   /**
    * Depth-first, parent before children, returning the first view that reports accessibility
    * focus, or null.
    */
   public static View findAccessibilityFocused(View view) {
      if (view == null) {
         return null;
      } else if (view.isAccessibilityFocused()) {
         return view;
      } else {
         if (view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
               View found = findAccessibilityFocused(((ViewGroup)view).getChildAt(i));
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Hidden, disabled or unfocused-window targets are skipped. first stays set across the calls so
    * any bumpGeneration they trigger does nothing, and the finally block clears it even if a call
    * throws.
    */
   public final void focusView(View target) {
      if (target != null && target.isShown() && target.isEnabled() && target.hasWindowFocus()) {
         this.first = true;
         try {
            target.requestFocus();
            // Action 64 is ACTION_ACCESSIBILITY_FOCUS.
            target.performAccessibilityAction(64, (Bundle)null);
            // The descendant that actually took accessibility focus is preferred; the target is
            // recorded only when that descendant is not under focusedView, and nothing is recorded
            // when neither is.
            View found = findAccessibilityFocused(target);
            if (isAncestor(this.focusedView, found)) {
               this.lastFocused = found;
            } else if (isAncestor(this.focusedView, target)) {
               this.lastFocused = target;
            }
         } finally {
            this.first = false;
         }

      }
   }

   public final boolean isCurrentGeneration(long generation) {
      return generation == this.isFirstFocus;
   }

   /**
    * Ignored while first is true; otherwise starts a new generation and drops any pending restore.
    */
   public final void bumpGeneration() {
      if (!this.first) {
         ++this.isFirstFocus;
         this.restorePending = false;
      }

   }

   /**
    * A snapshot is stored only when both focusedView and focusKey are set, and without its focus
    * path while disabled. The state is then reset and the generation raised even when first is
    * true.
    */
   public final void saveAndClear() {
      View focusedView = this.focusedView;
      if (focusedView != null && this.focusKey != null) {
         AccessibilityFocusTracker.FocusSnapshot snapshot = AccessibilityFocusTracker.FocusSnapshot.capture(focusedView, this.lastFocused);
         if (!this.enabled) {
            snapshot.path = null;
         }

         this.snapshots.put(this.focusKey, snapshot);
      }

      this.focusedView = null;
      this.lastFocused = null;
      this.focusKey = null;
      this.restorePending = false;
      ++this.isFirstFocus;
   }

   /**
    * Captures list state and both kinds of focus before the change; because the root is a
    * ListView, capture records one list-state restorer and does not walk into rows.
    */
   public final void runAndRestore(ListView listView, Runnable runnable) {
      AccessibilityFocusTracker.FocusSnapshot snapshot = AccessibilityFocusTracker.FocusSnapshot.capture(listView, null);
      View accessibilityFocused = findAccessibilityFocused(listView);
      AccessibilityFocusTracker.FocusRestorer accessibilityRestorer = accessibilityFocused == null ? null : new AccessibilityFocusTracker.FocusRestorer(listView, accessibilityFocused);
      AccessibilityFocusTracker.FocusRestorer inputRestorer;
      if (listView.hasFocus()) {
         inputRestorer = new AccessibilityFocusTracker.FocusRestorer(listView, listView.findFocus());
      } else {
         inputRestorer = null;
      }

      // Read before the change so the posted task carries the generation that existed when focus
      // was captured.
      long generation = this.isFirstFocus;
      this.first = true;

      try {
         runnable.run();
         // Restorers run after the change against the same list. If the runnable throws they are
         // skipped, first is still cleared and the exception propagates.
         for (AccessibilityFocusTracker.ViewRestorer restorer : snapshot.actions) {
            restorer.apply(listView);
         }
      } finally {
         this.first = false;
      }

      if (this.enabled) {
         if (accessibilityRestorer != null || inputRestorer != null) {
            // Runs 120 ms later, and only when enabled and some focus existed before the change.
            listView.postDelayed(new FocusRestoreTask(this, generation, listView, inputRestorer, accessibilityRestorer), 120L);
         }
      }

   }

   /**
    * Only a real change has effect: it raises layoutGeneration, forgets lastFocused and drops the
    * focus path of every stored snapshot while keeping its restorers, then calls bumpGeneration.
    */
   public final void setActive(boolean active) {
      if (this.enabled != active) {
         this.enabled = active;
         ++this.layoutGeneration;
         this.lastFocused = null;
         Iterator<AccessibilityFocusTracker.FocusSnapshot> iterator = this.snapshots.values().iterator();

         while(iterator.hasNext()) {
            AccessibilityFocusTracker.FocusSnapshot snapshot = iterator.next();
            snapshot.path = null;
         }

         this.bumpGeneration();
      }
   }

   /**
    * Children are set up before the view itself, except inside AdapterViews, whose rows are not
    * walked here.
    */
   public final void installDelegate(View view) {
      if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
         for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
            this.installDelegate(((ViewGroup)view).getChildAt(i));
         }
      }

      if (this.watchedViews.put(view, Boolean.TRUE) == null) {
         if (view instanceof EditText && this.editTexts.put(view, Boolean.TRUE) == null) {
            ((EditText)view).addTextChangedListener(new TextChangeWatcher(this));
         }

         int importance = view.getImportantForAccessibility();
         // When the current delegate is of the nested a_3 type its field a is reused; otherwise
         // any existing delegate is wrapped, so its handling stays behind the new one.
         View.AccessibilityDelegate delegate = view.getAccessibilityDelegate();
         final androidx.core.view.a_2 wrapped = delegate == null ? null
                 : delegate instanceof androidx.core.view.a_2.a_3 ? ((androidx.core.view.a_2.a_3)delegate).a
                 : new androidx.core.view.a_2(delegate);
         // Wraps the existing delegate so that user-driven accessibility events start a new focus generation.
         view.setAccessibilityDelegate(new androidx.core.view.a_2() {
            @Override
            public final boolean f(ViewGroup group, View child, AccessibilityEvent event) {
               int eventType = event.getEventType();
               // Event type 32768 is TYPE_VIEW_ACCESSIBILITY_FOCUSED and 16 is
               // TYPE_VIEW_TEXT_CHANGED; a visible group in a focused window starts a new
               // generation when focus arrives outside a layout pass or an EditText's text
               // changes.
               if (group.isShown() && group.hasWindowFocus() && (eventType == 32768 && !group.isInLayout() || eventType == 16
                       && "android.widget.EditText".contentEquals(event.getClassName() == null ? "" : event.getClassName()))) {
                  AccessibilityFocusTracker.this.bumpGeneration();
               }

               // The view now holding accessibility focus becomes lastFocused and gets a delegate
               // too; installDelegate does nothing for views already watched.
               View found = AccessibilityFocusTracker.findAccessibilityFocused(group);
               if (found != null) {
                  AccessibilityFocusTracker.this.lastFocused = found;
                  AccessibilityFocusTracker.this.installDelegate(found);
               }

               return wrapped == null ? super.f(group, child, event) : wrapped.f(group, child, event);
            }

            @Override
            public final void d(View host, AccessibilityNodeInfo info) {
               if (wrapped != null) {
                  wrapped.d(host, info);
               } else {
                  AccessibilityNodeInfo node = info;
                  a.onInitializeAccessibilityNodeInfo(host, node);
               }

               // Runs after the wrapped or default setup, so its changes to the node come last.
               AccessibilityHelper2.configureAccessibility(host, info);
            }

            @Override
            public final android.view.accessibility.AccessibilityNodeProvider b(View host) {
               return wrapped != null ? wrapped.b(host) : super.b(host);
            }

            @Override
            public final void h(View host, int eventType) {
               if (wrapped != null) {
                  wrapped.h(host, eventType);
               } else {
                  super.h(host, eventType);
               }
            }

            @Override
            public final boolean a(View host, AccessibilityEvent event) {
               return wrapped != null ? wrapped.a(host, event) : super.a(host, event);
            }

            @Override
            public final void i(View host, AccessibilityEvent event) {
               if (wrapped != null) {
                  wrapped.i(host, event);
               } else {
                  super.i(host, event);
               }
            }

            @Override
            public final void e(View host, AccessibilityEvent event) {
               if (wrapped != null) {
                  wrapped.e(host, event);
               } else {
                  super.e(host, event);
               }
            }

            @Override
            public final void c(View host, AccessibilityEvent event) {
               if (wrapped != null) {
                  wrapped.c(host, event);
               } else {
                  super.c(host, event);
               }
            }

            @Override
            public final boolean g(View host, int action, Bundle arguments) {
               // Actions 16, 32, 64, 4096, 8192, 2097152 and 131072 are click, long click,
               // accessibility focus, scroll forward, scroll backward, set text and set selection;
               // with IME enter they start a new generation, except accessibility focus during
               // layout.
               if (host.isShown() && host.hasWindowFocus() && (action == 16 || action == 32
                       || action == 64 && !host.isInLayout() || action == 4096 || action == 8192
                       || action == AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId() || action == 2097152
                       || action == 131072)) {
                  AccessibilityFocusTracker.this.bumpGeneration();
               }

               if (action == 64) {
                  // Hands accessibility focus on a container to a suitable child instead.
                  View target;
                  found: {
                     // For a scroll container: a shown descendant other than the host that already
                     // has accessibility focus, else for an AbsListView the first accessible view
                     // in the selected row, else the first accessible view among the children in
                     // order, else the host.
                     if (AccessibilityHelper2.isScrollContainer(host)) {
                        target = AccessibilityFocusTracker.findAccessibilityFocused(host);
                        if ((target == null || target == host || !target.isShown())
                                && (!(host instanceof AbsListView)
                                || (target = AccessibilityHelper2.findFirstAccessible(((AbsListView)host).getSelectedView())) == null)) {
                           ViewGroup group = (ViewGroup)host;
                           for(int i = 0; i < group.getChildCount(); ++i) {
                              target = AccessibilityHelper2.findFirstAccessible(group.getChildAt(i));
                              if (target != null) {
                                 break found;
                              }
                           }

                           target = host;
                        }
                     } else {
                        target = host;
                     }
                  }

                  // The action goes to the chosen child and its result is returned; the wrapped
                  // delegate is not called for the host.
                  if (target != host) {
                     return target.performAccessibilityAction(action, arguments);
                  }
               }

               return wrapped != null ? wrapped.g(host, action, arguments) : super.g(host, action, arguments);
            }
         }.getBridge());
         // Puts back the importance read before the delegate was replaced.
         view.setImportantForAccessibility(importance);
      }
   }

   public interface ViewRestorer {
      void apply(View view);
   }

   /**
    * Finds a view again after the tree changes: by class name plus resource id or description, and
    * for views inside a ListView through a parent node for the list plus the row's position, item
    * text and stable id. childIndices runs top-down to the view, from below the root or below the
    * list row.
    */
   public static final class ViewPathNode {
      public final ArrayList<Integer> childIndices = new ArrayList<>();
      public ViewPathNode parent;
      public String itemText;
      public int position;
      public String description;
      public String className;
      public int viewId;
      public WeakReference<View> viewRef;
      public Long itemId;

      /**
       * Pre-order search; a ListView can match itself, but its rows are not searched.
       */
      public final void collectMatches(View view, ArrayList<View> matches) {
         if (this.matches(view)) {
            matches.add(view);
         }

         if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
               this.collectMatches(((ViewGroup)view).getChildAt(i), matches);
            }
         }

      }

      /**
       * Returns null unless view is root or lies under it.
       */
      public static AccessibilityFocusTracker.ViewPathNode create(View root, View view) {
         if (!AccessibilityFocusTracker.isAncestor(root, view)) {
            return null;
         } else {
            AccessibilityFocusTracker.ViewPathNode node = new AccessibilityFocusTracker.ViewPathNode();
            node.viewRef = new WeakReference<>(view);
            node.className = view.getClass().getName();
            // Only ids carrying a package prefix (resource ids) are used for matching.
            if ((view.getId() & ~0xffffff) != 0) {
               node.viewId = view.getId();
            } else {
               node.viewId = -1;
            }

            node.description = describe(view);

            // At the first ListView ancestor the rest of the path moves into a parent node built
            // for that list, and the climb stops.
            while(view != root) {
               ViewGroup parent = (ViewGroup)view.getParent();
               if (parent instanceof ListView) {
                  ListView listView = (ListView)parent;
                  node.parent = create(root, listView);
                  // This can give -1, which leaves itemText empty and stores no itemId.
                  node.position = listView.getPositionForView(view);
                  node.itemText = AccessibilityFocusTracker.getItemText(listView, node.position);
                  if (listView.getAdapter() != null && listView.getAdapter().hasStableIds()) {
                     int position = node.position;
                     if (position >= 0 && position < listView.getCount()) {
                        node.itemId = listView.getItemIdAtPosition(node.position);
                     }
                  }
                  return node;
               }

               node.childIndices.add(0, Integer.valueOf(parent.indexOfChild(view)));
               view = parent;
            }

            return node;
         }
      }

      public static String describe(View view) {
         // String.valueOf turns a missing content description into the text null.
         String description = String.valueOf(view.getContentDescription());
         StringBuilder builder;
         CharSequence text;
         // An EditText contributes its hint rather than its typed text, so editing leaves its
         // description unchanged; other TextViews add their text, and any other view gives only
         // its content description.
         if (view instanceof EditText) {
            builder = ai.onnxruntime.a_2.k(description, "|");
            text = ((EditText)view).getHint();
         } else {
            if (!(view instanceof TextView)) {
               return description;
            }

            builder = ai.onnxruntime.a_2.k(description, "|");
            text = ((TextView)view).getText();
         }

         return builder.append((Object)text).toString();
      }

      /**
       * Class names must be equal; a known resource id then decides, and without one the
       * descriptions must be equal.
       */
      public final boolean matches(View view) {
         if (view != null && this.className.equals(view.getClass().getName())) {
            int viewId = this.viewId;
            if (viewId != -1 ? viewId == view.getId() : this.description.equals(describe(view))) {
               return true;
            }
         }

         return false;
      }

      /**
       * A node under a list resolves the list first, then needs exactly one row with the saved
       * stable id or, with no id, the same non-empty item text. A saved id gives null once the
       * adapter no longer reports stable ids.
       */
      public final View resolveInTree(View root) {
         if (this.parent != null) {
            View container = this.parent.resolveInTree(root);
            if (!(container instanceof ListView)) {
               return null;
            } else {
               ListView listView = (ListView)container;
               if (this.itemId == null || listView.getAdapter() != null && listView.getAdapter().hasStableIds()) {
                  int found = -1;

                  for(int i = 0; i < listView.getCount(); ++i) {
                     boolean match;
                     if (this.itemId != null) {
                        match = this.itemId.longValue() == listView.getItemIdAtPosition(i);
                     } else {
                        match = !this.itemText.isEmpty() && this.itemText.equals(AccessibilityFocusTracker.getItemText(listView, i));
                     }

                     if (match) {
                        if (found >= 0) {
                           return null;
                        }

                        found = i;
                     }
                  }

                  if (found < 0) {
                     return null;
                  } else {
                     // Only a row currently laid out can be used: a match at 12 with first visible
                     // position 10 is child 2, and a row scrolled off screen gives null.
                     View child = listView.getChildAt(found - listView.getFirstVisiblePosition());
                     return child == null ? null : this.resolve(child);
                  }
               } else {
                  return null;
               }
            }
         } else {
            return this.resolve(root);
         }
      }

      public final View resolve(View root) {
         View view = this.viewRef.get();
         // The remembered view is reused while still under root and, below a list, still matching;
         // otherwise the subtree is searched and only a single match is accepted.
         if (AccessibilityFocusTracker.isAncestor(root, view) && (this.parent == null || this.matches(view))) {
            return view;
         } else {
            ArrayList<View> matches = new ArrayList<>();
            this.collectMatches(root, matches);
            return matches.size() == 1 ? matches.get(0) : null;
         }
      }
   }

   public static final class FocusSnapshot {
      public final ArrayList<AccessibilityFocusTracker.ViewRestorer> actions = new ArrayList<>();
      public AccessibilityFocusTracker.ViewPathNode path;

      /**
       * A ListView saves its selected and first visible positions, their item texts and top
       * offsets, and is not walked further. Other views add text and selection for an EditText and
       * scroll offsets for a scroll view, then the walk goes on into children.
       */
      public final void collect(View root, View view) {
         AccessibilityFocusTracker.ViewPathNode path = AccessibilityFocusTracker.ViewPathNode.create(root, view);
         if (view instanceof ListView) {
            ListView listView = (ListView)view;
            int selectedPosition = listView.getSelectedItemPosition();
            int firstVisible = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            int firstTop;
            if (firstChild == null) {
               firstTop = 0;
            } else {
               firstTop = firstChild.getTop();
            }

            View selectedView;
            // With no selection (-1) there is no row view or top to save, and the saved text is
            // empty.
            if (selectedPosition < 0) {
               selectedView = null;
            } else {
               selectedView = listView.getChildAt(selectedPosition - firstVisible);
            }

            Integer selectedTop = selectedView != null ? Integer.valueOf(selectedView.getTop()) : null;
            String selectedText = AccessibilityFocusTracker.getItemText(listView, selectedPosition);
            String firstText = AccessibilityFocusTracker.getItemText(listView, firstVisible);
            this.actions.add(new ListStateRestorer(path, selectedText, selectedPosition, firstText, firstVisible, selectedTop, firstTop));
         } else {
            if (view instanceof EditText) {
               EditText editText = (EditText)view;
               String text = editText.getText().toString();
               int selectionStart = editText.getSelectionStart();
               int selectionEnd = editText.getSelectionEnd();
               this.actions.add(new EditTextSetter(path, text, selectionStart, selectionEnd));
            }

            if (view instanceof ScrollView || view instanceof FillViewportScrollView) {
               int scrollX = view.getScrollX();
               int scrollY = view.getScrollY();
               this.actions.add(new ScrollStateRestorer(path, scrollX, scrollY));
            }

            if (view instanceof ViewGroup) {
               for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                  this.collect(root, ((ViewGroup)view).getChildAt(i));
               }
            }
         }

      }

      /**
       * Accessibility focus wins over input focus. A focused ViewGroup other than a ListView is
       * ignored in favour of the fallback, and for a ListView the path points at its selected row.
       * The whole tree from root is then collected.
       */
      public static AccessibilityFocusTracker.FocusSnapshot capture(View root, View fallback) {
         AccessibilityFocusTracker.FocusSnapshot snapshot = new AccessibilityFocusTracker.FocusSnapshot();
         View focused = findAccessibilityFocused(root);
         if (focused == null) {
            focused = root.findFocus();
         }

         if (focused != null && (!(focused instanceof ViewGroup) || focused instanceof ListView)) {
            fallback = focused;
         }

         snapshot.path = AccessibilityFocusTracker.ViewPathNode.create(root, fallback instanceof ListView ? ((ListView)fallback).getSelectedView() : fallback);
         snapshot.collect(root, root);
         return snapshot;
      }
   }

   public static final class FocusRestorer {
      public final WeakReference<View> viewRef;
      public final AccessibilityFocusTracker.ViewPathNode path;

      /**
       * The root is held weakly; when focus is on a ListView the path points at its selected row
       * instead.
       */
      public FocusRestorer(View root, View focused) {
         this.viewRef = new WeakReference<>(root);
         View target = focused;
         if (focused instanceof ListView) {
            target = ((ListView)focused).getSelectedView();
         }

         this.path = AccessibilityFocusTracker.ViewPathNode.create(root, target);
      }

      /**
       * Null when the root was collected or is hidden, or when the focused view was not under the
       * root at construction.
       */
      public final View findTarget() {
         View root = this.viewRef.get();
         return root != null && root.isShown() && this.path != null ? this.path.resolveInTree(root) : null;
      }
   }
}
