package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * The administrator options screen. The NFC tag that opens it acts as the key, so start() asks
 * for no passcode.
 */
public class AdminOptionsActivity extends Activity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AdminOptionsActivity.class));
    }
}
