/*
 * Hosts a single full-screen WebView that loads the bundled page and exposes a Bridge object to it
 * as "Android", so the page drives activation, camera or gallery text scanning, message polling,
 * sharing and printer discovery. Activation codes are checked offline: a 4-character day code plus
 * a device-bound hash gives an expiry day that is stored in SharedPreferences "astal".
 * Registrations are posted to an ntfy topic, and the same server is polled for announcements,
 * error-code entries and signed renew/stop events. Results return to the page by calling optional
 * window callbacks through evaluateJavascript on the UI thread.
 */
package com.lorbetro.astal;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preference keys shared across methods include activated, exp (expiry epoch day), name, phone,
 * lastRegAt, lastEvtTime (ntfy seconds), lastEvtAt (milliseconds), lastRej and customCodes.
 */
public class MainActivity extends Activity {
    /**
     * Null-checked before every script evaluation, because callbacks from worker threads can run
     * before it is created.
     */
    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Last system bar insets in pixels, kept so they can be pushed again once the page finishes
     * loading.
     */
    private int insetTop = 0, insetBottom = 0;

    public static final String ALPHA = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    public static final int EPOCH0 = 20454; // يوم أساس لكود الانتهاء (~2026)

    // قناة تسجيل التفعيلات على ntfy
    public static final String REG_TOPIC = "REG_TOPIC_PLACEHOLDER";

