/*
 * Shows the web content in a WebView, building the page address from the push id passed by the
 * splash screen and a few device values, or a looping no-internet animation when offline. onCreate
 * asks for storage and audio permissions, reads the push_id extra, loads the page and wires the
 * reload image to load it again. Views come through getCachedView, which keeps a map from id to
 * view. The inner clients share state with the activity: one toggles the progress bar and handles
 * some links, the other holds the file chooser callback that onActivityResult later answers and
 * clears.
 */
package com.obnoria;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.obnoria.a.NetworkUtils;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class MainActivity extends AppCompatActivity {
    /**
     * Request code shared by the chooser launch and onActivityResult, so only results with this
     * code reach filePathCallback.
     */
    final int fileChooserRequestCode;
    /**
     * Callback the WebView is waiting on for chosen files; at most one is held, and it is cleared
     * once answered so it is not answered twice.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Token from the push_id extra; stays empty when MainActivity is opened without that extra.
     */
    private String pushId;
    private String targetUrl;
    /**
     * Set after a back press that found no web history; a second press while it is set leaves the
     * activity.
     */
    private boolean backPressPending;
    /**
     * Set on the first denial so the permission prompt repeats at most once per activity instance.
     */
    private boolean permissionsRetried;
    /**
     * Raw map from boxed view id to view, created on first use by getCachedView.
     */
    private HashMap viewCache;

    public MainActivity() {
        this.fileChooserRequestCode = 100;
        this.pushId = "";
        this.targetUrl = "";
    }

    /**
     * The first denial calls back into this method through retryPermissions, so the prompt shows
     * once more; a later denial leaves it.
     */
    private final void requestPermissions() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public final void onPermissionGranted() {
            }

            @Override
            public final void onPermissionDenied(List<String> deniedPermissions) {
                // Ask once more after the first denial
                if (!permissionsRetried) {
                    permissionsRetried = true;
                    MainActivity.retryPermissions(MainActivity.this);
                }
            }
        };
        // All three permissions are asked in one check, and a denial reports the refused ones to
        // the listener above as a list.
        TedPermission.create().setPermissionListener(permissionListener).setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]").setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS").check();
    }

    private final void loadWebView() {
        // String.valueOf turns a null pushId into the text "null" rather than failing.
        String notificationId = String.valueOf(pushId);

        String androidId = String.valueOf(DeviceInfo.getAndroidId((Context)this));
        String ipAddress = String.valueOf(DeviceInfo.getLocalIpv4Address());
        String isRooted = String.valueOf(DeviceInfo.RootChecker.isRooted());
        // For example, an empty pushId gives "...&notification_id=&device_id=...", with the other
        // values appended as they are.
        targetUrl = "https://www.game-portal.example/mobile?affid=partner-app&source=partner-app&token=&ref=&offer_id=10&notification_id=" + notificationId + "&device_id=" + androidId + "&ip=" + ipAddress + "&rooted=" + isRooted ;
        Log.i("tg", "url "+targetUrl);
        // Connectivity is checked on every call, so the reload button can switch between page and
        // offline screen.
        if (NetworkUtils.isOnline((Context)this)) {
            showWebView();
            // Settings and clients are applied again on every call, so a reload after being
            // offline configures the WebView the same way.
            WebSettings settings = ((WebView)getCachedView(R.id.webView)).getSettings();
            boolean enabled = true;
            settings.setJavaScriptEnabled(enabled);
            settings.setDomStorageEnabled(enabled);
            settings.setSaveFormData(enabled);
            settings.setAllowContentAccess(enabled);
            settings.setAllowFileAccess(enabled);
            // File access stays on, but pages loaded from file URLs cannot read other files or
            // other origins.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setSupportZoom(enabled);
            // Media may start without a tap from the user.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Pages loaded over https never pull in http subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            WebView webView = (WebView)getCachedView(R.id.webView);
            // Each call installs fresh client instances, replacing the previous ones.
            webView.setWebChromeClient((WebChromeClient)(new FileChooserClient()));
            webView = (WebView)getCachedView(R.id.webView);
            webView.setWebViewClient((WebViewClient)( new PageWebViewClient()));

            ((WebView)getCachedView(R.id.webView)).setClickable(true);
            ((WebView)getCachedView(R.id.webView)).loadUrl(targetUrl);
        } else {
            ProgressBar progressBar = (ProgressBar)getCachedView(R.id.progressBar);
            // The spinner must be hidden here because no page load will finish to
            // hide it.
            progressBar.setVisibility(View.GONE);
            String message = this.getString(R.string.internet_not_available);
            showNoInternet(message);
        }
    }

    /**
     * Runs only on the online path, before the page load, so a reload after an offline screen
     * hides the no-data panel and stops its animation.
     */
    private final void showWebView() {
        // This is the reverse of showNoInternet.
        RelativeLayout noDataLayout = (RelativeLayout)getCachedView(R.id.rlNoData);
        noDataLayout.setVisibility(View.GONE);
        WebView webView = (WebView)getCachedView(R.id.webView);
        webView.setVisibility(View.VISIBLE);
        ((LottieAnimationView)getCachedView(R.id.lavNoData)).cancelAnimation();
    }

    /**
     * Shows the given message under an animation that keeps looping until showWebView cancels it.
     */
    private final void showNoInternet(String textMsg) {
        RelativeLayout noDataLayout = (RelativeLayout)getCachedView(R.id.rlNoData);
        noDataLayout.setVisibility(View.VISIBLE);
        WebView webView = (WebView)getCachedView(R.id.webView);
        webView.setVisibility(View.GONE);
        ((LottieAnimationView)getCachedView(R.id.lavNoData)).setAnimation(R.raw.no_internet_connection);
        TextView noDataText = (TextView)getCachedView(R.id.tvNoData);
        noDataText.setText((CharSequence)textMsg);
        ((LottieAnimationView)getCachedView(R.id.lavNoData)).playAnimation();
        ((LottieAnimationView)getCachedView(R.id.lavNoData)).loop(true);
    }

    // Looks up a view once and caches it by id
    public final View getCachedView(int id) {
        // Created lazily so views are only looked up once the layout exists.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        // A missing view is stored as null, so the same id is looked up again on the next call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass through untouched.
        if (requestCode == fileChooserRequestCode) {
            // Nothing is waiting when the callback was already answered or cleared.
            if (filePathCallback == null) {
                return;
            }
            ValueCallback<Uri[]> callback = filePathCallback;

            // parseResult turns the result code and returned data into the Uri array the page
            // receives.
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so the next chooser starts without a pending callback.
            filePathCallback = null;
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getCachedView can find any view.
        setContentView(R.layout.activity_main);
        // The permission prompt does not block; the page loads whatever the user answers.
        requestPermissions();
        // The extra is present when TokenCallback opens this activity; when LaunchMainTask opens
        // it, pushId stays empty.
        if (getIntent().hasExtra("push_id")) {
            String extraPushId = getIntent().getStringExtra("push_id");
            pushId = extraPushId;
        }

        loadWebView();
        ImageView reloadButton = (ImageView)getCachedView(R.id.imgReload);
        // Clicking reload runs loadWebView again through reloadContent.
        reloadButton.setOnClickListener((View.OnClickListener)(new ReloadClickListener(this)));
    }

    // Back navigates the web history; otherwise a second press within two seconds exits
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the press of back is handled, not the
        // release.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = (WebView)getCachedView(R.id.webView);
            // Web history is used first, so back never leaves while the WebView can go back.
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (backPressPending) {
                // Reached only when a second press comes while backPressPending is still set.
                super.onBackPressed();
            } else {
                // For example, a press at 0 s sets the flag and one at 1.5 s exits, but at 2.5 s
                // the reset has run and the toast shows again.
                backPressPending = true;
                Toast.makeText(this, this.getString(R.string.exit_app_message), Toast.LENGTH_SHORT).show();
                (new Handler()).postDelayed((Runnable)(new BackPressResetTask(this)), 2000L);
            }

            // Back presses are consumed here so the default handling does not also close the
            // activity.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Static helpers like this one let the small Runnable and listener classes reach private
     * members.
     */
    public static final void resetBackPressed(MainActivity activity) {
        activity.backPressPending = false;
    }

    public static final void reloadContent(MainActivity activity) {
        activity.loadWebView();
    }

    public static final void retryPermissions(MainActivity activity) {
        activity.requestPermissions();
    }

    /**
     * Drives the progress bar from page events and hands one link scheme to other apps.
     */
    final class PageWebViewClient extends WebViewClient {
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown at the start of every navigation, including links followed inside the page.
            ProgressBar progressBar = (ProgressBar) MainActivity.this.getCachedView(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ProgressBar progressBar = (ProgressBar)MainActivity.this.getCachedView(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Do not load pages whose certificate cannot be verified
            handler.cancel();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Objects.equals also copes with a URI that has no scheme.
            if (Objects.equals(uri.getScheme(), "whatsapp")) {
                Intent intent = null;
                try {
                    // The BROWSABLE category and the cleared
                    // component and selector stop the parsed link from naming a specific
                    // component.
                    intent = Intent.parseUri(request.getUrl().toString(),
                            Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // When no activity can handle the intent nothing starts, but true is still
                    // returned so the WebView does not try to load the link itself.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }

                    return true;
                } catch (URISyntaxException ex) {
                    // A link that cannot be parsed is logged and falls through to the default
                    // handling.
                    Log.e("", ex.getReason());
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Opens the system file picker for file inputs in the page and keeps its callback on the
     * activity.
     */
    final class FileChooserClient extends WebChromeClient {
        @Override
        public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Cancel a pending chooser request before starting a new one
            if (MainActivity.this.filePathCallback != null) {
                ValueCallback<Uri[]> pendingCallback = MainActivity.this.filePathCallback;

                // Answering null tells the WebView the earlier request got no files.
                pendingCallback.onReceiveValue(null);
                MainActivity.this.filePathCallback = null;
            }

            MainActivity.this.filePathCallback = filePathCallback;
            Intent chooserIntent = null;
            if (fileChooserParams != null) {
                chooserIntent = fileChooserParams.createIntent();
            }

            try {
                // The result arrives in onActivityResult under fileChooserRequestCode.
                startActivityForResult(chooserIntent, MainActivity.this.fileChooserRequestCode);
                return true;
            } catch (ActivityNotFoundException ex) {
                // Cleared so onActivityResult never answers a request that did not open; false
                // tells the WebView the chooser was not shown.
                MainActivity.this.filePathCallback = null;
                Toast.makeText(MainActivity.this.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
        }


    }


}
