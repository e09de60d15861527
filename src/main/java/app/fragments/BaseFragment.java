/*
 * Base fragment that shows its content either as a styled dialog or as a named back-stack entry in
 * the activity's main placeholder. showFragment and showForResult go through showInManager, which
 * writes the style, the dialog decision and a process-unique back-stack id into the arguments
 * before showing or committing. onCreate builds a FragmentShell, and the subclass view is wrapped
 * in it, by onCreateDialog for dialogs or by onCreateView otherwise. Back and close requests pass
 * through onBackRequested and getDismissConfig, which may open a confirmation dialog whose button
 * results return under keys built from the same id. A pause gate, started on pause and save and
 * stopped on resume, blocks event handling in between.
 */
package app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.Density;
import app.util.TimedGate;

import com.lordevex.blood.pressure.R;

import app.dialogs.BaseAlertDialog;
import app.dialogs.TextMsgDialog;

import java.io.Serializable;
import java.util.ArrayList;

import shell.FragmentShell;

import reporting.AnalyticsEvent;
import reporting.ErrorReporter;

import util.Logger;
import util.ReadingConsumer;

/**
 * Subclasses supply the content view and may override the dismiss config, canHandleBack and
 * onConfirmResult.
 */
public abstract class BaseFragment extends DialogFragment implements FragmentHost
{
    /**
     * Logs lifecycle steps under the concrete subclass's class.
     */
    private final LifecycleLogger lifecycleLogger= new LifecycleLogger(getClass());
    /**
     * Started in onPause and onSaveInstanceState, stopped in onResume; isEventBlocked consults it.
     */
    private final TimedGate pauseState= new TimedGate();
    /**
     * Decimal string from backstackCounter. It names the back-stack entry, is saved and restored
     * across recreation, and is compared with the top entry in dismiss.
     */
    private String backstackEntryId;
    /**
     * Copy of the restored state, written back into the next onSaveInstanceState.
     */
    private Bundle savedState= null;
    /**
     * Set true in onCreateDialog and read again from the arguments in onResume; it picks the
     * dismiss path and the shell size hint.
     */
    private boolean isDialog= false;
    /**
     * Set once this fragment's entry has been popped, so dismiss does not pop again.
     */
    private boolean dismissed = false;
    /**
     * Created in onCreate; setTitle and createContentView need it to exist.
     */
    private FragmentShell container;
    /**
     * Set when dismiss found another entry above this one; onResume calls dismiss again.
     */
    private boolean pendingDismiss = false;
    /**
     * Static, so ids are unique across all BaseFragment instances in the process: "0", "1", "2"
     * and so on.
     */
    private static int backstackCounter= 0;


    // ================================================================================
    /// HELPERS
    // ================================================================================


    public static enum DismissReason{
        CloseButton,
        BackButton
    }

