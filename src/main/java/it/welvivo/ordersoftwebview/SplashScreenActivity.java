/*
 * Checks the runtime permissions the app needs at launch and opens MainActivity only once all are
 * granted. The permission list depends on the SDK level. When some are missing it requests them
 * with code 100, and the result handler either moves on, shows an alert and asks again, or closes
 * the screen when a denial is permanent.
 */
package it.welvivo.ordersoftwebview;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import it.welvivo.ordersoftwebview.utils.Constants;
import it.welvivo.ordersoftwebview.utils.CustomActivity;
import it.welvivo.ordersoftwebview.utils.Functions;

public class SplashScreenActivity extends CustomActivity {
  @Override
  protected void onCreate(Bundle saveInstanceState) {
    super.onCreate(saveInstanceState);
    setContentView(R.layout.activity_splash_screen);

    if (hasAllPermissions()) {
      openActivity(MainActivity.class);
      finish();
    } else {
      // se non sono disponibili i permessi indispensabili per il lavoro dell'applicazione richiedere il loro uso
      ActivityCompat.requestPermissions(this, getPermisionsForCurrentVersion(), 100);
    }
  }

  private boolean hasAllPermissions() {
    return hasAllPermissions(getPermisionsForCurrentVersion());
  }

  /**
   * Returns false at the first permission not granted; an empty list returns true.
   */
  private boolean hasAllPermissions(String[] permissions) {
    for (String permission : permissions)
      if (!Functions.hasPermission(this, permission))
        return false;
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // richiesta interrotta (risultati vuoti): si attende il suo vero esito
    if (grantResults.length == 0)
      return;
    if(checkRequestPermissionsResult(grantResults)) {
      openActivity(MainActivity.class);
      finish();
    } else {
      alert(R.string.must_accept_permissions);
      // A denied permission for which no rationale should be shown is one the user blocked for
      // good.
      for (int i = 0; i < permissions.length; i++)
        if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
          // negato per sempre: il sistema rifiuterebbe subito ogni nuova richiesta
          finish();
          return;
        }
      // Asking again repeats until the user grants everything or blocks a permission for good.
      ActivityCompat.requestPermissions(this, getPermisionsForCurrentVersion(), 100);
    }
  }

  private String[] getPermisionsForCurrentVersion() {
    // TIRAMISU is API level 33, which uses its own permission list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return Constants.NEEDED_PERMISSIONS_33plus;
    } else {
      return Constants.NEEDED_PERMISSIONS;
    }
  }

  /**
   * True only if no entry is denied; the empty result case never reaches here because of the early
   * return above.
   */
  private Boolean checkRequestPermissionsResult(int[] grantResults) {
    for (int grantResult : grantResults)
      if (grantResult == PackageManager.PERMISSION_DENIED)
        return false;
    return true;
  }
}
