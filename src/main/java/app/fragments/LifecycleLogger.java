/*
 * Writes debug log lines for the lifecycle steps of one fragment, each under a tag built from that
 * fragment's class, so log output can be filtered per fragment class.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;

/**
 * Logs the lifecycle steps of a fragment.
 */
class LifecycleLogger
{
    private final String tag;

    LifecycleLogger(Class<?> fragmentClass)
    {
        // getSimpleName drops the package, so fragment classes with the same simple name share a
        // tag.
        this.tag = "lifecycle:" + fragmentClass.getSimpleName();
    }

    void logCreate(Bundle arguments, Bundle savedInstanceState)
    {
        // Only whether saved state exists is logged, not its contents; the arguments bundle is
        // printed through its toString.
        Log.d(tag, "onCreate, arguments: " + arguments + ", restored: " + (savedInstanceState != null));
    }

    void logCreateView()
    {
        Log.d(tag, "onCreateView");
    }

    void logCreateDialog(Bundle savedInstanceState)
    {
        Log.d(tag, "onCreateDialog, restored: " + (savedInstanceState != null));
    }

    void logShow(Object host, int requestCode)
    {
        Log.d(tag, "show from " + host + ", requestCode: " + requestCode);
    }

    void logBackstackId(String backstackId)
    {
        Log.d(tag, "backstack id: " + backstackId);
    }

    void logDismiss(boolean alreadyDismissed)
    {
        Log.d(tag, "dismiss, already dismissed: " + alreadyDismissed);
    }

    void logPause()
    {
        Log.d(tag, "onPause");
    }

    void logResume()
    {
        Log.d(tag, "onResume");
    }

    void logSaveState()
    {
        Log.d(tag, "onSaveInstanceState");
    }
}
