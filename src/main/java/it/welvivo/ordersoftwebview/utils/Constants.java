package it.welvivo.ordersoftwebview.utils;

import android.Manifest;

public class Constants {
    //Permessi per fotocamera, scansione codici, foto e file
    public final static String[] NEEDED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //Da Android 13 i permessi sulla memoria esterna non vengono più concessi
    public final static String[] NEEDED_PERMISSIONS_33plus = {
            Manifest.permission.CAMERA
    };
}
