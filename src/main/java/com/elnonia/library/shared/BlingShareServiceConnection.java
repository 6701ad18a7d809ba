/*
 * Client side of the share service: it binds to a service in another app by explicit package and
 * class name, sends token and sign-out requests as Messenger messages, and delivers the answers to
 * callbacks. Each request gets a number from a shared counter, stored in arg1 and used as the key
 * in a pending map; ResponseHandler, on its own background thread, removes the entry when the
 * matching reply arrives and copies the parcel into the callback. The reply thread is created on
 * the first request. Disconnecting or unbinding tears that thread down and fails every callback
 * still pending.
 */
package com.elnonia.library.shared;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elnonia.library.util.ICallback;
import com.elnonia.library.util.UnityLog;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The BlingShareServiceConnection provides a way to connect to the Bling Share Service running in another App.
 * It also handles all the lifecycle messaging needed to request a custom auth token from the service and then deserialize
 * and process that response, notifying any callers when that operation is complete.
 */
public class BlingShareServiceConnection implements ServiceConnection {
    /**
     * Static, so numbers are unique across every connection in the process; it starts at 1000 and
     * each request takes the next value, so a token request gets 1000 and a following sign-out
     * gets 1001.
     */
    private static final AtomicInteger MessageId = new AtomicInteger(1000);
    /**
     * Null until the first request; getResponseMessenger creates it with its thread and handler,
     * and disposeResponseMessenger clears all three.
     */
    private Messenger _responseMessenger;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; isBoundToService reads only
     * this field.
     */
    private Messenger _blingService;
    private HandlerThread _handlerThread;
    private ResponseHandler _responseHandler;

    /**
     * Keyed by sequence number; concurrent maps are used because entries are added on the
     * requesting thread and removed on the response thread.
     */
    private final ConcurrentHashMap<Integer, ICustomAuthTokenResult> _pendingAuthTokens = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ISignOutResult> _pendingSignOuts = new ConcurrentHashMap<>();

    /**
     * Called once the binder arrives in onServiceConnected, not when bindService returns.
     */
    private ICallback _connectionEstablished;

    /**
     * Recorded on every bind attempt and reset to empty on unbind.
     */
    private String _targetPackageName = "";
    private String _targetServiceName = "";

    /**
     * Synchronized with getResponseMessenger, so a request cannot build a new reply thread while
     * this one is being torn down.
     */
    private synchronized void disposeResponseMessenger() {
        if(_responseHandler != null) {
            // Queued replies that were not yet handled are discarded here; their callbacks are
            // failed below instead.
            _responseHandler.removeCallbacksAndMessages(null);
            _responseHandler = null;
        }
        if(_handlerThread != null) {
            _handlerThread.quitSafely();
            _handlerThread = null;
        }
        _responseMessenger = null;
        // no answer can arrive any more, so the callers still waiting are told now
        _pendingAuthTokens.values().forEach(callback -> { callback.SetError("service connection closed"); callback.SetStatus(ICustomAuthTokenResult.STATUS_FAILURE); });
        _pendingAuthTokens.clear();
        _pendingSignOuts.values().forEach(callback -> { callback.SetError("service connection closed"); callback.SetStatus(ISignOutResult.STATUS_FAILURE); });
        _pendingSignOuts.clear();
    }

    /**
     * Builds one reply thread and reuses it for all requests until disposal; after disposal the
     * next request builds a fresh one.
     */
    private synchronized Messenger getResponseMessenger() {
        if (_responseMessenger != null) {
            return _responseMessenger;
        }
        _handlerThread = new HandlerThread("BlingShareServiceConnectionThread");
        _handlerThread.start();
        // getLooper only returns a looper after start has been called.
        _responseHandler = new ResponseHandler(_handlerThread.getLooper());
        _responseMessenger = new Messenger(_responseHandler);
        return _responseMessenger;
    }

