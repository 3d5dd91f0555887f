// Stand-in for Firebase Cloud Messaging's entry point. The real service cannot be reached, so the
// registration token is made here: random, fixed for the life of the process, 163 characters.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = random(16) + ":" + random(105);
        }
        return new Task<>(token, null);
    }

    // n random bytes as unpadded URL-safe Base64 (4 chars per 3 bytes, rounded up).
    private static String random(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
