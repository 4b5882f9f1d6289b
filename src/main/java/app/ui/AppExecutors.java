/*
 * Lazily builds one process-wide set of three executors: a single background thread for disk work,
 * a fixed pool of three threads for network work, and one that hands runnables to the Android main
 * thread. Callers fetch the shared instance through getInstance() and pick the executor that suits
 * the task. The executors are created once, together, and are never replaced, so every caller
 * shares the same threads.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 * <p>
 * для создания одного экземпляра AppExecutors используем двойную проверку блокировки.
 */

public class AppExecutors {

    /**
     * Set on the first getInstance() call and reused from then on; nothing resets it.
     */
    private static AppExecutors INSTANCE;
    /**
     * Monitor guarding creation, so that threads racing through the first null check build only
     * one instance.
     */
    private static final Object LOCK = new Object();
    /**
     * Single-thread executor, so disk tasks run one at a time in submission order.
     */
    private final Executor diskExecutor;
    /**
     * Three threads; a fourth task submitted while three are running waits in the pool's queue.
     */
    private final Executor networkExecutor;
    private final Executor mainThreadExecutor;

    //------------------------------------------------------------------------------
    private AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread) {
        this.diskExecutor = diskIO;
        this.networkExecutor = networkIO;
        this.mainThreadExecutor = mainThread;
    }

    //------------------------------------------------------------------------------
    public static AppExecutors getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                // Second check inside the lock: a thread that waited on LOCK while another thread
                // created the instance finds it here and does not start a second set of thread
                // pools.
                if (INSTANCE == null) {
                    INSTANCE = new AppExecutors(Executors.newSingleThreadExecutor(),
                            Executors.newFixedThreadPool(3),
                            new MainThreadExecutor());
                }
            }
        }
        return INSTANCE;
    }

    //------------------------------------------------------------------------------
    public Executor getDiskExecutor() {
        return diskExecutor;
    }

    //------------------------------------------------------------------------------
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    //------------------------------------------------------------------------------
    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    //------------------------------------------------------------------------------
    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so every command posted through it runs on the UI thread, in
         * posting order.
         */
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        //------------------------------------------------------------------------------
        @Override
        public void execute(Runnable command) {
            // Returns at once without waiting; the command runs later, when the main thread
            // reaches it in its message queue.
            mainHandler.post(command);
        }
    }
}
