/*
 * Hosts the shop's web front end in a WebView and lets the page use device features. The page
 * calls CameraBridgeInterface, registered as AndroidDevice, to start the camera, a file chooser or
 * a barcode scan. Each result comes back in onActivityResult, which encodes it and passes it to
 * the page by running a JavaScript function through loadUrl. The field path carries the photo
 * location from captureImage to onActivityResult and is kept across recreation by the
 * instance-state methods. JavaScript alerts and prompts are shown as native dialogs.
 */
package it.welvivo.ordersoftwebview;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.welvivo.ordersoftwebview.utils.CustomActivity;
import it.welvivo.ordersoftwebview.utils.Functions;
import it.welvivo.ordersoftwebview.utils.SPHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends CustomActivity {
  private static final String HOST = "https://shop.example";
  private static final String SUBFOLDER = "/public/1001";
  private static final String START_PAGE = HOST + SUBFOLDER + "/indexmini.php";
  private static final String WWW_ROOT = HOST + SUBFOLDER;

  protected WebView wvMain;
  String path;
  File file;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    wvMain = findViewById(R.id.wvMain);

    wvMain.getSettings().setJavaScriptEnabled(true);
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs to
    // an external browser.
    wvMain.setWebViewClient(new WebViewClient());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      wvMain.getSettings().setDomStorageEnabled(true);
    }
    wvMain.setWebChromeClient(new WebChromeClient() {
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext()).setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        }).create().show();
        // The alert is confirmed at once, so the page's script carries on without waiting for the
        // dialog; the OK button only closes it.
        result.confirm();
        return true;
      }

      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        final View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.javascript_prompt_dialog, null);
        ((TextView) dialogView.findViewById(R.id.prompt_message_text)).setText(message);
        ((EditText) dialogView.findViewById(R.id.prompt_input_field)).setText(defaultValue);
        // The prompt gets an answer whichever way the dialog closes: OK confirms with the typed
        // text, while Cancel and backing out both cancel, so the page's prompt() call is never
        // left hanging.
        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            result.confirm(((EditText) dialogView.findViewById(R.id.prompt_input_field)).getText().toString());
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            result.cancel();
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            result.cancel();
          }
        }).show();
        return true;
      }
    });
    wvMain.setDownloadListener((uri, userAgent, contentDisposition, mimetype, contentLength) -> {
      Uri source = Uri.parse(uri);
      // The URL is first offered to any app that can view this MIME type; DownloadManager is only
      // used when no such app exists.
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(source, mimetype);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // Keeps the text after the last '=' as the download title, e.g. "attachment;
        // filename=report.pdf" becomes "report.pdf".
        contentDisposition = contentDisposition.substring(contentDisposition.lastIndexOf('=') + 1);
        Functions.alert(this, "Scaricando file...");

        DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setTitle(contentDisposition);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadmanager.enqueue(request);
      }
    });

    // Each @JavascriptInterface method of the bridge becomes callable from page scripts as
    // AndroidDevice.methodName().
    wvMain.addJavascriptInterface(new CameraBridgeInterface(), "AndroidDevice");
    // The start page is loaded only on a fresh start; on recreation, onRestoreInstanceState brings
    // back the WebView's previous state instead.
    if (savedInstanceState == null) {
      wvMain.loadUrl(START_PAGE);
    }
  }

  /**
   * apre la camera per la scanzione di un codice
   */
  private void openScanCode() {
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setPrompt("Scansione codice");
    integrator.setBeepEnabled(true);
    integrator.initiateScan();
  }

  /**
   * funziona in automatico per l'inoltro della risposta
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is the camera shot started by captureImage; path must still hold the photo
    // location, which is why it is saved in onSaveInstanceState.
    if (requestCode == 0 && resultCode == RESULT_OK) {
      int photoMaxWidth = SPHelper.getValue(this, SPHelper.PHOTO_MAX_WIDTH, SPHelper.DEFAULT_PHOTO_WIDTH);
      // Height is three quarters of the width, e.g. a maximum width of 1600 gives a maximum height
      // of 1200.
      int photoMaxHeight = (int) Math.round(photoMaxWidth * 0.75);
      int photoQuality = SPHelper.getValue(this, SPHelper.PHOTO_QUALITY, SPHelper.DEFAULT_PHOTO_QUALITY);
      file = new File(path);
      Bitmap bitmap = Functions.decodeSampledBitmapFromFile(file.getAbsolutePath(), photoMaxWidth, photoMaxHeight, photoQuality);
      Functions.storeImage(this, bitmap, path);
      String imageBase64 = Functions.convertToImageBase64Binary(bitmap);

      // onActivityResult runs on the main thread, so runOnUiThread runs the lambda at once and
      // file.getName() is read before the field is cleared below.
      runOnUiThread(() -> {
        // Calls the page's datiUploadFileBS(base64, fileName), with both values placed inside
        // single-quoted JavaScript strings.
        wvMain.loadUrl("javascript:datiUploadFileBS('" + imageBase64 + "', '" + file.getName() + "')");
      });
      file = null;
    } else if (requestCode == 3133 && resultCode == RESULT_OK) {
      try {
        String fileEncodedBase64;
        // il file scelto arriva come content:// Uri: lo si copia col suo nome nella cache dell'app
        Cursor cursor = getContentResolver().query(data.getData(), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        cursor.moveToFirst();
        file = new File(getCacheDir(), cursor.getString(0));
        cursor.close();
        // The copy is needed because the content Uri cannot be read as a path; the cached file is
        // then read by name and by path below.
        Functions.copy(getContentResolver().openInputStream(data.getData()), new FileOutputStream(file));

        // The match uses contains, not endsWith, on the name. Images are re-encoded as JPEG at
        // quality 75, while the name sent to the page keeps its original extension, e.g.
        // "photo.png".
        if (file.getName().contains(".jpg") || file.getName().contains(".jpeg") || file.getName().contains(".png") || file.getName().contains(".gif")) {
          Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
          byte[] imageInByte = baos.toByteArray();
          fileEncodedBase64 = Base64.encodeToString(imageInByte, Base64.DEFAULT);
        } else {
          fileEncodedBase64 = Functions.convertToFileBase64Binary(file);
        }

        runOnUiThread(() -> {
          wvMain.loadUrl("javascript:datiUploadFileBS('" + fileEncodedBase64 + "', '" + file.getName() + "')");
        });
        file = null;
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure in query, copy, decode or encoding ends here, and only an error dialog with
        // the exception text is shown.
        Functions.createDialog(this, R.drawable.app_logo, "Errore", "Errore caricamento file: " + e.toString(), "OK");
      }
    } else if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
      // The scan is started by IntentIntegrator and returns under its own request code, not under
      // 0 or 3133.
      IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
      // il contenuto scansionato viene passato come stringa JS con escape
      runOnUiThread(() -> {
        wvMain.loadUrl("javascript:datiQRCodeBS(" + JSONObject.quote(result.getContents()) + ")");
      });
    }
  }

  /**
   * apre la camera per la scanzione di un foto
   */
  private void captureImage() {
    // verificare se la versione utilizzata consente la memorizzazione pubblica
    Intent intent;

    // versione android 5 o superiori: file nella cartella dell'app condiviso tramite FileProvider
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The current time in milliseconds names the file, giving for example "<millis>.jpg" in the
      // app's external files directory.
      String fileName = String.valueOf(System.currentTimeMillis());
      path = getExternalFilesDir(null).getAbsolutePath() + File.separator + fileName + ".jpg";
      file = new File(path);
      if (!file.getParentFile().exists()) {
        file.getParentFile().mkdirs();
      }
      // getUriForFile resolves the authority packageName + ".images", and the file's directory has
      // to be one that provider exposes, or the call throws.
      Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".images", file);
      intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      // The grant lets the camera app access the FileProvider Uri it must write the picture to.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivityForResult(intent, 0);
    }
    // versione android inferiori alla 5: file nella memoria esterna pubblica
    else  {
      try {
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        path = Environment.getExternalStorageDirectory() + File.separator + "ordersoft_app" + File.separator + "images" + File.separator + "ordersoft_app_img_" + System.currentTimeMillis() + ".jpg";
        // This local variable shadows the field, so the field stays unchanged on this branch;
        // onActivityResult rebuilds the File from path.
        File file = new File(path);
        if (!file.getParentFile().exists())
          file.getParentFile().mkdirs();
        Uri outputFileUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, 0);
      } catch (Exception e) {
        Functions.createDialog(this, R.drawable.app_logo, "Errore", "Errore scatto foto: " + e.toString(), "OK");
      }
    }
  }

  /**
   * apertura del file system Android
   */
  private void openInternalStorage() {
    Intent intent  = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    // The chooser's result comes back under request code 3133, handled in onActivityResult.
    intent=Intent.createChooser(intent, "Seleziona file");
    startActivityForResult(intent, 3133);
  }

  /**
   * memorizzare il pair id-utente e password
   *
   * @param user
   * @param password
   */
  private void saveUserPasswordToSP(String user, String password) {
    // Stores both values through SPHelper under two separate keys; a second call overwrites the
    // earlier pair.
    SPHelper.saveValue(this, SPHelper.USER_SAVED, user);
    SPHelper.saveValue(this, SPHelper.PASSWORD_SAVED, password);
  }

  /**
   * Entry points for page scripts; each method only starts an activity or saves values, and the
   * results reach the page later through onActivityResult.
   */
  public class CameraBridgeInterface {
    @JavascriptInterface
    public void aggiungiFileBSCamera() {
      captureImage();
    }

    @JavascriptInterface
    public void aggiungiFileBSDocument() {
      openInternalStorage();

    }

    @JavascriptInterface
    public void scanCodeBS() {
      openScanCode();
    }

    @JavascriptInterface
    public void saveUserPasswordToAndroid(String user, String password) {
      saveUserPasswordToSP(user, password);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving path with the WebView state lets a photo taken while the activity was recreated still
    // be found in onActivityResult.
    wvMain.saveState(outState);
    outState.putString("path", path);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    wvMain.restoreState(savedInstanceState);
    path = savedInstanceState.getString("path");
  }

  /**
   * The empty body means Back neither closes the activity nor navigates back in the WebView.
   */
  @Override
  public void onBackPressed() {

  }
}
