package app.loader;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.TimerController;

import java.util.concurrent.CancellationException;

/**
 * Receives the store that TimerController.reload asked for. Only the latest load of a controller
 * that is still alive is taken; the controller then keeps the store with the session generation
 * the load was made under and runs its restore check, which starts the ticks.
 */
public final class StoreLoadCallback implements AccountStore.FailureListener {
    public final TimerController controller;
    public final int token;
    public final long generation;

    public StoreLoadCallback(TimerController controller, int token, long generation) {
        this.controller = controller;
        this.token = token;
        this.generation = generation;
    }

    @Override
    public final void onFailure(AccountStore store, Exception error) {
        TimerController controller = this.controller;
        // A newer reload or the service's end makes this result stale.
        if (controller.destroyed || token != controller.loadToken) return;
        if (error != null || store == null) {
            // Cleared so that the next reload tries again instead of taking the owner as loaded.
            controller.loaded = false;
            // A load dropped because the account changed meanwhile is not a failure to report.
            if (!(error instanceof CancellationException)) TimerController.errorMessage = "计时数据读取失败，请检查存储后重试。";
            return;
        }
        controller.store = store;
        controller.storeGeneration = generation;
        if (!controller.isCurrent(store, generation)) {
            controller.loaded = false;
            return;
        }
        controller.checkRestore();
    }
}
