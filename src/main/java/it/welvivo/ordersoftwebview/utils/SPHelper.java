/*
 * Wraps one private SharedPreferences file so the app can read and write typed settings by key
 * from any Context. Callers pair a key constant with its default constant, and the overloaded
 * getValue and saveValue pick the typed accessor from the type of the default or value argument.
 * The class holds no state: each call fetches the preference file again, and each write commits at
 * once.
 */
package it.welvivo.ordersoftwebview.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {
    //Shared Prefs
    private final static String SYSTEM_PREFS = "systemPrefs";

    //Shared Prefs keys
    public final static String PASSWORD_PREF = "passwordPref";
    /**
     * A key must be read with the same type it was saved with. For example, PHOTO_QUALITY saved
     * through the int overload must be read with an int default, or SharedPreferences throws
     * ClassCastException.
     */
    public final static String USERNAME_PREF = "usernamePref";
    public final static String REMEMBER_PASS_PREF = "rememberPassPref";
    public final static String URL_PREF = "urlPref";
    public final static String NAMESPACE_PREF = "namespacePref";
    public final static String SOAP_ACTION_PREF = "soapActionPref";
    public final static String MOD_SETTINGS = "modSettings";
    public final static String COMMESSA = "commessa";
    public final static String CURRENT_CONDOMINIO_ID = "currentCondominio";

    //Notification Token for FCM
    public final static String FCM_TOKEN = "fcmToken";

    //Verification status
    public final static String VERIFICATION_STATUS = "verificationStatus";

    //Other Preferences
    public final static String PHOTO_MAX_WIDTH = "photoMaxWidth";
    public final static String PHOTO_QUALITY = "photoQuality";
    public final static String USER_ID = "userId";
    public final static String USER_NAME = "userName";
    public final static String NOME_REGISTRAZIONE = "nomeRegistrazione";
    public final static String USER_SAVED = "userSaved";
    public final static String PASSWORD_SAVED = "passwordSaved";


    //Default shared prefs
    public static final String DEFAULT_EMPTY_STRING = "";
    public final static String DEFAULT_NOME_REGISTRAZIONE = "";
    public final static String DEFAULT_USER_SAVED = "";
    public final static String DEFAULT_PASSWORD_SAVED = "";
    /**
     * This default is boxed, so passing it selects the Boolean overloads rather than the String or
     * int ones.
     */
    public final static Boolean DEFAULT_MOD_SETTINGS = false;
    public final static int DEFAULT_CURRENT_CONDOMINIO_ID = 0;
    /**
     * Defaults are returned while a key is absent. For example, getValue(context, PHOTO_MAX_WIDTH,
     * DEFAULT_PHOTO_WIDTH) yields 1000 until a width is saved.
     */
    public final static int DEFAULT_PHOTO_WIDTH = 1000;
    public final static int DEFAULT_PHOTO_QUALITY = 80;
    public final static int DEFAULT_VERIFICATION_STATUS = 0;



    public static String getValue(Context context, String key, String defValue){
        // Mode 0 is Context.MODE_PRIVATE, and every method opens this same file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SYSTEM_PREFS, 0);
        return sharedPreferences.getString(key, defValue);
    }

    public static int getValue(Context context, String key, int defValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SYSTEM_PREFS, 0);
        return sharedPreferences.getInt(key, defValue);
    }

    /**
     * The Boolean default is unboxed for getBoolean, so a null default throws
     * NullPointerException.
     */
    public static Boolean getValue(Context context, String key, Boolean defValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SYSTEM_PREFS, 0);
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void saveValue(Context context, String key, String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SYSTEM_PREFS, 0);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously on the calling thread, and its success flag is ignored here.
        prefsEditor.commit();
    }

    public static void saveValue(Context context, String key, int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SYSTEM_PREFS, 0);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    /**
     * The value is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public static void saveValue(Context context, String key, Boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SYSTEM_PREFS, 0);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }


}
