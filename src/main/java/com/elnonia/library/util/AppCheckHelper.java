/*
 * Sets up the default FirebaseAppCheck instance to get its tokens through the Play Integrity
 * provider factory, then returns that same instance to the caller.
 */
package com.elnonia.library.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

public class AppCheckHelper {
  public static FirebaseAppCheck initializeAppCheck(Context applicationContext, FirebaseApp firebaseApp) {
    FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();

    UnityLog.debug("using Play Integrity provider for AppCheck");
    firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());

    return firebaseAppCheck;
  }
}
