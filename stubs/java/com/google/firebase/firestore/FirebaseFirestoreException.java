// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore): the
// failure the in-memory store reports, e.g. an update of a missing document.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
