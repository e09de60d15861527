package app.tracking;

import android.content.Context;

import androidx.work.Logger;

import executor.TaskExecutor;

import constraints.ConstraintListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/*
Constraint trackers allow observing updates for state that may have changeable and can be classified
as constraints to scheduling of work
 */
public abstract class ConstraintTracker {

    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    protected final Context appContext;
    protected final TaskExecutor taskExecutor;

    private final Object lock = new Object();

    private Object currentState;

    private final Set listeners = new LinkedHashSet();

    ConstraintTracker(Context appContext, TaskExecutor taskExecutor) {
        // Keeps only the application context, so a tracker never holds an activity alive.
        this.appContext = appContext.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    public void addListener(ConstraintListener listener) {
        synchronized (lock) {
            // Duplicate adds are ignored. Tracking starts only with the first listener, and every
            // new listener gets the current state at once.
            if (listeners.add(listener)) {
                if (listeners.size() == 1) {
                    currentState = computeInitialState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s", getClass().getSimpleName(), currentState));
                    startTracking();
                }
                listener.onStateChanged(currentState);
            }
        }
    }

    /**
     * Removes a constraint listener
     *
     * @param listener The listener to remove
     */
    public void removeListener(ConstraintListener listener) {
        synchronized (lock) {
            // Tracking stops only when the last listener is removed.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public void setState(final Object newState) {
        synchronized (lock) {
            // Null-safe identity or equals check, so an unchanged state notifies no one.
            if (currentState == newState || (currentState != null && currentState.equals(newState))) {
                return;
            }

            currentState = newState;

            // Listeners are notified on the executor, outside the lock. The copy keeps later adds
            // and removes from affecting that iteration.
            final List listenersCopy = new ArrayList(listeners);
            taskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintListener listener : (List<ConstraintListener>) listenersCopy) {
                        listener.onStateChanged(currentState);
                    }
                }
            });
        }
    }

    /**
     * @return the initial state when the tracker is attached.
     */
    public abstract Object computeInitialState();

    /**
     * This method is called when the tracker is attached.
     */
    public abstract void startTracking();

    /**
     * This method is called when the tracker is detached.
     */
    public abstract void stopTracking();
}
