package app.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import util.ReadingConsumer;

/**
 * Shows fragments and receives their results: implemented by {@link BaseActivity} and {@link BaseFragment}.
 */
public interface FragmentHost
{
    FragmentManager getSupportFragmentManager();

    Context getContext();

    /**
     * Runs the action when a result is sent under the request key.
     */
    void setResultAction(String requestKey, Runnable action);

    /**
     * Passes the result bundle sent under the request key to the consumer.
     */
    void addResultListener(String requestKey, ReadingConsumer<Bundle> consumer);

    default void trackFragment(Fragment f)
    {
    }
}
