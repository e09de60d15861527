package app.ui;

import android.widget.EditText;

import app.animation.ViewDecorator;

public class ViewUtils {

    /** Blinks the field to show its value was refused, then gives it back the given background. */
    public static void markInvalid(EditText editText, int backgroundRes) {
        ViewDecorator.playNegativeBlink(editText, backgroundRes);
    }
}
