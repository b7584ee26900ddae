// Stand-in for Firebase Authentication: a Google credential signs its user in locally; sign-out forgets it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any non-null token succeeds with no server check, and the token itself becomes the uid.
     */
    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null)
            return Tasks.forException(new IllegalArgumentException("no id token"));
        currentUser = new FirebaseUser(credential.idToken);
        return Tasks.forResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
