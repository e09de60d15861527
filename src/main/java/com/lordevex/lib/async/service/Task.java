/*
 * Holds one unit of background work and its lifecycle state, which moves from PENDING through
 * STARTED to COMPLETED, FAILED or ABORTED. TaskManagerService attaches a context, then calls start
 * with a thread that invokes run; run calls doWork, then cleanup, then asks the service to stop if
 * nothing is still active. State and failure are read and written under the object's monitor, so
 * the UI thread can poll getState and getFailure while the worker thread changes them.
 */
package com.lordevex.lib.async.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import errors.TaskException;
import reporting.ErrorReporter;
import worker.WorkException;

/**
 Separates the actual implementation of the task
 from the UI components like the dialog, listener and activity;
 the work runs on a background thread started by TaskManagerService.
 */
public abstract class Task {

    public final UUID taskId;

    private State state = State.PENDING;
    private Exception failure = null;
    private Context context;
    private Thread thread = null;

    protected Task(UUID taskId) {
        this.taskId = taskId;
    }

    /**
     * Runs on the worker thread with the attached context; an exception thrown here is logged,
     * reported and marks the task FAILED.
     */
    protected abstract void doWork(Context context) throws TaskException, IOException, WorkException;

    /**
     * Runs after doWork on every path through run; an exception here sets FAILED only if no
     * earlier failure was recorded.
     */
    protected void cleanup(Context context) throws IOException {
    }

    private synchronized boolean isAborted() {
        return this.state == State.ABORTED;
    }

    public void cancel() {
        // joins without holding the lock: the task's thread takes it when it ends
        final Thread running;
        synchronized (this) {
            running = this.thread;
        }
        if (running != null) {
            running.interrupt();
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // After the join any started thread has left run, so terminal states it set are kept, and
        // a task that never got a thread moves from PENDING to ABORTED.
        synchronized (this) {
            if (state == State.STARTED || state == State.PENDING) {
                this.state = State.ABORTED;
            }
        }
    }

    /**
     * Starts the thread and stores it under the lock, so cancel cannot read the thread until start
     * returns; a task already aborted never starts its thread.
     */
    synchronized void start(Thread thread) {

        if (isAborted()) {
            return;
        }

        thread.start();
        this.thread = thread;
    }

    public synchronized Exception getFailure() {
        return failure;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Returns at once if cancel ran before the thread reached this point.
     */
    final void run() {

        if (isAborted()) {
            return;
        }

        try {

            synchronized (this) {
                state = State.STARTED;
            }
            doWork(context);
            synchronized (this) {
                state = State.COMPLETED;
            }

        } catch (InterruptedException ie) {

            synchronized (this) {
                failure = ie;
                state = State.ABORTED;
            }

        } catch (Exception e) {

            Log.e("Service", "Exception during service run", e);
            ErrorReporter.report("Exception in service run", e);

            synchronized (this) {
                failure = e;
                state = State.FAILED;
            }

        } finally {

            try {
                cleanup(context);
            } catch (Exception e) {
                ErrorReporter.report(e);
                Log.e("Service", "Exception during service cleanup", e);
                synchronized (this) {
                    if (failure == null) {
                        failure = e;
                        state = State.FAILED;
                    }
                }
            }

            // Called after cleanup so this task's terminal state is already set when the service
            // counts active tasks.
            TaskManagerService.stopIfNoActiveTasks(taskId);
        }
    }


    /**
     * TaskManagerService calls this before start; run passes the context to doWork and cleanup.
     */
    public synchronized void attach(Context context) {
        this.context = context;
    }

    public enum State {
        PENDING,
        STARTED,
        COMPLETED,
        FAILED,
        ABORTED
    }
}
