// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

/**
 * A result that is already known when it is made: a value or an exception.
 * Nothing in the app or the stand-in needs one that completes later, so accept runs its
 * callback at once, on the calling thread.
 */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private final T value;
    private final Throwable exception;

    private GeckoResult(T value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value, null);
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        return new GeckoResult<>(null, exception);
    }

    public void accept(Consumer<T> onValue) {
        accept(onValue, null);
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        if (exception == null) {
            if (onValue != null) {
                onValue.accept(value);
            }
        } else if (onException != null) {
            onException.accept(exception);
        }
    }
}
