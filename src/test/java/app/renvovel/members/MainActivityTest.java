/*
 * Tests MainActivity under Robolectric by calling the WebViewClient, WebChromeClient and
 * DownloadListener the activity put on its WebView, then checking what it loaded, evaluated,
 * requested or started. JUnit makes a new instance for each test method, so the field initializers
 * give every test a freshly set-up activity. The helpers below supply inputs: a proxied
 * WebResourceRequest for navigation, a resolvable document picker, a chooser callback that records
 * into answers, and a content provider for picked files. The push token reaches the page through a
 * success listener posted to the main looper, so any check on evaluated JavaScript idles that
 * looper first.
 */
package app.renvovel.members;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity is expected to open; blocked URLs differ from it only in scheme, host
     * or port.
     */
    private static final String ROOT = "https://members-portal.example/";
    /**
     * The one update path the download listener accepts, with or without a query string.
     */
    private static final String APK = ROOT + "android/venom-gym.apk";
    /**
     * setup() drives the activity through create, start and resume, so the WebView and its clients
     * exist before any test runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The WebView is expected to be the first child of the content frame; the cast fails if
     * another view comes first.
     */
    private final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    /**
     * Tests call this client's callbacks directly instead of waiting for real page loads.
     */
    private final WebViewClient client = shadowOf(view).getWebViewClient();
    /**
     * Collects every value handed to the chooser callback, in order; a null entry means the page
     * got no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Test public void opensThePortal() {
        assertEquals(ROOT, view.getUrl());
        // The whole map is compared, so the load must carry exactly this one extra header and
        // nothing else.
        assertEquals(Collections.singletonMap("ngrok-skip-browser-warning", "1"), shadowOf(view).getLastAdditionalHttpHeaders());
        WebSettings settings = view.getSettings();
        // The user agent must end with a slash and the version string resource.
        assertTrue(settings.getUserAgentString().endsWith("/" + activity.getString(R.string.member_app_version)));
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.NOTICE_CHANNEL));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals(R.drawable.venom, activity.getApplicationInfo().icon);
    }

    @Test public void staysInsideThePortal() {
        // The host match ignores case, since an upper-case host still passes.
        assertFalse(blocks("https://MEMBERS-portal.example/profile"));
        // An explicit :443 is blocked even though it is the https default, so the URL must match
        // in scheme, host and absent port.
        for (String url : new String[]{"http://members-portal.example/", "https://other.example/", "https://members-portal.example:443/"}) assertTrue(url, blocks(url));
    }

    @Test public void sendsThePushTokenToTheRootPageOnly() {
        // With the permission already granted, no prompt stands between the root page finishing
        // and the token request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        client.onPageFinished(view, ROOT + "profile");
        // null because this fresh WebView has evaluated no script yet.
        assertNoTokenSince(null);
        client.onPageFinished(view, ROOT);
        assertToken();
        client.onPageFinished(view, ROOT);
        view.loadUrl(ROOT + "profile");
        // The argument is read before the helper idles the looper, so the token posted by the
        // second root finish is still pending here; once the view has moved to the profile page,
        // it must not be evaluated.
        assertNoTokenSince(shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test public void asksForNotificationsOnceAndSendsTheTokenOnGrant() {
        client.onPageFinished(view, ROOT);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 31 is the request code the result callback below must be given.
        assertEquals(31, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Robolectric does not answer permission requests itself, so the test passes the grant in
        // by hand.
        activity.onRequestPermissionsResult(31, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertToken();
        client.onPageFinished(view, ROOT);
        // assertSame shows that no new request was recorded when the root page finished a second
        // time.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void sendsNothingWhenNotificationsAreDenied() {
        client.onPageFinished(view, ROOT);
        activity.onRequestPermissionsResult(31, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNoTokenSince(null);
    }

    @Test public void picksAReceiptPhotoFromTheSystemPicker() {
        addPicker(ApplicationInfo.FLAG_SYSTEM);
        // true means the activity kept the callback and will answer it later.
        assertTrue(choose(FileChooserParams.MODE_OPEN));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(42, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        // The intent is explicit, aimed at the picker that addPicker registered.
        assertEquals("com.android.documentsui.Picker", started.intent.getComponent().getClassName());
        Uri photo = pick("photo.jpg");
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }

    @Test public void answersNullWhenNoPhotoIsPicked() {
        // The picker lacks FLAG_SYSTEM, so the chooser is answered with null at once.
        addPicker(0);
        choose(FileChooserParams.MODE_OPEN);
        assertNulls(1);
        addPicker(ApplicationInfo.FLAG_SYSTEM);
        // Multiple selection is refused even with a system picker.
        choose(FileChooserParams.MODE_OPEN_MULTIPLE);
        assertNulls(2);
        choose(FileChooserParams.MODE_OPEN);
        // Opening a second chooser while one is pending adds just one null.
        choose(FileChooserParams.MODE_OPEN);
        assertNulls(3);
        // Cancelling answers the chooser that is still open.
        activity.onActivityResult(42, Activity.RESULT_CANCELED, null);
        assertNulls(4);
        choose(FileChooserParams.MODE_OPEN);
        // The provider types receipt.pdf as a non-image, so the pick is rejected.
        pick("receipt.pdf");
        assertNulls(5);
        choose(FileChooserParams.MODE_OPEN);
        // Destroying the activity must release a pending chooser with null.
        controller.destroy();
        assertNulls(6);
        // Off the portal origin, the chooser is refused.
        view.loadUrl("https://other.example/");
        choose(FileChooserParams.MODE_OPEN);
        assertNulls(7);
    }

    @Test public void downloadsOnlyTheUpdate() {
        DownloadListener listener = shadowOf(view).getDownloadListener();
        // The user agent, disposition and mime type are empty and the length is zero, so the URL
        // alone decides which calls start a download.
        for (String url : new String[]{APK, APK + "?v=2", ROOT + "android/other.apk", "http://members-portal.example/android/venom-gym.apk", "https://other.example/android/venom-gym.apk"}) listener.onDownloadStart(url, "", "", "", 0);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Only APK and APK with a query pass: a different file name, http, or a foreign host are
        // each dropped.
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(1));
        // The query string is kept in the download URI.
        assertEquals(APK + "?v=2", request.getUri().toString());
        assertEquals("VENOM GYM", request.getTitle());
        assertEquals("تنزيل تحديث التطبيق", request.getDescription());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        assertEquals("ngrok-skip-browser-warning", request.getRequestHeaders().get(0).first);
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The file lands in a Download folder, with digits between the fixed prefix and .apk.
        assertTrue(request.getDestination().getPath().matches(".*/Download/VENOM-GYM-\\d+\\.apk"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("بدأ التنزيل"));
    }

    @Test public void opensTheUpdateElsewhereWhenDownloadManagerCannotTakeIt() {
        // An unknown storage state makes the DownloadManager route fail, which forces the
        // fallback.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        shadowOf(view).getDownloadListener().onDownloadStart(APK, "", "", "", 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(APK, viewer.getDataString());
        assertTrue(viewer.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With this check on, startActivity throws when no activity resolves the intent, so the
        // second fallback fails and the error toast appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(view).getDownloadListener().onDownloadStart(APK, "", "", "", 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تعذّر بدء التنزيل"));
    }

    private boolean blocks(String url) {
        // The proxy answers every method with the same Uri, so the client may only read getUrl;
        // calling any other method would fail on the return type. true means navigation is
        // blocked.
        return client.shouldOverrideUrlLoading(view, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url)));
    }

    private void assertToken() {
        // Idling runs the posted success listener that hands the token to the page.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // The token must be non-empty with no double quotes, followed by the venom-push-ready
        // event.
        assertTrue(script, script.matches("window\\.venomPushToken=\"[^\"]+\";window\\.dispatchEvent\\(new Event\\('venom-push-ready'\\)\\);"));
    }

    private void assertNoTokenSince(String script) {
        shadowOf(Looper.getMainLooper()).idle();
        // Identity comparison: nothing evaluated since the given script, or nothing at all when it
        // is null.
        assertSame(script, shadowOf(view).getLastEvaluatedJavascript());
    }

    /**
     * new Uri[count][] holds count nulls, so this passes only if exactly count answers were
     * recorded and every one was null.
     */
    private void assertNulls(int count) { assertEquals(Arrays.asList(new Uri[count][]), answers); }

    private void addPicker(int flags) {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.Picker";
        picker.activityInfo.applicationInfo = new ApplicationInfo();
        picker.activityInfo.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
    }

    private boolean choose(int mode) {
        // createIntent returns null, so the activity has to build its own picker intent; the
        // params supply only the mode and the image accept type.
        return shadowOf(view).getWebChromeClient().onShowFileChooser(view, answers::add, new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    /** Answers the picker with a file from a document provider that types it by its name. */
    private Uri pick(String name) {
        // Under the authority used by the URIs below, the activity's type lookup reaches this
        // provider, which types photo.jpg as an image and receipt.pdf as not.
        ShadowContentResolver.registerProviderInternal("documents", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
            @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
        });
        Uri file = Uri.parse("content://documents/" + name);
        // 42 matches the request code the chooser started the picker with.
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(file));
        return file;
    }
}