    /**
     * Binds to the share service running in the named App.
     * @param activity The activity which contains the running code
     * @param serviceAction The intent action used to bind the service
     * @param targetPackageName Target App package name or bundle id
     * @param targetServiceName Target service name
     * @param connectionEstablishedCallback Callback to call when we are connected to the service
     * @return True if binding to the service
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean bindService(final Activity activity, final String serviceAction, final String targetPackageName, final String targetServiceName, ICallback connectionEstablishedCallback) {
        _targetPackageName = targetPackageName;
        _targetServiceName = targetServiceName;
        UnityLog.debug("binding service");
        long bindServiceStartNs = System.nanoTime();
        boolean result = false;
        try {
            if(activity == null) {
                UnityLog.error("caller has no activity. Don't try to bind services within services. You should bind FROM a foreground activity to a background service");
            } else {
                _connectionEstablished = connectionEstablishedCallback;
                // The binding uses the application context so it is not tied to the activity;
                // unbindService therefore unbinds through the application context too.
                Context context = activity.getApplicationContext();
                final Intent intent = new Intent(serviceAction);
                // The explicit package and class make the intent target one component in the other
                // app; the action is set as well.
                intent.setClassName(_targetPackageName, _targetServiceName);
                // BIND_AUTO_CREATE creates the remote service if needed; true only means the bind
                // was accepted, and the connection arrives later via onServiceConnected.
                result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        } catch(Exception e) {
            UnityLog.error("failed to bind to " + targetServiceName + " in " + targetPackageName);
            // After a bind error, any reply thread is cleared and pending callbacks are failed.
            disposeResponseMessenger();
        }
        finally {
            long bindServiceEndNs = System.nanoTime();
            // Nanoseconds become whole milliseconds by truncating division, so 1,999,999 ns is
            // logged as 1 ms.
            long bindServiceTotalMs = (bindServiceEndNs - bindServiceStartNs)/1000000;
            UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareServiceConnection.bindService total time: %d ms ", bindServiceTotalMs));
        }
        return result;
    }

    public boolean isBoundToService() {
        return _blingService != null;
    }

    /*
     ******************************************************************************************************************************************************************
     * ServiceConnection overrides.
     */

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        UnityLog.debug("onServiceConnected: " + className);
        // Wrapping the binder gives the Messenger used to send every request.
        _blingService = new Messenger(service);
        if (_connectionEstablished != null) {
            _connectionEstablished.Call();
        } else {
            UnityLog.error("no callback set for service connected");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        UnityLog.debug("onServiceDisconnected: " + className);
        // Clearing the service first makes new requests fail with no connected service; then the
        // waiting callbacks are failed.
        _blingService = null;
        disposeResponseMessenger();
    }

    /**
     * Unbinds the service.
     * @param serviceStartCallingContext The activity whose application context was used to bind the service
     * @see #bindService(Activity, String, String, String, ICallback)
     */
    public void unbindService(final Activity serviceStartCallingContext) {
        // Unbinds only when a context is given and a connection exists; the state below is cleared
        // either way.
        if (serviceStartCallingContext != null && isBoundToService()) {
            UnityLog.debug("unbinding service");
            serviceStartCallingContext.getApplicationContext().unbindService(this);
        }
        _blingService = null;
        _targetPackageName = "";
        _targetServiceName = "";
        disposeResponseMessenger();
    }

