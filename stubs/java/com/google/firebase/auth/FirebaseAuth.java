// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): email and password
// accounts kept in memory for the process, one signed-in user, and auth state listeners called on
// the main looper when added and on every sign-in and sign-out, until removed.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();  // {listener, its application}
    private final Random random = new Random();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Unlike Firebase, which rejects a malformed email and reports these two failures as
     * FirebaseAuthUserCollisionException and FirebaseAuthWeakPasswordException, this stub accepts
     * any email text and fails with a plain FirebaseException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(address)) {
            return failure("The email address is already in use by another account.");
        }
        if (password.length() < 6) {
            return failure("The password is too weak: it must have at least 6 characters.");
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        FirebaseUser user = new FirebaseUser(this, uid.toString(), address, password);
        accounts.put(address, user);
        return signIn(user);
    }

    /**
     * Failures here are plain FirebaseException, unlike Firebase's
     * FirebaseAuthInvalidUserException and FirebaseAuthInvalidCredentialsException.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (user == null) {
            return failure("There is no account with this email address. It may have been deleted.");
        }
        if (!user.password.equals(password)) {
            return failure("The password is invalid.");
        }
        return signIn(user);
    }

    /**
     * No email is sent in this stub; it only checks that the account exists.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            return failure("There is no account with this email address. It may have been deleted.");
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        Object[] entry = {listener, ActivityThread.currentApplication()};
        listeners.add(entry);
        post(entry);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.removeIf(entry -> entry[0] == listener);
    }

    synchronized boolean exists(FirebaseUser user) {
        return accounts.get(user.getEmail()) == user;
    }

    synchronized void delete(FirebaseUser user) {
        accounts.remove(user.getEmail());
        if (currentUser == user) {
            signOut();
        }
    }

    static <T> Task<T> failure(String message) {
        return Tasks.forException(new FirebaseException(message));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    private void notifyListeners() {
        for (Object[] entry : listeners) {
            post(entry);
        }
    }

    /** Calls a listener on the main looper, unless the application that added it has gone. */
    private void post(Object[] entry) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (entry[1] == ActivityThread.currentApplication()) {
                ((AuthStateListener) entry[0]).onAuthStateChanged(this);
            }
        });
    }
}
