// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): one document
// store in memory, shared by the process. It starts with the server-side documents of
// firestore-seed.json (on the class path), keeps what the app writes, and tells snapshot
// listeners about every change, on the main looper.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();

    private FirebaseFirestore() {
        InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json");
        if (in != null) {
            Map<?, ?> seed = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
            for (Map.Entry<?, ?> e : seed.entrySet()) {
                documents.put(path("", (String) e.getKey(), false), Values.toDocument(e.getValue()));
            }
        }
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path("", collectionPath, true));
    }

    /** parent + "/" + relative, checked to name a collection (odd segment count) or a document. */
    static String path(String parent, String relative, boolean collection) {
        String full = parent.isEmpty() ? relative : parent + "/" + relative;
        String[] segments = full.split("/", -1);
        for (String s : segments) {
            if (s.isEmpty()) {
                throw new IllegalArgumentException("Invalid path: " + full);
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " path: " + full);
        }
        return full;
    }

    synchronized String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    /** Replaces (or with null deletes) a document and tells the listeners it touches. */
    synchronized void write(String path, Map<String, Object> data) {
        // No security rules are checked on writes here, unlike the Firestore server, which
        // enforces them.
        Map<String, Object> old = data == null ? documents.remove(path) : documents.put(path, data);
        if (Objects.equals(old, data)) {
            return;
        }
        String collection = path.substring(0, path.lastIndexOf('/'));
        for (Registration r : registrations) {
            if (r.documentPath != null ? r.documentPath.equals(path)
                    : r.query.collectionPath.equals(collection) && (r.query.matches(old) || r.query.matches(data))) {
                r.deliver();
            }
        }
    }

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(path, documents.get(path));
    }

    synchronized QuerySnapshot run(Query query) {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String path = e.getKey();
            if (path.substring(0, path.lastIndexOf('/')).equals(query.collectionPath) && query.matches(e.getValue())) {
                found.add(e);
            }
        }
        // Any mix of equality filters and orderings runs here, where Firebase fails a query that
        // needs a composite index the project lacks.
        Collections.sort(found, query::compare);
        List<QueryDocumentSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : found) {
            snapshots.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
        }
        return new QuerySnapshot(snapshots);
    }

    synchronized ListenerRegistration listen(String documentPath, Query query, EventListener<?> listener) {
        Registration r = new Registration(documentPath, query, listener);
        registrations.add(r);
        r.deliver();
        return r;
    }

    /** A snapshot listener; it belongs to the application (process) that registered it. */
    private final class Registration implements ListenerRegistration {
        final String documentPath;
        final Query query;
        final EventListener<?> listener;
        final Object application = ActivityThread.currentApplication();
        volatile boolean active = true;

        Registration(String documentPath, Query query, EventListener<?> listener) {
            this.documentPath = documentPath;
            this.query = query;
            this.listener = listener;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void deliver() {
            Object snapshot = documentPath != null ? snapshot(documentPath) : run(query);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The listener's error argument is always null here; Firebase passes a
                // FirebaseFirestoreException when a listen fails, such as on denied permission.
                if (active && application == ActivityThread.currentApplication()) {
                    ((EventListener) listener).onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
