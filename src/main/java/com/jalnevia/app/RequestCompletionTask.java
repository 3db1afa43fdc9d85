/*
 * Applies the outcome of a save request on the controller once it finishes. The saving flag is
 * always cleared. If the controller is not destroyed, the pending tick is removed and the store
 * and generation are compared with those the request used; a stale request triggers a reload. For
 * a current request, a cancellation calls update, success runs the callback and clears the shared
 * error message when it equals this update, and a failure stores the update as the error, cancels
 * both players and schedules a new tick.
 */
package com.jalnevia.app;

import java.util.concurrent.CancellationException;

public final class RequestCompletionTask implements Runnable
{
    public final TimerController owner;

    public final AccountStore state;

    public final long version;

    public final Exception error;

    public final String update;

    public final TimerController.Callback success;

    public RequestCompletionTask(TimerController owner, AccountStore state, long version, Exception error, String update, TimerController.Callback success)
    {
        this.owner = owner;

        this.state = state;

        this.version = version;

        this.error = error;

        this.update = update;

        this.success = success;
    }

    @Override
    public final void run()
    {
        TimerController owner = this.owner;

        AccountStore state = this.state;

        long version = this.version;

        Exception error = this.error;

        String update = this.update;

        TimerController.Callback success = this.success;

        {
            owner.saving = false;

            if (!owner.destroyed)
            {
                owner.handler.removeCallbacks(owner.tickRunnable);

                if (owner.store == state && owner.storeGeneration == version && owner.isCurrent(state, version))
                {
                    if (!(error instanceof CancellationException))
                    {
                        try
                        {
                            if (error != null)
                            {
                                // Rethrowing sends a failed request into the same catch as an
                                // exception from the success callback, so both end in the error
                                // handling below.
                                throw error;
                            }

                            if (update.equals(TimerController.errorMessage))
                            {
                                TimerController.errorMessage = "";
                            }

                            success.run();
                            return;
                        }
                        catch (Exception ignored)
                        {
                        }

                        TimerController.errorMessage = update;

                        owner.statusPlayer.cancel();

                        owner.startPlayer.cancel();

                        owner.scheduleTick();
                    }
                    else
                    {
                        owner.update();
                    }
                }
                else
                {
                    owner.reload();
                }
            }

            return;
        }
    }
}
