// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): a document of the
// in-memory store as it was when read; toObject fills a bean's fields from it.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Values.fromPlain(data, Map.class);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : valueType.cast(Values.fromPlain(data, valueType));
    }
}
