package app.inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Wraps an {@link android.view.inputmethod.InputContentInfo} object on API 25 or
 * later; on older versions the values are held directly.
 */
public final class InputContentHandle {

    /**
     * Chosen once, at construction: the platform-backed implementation from API 25, plain stored
     * values below it.
     */
    private final InputContentInfo2 impl;

    /**
     * Constructor.
     *
     * @param contentUri   content URI to be exposed from the input method to the
     *                     application.
     * @param description  metadata of the content.
     * @param linkUri      a link to related information that is used if content URI
     *                     is not available. May be {@code null}.
     */
    public InputContentHandle(@NonNull final Uri contentUri,
                              @NonNull final ClipDescription description, @Nullable final Uri
                                      linkUri) {
        // InputContentInfo exists only from API 25. Older versions keep the values locally and
        // have no platform object to unwrap.
        if (Build.VERSION.SDK_INT >= 25) {
            impl = new InfoApi25Impl(contentUri, description, linkUri);
        } else {
            impl = new LegacyInfoImpl(contentUri, description, linkUri);
        }
    }

    /**
     * Wraps an {@link android.view.inputmethod.InputContentInfo} object.
     * Returns {@code null} for a {@code null} argument or before API 25.
     */
    @Nullable
    public static InputContentHandle wrap(@Nullable Object inputContentInfo) {
        if (inputContentInfo == null) {
            return null;
        }
        // A non-null argument on API 25 or later must be an InputContentInfo, or the cast in
        // InfoApi25Impl throws ClassCastException.
        if (Build.VERSION.SDK_INT < 25) {
            return null;
        }
        return new InputContentHandle(new InfoApi25Impl(inputContentInfo));
    }

    private InputContentHandle(@NonNull InputContentInfo2 impl) {
        this.impl = impl;
    }

    /**
     * @return Content URI to be read from outside.
     */
    @NonNull
    public Uri getContentUri() {
        return this.impl.getContentUri();
    }

    /**
     * @return Description of the content.
     */
    @NonNull
    public ClipDescription getDescription2() {
        return this.impl.getDescription();
    }

    /**
     * Returns an optional link Uri that can be used for a web page with more
     * information of this content if supplied by the input method.
     *
     * @return Optional link Uri. The returned value may be {@code null}.
     */
    @Nullable
    public Uri getLinkUri() {
        return this.impl.getLinkUri();
    }

    /**
     * Requests temporary read permission on {@link #getContentUri()}.
     * Does nothing before API 25.
     */
    public void releasePermission() {
        this.impl.requestPermission();
    }

    /**
     * Returns the wrapped platform object.
     *
     * @return {@link InputContentInfo} object, or {@code null} before API 25.
     */
    @Nullable
    public Object unwrap() {
        return this.impl.unwrap();
    }

    /**
     * Common surface for both implementations. getContentUri and getDescription never return null;
     * getLinkUri and unwrap may.
     */
    private interface InputContentInfo2 {
        @NonNull
        Uri getContentUri();

        @NonNull
        ClipDescription getDescription();

        @Nullable
        Uri getLinkUri();

        void requestPermission();

        @Nullable
        Object unwrap();
    }

    /**
     * Refers to InputContentInfo, so it is only constructed after an SDK check for API 25.
     */
    @RequiresApi(25)
    private static final class InfoApi25Impl implements InputContentInfo2 {

        final InputContentInfo info;

        InfoApi25Impl(@NonNull Object inputContentInfo) {
            this.info = (InputContentInfo) inputContentInfo;
        }

        InfoApi25Impl(@NonNull final Uri contentUri,
                      @NonNull final ClipDescription description,
                      @Nullable final Uri linkUri) {
            EntriesTableWriter.ensureInitialized();
            this.info = InfoApi25Helper.create(contentUri, description, linkUri);
        }

        @NonNull
        @Override
        public Uri getContentUri() {
            return this.info.getContentUri();
        }

        @Override
        public void requestPermission() {
            this.info.requestPermission();
        }

        @Nullable
        @Override
        public Uri getLinkUri() {
            return this.info.getLinkUri();
        }

        @Nullable
        @Override
        public Object unwrap() {
            return this.info;
        }

        @NonNull
        @Override
        public ClipDescription getDescription() {
            return this.info.getDescription();
        }
    }

    /**
     * Used below API 25. It returns the constructor values unchanged, grants no permission and
     * unwraps to null.
     */
    private static final class LegacyInfoImpl implements InputContentInfo2 {

        private final Uri contentUri;
        private final ClipDescription description;
        private final Uri linkUri;

        LegacyInfoImpl(@NonNull final Uri contentUri,
                       @NonNull final ClipDescription description, @Nullable final Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @NonNull
        @Override
        public Uri getContentUri() {
            return this.contentUri;
        }

        @Override
        public void requestPermission() {
            // No-op
        }

        @Nullable
        @Override
        public Uri getLinkUri() {
            return this.linkUri;
        }

        @Nullable
        @Override
        public Object unwrap() {
            return null;
        }

        @NonNull
        @Override
        public ClipDescription getDescription() {
            return this.description;
        }
    }
}
