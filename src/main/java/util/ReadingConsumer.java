package util;

/**
 * Callback that receives one value, e.g. a dialog's result.
 */
public interface ReadingConsumer<T> {
    void accept(T value);
}
