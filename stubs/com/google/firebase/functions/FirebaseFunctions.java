// Stand-in for Firebase Functions and the server behind it. Only "customAuthToken" exists: for a payload with a
// uid it answers a custom token naming that uid (which FirebaseAuth.signInWithCustomToken accepts), else an error.
package com.google.firebase.functions;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    private static final FirebaseFunctions _instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return _instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    public static class HttpsCallableReference {
        private final String _name;

        HttpsCallableReference(String name) {
            _name = name;
        }

        /**
         * This stub builds the answer locally, unlike Firebase, which sends the data over HTTPS to
         * a deployed function and answers from its result.
         */
        public Task<HttpsCallableResult> call(Object data) {
            if (!"customAuthToken".equals(_name)) {
                return Tasks.forException(new IllegalArgumentException("no function named " + _name));
            }
            Map<?, ?> payload = (Map<?, ?>) data;
            Map<String, Object> answer = new HashMap<>();
            Object uid = payload.get("uid");
            if (uid == null) {
                answer.put("error", "missing uid");
            } else {
                int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
                String name = Base64.encodeToString(uid.toString().getBytes(StandardCharsets.UTF_8), flags);
                answer.put("token", FirebaseAuth.TOKEN_PREFIX + name + "." + payload.get("sig"));
            }
            return Tasks.forResult(new HttpsCallableResult(answer));
        }
    }
}
