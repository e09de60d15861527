package app.fragments;

import android.os.Bundle;

/**
 * How a {@link BaseFragment} is shown.
 * <ul>
 * <li>mode: 0 = as a dialog, 2 = as a dialog on tablets, else in the activity's placeholder (1)</li>
 * <li>cancelMode: 0 = cancelable, 1 = not cancelled by a touch outside, 2 = not cancelable</li>
 * <li>widthMode: 0 = wrap, 1 = full, 2 = full except on tablets, 3 = 2/3 of the window on large screens,
 * 4 = full, 2/3 on large screens, 65 = up to 500dp</li>
 * <li>heightMode: 0 = wrap, 1 = full, 2 = full except on tablets</li>
 * <li>backMode: 1 = the back key cancels the dialog, else it asks the fragment ({@link BaseFragment#getDismissConfig})</li>
 * <li>kind: a tag set by the caller, kept with the style</li>
 * </ul>
 */
public class DialogStyle
{
    /**
     * Shared instances: setMode and addFlag change the object they are called on.
     */
    public static final DialogStyle DEFAULT = new DialogStyle(0, 0, 65, 0);
    public static final DialogStyle STANDARD = new DialogStyle(0, 1, 65, 0);
    public static final DialogStyle PICKER = new DialogStyle(0, 0, 0, 0);
    public static final DialogStyle MODAL = new DialogStyle(0, 2, 65, 0);
    public static final DialogStyle WIDE = new DialogStyle(0, 1, 4, 0);
    public static final DialogStyle FULL_SCREEN = new DialogStyle(1, 0, 1, 1);

    public int mode;
    public int cancelMode;
    public int widthMode;
    public int heightMode;
    public int backMode;
    public int kind;

    /**
     * backMode and kind start at 0.
     */
    private DialogStyle(int mode, int cancelMode, int widthMode, int heightMode)
    {
        this.mode = mode;
        this.cancelMode = cancelMode;
        this.widthMode = widthMode;
        this.heightMode = heightMode;
    }

    public DialogStyle(DialogStyle other)
    {
        this(other.mode, other.cancelMode, other.widthMode, other.heightMode);
        this.backMode = other.backMode;
        this.kind = other.kind;
    }

    /**
     * A missing key reads as 0, giving a cancelable dialog with wrapped width and height whose
     * back key asks the fragment.
     */
    public DialogStyle(Bundle bundle)
    {
        this(bundle.getInt("mode"), bundle.getInt("cancelMode"), bundle.getInt("widthMode"), bundle.getInt("heightMode"));
        this.backMode = bundle.getInt("backMode");
        this.kind = bundle.getInt("kind");
    }

    /**
     * Keys match the Bundle constructor, so a round trip keeps all six fields.
     */
    public Bundle toBundle()
    {
        final Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putInt("cancelMode", cancelMode);
        bundle.putInt("widthMode", widthMode);
        bundle.putInt("heightMode", heightMode);
        bundle.putInt("backMode", backMode);
        bundle.putInt("kind", kind);
        return bundle;
    }

    public int getBackMode()
    {
        return backMode;
    }

    public DialogStyle setMode(int mode)
    {
        this.mode = mode;
        return this;
    }

    /**
     * Flags: 1 = not cancelled by a touch outside, 2 = not cancelable, 4 = full width.
     */
    public DialogStyle addFlag(int flags)
    {
        // max keeps an existing 2 (not cancelable) from dropping to 1.
        if ((flags & 1) != 0) cancelMode = Math.max(cancelMode, 1);
        // Flag 2 wins when both are set, e.g. flags 3 gives cancelMode 2.
        if ((flags & 2) != 0) cancelMode = 2;
        // Full width replaces any width mode, 65 included.
        if ((flags & 4) != 0) widthMode = 1;
        return this;
    }
}
