// Stand-in for Firebase App Check: keeps the provider factory it is given.
package com.google.firebase.appcheck;

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck _instance = new FirebaseAppCheck();
    private PlayIntegrityAppCheckProviderFactory _factory;

    public static FirebaseAppCheck getInstance() {
        return _instance;
    }

    public void installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory factory) {
        _factory = factory;
    }
}
