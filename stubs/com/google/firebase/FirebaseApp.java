// Stand-in for Firebase's app object (a sign-in service that is not rebuilt here).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp _instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (_instance == null) {
            _instance = new FirebaseApp();
        }
        return _instance;
    }
}
