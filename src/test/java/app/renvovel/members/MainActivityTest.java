package app.renvovel.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ROOT = "https://members-portal.example/";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    @Test public void opensThePortal() {
        assertEquals(ROOT, view.getUrl());
        assertEquals(Collections.singletonMap("ngrok-skip-browser-warning", "1"), shadowOf(view).getLastAdditionalHttpHeaders());
        WebSettings settings = view.getSettings();
        assertTrue(settings.getUserAgentString().endsWith("/" + activity.getString(R.string.member_app_version)));
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.NOTICE_CHANNEL));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals(R.drawable.venom, activity.getApplicationInfo().icon);
    }
}
