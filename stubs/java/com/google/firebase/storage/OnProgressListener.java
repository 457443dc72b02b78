// Stand-in for com.google.firebase.storage.OnProgressListener (Cloud Storage for Firebase): told how
// far an upload of the local file store has come.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
