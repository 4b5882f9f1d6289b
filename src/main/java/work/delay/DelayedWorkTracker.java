package work.delay;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import i0.u_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules work items with a delay by using a {@link RunnableScheduler}.
 */

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Listener listener;
    private final RunnableScheduler alarmScheduler;
    /**
     * Holds at most one pending runnable per key. Keys are workSpec.a, and cancel() looks up the
     * same map with its String argument.
     */
    private final Map pendingRunnables;

    //------------------------------------------------------------------------------
    public DelayedWorkTracker(Listener listener, RunnableScheduler alarmScheduler) {
        this.listener = listener;
        this.alarmScheduler = alarmScheduler;
        this.pendingRunnables = new HashMap();
    }

    //------------------------------------------------------------------------------
    /**
     * Schedules work for execution at a particular time in the future.
     *
     * @param workSpec work item to schedule.
     */
    public void schedule(final u_2 workSpec) {
        // Rescheduling the same key first cancels the earlier runnable, so it replaces the old run
        // rather than adding a second one.
        Runnable runnable = (Runnable) pendingRunnables.remove(workSpec.a);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().a(TAG,
                        String.format("Scheduling work %s", workSpec.a));
                // The runnable does not remove its own map entry. The entry stays until the next
                // schedule() or cancel() for that key.
                listener.onWorkReady(workSpec);
            }
        };
        pendingRunnables.put(workSpec.a, runnable);

        long now = System.currentTimeMillis();
        // Milliseconds from now until workSpec.a(). If workSpec.a() returns now + 5000, the delay
        // is 5000.
        long delay = workSpec.a() - now;
        alarmScheduler.scheduleWithDelay(delay, runnable);
    }

    //------------------------------------------------------------------------------
    /**
     * Cancels the pending run of a work item, if there is one.
     *
     * @param workSpecId id of the work item.
     */
    public void cancel(String workSpecId) {
        Runnable runnable = (Runnable) pendingRunnables.remove(workSpecId);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }
    }
}
