// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result of a
// sign-in or sign-up against the in-memory accounts.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
