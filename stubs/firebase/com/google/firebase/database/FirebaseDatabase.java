// Stand-in for Firebase Realtime Database (a Google backend service whose client is not served
// here): keeps what it is given and sends nothing.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private boolean mPersistenceEnabled;
    private final Map<String, DatabaseReference> mReferences = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // No check here; Firebase throws when this follows any other use of the instance.
        mPersistenceEnabled = isEnabled;
    }

    public boolean isPersistenceEnabled() {
        return mPersistenceEnabled;
    }

    /** The reference to path; the same object for the same path. */
    public synchronized DatabaseReference getReference(String path) {
        DatabaseReference reference = mReferences.get(path);
        if (reference == null) {
            reference = new DatabaseReference();
            mReferences.put(path, reference);
        }
        return reference;
    }
}
