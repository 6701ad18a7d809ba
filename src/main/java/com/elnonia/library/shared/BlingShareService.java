/*
 * Runs a bound Android service that other apps reach through a Messenger to ask for a custom
 * sign-in token or to sign the current Firebase user out. onCreate starts a background
 * HandlerThread whose IncomingMessageHandler receives each request, copies it and dispatches it by
 * its what code to respondWithToken or respondWithSignOutResult. Each of these first calls
 * failedToInitialize, which sets up the Firebase app, App Check, Functions and Auth the first time
 * and refreshes the current user on every call. Replies go back through sendReply, which posts to
 * the same handler and echoes the request's arg1 so the caller can match them; onDestroy clears
 * all shared state.
 */
package com.elnonia.library.shared;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnonia.library.util.AppCheckHelper;
import com.elnonia.library.util.BlingPreferences;
import com.elnonia.library.util.Security;
import com.elnonia.library.util.UnityLog;
import com.elnonia.library.util.Utility;
import com.elnonia.shared.library.util.ThreadDetect;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BlingShareService extends Service {
    // messages coming into the service use these codes
    public static final int kMESSAGE_REQUEST_CUSTOM_TOKEN = 100;
    /**
     * Request codes are read from Message.what in IncomingMessageHandler; any other value is
     * logged and passed to the base Handler.
     */
    public static final int kMESSAGE_REQUEST_SIGN_OUT = 101;

    // messages coming out of the service use these codes
    public static final int kMESSAGE_RESPONSE_CUSTOM_TOKEN = 200;
    /**
     * Each response code pairs with a request code and is matched by ResponseHandler on the client
     * side; the reply's bundle holds a parcelable under the key response.
     */
    public static final int kMESSAGE_RESPONSE_SIGN_OUT = 201;

    /**
     * These Firebase handles stay null until failedToInitialize succeeds and are set back to null
     * in onDestroy; isFirebaseInitialized checks all of them except _currentUser.
     */
    private FirebaseApp _app;
    private FirebaseAppCheck _appCheck;
    private FirebaseFunctions _functions;
    private FirebaseAuth _auth;
    /**
     * Re-read from Auth on every failedToInitialize call, so it reflects whoever is signed in when
     * each request is handled; null means no user.
     */
    private FirebaseUser _currentUser;

    private HandlerThread _handlerThread;
    /**
     * Both request processing and reply sending run on this handler's looper, so requests are
     * handled one at a time on a single background thread.
     */
    private IncomingMessageHandler _incomingMessageHandler;

    /**
     * Wraps the handler; its binder is what onBind gives to clients, so onCreate must build it
     * before any client binds.
     */
    private Messenger _messenger;

    /**
     * Constructs the payload for the cloud function.
     *
     * @param context The App context
     * @param userId The user's UID
     * @return A map representing the payload for a cloud functions call
     * @throws NoSuchAlgorithmException if the signature cannot be computed
     */
    public static Map<String, String> createCloudFunctionPayload(Context context, String userId) throws NoSuchAlgorithmException {
        // computeSignature is called before sig is put, so the map it receives holds only the six
        // other entries.
        Map<String, String> map = new HashMap<>();
        // Milliseconds since the epoch, sent as decimal text; a value of 1234 would be sent as the
        // string "1234".
        long currentTimeUTC = System.currentTimeMillis();
        String platform = "Android";
        String bundleId = Utility.getPackageName(context);
        String versionName = Utility.getVersionName(context);
        map.put("platform", platform);
        map.put("bundleid", bundleId);
        map.put("version", versionName);
        map.put("currenttimeutc", String.valueOf(currentTimeUTC));
        map.put("uid", userId);
        map.put("context", "share");
        String signature = Security.computeSignature(map, userId);
        map.put("sig", signature);
        return map;
    }

    /**
     * Returns true if firebase failed to initialize. Causes initialization to happen if necessary. Attempting to do this frequently can be expensive
     * @return True if firebase is still not initialized after the attempt
     */
    private boolean failedToInitialize() {
        // The fast path below returns before the timing log, so only full initialization attempts
        // are timed.
        long initializeStartNs = System.nanoTime();
        try {
            // Once every handle is set, only the current user is refreshed, which keeps repeated
            // requests cheap.
            if(isFirebaseInitialized()) {
                _currentUser = _auth.getCurrentUser();
                return false;
            }
            UnityLog.debug("initializing firebase app");
            // App Check is given the app returned here, so the app must be initialized before it.
            _app = FirebaseApp.initializeApp(getApplicationContext());
            UnityLog.debug("initializing app check");
            _appCheck = AppCheckHelper.initializeAppCheck(getApplicationContext(), _app);
            UnityLog.debug("initializing functions");
            _functions = FirebaseFunctions.getInstance();
            UnityLog.debug("initializing auth");
            _auth = FirebaseAuth.getInstance();
            UnityLog.debug("firebase initialized");
            _currentUser = _auth.getCurrentUser();
            UnityLog.debug("firebase initialized, have current user? " + (_currentUser == null ? "no" : "yes"));
        } catch (Exception e) {
            // An exception leaves some handles null; the check below then reports failure, and the
            // next request tries the full setup again.
            UnityLog.error("failed to initialize service: " + e.getMessage());
        }
        long initializeEndNs = System.nanoTime();
        // Integer division truncates, so 2,700,000 ns elapsed is logged as 2 ms.
        long initializeTotalMs = (initializeEndNs - initializeStartNs)/1000000;
        UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareService initialize total time: %d ms", initializeTotalMs));
        // The result is re-checked instead of assumed from the try block, so a partial setup or a
        // handler missing after a failed onCreate still counts as failure.
        return !isFirebaseInitialized();
    }

    /**
     * The handler thread and handler come from onCreate, not from Firebase; including them means
     * every request is refused if onCreate failed.
     */
    private boolean isFirebaseInitialized() {
        return _app != null &&
                _auth != null &&
                _functions != null &&
                _appCheck != null &&
                _handlerThread != null &&
                _incomingMessageHandler != null;
    }

    /**
     * Send a reply message asynchronously
     * @param originalMessage The message that caused us to reply
     * @param messageResponseCode A response value to set as the message response code
     * @param response An android-serialized parcel object to be deserialized by the caller. This must have a defined constructor and be serialized properly to be returned.
     */
    private void sendReply(final Message originalMessage, final int messageResponseCode, final Parcelable response) {
        // Only logged; the reply is still sent, and the send itself happens on the handler thread
        // anyway.
        if(ThreadDetect.isUiThread()) {
            UnityLog.error("sendReply called on UI thread!");
        }
        // A null response is dropped without any reply, so the caller's pending entry stays until
        // its connection is disposed.
        if(response == null) {
            UnityLog.error("cannot send reply with null response data");
            return;
        }
        // The send is deferred onto the service's handler thread instead of running on the calling
        // thread.
        _incomingMessageHandler.post(() -> {
            UnityLog.debug(String.format(Locale.ENGLISH, "sending reply message %d in response to message %d", messageResponseCode, originalMessage.what));
            final Message reply = Message.obtain(null, messageResponseCode);
            // arg1 carries the caller's sequence number back unchanged so the client can find the
            // waiting callback; a request with arg1 1003 gets a reply with arg1 1003.
            reply.arg1 = originalMessage.arg1;
            final Bundle bundle = new Bundle();
            reply.setData(bundle);
            bundle.putParcelable("response", response);
            try {
                // replyTo is the client's response Messenger; a RemoteException is only logged, so
                // that reply is lost with no retry.
                originalMessage.replyTo.send(reply);
            } catch (RemoteException e) {
                UnityLog.error(String.format(Locale.ENGLISH,"failed to respond: %s", e.getMessage()));
            } catch (Exception e) {
                UnityLog.error(String.format(Locale.ENGLISH, "unexpected error sending reply: %s", e.getMessage()));
            }
            UnityLog.debug(String.format(Locale.ENGLISH, "response to %d sent", originalMessage.what));
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger's binder.
        return _messenger.getBinder();
    }

    @Override
    public void onCreate() {
        long createStartNs = System.nanoTime();
        UnityLog.debug("BlingShareService created");
        try {
            // incoming messages are handled on a dedicated background thread
            _handlerThread = new HandlerThread("BlingShareServiceThread");
            _handlerThread.start();
            // The thread is started first because getLooper returns null for a thread that has not
            // been started.
            _incomingMessageHandler = new IncomingMessageHandler(_handlerThread.getLooper());
            _messenger = new Messenger(_incomingMessageHandler);
        }
        catch (Exception e) {
            UnityLog.error("failed to initialize service: " + e.getMessage());
        }
        long createEndNs = System.nanoTime();
        long createTotalMs = (createEndNs - createStartNs)/1000000;
        UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareService.onCreate total time: %d ms", createTotalMs));
    }

    @Override
    public void onDestroy() {
        UnityLog.debug("BlingShareService destroyed");
        if(_incomingMessageHandler != null) {
            // remove any remaining messages before we destroy our handler
            _incomingMessageHandler.removeCallbacksAndMessages(null);
            _incomingMessageHandler = null;
        }
        if(_handlerThread != null) {
            // Any Firebase listeners that fire after this see a null handler and post nothing.
            _handlerThread.quit();
            _handlerThread = null;
        }
        // Clearing these makes isFirebaseInitialized false, so a later failedToInitialize would
        // start over.
        _functions = null;
        _currentUser = null;
        _auth = null;
        _appCheck = null;
        _app = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the service should only respond to outside requests through the BlingShareServiceConnection
        // so if an intent tries to start us, we should just ignore it.
        UnityLog.error("BlingShareService onStartCommand called; this service is not meant to be started this way");
        // START_NOT_STICKY keeps the system from recreating the service for this start request
        // after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler thread and always answers with a SignOutResultParcelable under
     * kMESSAGE_RESPONSE_SIGN_OUT, either failed, notSignedIn or success, matched to the request by
     * arg1.
     */
    public void respondWithSignOutResult(final Message request) {
        String packageName = Utility.getPackageName(getApplicationContext());
        if(failedToInitialize()) {
            UnityLog.error("firebase not initialized, cannot sign out");
            sendReply(request, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.failed(packageName,"firebase not initialized"));
            return;
        }
        // No signed-in user is not treated as an error; the caller gets a distinct notSignedIn
        // result.
        if(_currentUser == null) {
            UnityLog.debug("no current user; do not need to sign out");
            sendReply(request, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.notSignedIn(packageName));
            return;
        }
        try {
            String uid = _currentUser.getUid();
            // A uid ending in _L is treated as anonymous, and success is reported with the negated
            // flag: uid abc_L gives false, uid abc gives true.
            boolean isAnonymous = uid.endsWith("_L");
            UnityLog.debug("signing out user " + uid);
            FirebaseAuth.getInstance().signOut();
            UnityLog.debug("sign out successful");
            UnityLog.debug("clearing shared sign in details due to remote sign out");
            // The stored shared sign-in uid and timestamp keys are removed along with the session.
            BlingPreferences preferences = BlingPreferences.create(this);
            preferences.deleteKey("sharedSignInUid");
            preferences.deleteKey("sharedSignInTs");
            UnityLog.debug("shared sign in details cleared");
            sendReply(request, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.success(packageName,uid, !isAnonymous));
        } catch (Exception e) {
            UnityLog.error(String.format(Locale.ENGLISH, "failed to sign out: %s", e.getMessage()));
            sendReply(request, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.failed(packageName, e.getMessage()));
        }
    }

    /**
     * Unlike sign-out, a missing user is a failure here because the payload needs a uid. The cloud
     * call is asynchronous: this method returns once the call is started, and the reply is sent
     * later from a listener.
     */
    public void respondWithToken(final Message request) {
        String packageName = Utility.getPackageName(getApplicationContext());
        if(failedToInitialize()) {
            UnityLog.error("firebase not initialized, cannot generate token");
            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName,"firebase not initialized"));
            return;
        }
        if(_currentUser == null) {
            UnityLog.error("no current user, cannot generate token");
            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName,"no current user"));
            return;
        }

        try {
            // Wall-clock start used only to log the round-trip time of the function call.
            long startTimeMs = System.currentTimeMillis();
            String uid = _currentUser.getUid();
            // Signing can throw NoSuchAlgorithmException; the outer catch turns that into a failed
            // reply.
            Map<String, String> payload = createCloudFunctionPayload(this, uid);
            UnityLog.log("calling custom auth token function now ...");
            _functions.getHttpsCallable("customAuthToken")
                .call(payload)
                .addOnSuccessListener(result -> {
                    long elapsedMs = System.currentTimeMillis()-startTimeMs;
                    UnityLog.debug(String.format(Locale.ENGLISH, "function call successful in %d ms!", elapsedMs));
                    Runnable handlerRun = () -> {
                        UnityLog.debug("processing custom auth token result ...");
                        // replyTo comes from the copied request; without it there is nowhere to
                        // send the answer.
                        if(request.replyTo == null) {
                            UnityLog.error("reply messenger lost inside result processor, cannot respond with token");
                            return;
                        }
                        // A token key is checked before an error key, so if both are present the
                        // token wins.
                        Map<String, Object> resultMap = (Map<String, Object>)result.getData();
                        if(resultMap == null) {
                            UnityLog.error("no data returned from cloud function");
                            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName,"no data returned from cloud function"));
                        }
                        else if(resultMap.containsKey("token")) {
                            String token = (String)resultMap.get("token");
                            // A token key holding null or an empty string counts as a failure, not
                            // a success.
                            if(token != null && !token.isEmpty()) {
                                UnityLog.log("received custom token from server");
                                UnityLog.debug("token length: " + token.length());
                                sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.success(uid, packageName, token));
                            } else {
                                UnityLog.error("token is invalid or not present");
                                sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName,"token is invalid or not present"));
                            }
                        } else if(resultMap.containsKey("error")) {
                            UnityLog.error(String.format("cloud function failed: %s", resultMap.get("error")));
                            // The error value is cast to String and becomes the failure message.
                            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName,(String)resultMap.get("error")));
                        } else {
                            UnityLog.error("unknown failure");
                            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName,"unknown failure"));
                        }
                    };
                    if (_incomingMessageHandler != null) {
                        _incomingMessageHandler.post(handlerRun);
                    }
                }).addOnFailureListener(e -> {
                    // The message is built on the listener thread, then logged and sent from the
                    // handler thread.
                    String errorMsg = String.format(Locale.ENGLISH, "failed to generate auth token: %s", e.getMessage());
                    if (_incomingMessageHandler != null) {
                        _incomingMessageHandler.post(() -> {
                            UnityLog.error(errorMsg);
                            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, errorMsg));
                        });
                    }
                });
        } catch (Exception e) {
            UnityLog.error(String.format(Locale.ENGLISH, "couldn't call custom auth cloud function: %s", e.getMessage()));
            sendReply(request, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, e.getMessage()));
        }
    }

    /** The incoming message handler used to process incoming messages sent to this service. */
    public class IncomingMessageHandler extends Handler {
        public IncomingMessageHandler(Looper looper) { super(looper); }
        @Override public void handleMessage(@NonNull Message incoming) {
            // The looper recycles the incoming message after handleMessage returns, so a copy is
            // kept for respondWithToken's later asynchronous reply, which needs its replyTo and
            // arg1.
            final Message message = Message.obtain(incoming);
            switch(incoming.what) {
                case kMESSAGE_REQUEST_CUSTOM_TOKEN:
                    UnityLog.debug("received request for custom token");
                    respondWithToken(message);
                    break;
                case kMESSAGE_REQUEST_SIGN_OUT:
                    UnityLog.debug("received request to sign out");
                    respondWithSignOutResult(message);
                    break;
                default:
                    UnityLog.error(String.format(Locale.ENGLISH, "received unrecognized message %d", message.what));
                    // Unknown codes fall back to the default Handler behaviour.
                    super.handleMessage(message);
                    break;
            }
        }
    }
}
