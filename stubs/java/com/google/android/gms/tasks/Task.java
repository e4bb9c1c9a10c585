// Stand-in for Google Play services' Task (play-services-tasks): an already completed result or failure.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResult() {
        if (error != null) {
            throw new RuntimeException(error);
        }
        return result;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (error != null && type.isInstance(error)) {
            throw type.cast(error);
        }
        return getResult();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs the listener at once on the caller's thread; Play services posts it to the main
        // thread.
        listener.onComplete(this);
        return this;
    }
}
