/*
 * Keeps a process-wide map of tasks by id and runs them from a started Android service. addTask
 * stores a task and starts the service; each onStartCommand launches at most one PENDING task on a
 * new thread, and a finishing task calls stopIfNoActiveTasks, which stops the service once no task
 * is PENDING or STARTED. The static map is guarded by its own monitor, and the static instance set
 * in onCreate lets tasks stop the running service. Destroying the service cancels every task still
 * in the map.
 */
package com.lordevex.lib.async.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TaskManagerService extends Service {

    /**
     * Finished tasks stay here until removeTask, so a polling dialog can still read their outcome.
     */
    private static final Map<UUID, Task> tasks = new HashMap<>();
    private static TaskManagerService instance = null;

    public static Task getTask(UUID taskId) {
        synchronized (tasks) {
            return tasks.get(taskId);
        }
    }

    /**
     * Scans every task under the map lock; COMPLETED, FAILED and ABORTED tasks do not keep the
     * service alive.
     */
    static void stopIfNoActiveTasks(UUID taskId) {
        synchronized (tasks) {
            boolean hasActive = false;

            for (Task checked : tasks.values()) {
                if (checked.getState() == Task.State.PENDING || checked.getState() == Task.State.STARTED) {
                    hasActive = true;
                    break;
                }
            }

            if (!hasActive && instance != null) {
                Log.d("service", "No more active tasks - stopping service");
                instance.stopSelf();
            }
        }
    }

    public static void removeTask(UUID taskId){
        Task task;
        synchronized(tasks) {
            Log.d("service", "Removing task " + taskId);
            task = tasks.remove(taskId);
        }
        // cancels without holding the lock: the task's thread takes it when it ends
        if (task != null && (task.getState() == Task.State.STARTED || task.getState() == Task.State.PENDING)) {
            task.cancel();
        }
    }

    public static void addTask(Context context, Task task) {

        synchronized(tasks) {
            Log.d("service", "Adding task " + task.taskId);
            TaskManagerService.tasks.put(task.taskId, task);
            Intent intent = new Intent(context, TaskManagerService.class);
            // The service is started on every add; the resulting onStartCommand looks for a
            // pending task to launch.
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TaskManagerService.instance = this;
    }

    @Override
    public void onDestroy() {
        synchronized (TaskManagerService.tasks) {
            Map<Task.State, Integer> statusCount = new HashMap<>();
            for (Task task : TaskManagerService.tasks.values()) {
               // Counts tasks per state for the log line before cancelling each one.
               Integer stat = statusCount.get(task.getState());
               statusCount.put(task.getState(), stat != null ?  stat+1 : 1);
               task.cancel();
            }
            Log.d("service", "Service Destroyed - clearing [" + tasks.size() + "] tasks: [" + statusCount + "]");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        /*
         * if there is any pending task - grab it and start it on its own thread
         * if no pending tasks - return
         */

        synchronized(TaskManagerService.tasks) {
            // grab pending task
            for (Task task : TaskManagerService.tasks.values()) {

                if (task.getState() != Task.State.PENDING) {
                    continue;
                }

                // Attached before start so doWork and cleanup receive the service as their
                // context.
                task.attach(this);

                Thread thread = new Thread(() -> {
                    task.run();
                });

                task.start(thread);

                // Only the first PENDING task found is started per command.
                break;
            }

            // START_NOT_STICKY tells the system not to recreate the service after killing it.
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the static methods instead.
        return null;
    }
}
