// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase instance ids): carries the
// process's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
