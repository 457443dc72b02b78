// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore): equality filters and
// orderings over one collection of the in-memory store, read once or listened to.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;  // {field, plain value}
    private final List<Object[]> orders;   // {field, Direction}

    Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters, List<Object[]> orders) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, Values.toPlain(value)});
        return new Query(firestore, collectionPath, more, orders);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, more);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(firestore.run(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(null, this, listener);
    }

    /** As on the server, a document lacking a filtered or ordered field is not in the result. */
    boolean matches(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        for (Object[] f : filters) {
            if (!data.containsKey(f[0]) || !Values.same(data.get(f[0]), f[1])) {
                return false;
            }
        }
        for (Object[] o : orders) {
            if (!data.containsKey(o[0])) {
                return false;
            }
        }
        return true;
    }

    /** Orders by the orderBy fields, then by document id (in the direction of the last one). */
    int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
        boolean descending = false;
        for (Object[] o : orders) {
            descending = o[1] == Direction.DESCENDING;
            int c = Values.compare(a.getValue().get(o[0]), b.getValue().get(o[0]));
            if (c != 0) {
                return descending ? -c : c;
            }
        }
        int c = a.getKey().compareTo(b.getKey());
        return descending ? -c : c;
    }
}
