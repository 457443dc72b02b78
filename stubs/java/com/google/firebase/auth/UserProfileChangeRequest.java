// Stand-in for com.google.firebase.auth.UserProfileChangeRequest (Firebase Authentication): the
// profile change FirebaseUser.updateProfile applies to an in-memory account.
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    final String displayName;
    final boolean displayNameSet;

    private UserProfileChangeRequest(String displayName, boolean displayNameSet) {
        this.displayName = displayName;
        this.displayNameSet = displayNameSet;
    }

    /**
     * Only the display name can be set here; Firebase's Builder also offers setPhotoUri.
     */
    public static class Builder {
        private String displayName;
        private boolean displayNameSet;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            this.displayNameSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName, displayNameSet);
        }
    }
}
