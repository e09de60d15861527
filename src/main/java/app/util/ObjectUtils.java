/*
 * Small null-aware helpers, plus a builder for toString text.
 */
package app.util;

import java.util.Objects;

public abstract class ObjectUtils {

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static ToStringHelper toStringHelper(Object object) {
        return new ToStringHelper(object.getClass().getSimpleName());
    }

    /**
     * Builds text such as "Point{a=1, b=null}". Before the first field the separator is empty, and
     * after it becomes ", ".
     */
    public static class ToStringHelper {
        private final StringBuilder builder;
        private boolean omitNullValues;
        private String separator = "";

        ToStringHelper(String name) {
            builder = new StringBuilder(name).append('{');
        }

        /**
         * This affects only the add calls made after it.
         */
        public ToStringHelper omitNullValues(boolean omit) {
            omitNullValues = omit;
            return this;
        }

        public ToStringHelper add(String name, Object value) {
            if (value != null || !omitNullValues) {
                builder.append(separator).append(name).append('=').append(value);
                separator = ", ";
            }
            return this;
        }

        @Override
        public String toString() {
            // The builder is not changed here, so toString can be called again, and later add
            // calls still append to it.
            return builder + "}";
        }
    }
}
