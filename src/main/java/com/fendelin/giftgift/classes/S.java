/*
 * Holds app-wide static state set up by initS: the context, the font, and the purchase and
 * notification stores. The helpers built on it cover typed Prefs access, login reset,
 * connectivity, fonts over view trees, number formatting, stream reading and contact insertion.
 * Many helpers read the fields initS sets, so it must run before them.
 */
package com.fendelin.giftgift.classes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendelin.giftgift.R;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared state and helpers of the app: preference keys and wrappers, the server address, fonts
 * and the local databases.
 */
public class S {
    /**
     * Keys under which login state and profile data sit in Prefs; clearLogedIn resets five of
     * them.
     */
    public static final String PREF_LOGIN = "isLogin";
    public static final String LOGIN_TOKEN = "LoginToken";
    public static final String REFPOINT = "RefPoint";
    public static final String NAME = "Name";
    public static final String COIN = "Coin";
    public static final String USERNAME = "Username";
    public static final String PASSWORD = "Password";
    // also the key of the flag in the CheckVersion answer
    public static final String SIGN_UP_IS_REQUIRED = "SignUpIsRequired";
    public static final String GAME_NOTIFY = "GameNotify";
    public static final String ISSIGNUP = "isSignup";
    public static final String IS_WALLET = "isWallet";
    public static final String DB_Name = "db_notification";

    public static int Version_Current = 1;
    public static boolean activeMain = false;
    /**
     * Shared with DownloadReceiver, which updates and dismisses it; it must be set before a
     * download reports.
     */
    public static ProgressDialog mProgressDialog;
    public static Typeface yekan;
    public static ClassPurchased p;
    public static ClassNotifiication noti;
    /**
     * Set by initS; url, PLUSURL, isConnected, getIMEI and addContact read it, so initS must come
     * first.
     */
    public static Context context;

    public static void initS(Context c) {
        context = c;
        p = new ClassPurchased(c);
        noti = new ClassNotifiication(c);
        yekan = Typeface.createFromAsset(c.getAssets(), "fonts/yekan.ttf");
    }

    public static String url() {
        return context.getString(R.string.server_url);
    }

    /**
     * Store link for this app's own package, taken at run time.
     */
    public static String PLUSURL() {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * The overloads differ by the default's type, which picks the Prefs getter: getPref(key, 0)
     * reads an int, getPref(key, "") a string.
     */
    public static String getPref(String key, String def) {
        return Prefs.getString(key, def);
    }

    public static boolean getPref(String key, boolean def) {
        return Prefs.getBoolean(key, def);
    }

    public static int getPref(String key, int def) {
        return Prefs.getInt(key, def);
    }

    public static void setPref(String key, String value) {
        Prefs.putString(key, value);
    }

    public static void setPref(String key, boolean value) {
        Prefs.putBoolean(key, value);
    }

    public static void setPref(String key, int value) {
        Prefs.putInt(key, value);
    }

    /**
     * Resets the five login keys and empties the purchase store; USERNAME and PASSWORD are left as
     * they are.
     */
    public static void clearLogedIn() {
        setPref(PREF_LOGIN, false);
        setPref(LOGIN_TOKEN, "");
        setPref(NAME, "");
        setPref(REFPOINT, 0);
        setPref(COIN, 0);
        p.deleteAll();
    }

    public static boolean isConnected() {
        // Each call refreshes the shared AppStatus with this context before asking.
        return AppStatus.getInstance(context).isOnline();
    }

    public static String getIMEI() {
        try {
            // Any exception, such as a SecurityException without phone-state permission, gives an
            // empty string.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    // analytics is an outside service: the event is only logged
    public static void sendEvent(String category, String action, String label) {
        Log.i("Event", category + " / " + action + " / " + label);
    }

    public static void setTypeFace(View v) {
        if (v instanceof TextView)
            ((TextView) v).setTypeface(yekan);
    }

    public static void SetFontViewGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Recurses into nested groups, so a TextView at any depth gets the font.
            if (v instanceof ViewGroup)
                SetFontViewGroup((ViewGroup) v);
            else
                setTypeFace(v);
        }
    }

    public static void showCustomAlertDialog(Dialog d) {
        d.show();
        // Runs after show, when the dialog's window holds its content views.
        SetFontViewGroup((ViewGroup) d.getWindow().getDecorView());
    }

    // thousands separators; text that is not a number (already formatted, or "null") stays as it is
    public static String getdecformat(String s) {
        try {
            // Commas are stripped first, so already grouped text is regrouped: 1,250000 becomes
            // 1250000 and then 1,250,000.
            return getdecformat(new BigDecimal(s.replace(",", "")));
        } catch (Exception e) {
            return s;
        }
    }

    public static String getdecformat(BigDecimal d) {
        // US symbols keep comma grouping and a dot decimal whatever the device locale; .## keeps
        // up to two decimals, so 1234.5 gives 1,234.5 and 1234.567 gives 1,234.57.
        return new DecimalFormat("#,###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line;
        // readLine drops line breaks, so the lines are joined with nothing between them.
        while ((line = bufferedReader.readLine()) != null)
            result.append(line);
        // Closes the given stream once it has been read.
        inputStream.close();
        return result.toString();
    }

    // adds the shop's support contact with its three numbers and email to the phone book
    public static void addContact(String phone1, String phone2, String phone3, String email, String name) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Raw contact with no account; the rows after it point back to it by index 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        // One work-phone row for each of the three numbers.
        for (String phone : new String[]{phone1, phone2, phone3})
            ops.add(data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
        ops.add(data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
        // The batch is applied once; a failure is only printed and the caller is not told.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        // Back reference to operation 0, the raw contact insert, whose new id fills
        // RAW_CONTACT_ID.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