    /**
     * Sends a custom auth token request to the bound service. The callback is notified when the response arrives,
     * or immediately if the request could not be sent.
     */
    @SuppressWarnings("unused")
    public void requestAuthToken(final ICustomAuthTokenResult callback) {
        UnityLog.debug("requesting auth token from service ...");
        // The request proceeds after this check whatever thread it runs on.
        UnityLog.logErrorOnUiThread("requestAuthToken should not be called on the main thread");

        // A null callback ends the call with only a log entry, since there is nothing to notify.
        if (callback == null) {
            UnityLog.error("no callback provided for requestAuthToken");
            return;
        }
        // Failure is reported through the callback, not a return value.
        if (!isBoundToService()) {
            callback.SetError("no connected service");
            callback.SetStatus(ICustomAuthTokenResult.STATUS_FAILURE);
            return;
        }

        // The number is taken before the try so the catch blocks can remove the pending entry.
        final int sequenceNumber = MessageId.getAndIncrement();
        long requestTokenStartNs = System.nanoTime();
        try {
            Message mesg = Message.obtain(null, BlingShareService.kMESSAGE_REQUEST_CUSTOM_TOKEN);
            // replyTo tells the service where to send the answer; getting it may start the reply
            // thread.
            mesg.replyTo = getResponseMessenger();
            mesg.arg1 = sequenceNumber;
            // Registered before sending so a fast reply always finds its entry; on failure it is
            // removed again below.
            _pendingAuthTokens.put(sequenceNumber, callback);
            _blingService.send(mesg);
        }
        catch(RemoteException remoteException) {
            String errorMsg = String.format(Locale.ENGLISH, "failed to send request message: %s", remoteException.getMessage());
            callback.SetError(errorMsg);
            callback.SetStatus(ICustomAuthTokenResult.STATUS_FAILURE);
            _pendingAuthTokens.remove(sequenceNumber);
        }
        catch(Exception unhandledException) {
            callback.SetError(String.format(Locale.ENGLISH, "unexpected error sending auth token message: %s", unhandledException.getMessage()));
            callback.SetStatus(ICustomAuthTokenResult.STATUS_FAILURE);
            _pendingAuthTokens.remove(sequenceNumber);
        }
        finally {
            long requestTokenEndNs = System.nanoTime();
            long requestTokenTotalMs = (requestTokenEndNs - requestTokenStartNs)/1000000;
            UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareServiceConnection.requestAuthToken total time: %d ms ", requestTokenTotalMs));
        }
    }

    @SuppressWarnings("unused")
    public void signOut(final ISignOutResult callback) {
        UnityLog.debug("requesting sign out from service ...");
        UnityLog.logErrorOnUiThread("signOut should not be called on the main thread");

        if (callback == null) {
            UnityLog.error("no callback provided for signOut");
            return;
        }
        if (!isBoundToService()) {
            callback.SetError("no connected service");
            callback.SetStatus(ISignOutResult.STATUS_FAILURE);
            return;
        }

        // Same counter as token requests, so a number never appears in both pending maps.
        final int sequenceNumber = MessageId.getAndIncrement();
        long signOutStartNs = System.nanoTime();
        try {
            Message mesg = Message.obtain(null, BlingShareService.kMESSAGE_REQUEST_SIGN_OUT);
            mesg.replyTo = getResponseMessenger();
            mesg.arg1 = sequenceNumber;
            // Same put-before-send order as requestAuthToken, for the same reason.
            _pendingSignOuts.put(sequenceNumber, callback);
            _blingService.send(mesg);
        }
        catch(RemoteException remoteException) {
            String errorMsg = String.format(Locale.ENGLISH, "failed to send request message: %s", remoteException.getMessage());
            callback.SetError(errorMsg);
            callback.SetStatus(ISignOutResult.STATUS_FAILURE);
            _pendingSignOuts.remove(sequenceNumber);
        }
        catch(Exception unhandledException) {
            callback.SetError(String.format(Locale.ENGLISH, "unexpected error sending sign out message: %s", unhandledException.getMessage()));
            callback.SetStatus(ISignOutResult.STATUS_FAILURE);
            _pendingSignOuts.remove(sequenceNumber);
        }
        finally {
            long signOutEndNs = System.nanoTime();
            long signOutTotalMs = (signOutEndNs - signOutStartNs)/1000000;
            UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareServiceConnection.signOut total time: %d ms ", signOutTotalMs));
        }
    }

    /*
     ******************************************************************************************************************************************************************
     * Response handling.
     */

    /** A message handler used to respond to bling requests */
    public class ResponseHandler extends Handler {
        // message.what = response code, message.arg1 = message id

