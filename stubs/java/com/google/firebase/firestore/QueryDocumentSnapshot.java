// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (Cloud Firestore): a document
// found by a query of the in-memory store, so it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
