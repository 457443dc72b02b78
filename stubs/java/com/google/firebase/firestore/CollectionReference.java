// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore): a collection
// of the in-memory store; add() gives new documents generated ids.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.<Object[]>emptyList(), Collections.<Object[]>emptyList());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.path(collectionPath, documentPath, false));
    }

    /**
     * The task returned is already complete, whereas Firebase's completes once the server accepts
     * the write.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(firestore.newId());
        firestore.write(document.path, Values.toDocument(data));
        return Tasks.forResult(document);
    }
}
