// Stand-in for Firebase Realtime Database's DatabaseReference (a Google backend service whose
// client is not served here): keeps what it is given and sends nothing.
package com.google.firebase.database;

public class DatabaseReference {

    private boolean mKeepSynced;

    public void keepSynced(boolean keepSynced) {
        mKeepSynced = keepSynced;
    }

    public boolean isKeptSynced() {
        return mKeepSynced;
    }
}
