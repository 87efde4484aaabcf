/*
 * Robolectric tests that drive MainActivity through its WebView, offline panel, back key,
 * permission request and file chooser, checking the portal URL it builds and how it answers
 * WebView callbacks. Each test starts the activity through start, which adds the push_id extra
 * only when one is given. State is then read from Robolectric shadows rather than from a real
 * WebView. Connectivity is switched through the ShadowConnectivityManager held in network, and
 * online keeps the default connected NetworkInfo so a test can bring the network back.
 * TedPermission's provider is registered in setUp before any activity starts.
 */
package com.obnoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager network = shadowOf(connectivity);
    /**
     * Captured when the test object is built, before any test sets the active network to null, so
     * it holds Robolectric's default connected network.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();

    @Before
    public void setUp() {
        // Registers TedPermission's content provider under the app's authority before each test,
        // ahead of the permission request that MainActivity makes when it starts.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.obnoria.tedpermissionprovider");
    }

    private MainActivity start(String pushId) {
        Intent intent = new Intent(app, MainActivity.class);
        // Without a pushId no extra is put at all, and the portal URL then carries an empty
        // notification_id, as the offline test checks.
        if (pushId != null) {
            intent.putExtra("push_id", pushId);
        }
        // setup runs create, start and resume, so the activity has already loaded its first URL,
        // or shown its offline panel, when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.webView);
    }

    @Test
    public void portalUrlCarriesDeviceValuesAndSpinnerFollowsPageLoads() {
        // Fixes the Android id and marks the build as release-keys, so device_id is android-1 and
        // rooted is false in the expected URL, provided no su file exists on the host.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        MainActivity main = start("push-1");
        WebView webView = webView(main);
        String url = shadowOf(webView).getLastLoadedUrl();
        // token and ref are empty and offer_id is fixed; ip comes from DeviceInfo itself, so the
        // expected string follows whatever address the host has.
        assertEquals("https://www.game-portal.example/mobile?affid=partner-app&source=partner-app&token=&ref=&offer_id=10"
                + "&notification_id=push-1&device_id=android-1&ip=" + DeviceInfo.getLocalIpv4Address() + "&rooted=false", url);
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        View spinner = main.findViewById(R.id.progressBar);
        // The WebViewClient's callbacks are called by hand, because Robolectric's WebView loads
        // nothing and never fires them itself.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void offlinePanelStaysUntilReloadFindsNetwork() throws Exception {
        // Set before start, so the activity finds no network on its first check and shows the
        // offline panel instead of loading.
        network.setActiveNetworkInfo(null);
        MainActivity main = start(null);
        View panel = main.findViewById(R.id.rlNoData);
        LottieAnimationView animation = main.findViewById(R.id.lavNoData);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, webView(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(main.getString(R.string.internet_not_available), ((TextView) main.findViewById(R.id.tvNoData)).getText().toString());
        // The animation loads on another thread.
        for (int i = 0; i < 200 && animation.getComposition() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Robolectric leaves the window GONE: show the drawable as the host does once the window shows.
        animation.getDrawable().setVisible(true, false);
        assertTrue(animation.isAnimating());
        // Robolectric caps an infinite repeat count; the actual one is the requested one.
        ValueAnimator animator = ReflectionHelpers.getField(animation.getDrawable(), "animator");
        assertEquals(LottieDrawable.INFINITE, shadowOf(animator).getActualRepeatCount());

        // A reload while still offline keeps the panel and loads nothing, so the last loaded URL
        // stays null.
        main.findViewById(R.id.imgReload).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(shadowOf(webView(main)).getLastLoadedUrl());

        // Bringing back the saved connected network makes the next reload hide the panel, stop the
        // animation and load the portal.
        network.setActiveNetworkInfo(online);
        main.findViewById(R.id.imgReload).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, webView(main).getVisibility());
        assertFalse(animation.isAnimating());
        // With no push_id extra the notification id is empty, just as start(null) left it.
        assertTrue(shadowOf(webView(main)).getLastLoadedUrl().contains("&notification_id=&"));
    }

    @Test
    public void backGoesBackInHistoryElseExitsOnSecondPressWithinTwoSeconds() {
        MainActivity main = start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two history entries give the WebView somewhere to go back to, so the first press is
        // spent on goBack and shows no toast: of the three presses before the finish, only the
        // second and third show one, which makes the count of 2 below.
        shadowOf(webView(main)).pushEntryToHistory("https://www.game-portal.example/first");
        shadowOf(webView(main)).pushEntryToHistory("https://www.game-portal.example/next");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());

        // After one goBack the shadow can go back no further, so this press shows the exit toast
        // instead.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(main.getString(R.string.exit_app_message), ShadowToast.getTextOfLatestToast());
        // Letting the full two seconds pass expires that first press, so the next press counts as
        // a new first one: a second toast, and no finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press comes within two seconds of the last one, so the activity finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // Keys other than back are not consumed, so onKeyDown reports false.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    /** Answers TedPermission's request, as the user would, and returns what the app asks next. */
    private Intent answerPermissionRequest(boolean grant) {
        // TedPermission asks through its own activity, so the request is taken from the activities
        // the app has started.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), request.getComponent().getClassName());
        String[] permissions = request.getStringArrayExtra(TedPermissionActivity.EXTRA_PERMISSIONS);
        // The three permissions the app asks for, in the order it asks for them.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS}, permissions);
        assertTrue(request.getCharSequenceExtra(TedPermissionActivity.EXTRA_DENY_MESSAGE).toString().startsWith("If you reject permission"));
        if (grant) {
            // Granting in the shadow application before the result is delivered lets TedPermission
            // find the permissions held; on denial they stay ungranted.
            shadowOf(app).grantPermissions(permissions);
        }
        TedPermissionActivity asking = Robolectric.buildActivity(TedPermissionActivity.class, request).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the system's permission dialog
        asking.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, permissions, new int[permissions.length]);
        if (!grant) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Idling runs the app's reaction, so any follow-up request is queued by now; peek leaves
        // it in place for the next call to take.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).peekNextStartedActivity();
    }

    @Test
    public void aDenialAsksOnceMoreAndAGrantAsksNoMore() {
        start(null);
        // The first denial makes the app ask again, so a second request is waiting.
        assertNotNull(answerPermissionRequest(false));
        // After the second denial no third request follows.
        assertNull(answerPermissionRequest(false));
        // A fresh activity asks again, and granting ends the asking.
        start(null);
        assertNull(answerPermissionRequest(true));
    }

    /** The WebView provider's parsing of a chooser result, which Robolectric's host lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives one Uri only for RESULT_OK with data, and null otherwise, which is the value
            // that reaches the page's callback.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** A page's file request with the given chooser intent. */
    private static WebChromeClient.FileChooserParams chooserParams(Intent chooser) {
        // Only createIntent answers; any other call on the mock returns Mockito's defaults.
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.createIntent()).thenReturn(chooser);
        return params;
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsOneResultToThePage() {
        MainActivity main = start(null);
        WebChromeClient chrome = shadowOf(webView(main)).getWebChromeClient();
        // pending stands for a request the page left open before it asked again.
        ValueCallback<Uri[]> pending = mock(ValueCallback.class), callback = mock(ValueCallback.class);
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = chooserParams(chooser);
        assertTrue(chrome.onShowFileChooser(webView(main), pending, params));
        // A second request while one is open first gives the old callback null, so the page's
        // earlier request ends instead of hanging.
        assertTrue(chrome.onShowFileChooser(webView(main), callback, params));
        verify(pending).onReceiveValue(null);
        // 100 is the request code the activity uses for the chooser.
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);

        Intent picked = new Intent().setData(Uri.parse("content://media/picked"));
        // A result with any other request code, here 99, must not reach the callback.
        main.onActivityResult(99, Activity.RESULT_OK, picked);
        verifyNoInteractions(callback);
        // receiveResult delivers the picked file through the activity's result path with the
        // chooser's own request code, so the callback gets that single Uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        // A later cancelled result with code 100 finds no callback left, which
        // verifyNoMoreInteractions confirms: the callback is cleared after one use.
        main.onActivityResult(100, Activity.RESULT_CANCELED, null);
        verify(callback).onReceiveValue(aryEq(new Uri[] {picked.getData()}));
        verifyNoMoreInteractions(callback);
    }

    @Test
    public void fileChooserWithoutAppClearsTheCallback() {
        MainActivity main = start(null);
        // With activity checks on, starting an intent that no activity resolves fails, which gives
        // the case where no app can pick a file.
        shadowOf(app).checkActivities(true);
        ValueCallback<Uri[]> callback = mock(ValueCallback.class);
        // When the chooser cannot start, onShowFileChooser returns false and shows a toast.
        assertFalse(shadowOf(webView(main)).getWebChromeClient().onShowFileChooser(webView(main), callback,
                chooserParams(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
        // The callback was dropped, so even a result with the chooser's code does not reach it.
        main.onActivityResult(100, Activity.RESULT_CANCELED, null);
        verifyNoInteractions(callback);
    }

    /**
     * Only getUrl answers; any other call on the mock returns Mockito's defaults.
     */
    private static WebResourceRequest request(String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return request;
    }

    @Test
    public void whatsappLinksGoToAnAppAndAreAlwaysConsumed() {
        MainActivity main = start(null);
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        shadowOf(app).clearNextStartedActivities();
        // With no app installed for whatsapp links, the link is still consumed and nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(webView(main), request("whatsapp://send?text=hi")));
        assertNull(shadowOf(main).getNextStartedActivity());

        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Chat");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("whatsapp");
        // Registers a browsable activity for the whatsapp scheme, so a view intent for the link
        // now resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, filter);
        assertTrue(client.shouldOverrideUrlLoading(webView(main), request("whatsapp://send?text=hi")));
        // Now the link opens that app, with the link as the intent's data.
        assertEquals("whatsapp://send?text=hi", shadowOf(main).getNextStartedActivity().getDataString());

        // Ordinary https links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView(main), request("https://www.game-portal.example/next")));
        SslErrorHandler handler = mock(SslErrorHandler.class);
        // An SSL error cancels the load rather than proceeding; the error object is passed as
        // null, since only the handler is checked.
        client.onReceivedSslError(webView(main), handler, null);
        verify(handler).cancel();
    }
}