    /**
     * Migration runs before the WebView exists, so the page always reads an expiry value that has
     * already been upgraded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences object is read from worker threads in checkMessages and from bridge
        // calls.
        prefs = getSharedPreferences("astal", MODE_PRIVATE);
        migrate();

        applyFullscreen();

        // The WebView is built in code rather than inflated, and it becomes the whole content view
        // at the end of this method.
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setTextZoom(100);

        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        webView.setBackgroundColor(Color.BLACK);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new WebViewClient());
        // Page scripts reach this object as window.Android; only its @JavascriptInterface methods
        // are callable from the page.
        webView.addJavascriptInterface(new Bridge(), "Android");

        // تمرير مساحة شريط الحالة/التنقل للواجهة
        webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            // Fires on layout and when the bars change; the values are cached so onPageFinished
            // can send them again.
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                insetTop = insets.getSystemWindowInsetTop();
                insetBottom = insets.getSystemWindowInsetBottom();
                pushInsets(insetTop, insetBottom);
                return insets;
            }
        });
        // تطبيق إضافي بعد تحميل الصفحة (لو الواجهة لسه محمّلة)
        webView.setWebViewClient(new WebViewClient() {
            // Insets often arrive before the page's document exists, and setProperty on the old
            // document would be lost, so they are re-applied here.
            @Override public void onPageFinished(WebView view, String url) {
                pushInsets(insetTop, insetBottom);
            }
        });

        // Loaded from the APK assets, so the page works without a network connection.
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ترقية: الأجهزة اللي فعلت قبل إضافة نظام الانتهاء تاخد سنة من يوم التحديث
    private void migrate() {
        // Errors are swallowed so a bad stored value never blocks startup.
        try {
            boolean activated = prefs.getBoolean("activated", false);
            int exp = prefs.getInt("exp", 0);
            // Only activated installs with no stored expiry are upgraded; once exp is nonzero this
            // never runs again.
            if (activated && exp == 0) {
                int d = (int) today();
                prefs.edit().putInt("exp", d + 365).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Makes the system bars transparent and lets the content draw under them; the page then pads
     * itself with the inset variables.
     */
    private void applyFullscreen() {
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        }
        // LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION extend the layout under both bars without
        // hiding them, and LAYOUT_STABLE keeps the insets steady when the bars toggle.
        w.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        w.setNavigationBarDividerColor(Color.TRANSPARENT);
    }

    /**
     * Sets the CSS variables --safe-top and --safe-bottom on the root element; for example 63 and
     * 126 become '63px' and '126px'.
     */
    private void pushInsets(int top, int bottom) {
        if (webView == null) return;
        // The script is wrapped in try/catch so an error in the page cannot break later scripts.
        final String js = "try{var r=document.documentElement.style;"
            + "r.setProperty('--safe-top','" + top + "px');"
            + "r.setProperty('--safe-bottom','" + bottom + "px');}catch(e){}";
        // The inset listener may run during layout, so the script is posted to the UI thread,
        // which evaluateJavascript requires.
        runOnUiThread(new Runnable() { public void run() {
            if (webView != null) webView.evaluateJavascript(js, null);
        }});
    }

    /**
     * The page decides first: window.astalBack may consume the back press, and the activity closes
     * only when it does not report handling it.
     */
    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // Missing astalBack yields 'no', so the activity finishes.
        webView.evaluateJavascript(
            "(window.astalBack?window.astalBack():'no')",
            new ValueCallback<String>() {
                public void onReceiveValue(String v) {
                    // evaluateJavascript hands back the result JSON-encoded (for example
                    // "\"handled\""), so the check uses indexOf instead of equals.
                    if (v == null || v.indexOf("handled") < 0) finish();
                }
            }
        );
    }

    /* ===== metadata ===== */
    public static String rawDeviceId(Context ctx) {
        // A null ANDROID_ID falls back to a fixed string so every caller still receives non-null
        // text.
        String a = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Upper-casing makes the id match the upper-case hex used in the signatures.
        if (a == null) a = "0000000000000000";
        return a.toUpperCase();
    }

    // المعرّف المعروض: آخر 12 حرف/رقم، مقسم 4-4-4 بشرطة
    public static String prettyDeviceId(Context ctx) {
        // Example: raw id 0123456789ABCDEF keeps the last 12 characters, 456789ABCDEF, and prints
        // them as 4567-89AB-CDEF.
        String a = rawDeviceId(ctx);
        // An id shorter than 12 characters is kept whole and still grouped in fours.
        if (a.length() >= 12) a = a.substring(a.length() - 12);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            // A dash goes before every fourth character except the first.
            if (i > 0 && i % 4 == 0) out.append('-');
            out.append(a.charAt(i));
        }
        return out.toString();
    }

    /* ===== نظام الكود المؤقت =====
       الكود: ASP-XXXX-XXXX-XXXX = RRRR(كود الانتهاء) + SSSS(توقيع الجهاز+الانتهاء)
       كود الانتهاء = عدد الأيام من EPOCH0 مكتوب بحروف ALPHA (بدون 0/1/O/I).
       التوقيع بيربط وقت الانتهاء بالجهاز. */

    public static long today() {
        // Returns the local calendar day number, so the expiry day changes at local midnight and
        // not at UTC midnight.
        long now = System.currentTimeMillis();
        // Example: with a +2h zone, an instant at 23:00 UTC adds 7,200,000 ms and falls on the
        // next day number.
        return (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
    }

    /**
     * Encodes the day offset from EPOCH0 as 4 base-32 ALPHA symbols, most significant first.
     */
    public static String expCode(int exp) {
        // Days before EPOCH0 clamp to 0 and encode as 2222.
        int r = Math.max(0, exp - EPOCH0);
        char[] out = new char[4];
        // Example: exp = EPOCH0 + 365 gives r = 365 = 11*32 + 13, so the digits 0,0,11,13 become
        // "22DF". Bits above the 20 that four symbols hold are dropped.
        for (int i = 3; i >= 0; i--) { out[i] = ALPHA.charAt(r & 31); r >>= 5; }
        return new String(out);
    }

    /**
     * The inverse of expCode: "22DF" gives 0,0,11,13, so (11<<5)|13 = 365, and EPOCH0 + 365 is
     * returned.
     */
    public static int expFromCode(String rrrr) {
        int v = 0;
        for (int i = 0; i < rrrr.length(); i++) {
            int j = ALPHA.indexOf(rrrr.charAt(i));
            // Any symbol outside ALPHA, such as 0, 1, O or I, makes the whole code invalid.
            if (j < 0) return -1;
            v = (v << 5) | j;
        }
        // Callers only pass 4 characters, so v stays below 2^20 and cannot overflow.
        return v + EPOCH0;
    }

    /**
     * Gives the 8-hex SSSS part of a key; it binds the expiry symbols to the device, so changing
     * either part changes the signature.
     */
    public static String sigFor(String deviceId, String rrrr) {
        try {
            // Dashes and spaces are removed, so the pretty form 4567-89AB-CDEF and 456789ABCDEF
            // sign the same way.
            String id = deviceId.replace("-", "").replace(" ", "").toUpperCase();
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // The signed text is id|RRRR|secret, hashed with SHA-256 over its UTF-8 bytes.
            byte[] b = d.digest((id + "|" + rrrr + "|SIGNING_SECRET").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Keeps the first 4 digest bytes as upper-case hex, 8 characters in all.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02X", b[i]));
            return sb.toString().substring(0, 8); // SSSS = 8 hex
        } catch (Exception e) { return "00000000"; }
    }

    /**
     * Builds a full key in the form ASP-RRRR-SSSS-SSSS, for example ASP-22DF- followed by the 8
     * signature characters split 4 and 4.
     */
    public static String keyForId(String deviceId, int exp) {
        String rrrr = expCode(exp);
        String ssss = sigFor(deviceId, rrrr);
        // The signature is cut into two groups of four so the key reads as three groups after the
        // prefix.
        return "ASP-" + rrrr + "-" + ssss.substring(0, 4) + "-" + ssss.substring(4, 8);
    }

    // كود للجهاز ده صالح سنة من النهارده
    public static String keyFor(Context ctx) { return keyForId(prettyDeviceId(ctx), (int) today() + 365); }

    // الكود القديم (بدون انتهاء)
    public static String legacyKeyFor(String deviceId) {
        // Legacy keys have no expiry part: all 12 characters come from the hash of id|secret.
        try {
            String id = deviceId.replace("-", "").replace(" ", "").toUpperCase();
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] b = d.digest((id + "|LEGACY_SIGNING_SECRET").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Six digest bytes give 12 hex characters, which are split 4-4-4.
            for (int i = 0; i < 6; i++) sb.append(String.format("%02X", b[i]));
            String s = sb.toString();
            return "ASP-" + s.substring(0, 4) + "-" + s.substring(4, 8) + "-" + s.substring(8, 12);
        } catch (Exception e) { return ""; }
    }

    /**
     * Makes user input comparable by trimming, upper-casing, removing spaces, turning en dashes
     * into hyphens, dropping an ASP- prefix and then all hyphens.
     */
    public static String normalizeKey(String k) {
        if (k == null) return "";
        // Null becomes an empty string, which never matches the 12-character length check in
        // isLegacyKey.
        String x = k.trim().toUpperCase().replace(" ", "").replace("–", "-");
        if (x.startsWith("ASP-")) x = x.substring(4);
        return x.replace("-", "");
    }

    /**
     * Both sides go through normalizeKey, so case, spacing and the prefix do not affect the match.
     */
    public static boolean isLegacyKey(String k, String deviceId) {
        String v = normalizeKey(k);
        // The length check rejects short or long input before any hash is computed.
        if (v.length() != 12) return false;
        return v.equals(normalizeKey(legacyKeyFor(deviceId)));
    }

    // يرجّع وقت الانتهاء (epoch day) لو الكود صح، وإلا -1
    public static int verifyKey(String k, String deviceId) {
        // Normalizes the input the same way normalizeKey does; a valid key always becomes exactly
        // 12 characters.
        if (k == null) return -1;
        String v = k.trim().toUpperCase().replace(" ", "").replace("–", "-");
        if (v.startsWith("ASP-")) v = v.substring(4);
        v = v.replace("-", "");
        // Example: "asp-22df-ab12-cd34 " becomes "22DFAB12CD34", which passes this check.
        if (v.length() != 12) return -1;
        // The first 4 characters are the expiry code and the last 8 are the signature.
        String rrrr = v.substring(0, 4), ssss = v.substring(4);
        int exp = expFromCode(rrrr);
        if (exp < 0) return -1;
        // Input was upper-cased and sigFor returns upper-case hex, so the case-sensitive equals
        // still accepts lower-case input. The expiry is not compared with today here, so an
        // already past day is still returned.
        if (!sigFor(deviceId, rrrr).equals(ssss)) return -1;
        return exp;
    }

    /* ===== تسجيل التفعيل للأدمن (ntfy) ===== */
    private void publishRegistration(String name, String phone, int exp) {
        // All values are captured as finals before the worker thread starts, so the thread never
        // touches the views.
        final String dev = prettyDeviceId(this);
        final String nm = name == null ? "" : name.trim();
        final String ph = phone == null ? "" : phone.trim();
        final String model = Build.MANUFACTURER + " " + Build.MODEL;
        // علّم إن التسجيل ده اتعمل عشان الإعادة الدورية تكون واحدة لكل 6 ساعات
        prefs.edit().putLong("lastRegAt", System.currentTimeMillis()).apply();
        // Network I/O cannot run on the main thread, so the POST happens on a throwaway thread
        // whose result is ignored.
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("t", "reg"); payload.put("dev", dev);
                payload.put("name", nm); payload.put("phone", ph);
                payload.put("exp", exp); payload.put("model", model);
                payload.put("at", System.currentTimeMillis());

                // The topic is appended straight to the base URL, so the base must end with a
                // slash.
                URL url = new URL(ntfyBase() + REG_TOPIC);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(payload.toString().getBytes("UTF-8"));
                os.flush(); os.close();
                // Reading the response code completes the request; without it the written body
                // might never be sent.
                c.getResponseCode(); // يطلق الإرسال
            } catch (Exception e) { /* صامت — مش هنوقف التفعيل */
            } finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    // عنوان سيرفر ntfy: من التفضيلات (مفتاح ntfy)، وإلا ntfy.sh
    private String ntfyBase() { return prefs.getString("ntfy", "https://ntfy.sh/"); }

    /**
     * Runs a script in the page from any thread and silently drops it when the WebView is gone.
     */
    private void js(final String script) {
        runOnUiThread(new Runnable() { public void run() {
            if (webView != null) webView.evaluateJavascript(script, null);
        }});
    }

    /* ===== ماسح الأكواد المحلي =====
       صورة بالحجم الكامل من الكاميرا → تصغير → OCR على الجهاز
       → النص يترجع للواجهة. */
    @JavascriptInterface
    public void scan() {
        // Reached from the page through Bridge.scanCode on the bridge thread, so the intent is
        // started on the UI thread.
        runOnUiThread(new Runnable() { public void run() {
            try {
                // The camera writes a full-size image to this cache file instead of returning a
                // small thumbnail.
                File f = new File(getCacheDir(), "scan.jpg");
                // Deleting the old file first means a capture that writes nothing cannot reuse an
                // earlier photo; decoding then fails and reports 'photo'.
                if (f.exists()) f.delete();
                Uri uri = FileProvider
                    .getUriForFile(MainActivity.this, "com.lorbetro.astal.files", f);
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Request code 71 routes the result to the camera branch of onActivityResult.
                startActivityForResult(i, 71);
            } catch (Exception e) { js("window.onScanError&&window.onScanError('camera')"); }
        }});
    }

    /**
     * Decodes in two passes: the first reads only the size, the second decodes with a power-of-two
     * inSampleSize so the longest side is at most maxSide.
     */
    private Bitmap decodePhoto(File f, int maxSide) {
        try {
            // With inJustDecodeBounds set, nothing is allocated and only outWidth and outHeight
            // are filled in.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int s = 1;
            while (Math.max(o.outWidth, o.outHeight) / s > maxSide) s *= 2;
            // Example: a 4000x3000 photo with maxSide 1800 tries 4000 > 1800 and 2000 > 1800,
            // stops at s = 4 and decodes to about 1000x750. If the bounds decode fails the size is
            // -1, the loop never runs and s stays 1.
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Exception e) { return null; }
    }

    // اختيار صورة الكود من المعرض (مكمل للكاميرا)
    @JavascriptInterface
    public void pickImage() {
        // Opens a chooser for any openable image; request code 72 routes the result to the gallery
        // branch.
        runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // The chooser title is Arabic text for picking the code image.
                startActivityForResult(Intent.createChooser(i, "اختار صورة الكود"), 72);
            } catch (Exception e) { js("window.onScanError&&window.onScanError('gallery')"); }
        }});
    }

    /**
     * Same two-pass downsampling as decodePhoto, but over a content Uri, which must be opened
     * twice because the first decode consumes the stream.
     */
    private Bitmap decodeUri(Uri uri, int maxSide) {
        try {
            ContentResolver cr = getContentResolver();
            BitmapFactory.Options b = new BitmapFactory.Options(); b.inJustDecodeBounds = true;
            // A null stream leaves the bounds at -1, so s stays 1 and the second decode returns
            // null.
            InputStream in1 = cr.openInputStream(uri); BitmapFactory.decodeStream(in1, null, b); if (in1 != null) in1.close();
            int s = 1;
            while (Math.max(b.outWidth, b.outHeight) / s > maxSide) s *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = s;
            // The second open starts reading from the beginning of the image again.
            InputStream in2 = cr.openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in2, null, o); if (in2 != null) in2.close();
            return bmp;
        } catch (Exception e) { return null; }
    }

    /**
     * A null bitmap from either decoder is reported to the page as the 'photo' error, and OCR is
     * skipped.
     */
    private void runOcr(Bitmap bmp) {
        if (bmp == null) { js("window.onScanError&&window.onScanError('photo')"); return; }
        // A new recognizer is made for each scan and closed in the completion listener, so none is
        // kept between scans.
        TextRecognizer rec = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // Rotation 0 is passed, so the bitmap is read exactly as decoded, without applying the
        // photo's orientation.
        rec.process(InputImage.fromBitmap(bmp, 0))
            .addOnSuccessListener(new OnSuccessListener<Text>() {
                @Override public void onSuccess(Text visionText) {
                    String t = visionText == null ? "" : visionText.getText();
                    // JSONObject.quote turns the recognized text into a valid JS string literal,
                    // escaping quotes and newlines.
                    try { js("window.onScanResult&&window.onScanResult(" + JSONObject.quote(t) + ")"); }
                    catch (Exception e) { js("window.onScanError&&window.onScanError('ocr')"); }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    js("window.onScanError&&window.onScanError('ocr')");
                }
            })
            .addOnCompleteListener(new OnCompleteListener<Text>() {
                // onComplete runs after success or failure, so the recognizer is always closed.
                @Override public void onComplete(Task<Text> task) { rec.close(); }
            });
    }

    /**
     * Every return to the foreground notifies the page and may re-send the registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Lets the page refresh its state, such as days left, after the app was in the background.
        js("window.onAppResume&&window.onAppResume()");
        // إعادة إرسال التسجيل مرة كل 6 ساعات (لكل جهاز فعّل)
        if (prefs.getBoolean("activated", false)) {
            // A missing lastRegAt reads as 0, so the first resume after activation always sends.
            long last = prefs.getLong("lastRegAt", 0L);
            long SIX_H = 6L * 60L * 60L * 1000L;
            // Sends at most once per 6 hours (21,600,000 ms); lastRegAt is written before the
            // network call, so a failed send also waits 6 hours.
            if (System.currentTimeMillis() - last > SIX_H) {
                publishRegistration(prefs.getString("name",""), prefs.getString("phone",""),
                                    prefs.getInt("exp", 0));
            }
        }
    }

    /**
     * Handles the two scan paths; any other request code is ignored.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // 71 = كاميرا (فايل كامل) | 72 = معرض (صورة جاهزة)
        if (req == 71) {
            // A cancelled camera reports onScanCancel and leaves the file undecoded.
            if (res != RESULT_OK) { js("window.onScanCancel&&window.onScanCancel()"); return; }
            // Reads back the file that scan() named as EXTRA_OUTPUT, limited to 1800 px on its
            // longest side.
            runOcr(decodePhoto(new File(getCacheDir(), "scan.jpg"), 1800));
            return;
        }
        // The gallery needs an OK result and a non-null Uri; anything else counts as a cancel.
        if (req == 72) {
            // The Uri returned here is read once, straight away.
            if (res == RESULT_OK && data != null && data.getData() != null) {
                runOcr(decodeUri(data.getData(), 1800));
            } else {
                js("window.onScanCancel&&window.onScanCancel()");
            }
        }
    }

    /* ===== توقيع أوامر الرينيو/الإيقاف =====
       الجهاز يطبّق الأمر بس لو التوقيع مطابق لمعرّفه ويوم الانتهاء. */
    public static String eventSig(String deviceId, int exp) {
        // Signature carried by renew/stop events. It differs from sigFor in that it hashes the
        // numeric expiry day and keeps 16 hex characters (8 bytes).
        try {
            String id = deviceId.replace("-", "").replace(" ", "").toUpperCase();
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // exp is hashed as its decimal text, so the same day always gives the same signature.
            byte[] b = d.digest((id + "|" + exp + "|SIGNING_SECRET").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // The 8 bytes give exactly 16 characters, so the substring keeps all of them.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02X", b[i]));
            return sb.toString().substring(0, 16);
        } catch (Exception e) { return ""; }
    }

    /* ===== قناة الرسائل =====
       يقرأ رسائل ntfy (إعلانات/أكواد/رينيو/إيقاف) ويبلّغ الواجهة بالجديد. */
    @JavascriptInterface
    public void checkMessages(final String topic, final String lastId) {
        // An empty topic returns at once, so no request is made.
        if (topic == null || topic.length() == 0) return;
        // Polling and parsing run on a worker thread; only the resulting window callbacks go back
        // through js().
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                // since = وقت آخر حدث مطبّق، وإلا آخر 24 ساعة
                long lastEvtTime = prefs.getLong("lastEvtTime", 0);
                // ntfy accepts either a Unix timestamp or a duration for since. Only renewals
                // advance lastEvtTime, so code entries and announcements are read again on each
                // poll.
                String since = lastEvtTime > 0 ? String.valueOf(lastEvtTime) : "24h";
                // poll=1 makes the server return the cached messages and close the connection
                // instead of streaming.
                URL url = new URL(ntfyBase() + topic + "/json?poll=1&since=" + since);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Accept", "application/x-ndjson");
                // Any status other than 200 ends the check with no changes.
                if (c.getResponseCode() != 200) return;
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));

                // Entries are merged into the stored list; unreadable stored JSON starts a fresh
                // list.
                JSONArray codes;
                try { codes = new JSONArray(prefs.getString("customCodes", "[]")); }
                catch (Exception e) { codes = new JSONArray(); }

                // Only the last new announcement in the stream is kept; earlier ones are
                // overwritten.
                String ann = null, annId = null;
                boolean codesChanged = false;
                long maxCodeAt = 0;
                // This device's id, used both for matching events and for checking their
                // signatures.
                String myDev = prettyDeviceId(MainActivity.this);
                // Only letters and digits are compared, so 4567-89AB-CDEF and 456789abcdef count
                // as the same device.
                String myDevKey = myDev.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                // Holds the newest valid renew/stop seen in this poll, chosen by ntfy time.
                int bestExp = 0; long bestAt = 0;          // لأحدث رينيو/إيقاف

                String line;
                // Each line is one JSON event; one bad line is skipped by the inner catch without
                // ending the loop.
                while ((line = br.readLine()) != null) {
                    try {
                        JSONObject j = new JSONObject(line);
                        // Other event types, such as open or keepalive, are skipped.
                        if (!"message".equals(j.optString("event"))) continue;
                        String mid = j.optString("id", "");
                        String msg = j.optString("message", "");
                        // Empty or blank message bodies are ignored.
                        if (msg.trim().length() == 0) continue;
                        JSONObject ev = null;
                        // A body that is not a JSON object is treated as a plain announcement.
                        try { ev = new JSONObject(msg); } catch (Exception ignore) {}
                        // Only a message whose id differs from the page's lastId counts as new.
                        if (ev == null) {
                            // إعلان نص عادي (مش JSON)
                            if (mid.length() > 0 && !mid.equals(lastId)) { ann = msg; annId = mid; }
                            continue;
                        }
                        // The t field chooses the handler; unknown types fall through and are
                        // ignored.
                        String t = ev.optString("t", "");
                        // A JSON announcement needs non-blank text as well as a new id.
                        if ("ann".equals(t)) {
                            String text = ev.optString("text", "");
                            // The same lastId rule as plain-text announcements applies here.
                            if (mid.length() > 0 && !mid.equals(lastId) && text.trim().length() > 0) {
                                ann = text; annId = mid;
                            }
                            continue;
                        }
                        // A code entry merges into customCodes, keyed by brand plus code.
                        if ("code".equals(t)) {
                            String brand = ev.optString("brand", "").trim(),
                                   code = ev.optString("code", "").trim(),
                                   mean = ev.optString("mean", "").trim(),
                                   fix = ev.optString("fix", "").trim();
                            // ntfy's time field is in Unix seconds; it is stored as "at" on the
                            // entry.
                            long at = j.optLong("time", 0);
                            // Entries need a brand, a code and at least one of mean or fix;
                            // anything else is dropped.
                            if (brand.length() > 0 && code.length() > 0 && (mean.length() > 0 || fix.length() > 0)) {
                                JSONArray ms = ev.optJSONArray("models");
                                String msJson = ms == null ? "" : ms.toString();
                                // dup stays true only if an existing entry matches in mean, fix
                                // and models, so re-reading the same message does not mark the
                                // list as changed.
                                boolean dup = false;
                                // The loop walks backwards so removing an element does not shift
                                // entries that are still to be checked.
                                for (int x = codes.length() - 1; x >= 0; x--) {
                                    JSONObject ex = codes.optJSONObject(x);
                                    if (ex == null) continue;
                                    // Every older entry with the same brand and code is removed,
                                    // so at most one remains after the new entry is appended.
                                    if (brand.equals(ex.optString("brand","")) && code.equals(ex.optString("code",""))) {
                                        JSONArray es = ex.optJSONArray("models");
                                        String exMs = es == null ? "" : es.toString();
                                        // models are compared as JSON text, so the same items in a
                                        // different order count as a change.
                                        if (mean.equals(ex.optString("mean","")) && fix.equals(ex.optString("fix",""))
                                            && msJson.equals(exMs)) dup = true;
                                        codes.remove(x); // نسخة قديمة من نفس الكود → تتشال وتتضاف من جديد
                                    }
                                }
                                // The new entry always goes to the end of the list, even for
                                // duplicates, so the newest version is last.
                                JSONObject entry = new JSONObject();
                                entry.put("brand", brand); entry.put("code", code);
                                entry.put("mean", mean); entry.put("fix", fix);
                                if (ms != null) entry.put("models", ms);
                                entry.put("at", at);
                                // The list is capped at 500 by dropping from the front, which
                                // removes the oldest entries first.
                                codes.put(entry);
                                while (codes.length() > 500) codes.remove(0);
                                // maxCodeAt only follows changed entries; it becomes lastEvtAt in
                                // milliseconds below.
                                if (!dup) {
                                    codesChanged = true;
                                    if (at > maxCodeAt) maxCodeAt = at;
                                }
                            }
                            continue;
                        }
                        // أمر رينيو/إيقاف
                        if ("renew".equals(t) || "stop".equals(t)) {
                            // renew and stop are handled the same way: both carry a target device,
                            // an expiry day and a signature.
                            String evDev = ev.optString("dev", "");
                            // Device ids are compared in the same letters-and-digits form as
                            // myDevKey.
                            String evDevKey = evDev.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                            int exp = ev.optInt("exp", 0);
                            String sig = ev.optString("sig", "");
                            long at = j.optLong("time", 0);
                            // رينيو/إيقاف موجهين لجهاز بعينه → لازم التوقيع يطابق تماماً
                            if (evDevKey.length() > 0 && evDevKey.equals(myDevKey) && exp > 0) {
                                // The signature must equal eventSig for this device and day,
                                // ignoring case.
                                if (sig.equalsIgnoreCase(eventSig(myDev, exp))) {
                                    // With >=, a later line that has the same time replaces an
                                    // earlier one.
                                    if (at >= bestAt) { bestExp = exp; bestAt = at; }
                                    continue;
                                }
                            }
                            // أمر لجهازي بس مرفوض → سجّل السبب
                            if (evDevKey.length() > 0 && evDevKey.equals(myDevKey)) {
                                // Records why an event for this device was refused: a signature
                                // mismatch when exp is positive, otherwise incomplete data.
                                prefs.edit().putString("lastRej", exp > 0 && !sig.equalsIgnoreCase(eventSig(myDev, exp))
                                    ? "توقيع مش مطابق" : "بيانات مش مكتملة").apply();
                            }
                        }
                    } catch (Exception ignore) {}
                }
                // The reader is closed before any preferences are written or callbacks made.
                br.close();

                // طبّق أحدث رينيو لو أحدث من المحفوظ
                long lastEvtTime2 = prefs.getLong("lastEvtTime", 0);
                // A renewal applies when it is newer than the last applied event or extends the
                // current expiry.
                int curExp = prefs.getInt("exp", 0);
                // Example: stored lastEvtTime 1000 with exp 500; an event at time 900 with exp 600
                // still applies because 600 > 500.
                boolean hasRenew = bestExp > 0 && (bestAt > lastEvtTime2 || bestExp > curExp);
                // A valid but older event only records a refusal reason; exp is left unchanged.
                if (bestExp > 0 && !hasRenew) prefs.edit().putString("lastRej", "قديم — عندنا أحدث").apply();

                // Applying a renewal also marks the device activated, so a renewal can activate a
                // device that never entered a key.
                if (hasRenew) {
                    // lastEvtAt is stored in milliseconds for display, while lastEvtTime stays in
                    // seconds for the next since value.
                    prefs.edit().putLong("lastEvtAt", bestAt * 1000L).putString("lastRej", "").apply();
                    // Writing lastEvtTime moves the next poll's since to this event's time.
                    prefs.edit().putInt("exp", bestExp).putBoolean("activated", true)
                         .putLong("lastEvtTime", bestAt).apply();
                    final int eexp = bestExp;
                    js("window.onRenewal&&window.onRenewal(" + eexp + ")");
                }
                // When codes also changed, lastEvtAt is overwritten with the newest code time.
                if (codesChanged) {
                    // The merged list is saved whole, so the 500-entry cap and the removals are
                    // kept.
                    prefs.edit().putString("customCodes", codes.toString())
                         .putLong("lastEvtAt", maxCodeAt * 1000L).apply();
                    js("window.onCodesUpdated&&window.onCodesUpdated()");
                }
                // annId goes back to the page, which is expected to pass it as lastId next time so
                // the same message is not shown twice.
                if (ann != null && annId != null) {
                    js("window.onAnnouncement&&window.onAnnouncement(" + JSONObject.quote(annId) + "," + JSONObject.quote(ann) + ")");
                }
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    /* ===== جسر الواجهة ===== */
    public class Bridge {
        /**
         * Bridge methods run on the WebView's bridge thread, not the UI thread, so UI work inside
         * them is posted with runOnUiThread.
         */
        @JavascriptInterface
        public String deviceId() { return prettyDeviceId(MainActivity.this); }
        /**
         * This flag alone does not mean the expiry is still in the future.
         */
        @JavascriptInterface
        public boolean isActivated() { return prefs.getBoolean("activated", false); }

        // -1 = كود خطأ | وإلا = يوم الانتهاء. الكود المؤقت + تسجيل للأدمن.
        @JavascriptInterface
        public int activate(String key, String name, String phone) {
            // Keys are checked against the pretty id; sigFor strips its dashes, so it matches keys
            // made from either form.
            String id = prettyDeviceId(MainActivity.this);
            // A time-limited key gives its encoded day; a past day is still accepted.
            int exp = verifyKey(key, id);
            // A valid legacy key gets a year from today, since it carries no expiry of its own.
            if (exp < 0 && isLegacyKey(key, id)) exp = (int) today() + 365; // كود قديم → سنة
            if (exp < 0) return -1;
            // The key is stored trimmed and upper-cased, and activated_at as millisecond text.
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("activated", true).putInt("exp", exp)
             .putString("key", key == null ? "" : key.trim().toUpperCase())
             .putString("activated_at", String.valueOf(System.currentTimeMillis()));
            // Blank name or phone leaves any earlier stored value in place.
            if (name != null && name.trim().length() > 0) e.putString("name", name.trim());
            if (phone != null && phone.trim().length() > 0) e.putString("phone", phone.trim());
            e.apply();
            // The raw arguments are passed on; publishRegistration trims them and turns null into
            // an empty string.
            publishRegistration(name, phone, exp);
            return exp;
        }
        // يوم الانتهاء (epoch day) للجهاز المفعّل، 0 لو لسه مفعلش
        @JavascriptInterface
        public int expiryDay() { return prefs.getInt("exp", 0); }
        // الأيام الباقية (يشتغل أوفلاين تماماً)
        @JavascriptInterface
        public int daysLeft() { int e = prefs.getInt("exp", 0); return e == 0 ? 0 : (int)(e - today()); }

        /**
         * Returns the manufacturer and model, with each word's first letter upper-cased.
         */
        @JavascriptInterface
        public String deviceModel() {
            try {
                // trim removes a trailing space when MODEL is empty.
                String m = (Build.MANUFACTURER + " " + Build.MODEL).trim();
                // توحيد: أول حرف من كل كلمة كابيتال
                StringBuilder sb = new StringBuilder();
                // Splitting on runs of whitespace drops extra spaces; empty pieces are skipped.
                for (String w : m.split("\\s+")) {
                    if (w.length() == 0) continue;
                    if (sb.length() > 0) sb.append(' ');
                    // Only the first letter changes: "samsung SM-A515F" becomes "Samsung
                    // SM-A515F".
                    sb.append(Character.toUpperCase(w.charAt(0))).append(w.length() > 1 ? w.substring(1) : "");
                }
                return sb.toString();
            } catch (Exception e) { return ""; }
        }
        /**
         * Returns an empty string until activate stores a non-blank name.
         */
        @JavascriptInterface
        public String userName() { return prefs.getString("name", ""); }
        /**
         * Returns an empty string until activate stores a non-blank phone.
         */
        @JavascriptInterface
        public String userPhone() { return prefs.getString("phone", ""); }

        /**
         * Copies the text and shows a short toast.
         */
        @JavascriptInterface
        public void copy(String text) {
            ClipboardManager cb =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is metadata only; the page's text is what gets pasted.
            cb.setPrimaryClip(ClipData.newPlainText("Printdesk", text));
            // A toast must be shown from the UI thread, and bridge calls do not run there.
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(MainActivity.this, "Copied", Toast.LENGTH_SHORT).show();
            }});
        }

        // آخر حدث (رينيو/إيقاف) + سبب آخر رفض
        @JavascriptInterface
        public String lastEventInfo() {
            // lastEvtAt is in milliseconds; 0 means nothing has been applied.
            long at = prefs.getLong("lastEvtAt", 0);
            String rej = prefs.getString("lastRej", "");
            // Format is millis|evt|reason. With nothing recorded it gives "0||"; after a refusal
            // with no event it gives "0||" followed by the reason.
            return at + "|" + (at > 0 ? "evt" : "") + "|" + (rej == null ? "" : rej);
        }

        /**
         * Hands the URL to any app that can view it; if none can, a toast says so.
         */
        @JavascriptInterface
        public void openUrl(String url) {
            try {
                // A malformed or unhandled URL makes startActivity throw, which leads to the toast
                // below.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the viewer open as its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(MainActivity.this, "مفيش تطبيق يفتح اللينك ده", Toast.LENGTH_SHORT).show();
                }});
            }
        }

        /**
         * Opens a chat with the given number and a prefilled message in the installed messaging
         * app.
         */
        @JavascriptInterface
        public void whatsapp(String message, String phone) {
            // Only digits are kept, so "+20 100-123" becomes "20100123".
            String num = (phone == null ? "" : phone).replaceAll("[^0-9]", "");
            String text = message == null ? "" : message;
            final String enc;
            // URLEncoder writes spaces as '+', which the app could read as a literal plus, so they
            // are changed to %20.
            try { enc = URLEncoder.encode(text, "UTF-8").replace("+", "%20"); }
            catch (Exception e) { return; }
            // Package lookup and startActivity are posted to the UI thread.
            runOnUiThread(new Runnable() { public void run() {
                // اختار تطبيق الواتساب المثبت فعلاً (عادي/بزنس)
                String pkg = whatsappPackage();
                // With neither package installed the page is told at once and no intent is sent.
                if (pkg == null) {
                    // مفيش واتساب على الجهاز
                    js("window.waNotInstalled&&window.waNotInstalled()");
                    return;
                }
                try {
                    // The app's own scheme is tried first.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("whatsapp://send?phone=" + num + "&text=" + enc));
                    // setPackage stops another app from handling the link.
                    i.setPackage(pkg);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    try {
                        // If the scheme fails, the https link is sent to the same package.
                        Intent i2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/" + num + "?text=" + enc));
                        i2.setPackage(pkg);
                        i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i2);
                    } catch (Exception e2) {
                        js("window.waNotInstalled&&window.waNotInstalled()");
                    }
                }
            }});
        }

        /**
         * Holds the current discovery object so it can be stopped; only one scan is kept at a
         * time.
         */
        private WifiPrinters scanner;

        /**
         * Starts printer discovery and forwards each result to window.onPrinters as a host plus a
         * raw flag.
         */
        @JavascriptInterface
        public void scanPrinters() {
            // Any earlier scan is stopped first, so results from two scans never mix.
            stopScan();
            // The sink may be called from any thread; js() moves each result onto the UI thread.
            scanner = new WifiPrinters(MainActivity.this, new WifiPrinters.Sink() {
                public void emit(String host, boolean raw) {
                    js("window.onPrinters&&window.onPrinters("
                        + JSONObject.quote(host) + "," + (raw ? "true" : "false") + ")");
                }
            });
            // start is called only after the field is assigned, so stopScan can always reach this
            // scanner.
            scanner.start();
        }

        /**
         * Does nothing when no scan is running, and clears the field so a second call is harmless.
         */
        @JavascriptInterface
        public void stopScan() {
            // The reference is dropped after stopping, so a later scanPrinters creates a fresh
            // object.
            if (scanner != null) { scanner.stop(); scanner = null; }
        }

        // أي الواتساب متثبت (عادي ولا بزنس) أو null لو مفيش
        private String whatsappPackage() {
            // The regular package is checked before the business one, so the regular app wins when
            // both are installed.
            String[] pkgs = {"com.whatsapp", "com.whatsapp.w4b"};
            for (String p : pkgs) {
                try {
                    // getPackageInfo throws when the package is missing, which moves on to the
                    // next name.
                    getPackageManager().getPackageInfo(p, 0);
                    return p;
                } catch (Exception ignored) {}
            }
            return null;
        }

        // مسح الكود بالكاميرا أو من المعرض
        @JavascriptInterface
        public void scanCode() { MainActivity.this.scan(); }
        /**
         * Routes to the gallery picker; the result arrives in onActivityResult with code 72.
         */
        @JavascriptInterface
        public void pickImageCode() { MainActivity.this.pickImage(); }

        /**
         * Runs the same message poll as checkMessages; results come back through window callbacks,
         * not a return value.
         */
        @JavascriptInterface
        public void checkAnnouncement(String topic, String lastId) {
            // It returns at once; the network work happens on checkMessages' own thread.
            MainActivity.this.checkMessages(topic, lastId);
        }

        // الأكواد اللي اتنزلت من قناة الرسائل
        @JavascriptInterface
        public String customCodes() { return prefs.getString("customCodes", "[]"); }

        /**
         * Reports the build's version name to the page.
         */
        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }
    }
}