        public ResponseHandler(Looper looper) { super(looper); }
        /**
         * Runs on the connection's reply thread. For each known response code it claims the
         * pending callback by arg1, reads the parcel stored under response and copies it into the
         * callback; a missing or undecodable parcel fails the callback instead, and a reply with
         * no pending entry, such as one arriving after disposal, is only logged.
         */
        @Override
        public void handleMessage(final Message responseMessage) {
            UnityLog.debug("received a response!");
            UnityLog.logErrorOnUiThread("ResponseHandler.handleMessage should not be called on the main thread");
            Bundle messageBundle;
            switch (responseMessage.what) {
                case BlingShareService.kMESSAGE_RESPONSE_CUSTOM_TOKEN:
                    // Replies with unknown numbers are ignored, for example after their callback
                    // was already failed on disconnect.
                    if(!_pendingAuthTokens.containsKey(responseMessage.arg1)) {
                        UnityLog.warn(String.format(Locale.ENGLISH, "received response for custom token for %d, but it is not pending", responseMessage.arg1));
                        break;
                    }
                    // remove can still return null if another thread took the entry after the
                    // check above.
                    ICustomAuthTokenResult callback = _pendingAuthTokens.remove(responseMessage.arg1);
                    if(callback == null) {
                        UnityLog.error(String.format(Locale.ENGLISH, "callback for message id %d is null", responseMessage.arg1));
                        break;
                    }
                    messageBundle = responseMessage.getData();
                    // The parcel class must be resolved with this app's class loader, or
                    // getParcelable cannot rebuild it.
                    messageBundle.setClassLoader(CustomAuthTokenParcelable.class.getClassLoader());
                    if (!messageBundle.containsKey("response")) {
                        UnityLog.error(String.format(Locale.ENGLISH, "received %d, but it does not contain expected response", responseMessage.what));
                        callback.SetError("response is unexpected");
                        callback.SetStatus(ICustomAuthTokenResult.STATUS_FAILURE);
                        break;
                    }
                    CustomAuthTokenParcelable tokenResponse = messageBundle.getParcelable("response");
                    if (tokenResponse == null) {
                        UnityLog.error(String.format(Locale.ENGLISH, "failed to deserialize parcel response for %d", responseMessage.what));
                        callback.SetError("couldn't deserialize parcel response");
                        callback.SetStatus(ICustomAuthTokenResult.STATUS_FAILURE);
                    } else {
                        UnityLog.debug(String.format(Locale.ENGLISH, "received response! code %d, source %s, error %s",
                            tokenResponse.getStatus(), tokenResponse.getPackageName(), tokenResponse.getError()));
                        // The decoded result is copied into the callback, which completes the
                        // request.
                        tokenResponse.CopyInto(callback);
                    }
                    break;
                case BlingShareService.kMESSAGE_RESPONSE_SIGN_OUT:
                    if(!_pendingSignOuts.containsKey(responseMessage.arg1)) {
                        UnityLog.warn(String.format(Locale.ENGLISH, "received response for sign out for %d, but it is not pending", responseMessage.arg1));
                        break;
                    }
                    ISignOutResult signOutCallback = _pendingSignOuts.remove(responseMessage.arg1);
                    if(signOutCallback == null) {
                        UnityLog.error(String.format(Locale.ENGLISH, "callback for message id %d is null", responseMessage.arg1));
                        break;
                    }
                    messageBundle = responseMessage.getData();
                    // Same class-loader step as above, for the sign-out parcel.
                    messageBundle.setClassLoader(SignOutResultParcelable.class.getClassLoader());
                    if (!messageBundle.containsKey("response")) {
                        UnityLog.error(String.format(Locale.ENGLISH, "received %d, but it does not contain expected response", responseMessage.what));
                        signOutCallback.SetError("response is unexpected");
                        signOutCallback.SetStatus(ISignOutResult.STATUS_FAILURE);
                        break;
                    }
                    SignOutResultParcelable signOutResponse = messageBundle.getParcelable("response");
                    if (signOutResponse == null) {
                        UnityLog.error(String.format(Locale.ENGLISH, "failed to deserialize parcel response for %d", responseMessage.what));
                        signOutCallback.SetError("couldn't deserialize parcel response");
                        signOutCallback.SetStatus(ISignOutResult.STATUS_FAILURE);
                    } else {
                        UnityLog.debug(String.format(Locale.ENGLISH, "received response! code %d, uid %s, package %s, error %s",
                                signOutResponse.getStatus(), signOutResponse.getUid(), signOutResponse.getPackageName(), signOutResponse.getError()));
                        signOutResponse.CopyInto(signOutCallback);
                    }
                    break;
                default:
                    // Unrecognized codes are logged and dropped.
                    UnityLog.error(String.format(Locale.ENGLISH, "unrecognized message: %d", responseMessage.what));
            }
        }
    }
}
