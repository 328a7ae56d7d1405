/*
 * Hosts the members portal in one WebView tied to a single HTTPS origin and links it to Android
 * features. onCreate calls open, which creates the notice channel, configures the view and loads
 * the origin's root page. File inputs go to chooseReceiptPhoto, whose callback waits in
 * receiptPicker until onActivityResult or onDestroy answers it through finishReceiptPicker. After
 * the root page loads, the push token is injected at once if notifications are allowed. Otherwise
 * a one-time permission request is made, with the view and origin kept in fields until
 * onRequestPermissionsResult, and downloads of the exact update path go to DownloadManager.
 */
package app.renvovel.members;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String PORTAL_ORIGIN = "https://members-portal.example";
    private static final String APK_PATH = "/android/venom-gym.apk";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Request code that links onActivityResult back to the picker started in chooseReceiptPhoto.
     */
    private static final int RECEIPT_PICKER = 42;

    /**
     * Pending file-chooser callback; non-null means a picker is open, and chooseReceiptPhoto
     * refuses any new request until it is answered.
     */
    private ValueCallback<Uri[]> receiptPicker;

    static final String NOTICE_CHANNEL = "club_notices";
    /**
     * Page and origin kept across the asynchronous permission dialog so the token can be sent once
     * it is granted; both are cleared after any permission result.
     */
    private WebView notificationView;
    private String notificationOrigin;

    void prepareClubNotifications() {
        // Below API 33 there is nothing to ask; request code 31 must match the check in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 31);
    }

    @Override public void onCreate(Bundle state) { super.onCreate(state); open(PORTAL_ORIGIN); }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == 31 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED && notificationView != null) sendPushToken(notificationView, notificationOrigin);
        notificationView = null; notificationOrigin = null;
    }

    private void sendPushToken(WebView view, String origin) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> {
            // The token arrives asynchronously; if the view has moved on from the root page, for
            // example to origin + "/profile", the token is dropped instead of being handed to that
            // page.
            if (!(origin + "/").equals(view.getUrl())) return;
            // JSONObject.quote turns the token into a quoted, escaped JavaScript string literal,
            // and the event lets scripts that are already running react to its arrival.
            view.evaluateJavascript("window.venomPushToken=" + JSONObject.quote(token) + ";window.dispatchEvent(new Event('venom-push-ready'));", null);
        });
    }

    /**
     * Writes cookies to storage whenever the activity leaves the screen, so the session survives
     * if the process is later killed.
     */
    @Override protected void onStop() { super.onStop(); CookieManager.getInstance().flush(); }

    private boolean chooseReceiptPhoto(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Answers null so the page's input is not left waiting, and returns true to mark the
        // callback handled, when the page is outside the portal, the mode is anything but
        // single-file open, or a picker is already pending.
        if (view.getUrl() == null || !view.getUrl().startsWith(PORTAL_ORIGIN + "/") || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN || receiptPicker != null) { callback.onReceiveValue(null); return true; }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only a system-provided document picker is accepted.
        ResolveInfo handler = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
        if (handler == null || handler.activityInfo == null) { callback.onReceiveValue(null); return true; }
        // Pinning the resolved system component keeps the launch from reaching a different
        // handler.
        intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        // Stored before launching so that a failed launch can still release it through
        // finishReceiptPicker.
        receiptPicker = callback;
        try { startActivityForResult(intent, RECEIPT_PICKER); }
        catch (ActivityNotFoundException | SecurityException error) { finishReceiptPicker(null); }
        return true;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != RECEIPT_PICKER || receiptPicker == null) return;
        Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
        // A cancelled picker gives null data and ends here too; only a content URI that this
        // process holds read permission for goes on.
        if (picked == null || !"content".equals(picked.getScheme()) || checkUriPermission(picked, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) { finishReceiptPicker(null); return; }
        try {
            String mime = getContentResolver().getType(picked);
            finishReceiptPicker(mime != null && mime.startsWith("image/") ? new Uri[]{picked} : null);
        } catch (SecurityException error) { finishReceiptPicker(null); }
    }

    private void finishReceiptPicker(Uri[] uris) {
        // Clearing the field before invoking means the same callback cannot be answered twice.
        ValueCallback<Uri[]> callback = receiptPicker; receiptPicker = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    /**
     * Answers any pending picker so the page is not left with an open request.
     */
    @Override protected void onDestroy() { finishReceiptPicker(null); super.onDestroy(); }

    private void startUpdateDownload(Uri apk) {
        try {
            DownloadManager downloader = getSystemService(DownloadManager.class);
            if (downloader == null) throw new IllegalStateException("Download manager unavailable");
            // Sends the same extra header as the initial page load, and keeps the notification
            // after completion so the user can open the file from it.
            DownloadManager.Request request = new DownloadManager.Request(apk).setTitle("VENOM GYM").setDescription("تنزيل تحديث التطبيق").setMimeType(APK_MIME).addRequestHeader("ngrok-skip-browser-warning", "1").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The millisecond timestamp gives each download its own file name, so repeated updates
            // don't collide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "VENOM-GYM-" + System.currentTimeMillis() + ".apk");
            downloader.enqueue(request);
            Toast.makeText(this, "بدأ التنزيل. افتح الملف من إشعار التنزيل بعد ما يخلص.", Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException error) {
            // If DownloadManager can't take the request, the URL is handed to a browsable viewer
            // instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, apk).addCategory(Intent.CATEGORY_BROWSABLE)); }
            catch (ActivityNotFoundException | SecurityException ignored) { Toast.makeText(this, "تعذّر بدء التنزيل. حاول مرة ثانية.", Toast.LENGTH_LONG).show(); }
        }
    }

    private void open(String origin) {
        // Creating a channel with an id that already exists does not add a second one, so this
        // runs on every launch.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(NOTICE_CHANNEL, "إشعارات النادي", NotificationManager.IMPORTANCE_DEFAULT));
        Uri portal = Uri.parse(origin); WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true); view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setUserAgentString("VENOM-GYM-Members/" + getString(R.string.member_app_version)); view.getSettings().setAllowFileAccess(false); view.getSettings().setAllowContentAccess(false); view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) { return chooseReceiptPhoto(webView, callback, params); }
        });
        view.setDownloadListener((download, ignoredUserAgent, ignoredDisposition, ignoredMime, ignoredLength) -> {
            Uri apk = Uri.parse(download);
            // Scheme, host, port and exact encoded path must all match.
            // "/android/venom-gym.apk?v=2" still matches because the query is not part of the
            // path, while "/android/other.apk" is ignored without feedback.
            if ("https".equals(apk.getScheme()) && portal.getHost().equalsIgnoreCase(apk.getHost()) && portal.getPort() == apk.getPort() && APK_PATH.equals(apk.getEncodedPath())) startUpdateDownload(apk);
        });
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView pageView, String url) {
                // Only the portal's root page starts the notification flow.
                if (!(origin + "/").equals(url)) return;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) { sendPushToken(pageView, origin); return; }
                // The stored flag records that the dialog was shown once, so a denial is not asked
                // about again on later loads.
                if (getPreferences(MODE_PRIVATE).getBoolean("askedNotifications", false)) return;
                getPreferences(MODE_PRIVATE).edit().putBoolean("askedNotifications", true).apply(); notificationView = pageView; notificationOrigin = origin; prepareClubNotifications();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                // Returning true blocks the navigation. Ports compare as -1 when omitted, so a
                // link written with an explicit :443 counts as a different port and is blocked.
                Uri next = request.getUrl(); return !"https".equals(next.getScheme()) || !portal.getHost().equalsIgnoreCase(next.getHost()) || portal.getPort() != next.getPort();
            }
        });
        setContentView(view);
        Map<String, String> headers = Collections.singletonMap("ngrok-skip-browser-warning", "1");
        // The trailing slash matters because onPageFinished and sendPushToken compare against
        // exactly origin + "/".
        view.loadUrl(origin + "/", headers);
    }
}
