// Stand-in for Firebase JobDispatcher's driver (see FirebaseJobDispatcher): only holds the context.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
