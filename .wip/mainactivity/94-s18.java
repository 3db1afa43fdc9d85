import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

    // ---- H18 (J2): the site order (站点排序, SourceOrderStore) synced with the server.

    /**
     * One site-order sync at a time: a second save waits for the first reply, so its request is
     * built from the state that reply left (its own edit still pending).
     */
    public static final ExecutorService SOURCE_ORDER_SYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "source-order-sync");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Sends the pending site-order edits of the signed-in account (SourceOrderStore.buildSyncRequest)
     * and merges the server's orders (mergeServerReply), off the main thread; the screen redraws
     * when the merge changed the stored order. Runs after 站点排序 is saved (refreshSortView) and
     * with the syncs a login starts (startSync). Signed out nothing is sent: the guest's order
     * stays on the device.
     */
    public void syncSourceOrder() {
        final String token = savedToken();
        final String owner = ListenProgressStore.readOwner(this);
        if (token.isEmpty() || owner.isEmpty()) return;
        SOURCE_ORDER_SYNC.execute(() -> {
            boolean changed;
            try {
                // The merge applies only while the account and its login are the ones the request
                // was sent for.
                java.util.function.BooleanSupplier same = () -> owner.equals(ListenProgressStore.readOwner(this)) && isCurrentToken(token);
                if (!same.getAsBoolean()) return;
                SourceOrderStore store = new SourceOrderStore(getSharedPreferences("jalnevia_settings", MODE_PRIVATE), owner);
                JSONObject request = store.buildSyncRequest();
                // The code names no endpoint for this protocol; this follows the other sync
                // endpoints ({client, epoch, operations} to /api/*-progress/sync, /api/search-history/sync).
                JSONObject reply = ApiClient.request("POST", "/api/source-order/sync", request, token, 20);
                changed = store.mergeServerReply(request, reply, same);
            } catch (Exception e) {
                // The edits stay pending and go with the next sync.
                logEvent(this, "source_order_sync_failed", describeError(e));
                return;
            }
            if (!changed) return;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || !owner.equals(ListenProgressStore.readOwner(this))) return;
                refreshContent();
            });
        });
    }
