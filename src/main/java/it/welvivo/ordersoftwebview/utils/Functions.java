/*
 * Static helpers for the activities: toasts, permission checks, simple dialogs, and preparing
 * photos and files as Base64 text. decodeSampledBitmapFromFile shrinks an image file to fit given
 * bounds and applies JPEG loss. storeImage and convertToImageBase64Binary write a bitmap out as
 * full-quality JPEG. convertToFileBase64Binary sends any file's bytes unchanged. copy and compress
 * are the shared byte paths under these.
 */
package it.welvivo.ordersoftwebview.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.welvivo.ordersoftwebview.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Functions {

    public static void alert(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The positive button gets a null listener, so pressing it only dismisses the dialog.
     */
    public static void createDialog(Context context, int icon, String title, String message, String button) {
        new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    /**
     * legge l'immagine ridotta entro maxWidth x maxHeight, con la perdita della compressione JPEG a quality
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int maxWidth, int maxHeight, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the width and height into options; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size only while both halved sides stay at or above the bounds. For
        // example, 2400x1200 with bounds 1000x1000 stays at 1, because 1200/2 = 600 is below 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // Capped at 1 so an image already inside the bounds is never enlarged. Continuing the
        // example: min(1000/2400, 1000/1200) = 0.4167 gives 1000x500.
        double scale = Math.min(1, Math.min((double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight()));
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        }
        // The JPEG round trip makes the returned bitmap carry the compression loss of quality; the
        // result is a newly decoded bitmap.
        byte[] jpeg = compress(bitmap, quality);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    public static void storeImage(Context context, Bitmap bitmap, String path) {
        // Always JPEG at quality 100, whatever extension path has. An existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(compress(bitmap, 100));
        } catch (IOException e) {
            // The failure is shown as a dialog and not thrown, so the caller is not told whether
            // the write succeeded.
            createDialog(context, R.drawable.app_logo, "Errore", "Errore salvataggio foto: " + e.toString(), "OK");
        }
    }

    public static String convertToImageBase64Binary(Bitmap bitmap) {
        // Base64.DEFAULT wraps its output with line breaks.
        return Base64.encodeToString(compress(bitmap, 100), Base64.DEFAULT);
    }

    public static String convertToFileBase64Binary(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy closes the FileInputStream. The whole file is held in memory before encoding.
        copy(new FileInputStream(file), out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * copia in e chiude entrambi i flussi
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed by try-with-resources even when read or write throws.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the buffer is never empty, so 0 does not occur
            // here.
            for (int read; (read = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, read);
            }
        }
    }

    private static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality is the JPEG quality, from 0 to 100, passed to Bitmap.compress.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
