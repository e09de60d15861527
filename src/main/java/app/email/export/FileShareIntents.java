/*
 * Static helpers that open one file in another app, offering both send and view targets in a
 * single chooser. openWith picks, among the given MIME types, the first one some app accepts for
 * ACTION_SEND and the first for ACTION_VIEW. It finds them by resolving trial intents through the
 * PackageManager. Files are exposed as FileProvider content URIs from API 24 and as file URIs
 * before that, with a read grant added on the newer path.
 */
package app.email.export;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.lordevex.blood.pressure.R;

import app.util.ObjectUtils;

import java.io.File;
import java.util.List;

public abstract class FileShareIntents {

    /**
     * For SEND, the URI goes in EXTRA_STREAM and the type is set with setType. For EDIT and VIEW,
     * the URI is set as the intent data. Any other action throws IllegalStateException.
     */
    private static Intent createIntent(String action, String type, File file, Context context) {
        Uri uri = createContentUri(context, file);
        if (action.equals(Intent.ACTION_SEND)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(type);
            grantReadPermission(intent);
            return intent;
        } else if (action.equals(Intent.ACTION_EDIT)) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(uri, type);
            grantReadPermission(intent);
            return intent;
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            grantReadPermission(intent);
            return intent;
        } else {
            throw new IllegalStateException("Unknown type [" + action + "]");
        }
    }

    /**
     * The authority is the package name plus ".provider", the same string
     * EmailConfirmationFragment uses for its attachments.
     */
    private static Uri createContentUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    private static String findHandlingType(Context context, File file, String action, String[] mimeTypes) {
        for (String type : mimeTypes) {
            if (canHandle(context, action, file, type)) {
                return type;
            }
        }
        return null;
    }

    private static void grantReadPermission(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Any non-empty list of resolving activities means at least one app can start the trial
     * intent.
     */
    private static boolean canHandle(Context context, String action, File file, String mimeType) {
        final Intent intent = createIntent(action, mimeType, file, context);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    /**
     * mimeTypes must hold at least one entry, because the view type falls back to mimeTypes[0]
     * when no viewer resolves. In that case the view intent is still built with that first type.
     */
    public static void openWith(Context context, File file, String... mimeTypes) {
        final Uri uri = createContentUri(context, file);
        PackageManager packageManager = context.getPackageManager();
        String foundSendType = findHandlingType(context, file, Intent.ACTION_SEND, mimeTypes);
        String foundOpenType = ObjectUtils.defaultIfNull(
                findHandlingType(context, file, Intent.ACTION_VIEW, mimeTypes), mimeTypes[0]);

        Intent intentSend = foundSendType == null ? null : createIntent(Intent.ACTION_SEND, foundSendType, file, context);
        Intent intentView = createIntent(Intent.ACTION_VIEW, foundOpenType, file, context);

        // When no app can receive the file by send, the chooser offers only the view intent.
        if (intentSend == null) {
            Intent shareIntent = Intent.createChooser(intentView, context.getString(R.string.app_picker__open_in));
            context.startActivity(shareIntent);
            return;
        }

        // Create an intent chooser for content sharing
        Intent shareIntent = Intent.createChooser(intentSend, context.getString(R.string.app_picker__open_in));

        // Find the activities that can view the file
        List<ResolveInfo> openActivities = packageManager.queryIntentActivities(intentView, 0);

        // The list must be of type "Parcelable[]"
        Parcelable[] intentViewArray = new Intent[openActivities.size()];
        // Each viewer gets its own explicit intent with component, URI, type and read grant. That
        // intent is wrapped in a LabeledIntent carrying the app's label and icon, so it appears as
        // an extra entry in the send chooser.
        for (int i = 0; i < openActivities.size(); i++) {
            ResolveInfo resolveInfo = openActivities.get(i);
            String packageName = resolveInfo.activityInfo.packageName;

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            grantReadPermission(viewIntent);
            viewIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, foundOpenType);

            CharSequence label = resolveInfo.loadLabel(packageManager);
            int icon = resolveInfo.icon;
            LabeledIntent intent = new LabeledIntent(viewIntent, packageName, label, icon);
            intentViewArray[i] = intent;
        }

        // Add supported open in activities list
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentViewArray);

        // Show the chooser
        context.startActivity(shareIntent);
    }
}
