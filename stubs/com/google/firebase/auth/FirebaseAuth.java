// Stand-in for Firebase Auth: the signed-in user is kept in memory. signInWithCustomToken accepts the tokens
// that the stand-in customAuthToken function (FirebaseFunctions) makes and signs in the uid they name.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    public static final String TOKEN_PREFIX = "ct.";
    private static final FirebaseAuth _instance = new FirebaseAuth();
    private volatile FirebaseUser _currentUser;

    public static FirebaseAuth getInstance() {
        return _instance;
    }

    public FirebaseUser getCurrentUser() {
        return _currentUser;
    }

    public void signOut() {
        _currentUser = null;
    }

    public Task<FirebaseUser> signInWithCustomToken(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !token.startsWith(TOKEN_PREFIX)) {
            return Tasks.forException(new IllegalArgumentException("invalid custom token"));
        }
        String uid = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        _currentUser = new FirebaseUser(uid);
        return Tasks.forResult(_currentUser);
    }
}
