/*
 * Robolectric tests for the launcher activity. When online it registers the push token with an
 * HTTP request, then two seconds later opens MainActivity, passing the token as push_id only when
 * one was obtained. startLauncher finds the launcher through the package manager, so the tests do
 * not depend on its class name. handOverAfterTwoSeconds advances the main looper right up to the
 * boundary and then past it to pin the delay. The first test makes a real HTTP request through
 * Rx2ANRequest's HttpURLConnection and waits up to twenty seconds for its log.
 */
package com.obnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity that the manifest names, as Android does. */
    private Activity startLauncher() throws Exception {
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.obnoria.tedpermissionprovider");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, and buildActivity needs it as an
        // Activity subclass.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** After the splash's request or offline check, MainActivity opens two seconds later, not before. */
    private Intent handOverAfterTwoSeconds(Activity splash) {
        // Idling 1999 ms and then 1 ms pins the hand-over to the 2000 ms mark: nothing has started
        // before it, and MainActivity has started at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself when it hands over, so back from MainActivity does not return
        // to it.
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void startRegistersTokenThenOpensPortalWithPushId() throws Exception {
        // Every device has an Android id; Robolectric's host leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d5b7e8146");
        Activity splash = startLauncher();
        // getResult can be read at once because this task is already complete; it is the same
        // token that the activity sends.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Twenty seconds leaves room for a real HTTP round trip.
        long deadline = System.currentTimeMillis() + 20000;
        // The request ends on an io thread and comes back through the main looper.
        while (ShadowLog.getLogsForTag("WS").stream().noneMatch(log -> log.msg.contains("tag_notification_url"))
                && System.currentTimeMillis() < deadline) {
            // Each idle runs whatever the io thread has posted back; the loop ends once a WS log
            // mentions the tag or the deadline passes, and the assert below then decides.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The logged request URL must carry the token followed by another parameter and end with
        // the IPv4 address, so device_token is not the last parameter and ip is.
        assertTrue(ShadowLog.getLogsForTag("WS").stream().anyMatch(log -> log.msg.startsWith("Api url====>")
                && log.msg.contains("device_token=" + token + "&") && log.msg.endsWith("&ip=" + DeviceInfo.getLocalIpv4Address())));
        Intent next = handOverAfterTwoSeconds(splash);
        // Once a token was obtained, it becomes MainActivity's push_id and from there the portal's
        // notification_id.
        assertEquals(token, next.getStringExtra("push_id"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is passed as the assertion message so that a failure prints it.
        assertTrue(url, url.startsWith("https://www.game-portal.example/mobile?") && url.contains("&notification_id=" + token + "&device_id=3f2a9c0d5b7e8146&"));
    }

    @Test
    public void offlineStartOpensPortalWithoutPushIdAndSendsNothing() throws Exception {
        // With no active network the splash skips the request and logs no Api url, but it still
        // hands over.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = startLauncher();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("WS").stream().anyMatch(log -> log.msg.startsWith("Api url")));
        assertFalse(handOverAfterTwoSeconds(splash).hasExtra("push_id"));
    }

    @Test
    public void failedTokenStillOpensPortalWithoutPushId() throws Exception {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // The original task is kept so the finally block can put it back: FirebaseInstanceId is a
        // process-wide singleton, and a failed task left in it would break later tests in the same
        // process.
        Task<InstanceIdResult> token = ReflectionHelpers.getField(instanceId, "instanceId");
        // A failed task makes the token unavailable, and the splash must still open MainActivity,
        // only without push_id.
        ReflectionHelpers.setField(instanceId, "instanceId", Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
        try {
            Activity splash = startLauncher();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(handOverAfterTwoSeconds(splash).hasExtra("push_id"));
        } finally {
            ReflectionHelpers.setField(instanceId, "instanceId", token);
        }
    }
}
