/*
 * Exercises the share service and its client connection under Robolectric. Each test signs a
 * Firebase user in or out through the customAuthToken function, binds the real BlingShareService
 * and sends requests through BlingShareServiceConnection. It then waits for the Result status to
 * leave 0. Result flattens its fields as status|uid|packageName|token|error, so one string
 * comparison checks a whole answer. Tokens, sign-out, closing and destroying the service, the
 * signed cloud-function payload and both parcelables are covered.
 */
package com.elnonia.library.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import com.elnonia.TestUnity;
import com.elnonia.library.util.BlingPreferences;
import com.elnonia.library.util.Security;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlingShareServiceTest {
    private static final String PACKAGE = "com.elnonia.bitcoinpop";
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Always signs out first, then for a non-null uid fetches a custom token and signs in with it.
     * getResult is read without idling, so the call's task must already be complete here, and the
     * sign-in itself is not awaited.
     */
    private static void signIn(String uid) throws Exception {
        FirebaseAuth.getInstance().signOut();
        if (uid != null) {
            var answer = FirebaseFunctions.getInstance().getHttpsCallable("customAuthToken").call(Map.of("uid", uid));
            FirebaseAuth.getInstance().signInWithCustomToken((String) ((Map<?, ?>) answer.getResult().getData()).get("token"));
        }
    }

    private BlingShareServiceConnection bind() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        BlingShareServiceConnection connection = new BlingShareServiceConnection();
        connection.bindService(activity, "com.elnonia.share", PACKAGE, BlingShareService.class.getName(), () -> { });
        // Binding completes on the main looper; if it never completes within about five seconds,
        // later requests get "no connected service".
        TestUnity.idleUntil(connection::isBoundToService);
        return connection;
    }

    /**
     * Status 0 means no answer yet; after the five-second bound it returns anyway, so a missing
     * answer surfaces as a failed assertion.
     */
    private static <T extends Result> T await(T result) throws InterruptedException {
        TestUnity.idleUntil(() -> result.status != 0);
        return result;
    }

    @Test
    public void tokenIsHandedOutForTheSignedInUser() throws Exception {
        Result unbound = new Result();
        new BlingShareServiceConnection().requestAuthToken(unbound);
        // With no bound service the request is answered at once, before returning, with empty uid,
        // package and token.
        assertEquals("2||||no connected service", unbound.toString());

        signIn("player-7");
        BlingShareServiceConnection connection = bind();
        Result result = new Result();
        // The request comes from a separate thread, so a connection may be used from a thread
        // other than the one that bound it.
        new Thread(() -> connection.requestAuthToken(result)).start();
        await(result);
        assertEquals(ICustomAuthTokenResult.STATUS_SUCCESS, result.status);
        assertEquals("player-7", result.uid);
        assertEquals(PACKAGE, result.packageName);
        assertFalse(result.token.isEmpty());
        connection.unbindService(activity);
    }

    @Test
    public void tokenFailsWithNobodySignedInAndFollowsALaterSignIn() throws Exception {
        signIn(null);
        Result result = new Result();
        BlingShareServiceConnection connection = bind();
        connection.requestAuthToken(result);
        // With nobody signed in the service still fills in its package name, but it gives no uid
        // or token.
        assertEquals("2||" + PACKAGE + "||no current user", await(result).toString());

        signIn("player-7");
        Result later = new Result();
        // The same connection serves a request after a later sign-in, so a failed answer does not
        // close it.
        connection.requestAuthToken(later);
        assertEquals("player-7", await(later).uid);
    }

    @Test
    public void closingTheConnectionAnswersThePendingRequests() throws Exception {
        signIn("player-7");
        BlingShareServiceConnection connection = bind();
        Result pending = new Result();
        connection.requestAuthToken(pending);
        // Unbinding answers the outstanding request right away with "service connection closed",
        // and later requests get "no connected service".
        connection.unbindService(activity);
        assertEquals("2||||service connection closed", pending.toString());
        Result after = new Result();
        connection.requestAuthToken(after);
        assertEquals("2||||no connected service", after.toString());
    }

    @Test
    public void aTokenArrivingAfterTheServiceIsDestroyedIsDropped() throws Exception {
        signIn("player-7");
        // The service is only created, never bound; respondWithToken gets a request whose reply
        // Messenger points at the main looper.
        ServiceController<BlingShareService> service = Robolectric.buildService(BlingShareService.class).create();
        Message request = Message.obtain(null, BlingShareService.kMESSAGE_REQUEST_CUSTOM_TOKEN);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        service.get().respondWithToken(request);
        // The service is destroyed before the looper runs, so the token comes back afterwards. The
        // test passes only if that late reply is dropped without throwing.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payloadIsSignedWithTheUidAsNonce() throws Exception {
        Map<String, String> payload = BlingShareService.createCloudFunctionPayload(RuntimeEnvironment.getApplication(), "player-7");
        Map<String, String> signed = new HashMap<>(payload);
        // The signature is taken out before comparing, since it is computed over the remaining
        // fields.
        String sig = signed.remove("sig");
        // currenttimeutc is taken from the payload itself because it changes on every call.
        assertEquals(Map.of("platform", "Android", "bundleid", PACKAGE, "version", "2.6.0", "uid", "player-7",
            "context", "share", "currenttimeutc", payload.get("currenttimeutc")), signed);
        // The signature must equal one computed over the other fields with the uid as nonce.
        assertEquals(Security.computeSignature(signed, "player-7"), sig);
    }

    @Test
    public void signOutTellsTheAccountKindAndClearsTheSharedSignIn() throws Exception {
        BlingPreferences preferences = BlingPreferences.create(RuntimeEnvironment.getApplication());
        // A plain uid gives sign-out status 1, a uid ending in _L gives 2, and no user gives 4.
        // The expected result echoes the uid and package with empty token and error.
        String[][] cases = { { "player-7", "1" }, { "player-8_L", "2" }, { null, "4" } };
        for (String[] c : cases) {
            signIn(c[0]);
            // Both shared sign-in keys are seeded each round. They are removed only when someone
            // was signed in and stay when nobody was.
            preferences.writeString(BlingPreferences.SHARED_SIGN_IN_LAST_UID, "player-7");
            preferences.writeString(BlingPreferences.SHARED_SIGN_IN_LAST_TS, "1700000000");
            BlingShareServiceConnection connection = bind();
            Result result = new Result();
            connection.signOut(result);
            assertEquals(c[1] + "|" + (c[0] == null ? "" : c[0]) + "|" + PACKAGE + "||", await(result).toString());
            assertEquals(c[0] != null, !preferences.hasKey(BlingPreferences.SHARED_SIGN_IN_LAST_UID));
            assertEquals(c[0] != null, !preferences.hasKey(BlingPreferences.SHARED_SIGN_IN_LAST_TS));
            assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
            connection.unbindService(activity);
        }
        Result unbound = new Result();
        // An unbound sign-out is answered at once with status 5 and "no connected service".
        new BlingShareServiceConnection().signOut(unbound);
        assertEquals("5||||no connected service", unbound.toString());
    }

    @Test
    public void parcelablesCarryEveryFieldThroughAParcel() {
        // Both parcelables are written into one parcel back to back and read in the same order
        // after rewinding to position 0; reading depends on that order.
        Parcel parcel = Parcel.obtain();
        new CustomAuthTokenParcelable(1, "u", "p", "t", "e").writeToParcel(parcel, 0);
        new SignOutResultParcelable(2, "u2", "p2", "e2").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Result token = new Result();
        CustomAuthTokenParcelable.CREATOR.createFromParcel(parcel).CopyInto(token);
        assertEquals("1|u|p|t|e", token.toString());
        Result signOut = new Result();
        SignOutResultParcelable.CREATOR.createFromParcel(parcel).CopyInto(signOut);
        // A sign-out result carries no token, so the token field keeps its empty default.
        assertEquals("2|u2|p2||e2", signOut.toString());
        parcel.recycle();
    }

    static class Result implements ICustomAuthTokenResult, ISignOutResult {
        volatile int status;
        String uid = "", packageName = "", token = "", error = "";

        @Override public void SetStatus(int status) { this.status = status; }
        @Override public void SetUid(String uid) { this.uid = uid; }
        @Override public void SetPackageName(String packageName) { this.packageName = packageName; }
        @Override public void SetCustomToken(String token) { this.token = token; }
        @Override public void SetError(String error) { this.error = error; }
        @Override public String toString() { return status + "|" + uid + "|" + packageName + "|" + token + "|" + error; }
    }
}
