/*
 * Robolectric tests that drive MainActivity through its WebView. They cover loading the start page
 * and restoring it after recreation, the chrome client's alert and prompt dialogs, and download
 * handling. They also cover the "AndroidDevice" JavaScript bridge, which starts the camera, file
 * chooser and code scanner and hands results back to the page. Each test starts from a newly
 * set-up activity. pageCall reads the last URL the WebView loaded, which is how the javascript:
 * calls sent back to the page are observed.
 */
package it.welvivo.ordersoftwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String START_PAGE = "https://shop.example/public/1001/indexmini.php";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private MainActivity.CameraBridgeInterface bridge;

  @Before
  public void openShop() {
    // FileProvider keeps its roots in a static map, but each test here has its own external files folder
    ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    // setup() takes the activity through create, start and resume, so the WebView is configured
    // and the start page is loaded.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Null if no interface is registered under that name; the first test asserts it is present.
    bridge = (MainActivity.CameraBridgeInterface) shadowOf(activity.wvMain).getJavascriptInterface("AndroidDevice");
  }

  private String pageCall() {
    return shadowOf(activity.wvMain).getLastLoadedUrl();
  }

  private WebChromeClient chrome() {
    return shadowOf(activity.wvMain).getWebChromeClient();
  }

  /**
   * A blank bitmap of the given size, encoded in the given format at quality 90, is used as a
   * camera photo or a picked file.
   */
  private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
    return out.toByteArray();
  }

  @Test
  public void loadsTheShopAndRestoresItAfterRotation() {
    assertNotNull(bridge);
    assertEquals(START_PAGE, pageCall());
    assertTrue(activity.wvMain.getSettings().getJavaScriptEnabled());
    assertTrue(activity.wvMain.getSettings().getDomStorageEnabled());
    // With nothing in the WebView history, back must leave the activity open.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());

    // A history entry gives the WebView state something to save.
    shadowOf(activity.wvMain).pushEntryToHistory(START_PAGE);
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).create(state);
    // When a saved bundle exists, create must not load the start page itself.
    assertNull(shadowOf(rotated.get().wvMain).getLastLoadedUrl());
    rotated.start().restoreInstanceState(state);
    // The URL comes back only from the restored state.
    assertEquals(START_PAGE, rotated.get().wvMain.getUrl());
  }

  @Test
  public void pageAlertShowsTheMessage() {
    // A no-op receiver lets confirm and cancel simply record the outcome for getResult.
    JsPromptResult result = new JsPromptResult(r -> { });
    assertTrue(chrome().onJsAlert(activity.wvMain, START_PAGE, "Ordine inviato", result));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
    assertEquals("Ordine inviato", shadowOf(dialog).getMessage());
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    assertTrue(result.getResult());
  }

  @Test
  public void pagePromptReturnsWhatWasTypedOrCancels() {
    JsPromptResult typed = new JsPromptResult(r -> { });
    chrome().onJsPrompt(activity.wvMain, START_PAGE, "Quantità?", "1", typed);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Quantità?", ((TextView) dialog.findViewById(R.id.prompt_message_text)).getText().toString());
    EditText field = dialog.findViewById(R.id.prompt_input_field);
    assertEquals("1", field.getText().toString());
    field.setText("3");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the click work posted to the main looper before the result is read.
    ShadowLooper.idleMainLooper();
    assertTrue(typed.getResult());
    assertEquals("3", typed.getStringResult());

    JsPromptResult cancelled = new JsPromptResult(r -> { });
    chrome().onJsPrompt(activity.wvMain, START_PAGE, "Quantità?", "1", cancelled);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The negative button cancels, so the page's prompt gets no value.
    assertFalse(cancelled.getResult());
  }

  @Test
  public void downloadOpensInAViewerOrGoesToTheDownloadManager() {
    DownloadListener download = shadowOf(activity.wvMain).getDownloadListener();
    String url = "https://shop.example/public/1001/ordine.pdf";
    // By default Robolectric lets startActivity succeed even when nothing resolves, so the viewer
    // intent is recorded.
    download.onDownloadStart(url, "ua", "attachment; filename=ordine.pdf", "application/pdf", 10);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(url), view.getData());
    assertEquals("application/pdf", view.getType());

    // Now startActivity throws when no activity handles the intent, which sends the download to
    // the DownloadManager path.
    shadowOf(activity.getApplication()).checkActivities(true);
    download.onDownloadStart(url, "ua", "attachment; filename=ordine.pdf", "application/pdf", 10);
    assertEquals("Scaricando file...", ShadowToast.getTextOfLatestToast());
    ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    assertEquals(1, manager.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
    assertEquals(Uri.parse(url), request.getUri());
    // The title is taken from the filename in the Content-Disposition header.
    assertEquals("ordine.pdf", request.getTitle().toString());
  }

  @Test
  public void cameraPhotoIsScaledStoredAndSent() throws Exception {
    bridge.aggiungiFileBSCamera();
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The photo is written to a FileProvider Uri of the app's own authority.
    assertEquals("it.welvivo.ordersoftwebview.images", output.getAuthority());

    // Plays the camera: writes a 2400x1200 JPEG to the output Uri.
    try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
      photo.write(image(2400, 1200, Bitmap.CompressFormat.JPEG));
    }
    // the system drops the activity while the camera is in front, then brings it back with the photo
    Bundle state = new Bundle();
    // The old activity is destroyed, so the photo's file must be recovered from the saved bundle
    // by the new one.
    controller.pause().stop().saveInstanceState(state).destroy();
    activity = Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state).get();
    // Data is null, as from a camera given EXTRA_OUTPUT.
    shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);

    // The file is found in the external files folder under the Uri's last path segment.
    File stored = new File(activity.getExternalFilesDir(null), output.getLastPathSegment());
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(stored.getPath(), bounds);
    // 2400x1200 must come out as 1000x500, keeping the 2:1 ratio.
    assertEquals(1000, bounds.outWidth);
    assertEquals(500, bounds.outHeight);
    // The page call carries the stored file's Base64 and name, each in single quotes.
    assertEquals("javascript:datiUploadFileBS('" + Base64.encodeToString(Files.readAllBytes(stored.toPath()), Base64.DEFAULT)
        + "', '" + stored.getName() + "')", pageCall());
  }

  /** hands back a file picked in the "Seleziona file" chooser, as a content:// Uri */
  private void pick(String name, byte[] content) throws Exception {
    bridge.aggiungiFileBSDocument();
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("Seleziona file", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
    File picked = new File(activity.getExternalFilesDir(null), name);
    try (OutputStream out = new FileOutputStream(picked)) {
      out.write(content);
    }
    // A content Uri from the app's FileProvider makes the activity read through the
    // ContentResolver, as with a real picker. This is why the FileProvider cache is reset before
    // each test.
    Uri uri = FileProvider.getUriForFile(activity, "it.welvivo.ordersoftwebview.images", picked);
    // receiveResult matches the result to the chooser intent started above.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void pickedDocumentIsSentAsItIs() throws Exception {
    // These bytes are not an image, so they must reach the page exactly as written.
    byte[] pdf = "%PDF-1.4 ordine".getBytes(StandardCharsets.UTF_8);
    pick("ordine.pdf", pdf);
    assertEquals("javascript:datiUploadFileBS('" + Base64.encodeToString(pdf, Base64.DEFAULT) + "', 'ordine.pdf')", pageCall());
  }

  @Test
  public void pickedImageIsSentAsJpeg() throws Exception {
    // A PNG input checks that picked images are re-encoded.
    pick("foto.png", image(40, 30, Bitmap.CompressFormat.PNG));
    String call = pageCall();
    assertTrue(call.endsWith("', 'foto.png')"));
    // Extracts the Base64 between the call prefix and the quote-comma-quote separator.
    byte[] sent = Base64.decode(call.substring("javascript:datiUploadFileBS('".length(), call.indexOf("', '")), Base64.DEFAULT);
    // These two bytes are the JPEG start marker.
    assertEquals((byte) 0xFF, sent[0]);
    assertEquals((byte) 0xD8, sent[1]);
  }

  @Test
  public void scannedCodeReachesThePageQuoted() {
    bridge.scanCodeBS();
    ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
    assertEquals("Scansione codice", scan.intent.getStringExtra("PROMPT_MESSAGE"));
    assertTrue(scan.intent.getBooleanExtra("BEEP_ENABLED", false));

    // The value contains a double quote and a backslash, to test escaping.
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A\"1\\2"));
    // Both characters are backslash-escaped and the value is wrapped in double quotes, so A"1\2
    // becomes "A\"1\\2".
    assertEquals("javascript:datiQRCodeBS(\"A\\\"1\\\\2\")", pageCall());
  }

  @Test
  public void savedLoginIsKeptInThePrivatePreferences() {
    // The values must land under keys userSaved and passwordSaved in the "systemPrefs" file opened
    // in private mode.
    bridge.saveUserPasswordToAndroid("mario", "segreta");
    assertEquals("mario", activity.getSharedPreferences("systemPrefs", Context.MODE_PRIVATE).getString("userSaved", null));
    assertEquals("segreta", activity.getSharedPreferences("systemPrefs", Context.MODE_PRIVATE).getString("passwordSaved", null));
  }
}
