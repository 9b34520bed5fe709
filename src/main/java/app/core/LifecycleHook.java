package app.core;

/**
 * Lifecycle hook for start/stop events.
 */
public interface LifecycleHook {
    void onStart();

    void setLifecycle(ServerLifecycle lifecycle);

    void onStop();
}
