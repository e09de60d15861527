package app.fragments;

/**
 * What {@link BaseFragment#getDismissConfig} answers when the fragment is about to be closed.
 * A null config and {@link #ALLOW_DISMISS} close the fragment,
 * {@link #HANDLED} keeps it open (the fragment handled the event itself),
 * and a config built with buttons keeps it open and asks the user first.
 */
public class DismissConfig
{
    /**
     * Closes with no question asked.
     */
    public static final DismissConfig ALLOW_DISMISS = new DismissConfig(true, false);
    /**
     * Stays open without a dialog, since the fragment already dealt with the event.
     */
    public static final DismissConfig HANDLED = new DismissConfig(false, false);

    public final boolean allowDismiss;
    public final boolean askConfirmation;
    public final CharSequence title;
    public final String message;
    public final int positiveButton;
    public final int negativeButton;
    public final int neutralButton;

    /**
     * Title, message and buttons stay empty; within this class only the two shared constants use
     * this.
     */
    private DismissConfig(boolean allowDismiss, boolean askConfirmation)
    {
        this.allowDismiss = allowDismiss;
        this.askConfirmation = askConfirmation;
        this.title = null;
        this.message = null;
        this.positiveButton = 0;
        this.negativeButton = 0;
        this.neutralButton = 0;
    }

    /**
     * Asks for confirmation before closing. The positive button confirms with {@code onConfirmResult(true, false)},
     * the neutral one with {@code onConfirmResult(false, true)}; the negative one (or 0 for none) keeps the fragment open.
     */
    public DismissConfig(CharSequence title, String message, int positiveButton, int negativeButton, int neutralButton)
    {
        // Never closes at once; the answer to the confirmation decides.
        this.allowDismiss = false;
        this.askConfirmation = true;
        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.neutralButton = neutralButton;
    }
}
