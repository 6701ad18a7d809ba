// Stand-in for a Firebase signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String _uid;

    FirebaseUser(String uid) {
        _uid = uid;
    }

    public String getUid() {
        return _uid;
    }
}
