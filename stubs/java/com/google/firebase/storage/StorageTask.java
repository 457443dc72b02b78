// Stand-in for com.google.firebase.storage.StorageTask (Cloud Storage for Firebase): a Task of the
// real play-services-tasks kind (its listeners run on the main looper) that also reports progress
// and returns itself from the listener methods, so calls chain.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Unlike Firebase's StorageTask, this stub has no pause, resume or cancel and no getSnapshot or
 * isInProgress. All of its state and its success, failure and completion listeners come from the
 * plain Task held by source.
 */
public abstract class StorageTask<T> extends Task<T> {
    final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super T>> progressListeners = new ArrayList<>();

    /**
     * Progress listeners run synchronously on the thread that calls progress. Firebase also offers
     * Executor and Activity overloads of addOnProgressListener, which this stub lacks.
     */
    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
        }
        return this;
    }

    void progress(T snapshot) {
        List<OnProgressListener<? super T>> listeners;
        synchronized (progressListeners) {
            listeners = new ArrayList<>(progressListeners);
        }
        for (OnProgressListener<? super T> listener : listeners) {
            listener.onProgress(snapshot);
        }
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return source.getTask().isCanceled();
    }

    @Override
    public T getResult() {
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        return source.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        source.getTask().addOnCompleteListener(task -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        source.getTask().addOnCompleteListener(executor, task -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        source.getTask().addOnCompleteListener(activity, task -> listener.onComplete(this));
        return this;
    }
}
