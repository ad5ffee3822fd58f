package io.fotoapparat.result;

/**
 * Stand-in for Fotoapparat's pending result (see io.fotoapparat.Fotoapparat): the stand-in camera
 * finishes its work before answering, so the callback runs at once.
 */
public class PendingResult<T> {
    public interface Callback<T> {
        void onResult(T result);
    }

    private final T mResult;

    PendingResult(T result) {
        mResult = result;
    }

    public void whenAvailable(Callback<T> callback) {
        callback.onResult(mResult);
    }
}
