package com.lordevex.blood.pressure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordevex.lib.async.service.TaskManagerService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in the tests, and no more: a new process for each test (Robolectric keeps static fields
 * between tests), the launcher's start of MainActivity, the task service that Robolectric records but does
 * not start, the window's clicks, and pictures of the screen.
 */
public final class TestHost {

    /**
     * One service object per process, as on Android: created at the first start request, then
     * given each later one; newProcess drops it.
     */
    private static ServiceController<TaskManagerService> service;

    private TestHost() {
    }

    /** Clears the static state that a new app process starts without. */
    public static void newProcess() {
        // A field missing or renamed in the app makes clear throw AssertionError, so every test
        // fails at setUp.
        clear(app.profile.ProfileManager.class, "profiles", "currentProfile", "consent");
        clear(com.lordevex.blood.pressure.data.database.BpDatabase.class, "instance");
        clear(bloodpressure.model.AppSettings.class, "instance");
        clear(TaskManagerService.class, "instance");
        clear(app.export2.ExportHelper.class, "currentTask");
        clear(app.data.RecentActionGate.class, "cachedTheme");
        clear(com.lordevex.blood.pressure.features.stats.settings.StatsSettings.class, "instances");
        try {
            // An instance field of the App object, which clear, working on statics only, does not
            // reach.
            Field cache = App.class.getDeclaredField("dataProvider");
            cache.setAccessible(true);
            cache.set(App.getInstance(), null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        service = null;
    }

    private static void clear(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Maps are emptied in place; a boolean gets false, since setting null on a
                // primitive field throws; any other field becomes null.
                if (field.getType() == java.util.Map.class) {
                    ((java.util.Map<?, ?>) field.get(null)).clear();
                } else {
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does: MAIN/LAUNCHER to MainActivity. */
    public static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity launch(Intent intent) {
        // Makes the intent explicit for MainActivity; its action, category and extras stay as
        // given.
        intent.setClassName(context(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is queued on the main thread, and gives background threads (tasks, loaders) time to end. */
    public static void idle() {
        // Five rounds, each running main-thread work due within 100 ms, starting requested
        // services, then waiting 20 ms for other threads; the final call runs what they posted
        // meanwhile.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            runTasks();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts TaskManagerService when the app asked for it, as Android would. */
    private static void runTasks() {
        // Robolectric only records startService calls; each read takes one off the record until
        // none is left.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null) {
            // Start requests for other services are taken off and not run.
            if (TaskManagerService.class.getName().equals(started.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(TaskManagerService.class, started).create();
                }
                // Each request reaches the service's onStartCommand, as Android does for every
                // start.
                service.startCommand(0, 1);
            }
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
    }

    /** The fragment in the activity's placeholder. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_placeholder);
    }

    /** The views of the topmost window: the last dialog shown, else the activity. */
    public static View top(Activity activity) {
        Dialog dialog = topDialog(activity);
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /**
     * The last showing dialog in list order wins, child fragments' dialogs included.
     */
    private static Dialog topDialog(Activity activity) {
        Dialog top = null;
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (Fragment f : allFragments(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    top = ((DialogFragment) f).getDialog();
                }
            }
        }
        return top;
    }

    private static List<Fragment> allFragments(List<Fragment> fragments) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : fragments) {
            all.add(f);
            // Only added fragments are asked for their child manager; androidx throws for a
            // fragment not yet attached.
            if (f.isAdded()) {
                all.addAll(allFragments(f.getChildFragmentManager().getFragments()));
            }
        }
        return all;
    }

    /** The first view that shows the text, in the topmost window. */
    public static TextView findText(Activity activity, String text) {
        return findText(top(activity), text);
    }

    public static TextView findText(View root, String text) {
        // contentEquals also matches styled text; a hidden view, or one under a hidden parent, is
        // passed over. The search is depth-first, a parent before its children.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a custom view draws on its canvas itself (labels of form buttons, list rows). */
    public static List<String> drawnText(View view) {
        List<String> texts = new ArrayList<>();
        // createBitmap throws on a zero size, so a view not yet laid out gets a 1 × 1 bitmap. The
        // overrides record each string instead of drawing it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint paint) {
                texts.add(new String(text, index, count));
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) {
                texts.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, android.graphics.Paint paint) {
                texts.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, android.graphics.Paint paint) {
                texts.add(new String(text, index, count));
            }
        };
        view.draw(canvas);
        return texts;
    }

    /** The first shown view that is no TextView or group and draws the text itself. */
    public static View findDrawn(View root, String text) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findDrawn(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // Groups are never returned themselves, and TextViews are left to findText.
        return !(root instanceof TextView) && root.isShown() && drawnText(root).contains(text) ? root : null;
    }

    /** The first view of the type under the root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown views of the type under the root. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Views under a hidden parent fail isShown too, so they are never collected.
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Clicks the view that shows the text (or draws it, or its clickable parent) in the topmost window, then idles. */
    public static void click(Activity activity, String text) {
        View view = findText(activity, text);
        if (view == null) {
            view = findDrawn(top(activity), text);
        }
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        // Climbs to the first clickable ancestor; at the root, whose parent is no View, it clicks
        // that view anyway.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The back key in the topmost window (the last dialog shown, else the activity), then idles. */
    public static void back(Activity activity) {
        Dialog dialog = topDialog(activity);
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
        }
        idle();
    }

    /** Saves a picture of the activity's window at 1080x1920 under target/screenshots. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        return saveView(activity.getWindow().getDecorView(), 1080, 1920, name);
    }

    /** Saves a picture of the topmost dialog (or of the activity). */
    public static File saveTop(Activity activity, String name) throws Exception {
        Dialog dialog = topDialog(activity);
        return dialog == null ? saveScreen(activity, name) : saveView(dialog.getWindow().getDecorView(), 1000, 1800, name);
    }

    private static File saveView(View root, int width, int height, String name) throws Exception {
        // Measured and laid out at exactly the given size, so the picture has that size whatever
        // the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs leaves an existing directory as it is.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