    /**
     * @return the content view of this fragment; must not be null
     */
    protected abstract View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState);


    /**
     * Null means dismiss without asking; the default lets every request dismiss.
     */
    protected DismissConfig getDismissConfig(DismissReason reason)
    {
        return null;
    }

    /**
     * Zero or negative dismisses at once. Otherwise the dismiss is posted on the current thread's
     * looper and goes through dismissSafely, so a failure at that later time is swallowed.
     */
    protected void dismissDelayed(int ms){
        if (ms <= 0){
            dismiss();
        }
        else {
            new Handler().postDelayed(() -> dismissSafely(), ms);
        }
    }

    // ================================================================================
    /// HELPERS
    // ================================================================================

    private View createContentView(LayoutInflater inflater, Bundle savedInstanceState){
        // Timed analytics event per subclass, stopped once the view is inside the shell.
        final AnalyticsEvent event= AnalyticsEvent.start("create_view_" + getClass().getSimpleName());
        lifecycleLogger.logCreateView();

        // create view
        View contentView= onCreateContentView(inflater, savedInstanceState);
        // A null view is rejected here, before the shell is touched.
        if (contentView == null){
            throw new RuntimeException("createView returned null in " + getClass().getSimpleName());
        }

        // set view in shell
        container.setSizeHint(isDialog);
        container.setContentView(contentView);

        event.stop();
        // Returns the shell, not the subclass view, so the dialog and the placeholder both receive
        // the wrapped content.
        return container;
    }

    private void showInManager(DialogStyle style, FragmentHost host){
        // A null style falls back to DialogStyle.DEFAULT.
        if (style == null) style= DialogStyle.DEFAULT;
        final FragmentManager fm= host.getSupportFragmentManager();

        // set args
        final Bundle args = getArguments();
        // Existing arguments are reused so subclass arguments stay next to the style, dialog flag
        // and id.
        Bundle argsForSetter;
        if (args == null){
            argsForSetter= new Bundle();
        } else {
            argsForSetter= args;
        }
        argsForSetter.putBundle(BUNDLE_ARG_DIALOG_STYLE, style.toBundle());

        // opened from a dialog, it is a dialog too: in the placeholder it would be hidden behind its opener;
        // so is one opened from an activity whose own layout has no placeholder
        final boolean asDialog= style.mode == 0 || ((style.mode == 2 && AppContext.isTablet())) || (host instanceof BaseFragment && ((BaseFragment) host).isDialog)
                || (host instanceof BaseActivity && ((BaseActivity) host).findViewById(R.id.activity_main_placeholder) == null);
        // Mode 0 always gives a dialog, and mode 2 gives one only on tablets. Example: mode 2 on a
        // phone, from an activity with a placeholder and no dialog opener, becomes a back-stack
        // entry.
        argsForSetter.putBoolean(BUNDLE_ARG_IS_DIALOG, asDialog);
        setArguments(argsForSetter);

        // set show (dialogs get an id too: it keeps the dismiss-confirmation result keys apart)
        backstackEntryId= Integer.toString(backstackCounter++);
        // The id is taken for every show. getBackstackArg reads it back from the arguments to
        // build the confirmation result keys.
        lifecycleLogger.logBackstackId(backstackEntryId);
        argsForSetter.putString(BUNDLE_ARG_BACKSTACK_ID, backstackEntryId);
        if (asDialog){
            // Shown with no tag; DialogFragment adds it to the manager itself.
            show(fm, null);
        }
        else {
            // Replaces whatever is in the placeholder. The entry is named by the id so dismiss can
            // tell whether it is on top.
            fm.beginTransaction()
                    .replace(R.id.activity_main_placeholder, this)
                    .addToBackStack(backstackEntryId)
                    .commit();
        }
    }
    

    // ================================================================================
    // FRAGMENT HOST
    // ================================================================================


    @Override
    public void setResultAction(String requestKey, Runnable action)
    {
        ResultActions.register(this, requestKey, action);
    }

    /**
     * @see BaseFragment#sendResult(String, Bundle)
     */
    @Override
    public void addResultListener(String requestKey, ReadingConsumer<Bundle> consumer)
    {
        // Registered on the activity's manager, so a sendResult from any fragment of that activity
        // reaches it while this fragment is at least started.
        requireActivity().getSupportFragmentManager().setFragmentResultListener(requestKey, this, (requestKey1, data) -> deliverResult(consumer, requestKey1, data));
    }

    @Override
    public FragmentManager getSupportFragmentManager()
    {
        // requireActivity throws IllegalStateException when the fragment is not attached.
        return requireActivity().getSupportFragmentManager();
    }


    // ================================================================================
    /// HELPERS
    // ================================================================================


    private void dismissSafely(){
        // Any exception from dismiss is dropped; used for delayed dismisses, when the fragment may
        // no longer be in a state to dismiss.
        try
        {
            dismiss();
        }
        catch(Exception e)
        {
            return;
        }
    }



    /**
     * Wired to the confirmation dialog's positive key in onCreate: positive gives (true, false)
     * and neutral gives (false, true). No runnable is registered for the negative button.
     */
    private void confirmPositive(){
        onConfirmResult(true, false);
    }
    private void confirmNeutral(){
        onConfirmResult(false, true);
    }

    /**
     * Override if needed to act upon confirmation
     */
    protected void onConfirmResult(boolean isPositive, boolean isNeutral){}

    /**
     * Sends a result to the listeners registered with {@link FragmentHost#addResultListener(String, ReadingConsumer)}.
     */
    protected void sendResult(String requestKey, Bundle data)
    {
        // Goes through the activity's fragment manager, matching where addResultListener
        // registers.
        requireActivity().getSupportFragmentManager().setFragmentResult(requestKey, data);
    }


    protected void setTitleRes(@StringRes int title){
        // A resource id of 0 clears the title by passing null.
        setTitle((title != 0) ? getText(title) : null);
    }

    protected void setTitle(CharSequence title){
        container.setTitleBar(title);
    }

    private static void deliverResult(ReadingConsumer<Bundle> consumer, String requestKey, Bundle data){
        consumer.accept(data);
    }

    /**
     * Returns true while the pause gate is open or the fragment is detached, and logs a warning
     * either way.
     */
    protected boolean isEventBlocked()
    {
        if (pauseState.isOpen())
        {
            Logger.warn("Handling events when paused");
            return true;
        }

        if (isDetached() || (getSupportFragmentManager() == null))
        {
            Logger.warn("Handling events when detached");
            return true;
        }

        return false;
    }


    /**
     * Overriding to return true makes the back button do nothing here; CloseButton requests are
     * not affected.
     */
    protected boolean canHandleBack(){
        return false;
    }

    /**
     * Dismisses the fragment, or asks for confirmation first when the dismiss config requires it.
     * @return always true
     */
    boolean onBackRequested(DismissReason reason)
    {
        // Handled back presses stop here and never reach the dismiss config.
        if (reason == DismissReason.BackButton && canHandleBack()) return true;

        final DismissConfig config= getDismissConfig(reason);
        // A config that forbids dismissal either does nothing or opens a confirmation. The keys
        // carry the back-stack id, so with id "3" the positive key is
        // "BaseFragment:dismissConfirmed-pos-3", the key onCreate registered.
        if (config != null && !config.allowDismiss)
        {
            if (config.askConfirmation)
            {
                if (isEventBlocked()) return true;
                TextMsgDialog.newBuilder(this)
                        .setTitle(config.title)
                        .setPositiveButtonKey("BaseFragment:dismissConfirmed-pos-" + getBackstackArg(BUNDLE_ARG_BACKSTACK_ID))
                        .setNeutralButtonKey("BaseFragment:dismissConfirmed-neu-" + getBackstackArg(BUNDLE_ARG_BACKSTACK_ID))
                        .setMessage(config.message)
                        .setButtons(config.positiveButton, config.negativeButton, config.neutralButton)
                        .build();
            }
            // The fragment stays open; a positive or neutral answer arrives later through
            // onConfirmResult.
            return true;
        }

        dismiss();
        return true;
    }

    @Override
    public void dismiss()
    {
        // Dialogs close through DialogFragment. Placeholder fragments either finish the activity
        // or pop their own entry.
        lifecycleLogger.logDismiss(dismissed);

        if (isDialog){
            super.dismiss();
        }
        else
        {
            final FragmentManager fm= getSupportFragmentManager();
            // With no manager there is nothing to pop.
            if (fm == null) return;
            // The last entry finishes the activity rather than popping to an empty placeholder.
            if (fm.getBackStackEntryCount() == 1){
                requireActivity().finish();
            }
            else {
                Logger.check(backstackEntryId != null, "Trying to dismiss fragment that has not been added to backstack");
                Logger.check(!dismissed, "Trying to dismiss fragment has been already removed");
                if (!dismissed) {
                    // Pops only when this fragment's named entry is on top. Example: this is "2"
                    // and "3" is on top, so the dismiss is deferred.
                    if (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals(backstackEntryId)) {
                        dismissed = true;
                        fm.popBackStack();
                    } else {
                        // not on top of the back stack: retry the pop in onResume.
                        pendingDismiss = true;
                    }
                }
            }
        }
    }


    // ================================================================================
    /// FRAGMENT CREATION
    // ================================================================================

    static private final String BUNDLE_ARG_DIALOG_STYLE = "com.lordevex.lib.fragments.BaseFragment:style";
    /**
     * Argument keys written by showInManager and read back during creation and resume.
     */
    static private final String BUNDLE_ARG_IS_DIALOG = "com.lordevex.lib.fragments.BaseFragment:isDialog";
    static private final String BUNDLE_ARG_BACKSTACK_ID = "com.lordevex.lib.fragments.BaseFragment:backstackId";

    /**
     * Returns this for chaining. showInManager later adds its own entries to these arguments.
     */
    protected BaseFragment withArguments(Bundle args)
    {
        setArguments(args);
        return this;
    }

    /**
     * Shows this fragment with the host's fragment manager, either as a dialog or in the main placeholder.
     */
    public void showFragment(DialogStyle displayStyle, FragmentHost host)
    {
        // Logged with request code 0, since no result is expected.
        lifecycleLogger.logShow(host, 0);
        showInManager(displayStyle, host);
    }

    /**
     * Shows this fragment with the host's fragment manager.
     * When the host is a fragment, it is set as the target fragment.
     */
    public void showForResult(DialogStyle displayStyle, FragmentHost host, int requestCode)
    {
        lifecycleLogger.logShow(this, requestCode);
        // Only a fragment host becomes the target; with an activity host the request code is only
        // logged.
        if (host instanceof Fragment)
        {
            setTargetFragment((Fragment) host, requestCode);
        }
        showInManager(displayStyle, host);
    }


    // ================================================================================
    /// FRAGMENT LIFECYCLE
    // ================================================================================


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // DialogFragment calls this only when showing as a dialog. isDialog is set before
        // createContentView, so the shell gets the dialog size hint.
        lifecycleLogger.logCreateDialog(savedInstanceState);
        isDialog= true;

        // read style
        final Bundle args = requireArguments();
        // requireArguments throws if none were set; showInManager always sets them.
        final DialogStyle style= new DialogStyle(args.getBundle(BUNDLE_ARG_DIALOG_STYLE));

        // create dialog
        final StyledDialog dialog= new StyledDialog(getActivity(), style, this);
        // Must come before content is added, because Android rejects feature requests after the
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(
                createContentView(LayoutInflater.from(requireActivity()), savedInstanceState),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // set dialog cancellation
        if (style.cancelMode != 1)
        {
            // Cancel mode 2 blocks both back and outside-touch cancelling, including the
            // DialogFragment flag. Mode 1, below, blocks only outside touches, and any other mode
            // keeps the defaults.
            if (style.cancelMode == 2)
            {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                setCancelable(false);
            }
        }
        else
        {
            dialog.setCanceledOnTouchOutside(false);
        }

        // return
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // For dialogs onCreateDialog has already run and placed the shell, so returning null keeps
        // DialogFragment from adding the content again.
        if (isDialog) return null;
        return createContentView(inflater, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        lifecycleLogger.logCreate(getArguments(), savedInstanceState);

        // Restores the id after recreation; ids are always decimal strings from Integer.toString,
        // so parseInt succeeds.
        if (savedInstanceState != null)
        {
            this.savedState= new Bundle(savedInstanceState);
            this.backstackEntryId= savedInstanceState.getString("fragmentbase:backstackEntryId");
            // restored after the process ended: new ids continue past the restored ones
            if (backstackEntryId != null) backstackCounter= Math.max(backstackCounter, Integer.parseInt(backstackEntryId) + 1);
        }

        // Created before any view creation, which needs it.
        container= new FragmentShell(getActivity());
        // These keys must match the ones built in onBackRequested, and both read the id from the
        // arguments, so arguments must already be set.
        BaseAlertDialog.setResultRunnable(this, "BaseFragment:dismissConfirmed-pos-" + getBackstackArg(BUNDLE_ARG_BACKSTACK_ID), this::confirmPositive);
        BaseAlertDialog.setResultRunnable(this, "BaseFragment:dismissConfirmed-neu-" + getBackstackArg(BUNDLE_ARG_BACKSTACK_ID), this::confirmNeutral);

        super.onCreate(savedInstanceState);
    }

    protected String getBackstackArg(String key)
    {
        // Throws IllegalStateException when the fragment has no arguments.
        return requireArguments().getString(key);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Events stay blocked from here until onResume.
        pauseState.start();
        lifecycleLogger.logPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        pauseState.stop();
        lifecycleLogger.logResume();
        // Retries a dismiss that was deferred because another entry was on top.
        if (pendingDismiss)
        {
            dismiss();
        }

        // Reads the dialog flag that showInManager stored in the arguments.
        this.isDialog= Density.getBooleanArgument(this, BUNDLE_ARG_IS_DIALOG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Events are blocked from the state save until the next onResume.
        pauseState.start();
        lifecycleLogger.logSaveState();

        final String WORKAROUND_FOR_BUG_19917_KEY= "fragmentbase:WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE= "WORKAROUND_FOR_BUG_19917_VALUE";
        // Writes a constant entry, so outState always holds at least one key of this fragment.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        if (backstackEntryId != null){
            // Read back under the same key in onCreate.
            outState.putString("fragmentbase:backstackEntryId", backstackEntryId);
        }


        // Carries forward restored keys that this save did not write, skipping "android:" keys.
        // The checks are separate ifs, so a value matching several is put several times and the
        // last put wins: a String goes through putCharSequence, putSerializable and finally
        // putString.
        if(savedState != null){
            for (String s : savedState.keySet())
            {
                if (s.startsWith("android:")) continue; // avoid overriding framework-related objects
                if (outState.containsKey(s)) continue;

                final Object object= savedState.get(s);
                if (object instanceof Boolean)
                    outState.putBoolean(s, (Boolean) object);

                if (object instanceof boolean[])
                    outState.putBooleanArray(s, (boolean[]) object);

                if (object instanceof Bundle)
                    outState.putBundle(s, (Bundle) object);

                if (object instanceof Byte)
                    outState.putByte(s, (Byte) object);

                if (object instanceof byte[])
                    outState.putByteArray(s, (byte[]) object);

                if (object instanceof Character)
                    outState.putChar(s, (Character) object);

                if (object instanceof char[])
                    outState.putCharArray(s, (char[]) object);

                if (object instanceof CharSequence)
                    outState.putCharSequence(s, (CharSequence) object);

                if (object instanceof CharSequence[])
                    outState.putCharSequenceArray(s, (CharSequence[]) object);

                if (object instanceof Double)
                    outState.putDouble(s, (Double) object);

                if (object instanceof double[])
                    outState.putDoubleArray(s, (double[]) object);

                if (object instanceof Float)
                    outState.putFloat(s, (Float) object);

                if (object instanceof float[])
                    outState.putFloatArray(s, (float[]) object);

                if (object instanceof Integer)
                    outState.putInt(s, (Integer) object);

                if (object instanceof int[])
                    outState.putIntArray(s, (int[]) object);

                if (object instanceof Long)
                    outState.putLong(s, (Long) object);

                if (object instanceof long[])
                    outState.putLongArray(s, (long[]) object);

                if (object instanceof Parcelable)
                    outState.putParcelable(s, (Parcelable) object);

                if (object instanceof Parcelable[])
                    outState.putParcelableArray(s, (Parcelable[]) object);

                if (object instanceof Serializable)
                    outState.putSerializable(s, (Serializable) object);

                if (object instanceof Short)
                    outState.putShort(s, (Short) object);

                if (object instanceof short[])
                    outState.putShortArray(s, (short[]) object);

                if (object instanceof String)
                    outState.putString(s, (String) object);

                if (object instanceof String[])
                    outState.putStringArray(s, (String[]) object);

                if (object instanceof IBinder)
                    outState.putBinder(s, (IBinder) object);

                if(object instanceof SparseArray)
                {
                    // A failing sparse-array put is logged and reported, and that key is left out.
                    try
                    {
                        outState.putSparseParcelableArray(s, (SparseArray) object);
                    }
                    catch(Exception e)
                    {
                        Log.d("error", "BaseFragment.1" + e.getMessage());
                        ErrorReporter.report(e);
                    }
                }


                if(object instanceof ArrayList)
                {
                    // Any exception while copying a list is logged and reported, and that key is
                    // left out.
                    try
                    {
                        final Class<?> arrayListType= ((ArrayList) object).getClass().getComponentType();
                        if (arrayListType.isInstance(""))
                            outState.putStringArrayList(s, (ArrayList) object);
                        if (arrayListType.isInstance(0))
                            outState.putIntegerArrayList(s, (ArrayList) object);
                        if (arrayListType.isInstance('x'))
                            outState.putCharSequenceArrayList(s, (ArrayList) object);
                        if (arrayListType.isInstance(emptyParcelable))
                            outState.putParcelableArrayList(s, (ArrayList) object);
                    }
                    catch(Exception e)
                    {
                        Log.d("error", "BaseFragment.1" + e.getMessage());
                        ErrorReporter.report(e);
                    }
                }
            }
        }

        super.onSaveInstanceState(outState);
    }
    /**
     * Used only as a probe object for the Parcelable list check; it writes nothing.
     */
    private static final Parcelable emptyParcelable = new Parcelable()
    {
        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
        }
    };

}
