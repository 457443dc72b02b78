// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): an account of the
// in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    String password;
    private String displayName;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        synchronized (auth) {
            return displayName;
        }
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (auth) {
            if (!auth.exists(this)) {
                return FirebaseAuth.failure("This account no longer exists.");
            }
            if (request.displayNameSet) {
                displayName = request.displayName;
            }
            return Tasks.forResult(null);
        }
    }

    /**
     * Deletes without the recent-login check Firebase makes, which fails with
     * FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> delete() {
        synchronized (auth) {
            if (!auth.exists(this)) {
                return FirebaseAuth.failure("This account no longer exists.");
            }
            auth.delete(this);
            return Tasks.forResult(null);
        }
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            if (!auth.exists(this)) {
                return FirebaseAuth.failure("This account no longer exists.");
            }
            if (!email.equals(credential.email.trim().toLowerCase(Locale.ROOT))) {
                return FirebaseAuth.failure("The credential does not belong to this user.");
            }
            if (!password.equals(credential.password)) {
                return FirebaseAuth.failure("The password is invalid.");
            }
            return Tasks.forResult(null);
        }
    }

    /**
     * Like delete(), this skips the recent-login check Firebase makes before a password change.
     */
    public Task<Void> updatePassword(String newPassword) {
        synchronized (auth) {
            if (!auth.exists(this)) {
                return FirebaseAuth.failure("This account no longer exists.");
            }
            if (newPassword.length() < 6) {
                return FirebaseAuth.failure("The password is too weak: it must have at least 6 characters.");
            }
            password = newPassword;
            return Tasks.forResult(null);
        }
    }
}
