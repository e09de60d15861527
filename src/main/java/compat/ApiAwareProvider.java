/*
 * Picks which Provider to create from the Android API level, which is read by reflection. A level
 * of 24 or higher, or a level that cannot be read, gives a NativeProvider; otherwise the
 * ProviderBase default is used. The level is read once, when BuildVersion is first loaded.
 */
package compat;

import java.lang.reflect.Field;
import nativeprovider.NativeProvider;
import provider.ProviderBase;
import providerapi.Provider;

public class ApiAwareProvider extends ProviderBase {

    private boolean isApiAtLeast(int minApiLevel) {
        Integer sdkInt = BuildVersion.sdkInt;
        // A null level counts as new enough, so failing to read it selects the native provider.
        return sdkInt == null || sdkInt >= minApiLevel;
    }

    @Override
    public Provider createProvider() {
        if (isApiAtLeast(24)) {
            return new NativeProvider();
        }
        return super.createProvider();
    }

    private static final class BuildVersion {
        public static final BuildVersion INSTANCE = new BuildVersion();

        public static final Integer sdkInt = getSdkInt();

        private static Integer getSdkInt() {
            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Field field = versionClass.getField("SDK_INT");
                Object value = field.get(null);
                // Only a positive Integer is accepted; any other value, or any Throwable during
                // the lookup, yields null.
                return (value instanceof Integer && (Integer) value > 0) ? (Integer) value : null;
            } catch (Throwable e) {
                return null;
            }
        }
    }
}
