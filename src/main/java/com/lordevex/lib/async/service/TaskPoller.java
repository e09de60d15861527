/*
 * Calls a listener on the main thread every 500 ms with the task currently stored under one id in
 * TaskManagerService, from start until stop.
 */
package com.lordevex.lib.async.service;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

class TaskPoller {

    private final UUID taskId;
    private final Listener listener;
    private final Handler handler;
    private long pollIntervalMs = 500;

    private boolean stopped = true;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Task task = TaskManagerService.getTask(taskId);
                listener.onTaskUpdated(taskId, task);
            } finally {
                synchronized (this){
                    // Reschedules only while not stopped, and being in finally it reschedules even
                    // when the listener throws.
                    if (!stopped) {
                        handler.postDelayed(this, pollIntervalMs);
                    }
                }
            }
        }
    };

    TaskPoller(UUID taskId, Listener listener) {
        this.taskId = taskId;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        synchronized (this) {
            stopped = false;
            // The first poll comes one interval after start, not immediately.
            handler.postDelayed(pollRunnable, pollIntervalMs);
        }
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            handler.removeCallbacks(pollRunnable);
        }
    }

    interface Listener {
        void onTaskUpdated(UUID taskId, Task task);
    }
}
