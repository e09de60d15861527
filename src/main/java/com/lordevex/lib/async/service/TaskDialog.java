/*
 * Provides a dialog fragment that owns one background task, identified by a random UUID kept in
 * its arguments so a recreated dialog finds the same task. On resume it looks the task up in
 * TaskManagerService, creating and adding it if absent, and starts a TaskPoller; on pause it stops
 * polling. Each poll maps a finished state to an Outcome and lets the subclass decide whether to
 * remove the task and dismiss. Destroying the dialog removes the task unless the activity is only
 * changing configuration.
 */
package com.lordevex.lib.async.service;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;

public abstract class TaskDialog<T extends Task> extends BaseFragment implements TaskPoller.Listener {

    public enum Outcome {
        SUCCESS, FAILED, ABORTED
    }

    private TaskPoller poller;
    private UUID taskId;

    private boolean resumed = false;

    /**
     * Called from onResume only when the service holds no task under this dialog's id.
     */
    protected abstract T createTask(UUID taskId, Activity activity);

    /**
     * @return true to remove the task and close the dialog
     */
    protected abstract boolean onTaskFinished(Outcome outcome, T task, Exception failure);

    public static void show(DialogStyle dialogStyle, FragmentHost src, int requestCode, TaskDialog<?> dialog, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        // Each show gets a new id, so showing again never reuses an earlier task.
        args.putString("taskId", UUID.randomUUID().toString());
        dialog.setArguments(args);
        dialog.showDialog(dialogStyle, src, requestCode);
    }

    private void showDialog(DialogStyle dialogStyle, FragmentHost src, int requestCode) {
       super.showForResult(dialogStyle,  src, requestCode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onTaskUpdated(UUID taskId, Task updated) {
        final T task = (T) updated;

        // Drops polls that arrive while the dialog is paused.
        if (!resumed) {
            return;
        }

        boolean kill = false;

        // A null task means nothing is stored under this id, so no outcome is reported.
        if (task != null) {

            switch (task.getState()) {
                case COMPLETED: {
                    kill = onTaskFinished(Outcome.SUCCESS, task, null);
                    break;
                }
                case FAILED: {
                    kill = onTaskFinished(Outcome.FAILED, task, task.getFailure());
                    break;
                }
                case ABORTED: {
                    kill = onTaskFinished(Outcome.ABORTED, task, null);
                    break;
                }
                // PENDING and STARTED keep the dialog open and polling.
                default:{
                    kill = false;
                }
            }
        }

        if (kill) {
            // Removing first means the later onDestroy finds nothing left to cancel.
            TaskManagerService.removeTask(taskId);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.taskId = UUID.fromString(requireArguments().getString("taskId"));
        this.poller = new TaskPoller(taskId, this);
    }

    @Override
    public void onDestroy() {
        // a configuration change recreates the dialog, which polls the same task again
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            TaskManagerService.removeTask(taskId);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        resumed = false;
        poller.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         *  Tasks are only created and started
         *  while the dialog is in the foreground.
         */
        Task task = TaskManagerService.getTask(taskId);
        if (task == null) {
            task = createTask(taskId, getActivity());
            // addTask also starts the service, whose onStartCommand launches a pending task on its
            // own thread.
            TaskManagerService.addTask(getActivity(), task);
        }

        poller.start();
        resumed = true;
    }

    protected Task getTask() {
        return TaskManagerService.getTask(taskId);
    }



}
