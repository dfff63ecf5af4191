/*
 * Process-wide ServiceManager whose dispatch either runs the dispatcher on the task executor or,
 * before initialization, only records that a dispatch is waiting.
 */
package com.google.android.gms.tagmanager;

class ServiceManagerImpl extends ServiceManager {
    private static ServiceManagerImpl instance;
    private static final Object LOCK = new Object();
    private volatile TaskExecutor executor;
    private Dispatcher dispatcher;
    private int dispatchIntervalMillis = 1800000;
    private boolean dispatchQueued = true;
    private boolean initialized = false;
    private boolean connected = true;
    private boolean enabled = true;
    private ServiceListener listener = new ServiceListener() {
    };

    private boolean paused = false;

    private ServiceManagerImpl() {
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static ServiceManagerImpl getInstance() {
        if (instance == null) {
            instance = new ServiceManagerImpl();
        }
        return instance;
    }

    @Override
    public synchronized void dispatch() {
        if (this.initialized) {
            // The dispatcher's work runs on the executor, not on the caller's thread.
            this.executor.execute(new Runnable() {
                public void run() {
                    ServiceManagerImpl.this.dispatcher.dispatch();
                }
            });
            return;
        }
        Logger.v("Dispatch call queued. Dispatch will run once initialization is complete.");
        // Records that a dispatch is waiting; the flag also starts out true.
        this.dispatchQueued = true;
    }

}
