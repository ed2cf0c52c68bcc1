package net.obdefen.myojiCrest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import net.obdefen.util.string.StringUtil;

/**
 * メイン画面
 */
public class SetFragmentActivity extends TemplateActivity
{
    Fragment fragment;                                              //フラグメント
    HashMap<String,String> extraMap;                                //引数などの渡し値

    // 広告表示用のAdView
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_activity);

        //フラグメント部分
        setup(R.id.realtabcontent, onTabChangedListener);

        createTabs();

        //初回起動時と、このアプリのリソース上破棄後の再起動時のみ実行する
        if(savedInstanceState == null || savedInstanceState.isEmpty())
        {
            //フラグメントの指定がない場合はトップ画面に遷移する
            if(this.getIntent().getExtras() == null || this.getIntent().getExtras().getString("fragment") == null)
            {
                //トップ画面に遷移する
                Intent intent = new Intent(this,TopActivity.class);
                // Returning here skips the WebView and ad setup. This activity stays open beneath
                // TopActivity.
                startActivity(intent);
                return;
            }

            //Activityからフラグメントをインスタンス化するための値を取得
            try
            {
                // The extra must be a fully qualified name of a Fragment subclass with a public
                // no-arg constructor. Otherwise newInstance or the cast throws and the user is
                // sent to TopActivity.
                Class fragmentClass = Class.forName(getIntent().getExtras().getString("fragment"));
                if(fragmentClass != null)
                {
                    fragment = (Fragment)fragmentClass.newInstance();
                }
            }catch(Exception e)
            {
                e.printStackTrace();

                //トップ画面に遷移する
                Intent intent = new Intent(this,TopActivity.class);
                startActivity(intent);
                return;
            }

            if(this.getIntent().getExtras() != null && this.getIntent().getExtras().get("extra") != null)
            {
                // Only the HashMap type is checked at runtime. Its entries are assumed to be
                // strings when put into the Bundle.
                extraMap = (HashMap<String,String>)this.getIntent().getExtras().get("extra");
            }
        }

        final WebView webView = (WebView)findViewById(R.id.appsWebView);
        webView.loadUrl("file:///android_asset/html/app/apps.html");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url == null)
                {
                    return true;
                } else
                {
                    //WebView内でのURL移動は無効にする。
                    //リンクは外部アプリで開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Links open in the external app as a separate task, outside this activity's
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    return true;
                }
            }
        });


        //region 広告表示
        //広告の初期化
        this.adView = (AdView) findViewById(R.id.adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")          //SO-02F
                .addTestDevice("B55DB864F96BBA301D082F8F73C49908")          //Nexus6P
                .build();

        // Start loading the ad in the background.
        ViewGroup parent = (ViewGroup)adView.getParent();
        // The layout's AdView is swapped for one built in code so the ad unit and size can be set
        // before loading. The new view is added to the same parent.
        parent.removeView(adView); // あらかじめレイアウトに貼り付けた定型の AdView を removeView（）する。

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdSize adSize = getAdSize();
        // adViewの大きさを引継ぎ
        adView.setAdSize(adSize);

        parent.addView(adView); // addView（）で adView を再貼り付けする。

        adView.loadAd(adRequest);
        //endregion
    }

    @Override
    public void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
        // Clearing the reference means onResume attaches the fragment only on the first resume
        // after onCreate. Later resumes add nothing.
        fragment = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }

        //フラグメントを貼り付け
        if(fragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag is the fragment's simple class name, so it can be found later with
            // findFragmentByTag.
            transaction.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());

            // Every extra is passed to the fragment as a string argument. A numeric "tabIndex"
            // also changes the selected tab.
            if(extraMap != null && extraMap.size() > 0)
            {
                Bundle bundle = new Bundle();
                for(String key : extraMap.keySet())
                {
                    bundle.putString(key,extraMap.get(key));

                    //タブの場合は開いているタブを更新する
                    if (key.equals("tabIndex") && StringUtil.isNumber(extraMap.get(key))) {
                        changeSelectTab(layoutList, Integer.parseInt(extraMap.get(key)));
                    }
                }
                //最初に受け取ったBundleの中身のデータを渡す
                fragment.setArguments(bundle);
            }
            // Kept on the back stack so a back press can pop this transaction.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void onBackPressed()
    {
        try
        {
            //フラグメントが表示されているときはアクティビティを終了する
            if(fragment.isVisible())
            {
                finish();
            }
            //表示されていないときは通常の戻る処理を行う
            else
            {
                super.onBackPressed();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
