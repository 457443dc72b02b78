// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore): a snapshot
// listener of the in-memory store, removable.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
