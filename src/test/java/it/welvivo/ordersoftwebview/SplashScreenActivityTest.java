/*
 * Robolectric tests for SplashScreenActivity's permission gate. If the camera permission list is
 * already granted, the splash opens MainActivity and finishes. Otherwise it requests that list
 * with code 100. A denial that may still be explained shows a toast and asks again. A denial
 * without rationale shows the same toast and finishes without asking again. answer feeds a uniform
 * grant or denial back through the permission screen's result.
 */
package it.welvivo.ordersoftwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import it.welvivo.ordersoftwebview.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * A started MainActivity plus a finishing splash is the success outcome shared by two tests.
   */
  private void assertOpensMainActivity(SplashScreenActivity splash) {
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  /** answers the pending request as the system's permission screen does */
  private void answer(SplashScreenActivity splash, int grant) {
    String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
    // One result per requested permission, all set to the same grant value.
    int[] results = new int[permissions.length];
    Arrays.fill(results, grant);
    // The answer is delivered as the result of the intent the permission request started, so it
    // reaches the activity as a user's choice would.
    shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test
  public void withPermissionsGrantedOpensMainActivity() {
    // Granting beforehand means no request should be made at all.
    shadowOf(app).grantPermissions(Constants.NEEDED_PERMISSIONS_33plus);
    assertOpensMainActivity(Robolectric.setupActivity(SplashScreenActivity.class));
  }

  @Test
  public void withoutPermissionsAsksUntilAllAreGranted() throws Exception {
    SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
    PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    assertEquals(100, request.requestCode);
    // This list, not NEEDED_PERMISSIONS, is what gets requested in this test environment.
    assertArrayEquals(Constants.NEEDED_PERMISSIONS_33plus, request.requestedPermissions);
    // Both permission lists must be declared in the manifest, or the requests could not be
    // granted.
    List<String> declared = Arrays.asList(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    assertTrue(declared.containsAll(Arrays.asList(Constants.NEEDED_PERMISSIONS)));
    assertTrue(declared.containsAll(Arrays.asList(Constants.NEEDED_PERMISSIONS_33plus)));

    // Rationale allowed means the denial is not permanent, so the splash must ask again.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    answer(splash, PackageManager.PERMISSION_DENIED);
    assertEquals(app.getString(R.string.must_accept_permissions), ShadowToast.getTextOfLatestToast());
    // A new request object shows a second request was made.
    assertNotSame(request, shadowOf(splash).getLastRequestedPermission());
    assertFalse(splash.isFinishing());

    answer(splash, PackageManager.PERMISSION_GRANTED);
    assertOpensMainActivity(splash);
  }

  @Test
  public void deniedForeverShowsTheMessageAndClosesInsteadOfAskingAgain() {
    SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
    PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    answer(splash, PackageManager.PERMISSION_DENIED);
    assertEquals(app.getString(R.string.must_accept_permissions), ShadowToast.getTextOfLatestToast());
    // The same request object means no new request followed the permanent denial.
    assertSame(request, shadowOf(splash).getLastRequestedPermission());
    assertTrue(splash.isFinishing());
  }
}
