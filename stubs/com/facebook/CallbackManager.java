// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the app calls.
// No Facebook screen is opened here, so no activity result is for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
