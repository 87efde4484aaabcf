/*
 * Shows a full-screen splash while fetching the Firebase instance token, then registers that token
 * with the server. On success the token goes to registerDeviceToken, whose GET request hands its
 * answer to TokenCallback, which opens MainActivity with the token as push_id. A token failure, or
 * being offline, instead posts LaunchMainTask, which opens MainActivity without it. Every path
 * waits two seconds before leaving the splash.
 */
package com.obnoria;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.obnoria.a.ApiCallSubscriber;
import com.obnoria.a.ApiClient;
import com.obnoria.a.ApiResponse;
import com.obnoria.a.NetworkUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import kotlin.jvm.internal.Ref;

import java.util.HashMap;

public final class SplashActivity extends AppCompatActivity {
    /**
     * Created in onCreate and read by registerDeviceToken, so registration must not run before
     * onCreate.
     */
    private ApiClient apiClient;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        apiClient = new ApiClient((Context) this);
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // Listeners registered with an activity are removed when it stops, so a late result does
        // not reach a stopped splash.
        instanceId.getInstanceId().addOnSuccessListener(this, new OnSuccessListener() {
            @Override
            public final void onSuccess(Object o) {
                InstanceIdResult instanceIdResult = (InstanceIdResult) o;
                String pushId = instanceIdResult.getToken();
                Log.d("WS", "Response from ws with tag $ ====> " + pushId);
                // The local IPv4 address is read here and sent along with the token.
                String ip = DeviceInfo.getLocalIpv4Address();
                SplashActivity.registerDeviceToken(SplashActivity.this, pushId, ip);
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                // Without a token, MainActivity opens after two seconds without a push id.
                (new Handler()).postDelayed(new LaunchMainTask(SplashActivity.this), 2000L);
            }
        });
    }

    public static final void registerDeviceToken(SplashActivity activity, String pushId, String ip) {
        // Offline means no request; MainActivity opens after two seconds with no push id.
        if (NetworkUtils.isOnline((Context) activity)) {
            // The map stays empty and is only logged.
            HashMap params = new HashMap();
            // The token and address are appended to the query as they are.
            String url = "https://www.game-portal.example/notification/api.php?action=getToken&source=partner-app&device_token=" + pushId + "&referral=abcd&ip=" + ip;
            // TokenCallback carries the token so MainActivity receives it whatever the server
            // answers.
            ApiResponse apiResponse = (ApiResponse) (new TokenCallback(activity, pushId));
            String tag = "tag_notification_url";
            ApiClient apiClient = activity.apiClient;

            Log.d("WS", "Api url====>" + url);
            Log.d("WS", "Api parameters====>" + params);

            // Result holder starting as an empty string, handed to the subscriber along with the
            // callback.
            Ref.ObjectRef<String> result = new Ref.ObjectRef<>();
            result.element = "";
            if (NetworkUtils.isOnline(apiClient.context)) {
                // The tag labels this request, and the same tag goes to the subscriber.
                Rx2ANRequest request = Rx2AndroidNetworking.get(url).setTag(tag).build();
                Observable<String> observable = request.getStringObservable();
                // Run the request on one scheduler and deliver the result on another
                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiCallSubscriber(tag, result, apiResponse));
            }

        } else {
            (new Handler()).postDelayed((Runnable) (new LaunchMainTask(activity)), 2000L);
        }
    }

}
