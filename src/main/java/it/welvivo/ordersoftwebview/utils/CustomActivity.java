/*
 * Base activity with shortcuts to start another activity by its class and to show a string
 * resource as a long toast.
 */
package it.welvivo.ordersoftwebview.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the app's activities.
 */
public class CustomActivity extends Activity {

    public void openActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    public void alert(int message) {
        Functions.alert(this, getString(message));
    }
}
