/*
 * Shows the splash layout for one second, then opens TopActivity and closes itself. During that
 * second it starts the Mobile Ads SDK and registers the listed test devices. Opening the next
 * screen does not wait for the ads SDK to finish starting.
 */
package net.obdefen.myojiCrest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * スプラッシュ
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to be called before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // Created on the main thread, so the delayed runnable also runs on the main thread.
        Handler mHandler = new Handler();

        //画面遷移タイマー設定
        mHandler.postDelayed(new splashHandler(),1000);

        // The completion callback is empty, so nothing waits for the SDK to finish starting.
        MobileAds.initialize(this, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // 個別にテストデバイスを追加
        final List<String> testDeviceIds
                = Arrays.asList("B55DB864F96BBA301D082F8F73C49908",// Nexus6P
                                "A1849BB9FB3E1EC4A5CA5FBD41C6CE4B");//Xperia
        // Ad requests from the listed devices are treated as test requests.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
        .setTestDeviceIds(testDeviceIds)
        .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    class splashHandler implements Runnable
    {
        public void run()
        {
            //ActivityTopを呼び出す
            Intent intent = new Intent(getApplication(), TopActivity.class);
            startActivity(intent);
            // Finishing removes the splash screen, so going back from TopActivity does not return
            // to it.
            SplashActivity.this.finish();
        }
    }

}
