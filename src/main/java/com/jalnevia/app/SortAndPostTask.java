/*
 * Reorders a route group's entries by a quality score and posts the outcome to the activity's main
 * handler. It first checks that the captured generation, key and user still match the activity. If
 * they do, it drops duplicate keys, scores each remaining entry from the user's catalog cache,
 * sorts, and rebuilds keys and items in the new order. A current result goes out as
 * SortResultTask; a stale request or a RuntimeException goes out as SortFallbackTask with mode 0
 * or 1.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public final class SortAndPostTask implements Runnable {
                public final MainActivity activity;
                /**
                 * The output is built in a copy made by copyGroup; request is read by index to
                 * fill it.
                 */
                public final MainActivity.RouteGroup request;
                public final int generation;
                public final String key;
                public final String uid;
                public final String vt;
                public final int side;
                public final int index;
                public final int discId;
                public final boolean darkEnabled;
                public final boolean smartEnabled;
                public final boolean supportEnabled;
                public final MainActivity.ChannelItem callback;

                public SortAndPostTask(MainActivity activity, MainActivity.RouteGroup request, int generation,
                        String key, String uid, String vt, int side, int index, int discId, boolean darkEnabled,
                        boolean smartEnabled, boolean supportEnabled, MainActivity.ChannelItem callback) {
                    this.activity = activity;
                    this.request = request;
                    this.generation = generation;
                    this.key = key;
                    this.uid = uid;
                    this.vt = vt;
                    this.side = side;
                    this.index = index;
                    this.discId = discId;
                    this.darkEnabled = darkEnabled;
                    this.smartEnabled = smartEnabled;
                    this.supportEnabled = supportEnabled;
                    this.callback = callback;
                }

                @Override
                public final void run() {
                    // Copied before the checks, so the stale path and the Throwable path both have
                    // a group to post.
                    MainActivity.RouteGroup sorted = MainActivity.copyGroup(request);
                    boolean current;
                    try {
                        // All three must hold: sortGeneration still equals the captured
                        // generation, the key is still active, and uid is still the current user.
                        // Any mismatch skips sorting.
                        current = generation == activity.sortGeneration.get() && activity.isActiveKey(key)
                                && uid.equals(activity.currentUser());
                        if (current) {
                            CatalogCache store = activity.catalogCache(uid);
                            long now = System.currentTimeMillis();
                            ArrayList<Integer> order = new ArrayList<>();
                            HashMap<Integer, Double> scores = new HashMap<>();
                            // Only the first occurrence of each key is kept: for keys [a, b, a],
                            // order becomes [0, 1] and index 2 is left out of the output.
                            HashSet<String> seen = new HashSet<>();
                            for (int i = 0; i < request.keys.size(); i++) {
                                if (!seen.add((String) request.keys.get(i))) {
                                    continue;
                                }
                                order.add(i);
                                Integer position = i;
                                // Segment URLs are resolved through the default cache, while
                                // scores come from the per-user store.
                                CatalogCache defaultStore = activity.catalogCache();
                                String itemKey = defaultStore.resolveSegmentUrl(request.keys.get(i), vt);
                                double score;
                                // The score is read while holding the store's monitor, so it is
                                // serialized with other code that synchronizes on the same cache.
                                synchronized (store) {
                                    score = store.quality.score(now, itemKey);
                                }
                                scores.put(position, score);
                            }
                            // Sorts the original indexes using KeyedComparator in mode 1 over
                            // scores; Collections.sort is stable, so entries the comparator treats
                            // as equal keep their original order.
                            Collections.sort(order, new Comparators.KeyedComparator(1, scores));
                            // Clearing both lists and refilling them in one loop keeps keys and
                            // items aligned at the same index.
                            sorted.keys.clear();
                            sorted.items.clear();
                            for (Integer position : order) {
                                int value = position;
                                sorted.keys.add(request.keys.get(value));
                                // Each item is rebuilt from the original items list at its old
                                // index, with a new GroupInfo built from the request's type, name,
                                // label and extra.
                                sorted.items.add(MainActivity.bindItem(request.items, value,
                                        new MainActivity.GroupInfo(request.type, request.name, request.label,
                                                request.extra)));
                            }
                        }
                    } catch (RuntimeException ex) {
                        // Mode 1: sorting failed, the unsorted request is handed back.
                        activity.mainHandler.post(new SortFallbackTask(activity, side, index, generation, key, uid,
                                discId, darkEnabled, smartEnabled, supportEnabled, callback, request, 1));
                        return;
                    } catch (Throwable t) {
                        activity.mainHandler.post(new SortResultTask(activity, side, index, generation, key, uid,
                                discId, darkEnabled, smartEnabled, supportEnabled, callback, sorted));
                        // rethrow never returns. Writing throw ends this path, which keeps current
                        // definitely assigned for the check below.
                        throw rethrow(t);
                    }
                    // At this point sorted is still the unsorted copy from copyGroup.
                    if (!current) {
                        // Mode 0: the request is no longer current.
                        activity.mainHandler.post(new SortFallbackTask(activity, side, index, generation, key, uid,
                                discId, darkEnabled, smartEnabled, supportEnabled, callback, sorted, 0));
                        return;
                    }
                    activity.mainHandler.post(new SortResultTask(activity, side, index, generation, key, uid, discId,
                            darkEnabled, smartEnabled, supportEnabled, callback, sorted));
                }

                /**
                 * Throws any Throwable without declaring it. At the call site T is inferred as
                 * RuntimeException, and the generic cast is not checked at run time, so the
                 * original throwable, checked or not, propagates as it is.
                 */
                @SuppressWarnings("unchecked")
                private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }
