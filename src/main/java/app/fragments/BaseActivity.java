/*
 * Base activity that hosts the app's fragments in a single placeholder and acts as their
 * FragmentHost. onCreate starts the app-wide services before calling super, sets an
 * ActivityBaseLayout as the content view, checks that the placeholder view exists, and only then
 * calls the subclass hook. A back press goes first to the BaseFragment in the placeholder. A
 * back-stack listener finishes the activity once the stack is empty. App settings are saved on
 * pause and on state saving, and read again on resume. Fragments handed to trackFragment are held
 * weakly and pruned lazily.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.lordevex.blood.pressure.R;
import com.lordevex.lib.fragments.internal.ActivityBaseLayout;
import com.lordevex.lib.fragments.internal.StatusBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import bloodpressure.model.AppSettings;
import util.ReadingConsumer;
import startup.AppInitializer;

/**
 * Subclasses build their screen in onCreateActivity rather than overriding onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity implements FragmentHost
{
    /**
     * Weak references let tracked fragments be garbage collected; cleared entries are removed by
     * snapshotFragments.
     */
    private final List<WeakReference<Fragment>> fragments= new LinkedList<>();
    /**
     * Set in onCreate, so getStatusBar must not be called before onCreate has run.
     */
    private ActivityBaseLayout layout;

    /**
     * Called last in onCreate, after the content view is set and the placeholder has been
     * verified.
     */
    protected abstract void onCreateActivity(Bundle savedInstanceState);

    // ================================================================================
    /// FRAGMENT HOST
    // ================================================================================


    @Override
    public void setResultAction(String tag, Runnable runnable)
    {
        ResultActions.register(this, tag, runnable);
    }

    @Override
    public void addResultListener(String requestKey, ReadingConsumer<Bundle> consumer)
    {
        // The listener is tied to this activity's lifecycle, so the fragment manager delivers
        // results only while the activity is at least started.
        getSupportFragmentManager().setFragmentResultListener(requestKey, this, (requestKey1, data) -> deliverResult(consumer, requestKey1, data));
    }


    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public void onBackPressed()
    {
        // Only the fragment currently in the main placeholder is asked to handle back.
        final Fragment f= getSupportFragmentManager().findFragmentById(R.id.activity_main_placeholder);
        if (f instanceof BaseFragment){
            // onBackRequested returns true on every path, so the default back handling runs only
            // when the placeholder holds no BaseFragment.
            if (((BaseFragment)f).onBackRequested(BaseFragment.DismissReason.BackButton)) return;
        }
        super.onBackPressed();
    }


    // ================================================================================
    /// LIFECYCLE
    // ================================================================================


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Services are set up before super.onCreate, so fragments restored during super.onCreate
        // find them ready.
        FirebaseApp.initializeApp(this);
        AppInitializer.init(this);
        AppContext.onActivityCreated(this);
        AppSettings.initialise(this);

        super.onCreate(savedInstanceState);
        // Any back-stack change that leaves zero entries finishes the activity, for example
        // popping the only fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(this::finishIfEmpty);

        setContentView(layout = new ActivityBaseLayout(this));

        // Fails fast, because BaseFragment places non-dialog fragments into this container id.
        if (findViewById(R.id.activity_main_placeholder) == null)
        {
            throw new RuntimeException("The content view for the activity should have a ViewGroup with id 'lib.aisty.fragments.R.id.activity_main_placeholder'. Custom content view can be set with @Override _getContentViewID, or by changing R.layout.activity");
        }

        onCreateActivity(savedInstanceState);
    }

    protected StatusBar getStatusBar(){
        return layout.getStatusBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Settings are persisted before the framework saves state, as in onPause.
        AppSettings.saveFrom(this);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        // AppContext learns of the resume before super, and settings are read again afterwards.
        AppContext.onActivityResumed(this);
        super.onResume();
        AppSettings.initialise(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppSettings.saveFrom(this);
    }


    // ================================================================================
    /// UTIL
    // ================================================================================


    @Override
    public synchronized void trackFragment(Fragment f){
        // drops references to fragments that were already collected
        snapshotFragments();
        // No duplicate check is made: tracking the same fragment twice adds two entries.
        fragments.add(new WeakReference<>(f));
    }

    /**
     * The request key is ignored; only the result bundle reaches the consumer.
     */
    private static void deliverResult(ReadingConsumer<Bundle> consumer, String requestKey, Bundle data){
        consumer.accept(data);
    }

    /**
     * Returns the live fragments in tracking order and removes cleared references in the same
     * pass. It is synchronized with trackFragment, so the list is never changed during iteration.
     */
    private synchronized List<Fragment> snapshotFragments(){
        final List<Fragment> result= new ArrayList<>(fragments.size());
        for (Iterator<WeakReference<Fragment>> i = fragments.iterator(); i.hasNext();)
        {
            final Fragment nextFragment = i.next().get();
            if (nextFragment == null){
                i.remove();
            }
            else {
                result.add(nextFragment);
            }
        }
        return result;
    }

    private void finishIfEmpty()
    {
        // A count of zero means no fragment is left in the placeholder.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            finish();
        }
    }

}
