/*
 * Base activity for screens with a row of tabs, a list of apps in a WebView and a full-width
 * banner ad. A subclass sets its content view, then calls setup with the tab bar's id and a
 * listener, then calls createTabs. createTabs inflates one tab per entry of TAB_TITLES and wires
 * each click to that listener, passing the tab's index as a string id. The stock
 * onTabChangedListener turns the id back into an index, swaps in a new instance of the matching
 * TAB_FRAGMENTS class and highlights the tab. setupAppsAndBanner loads the app list and replaces
 * the layout's AdView with one sized to the screen. That ad view's pause, resume and destroy
 * follow the activity's lifecycle.
 */
package net.obdefen.myojiCrest;

import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * タブバー、アプリ一覧、バナー広告を持つ画面の基底クラス
 */
public class TemplateActivity extends FragmentActivity
{
    /** タブの名前。並びはタブの順番 */
    static final String[] TAB_TITLES = {"Top", "Ranking", "History", "Settings"};
    /** 各タブが表示するフラグメント。TAB_TITLES と同じ並び */
    static final Class[] TAB_FRAGMENTS = {TopFragment.class, KamonAccessDailyFragment.class, OmamoriHistoryFragment.class, PreferenceFragment.class};

    /** タブのビュー。タブの順番に並ぶ */
    List<LinearLayout> layoutList = new ArrayList<LinearLayout>();

    // 広告表示用のAdView
    AdView adView;

    private ViewGroup tabBar;                                       //タブを並べるビュー
    private TabHost.OnTabChangeListener tabChangeListener;          //タブが押されたときのリスナー

    /**
     * タブが押されたときに、そのタブの画面をフラグメント部分に表示する。tabId はタブの番号
     */
    TabHost.OnTabChangeListener onTabChangedListener = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String tabId)
        {
            // tabId is the index that createTabs wrote; for example, "2" selects History and
            // OmamoriHistoryFragment.
            int index = Integer.parseInt(tabId);
            try
            {
                // newInstance needs the class's public no-argument constructor. If it fails, the
                // trace is printed and no fragment is swapped, but the tab is still highlighted
                // below.
                Fragment fragment = (Fragment) TAB_FRAGMENTS[index].newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                // Each tab press adds a back stack entry, so Back undoes that swap.
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            changeSelectTab(layoutList, index);
        }
    };

    /**
     * タブバーの準備
     * @param tabBarId タブを並べるビューのID
     * @param listener タブが押されたときのリスナー
     */
    void setup(int tabBarId, TabHost.OnTabChangeListener listener)
    {
        // Must run after setContentView, because findViewById searches the current layout;
        // createTabs then depends on both fields set here.
        tabBar = findViewById(tabBarId);
        tabChangeListener = listener;
    }

    /**
     * タブを作ってタブバーに並べる
     */
    void createTabs()
    {
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < TAB_TITLES.length; i++)
        {
            // Inflated with tabBar as parent for its layout parameters but not attached; addView
            // below attaches it.
            LinearLayout tab = (LinearLayout) inflater.inflate(R.layout.tab_item, tabBar, false);
            ((TextView) tab.findViewById(R.id.tabTitle)).setText(TAB_TITLES[i]);
            // Each iteration gets its own final copy for the click listener to capture; for the
            // third tab it is "2".
            final String tabId = Integer.toString(i);
            tab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The field is read at click time, so the listener given to setup is the one
                    // that gets called.
                    tabChangeListener.onTabChanged(tabId);
                }
            });
            tabBar.addView(tab);
            // layoutList keeps the tabs in TAB_TITLES order, which lets an index pick a tab in
            // changeSelectTab.
            layoutList.add(tab);
        }
    }

    /**
     * 選択中のタブの表示を変える。範囲外の番号ではどのタブも選択されない
     */
    void changeSelectTab(List<LinearLayout> tabs, int index)
    {
        for (int i = 0; i < tabs.size(); i++)
        {
            // Every tab is set on each call, so the previous selection is cleared without being
            // tracked.
            tabs.get(i).setSelected(i == index);
            tabs.get(i).setBackgroundColor(getResources().getColor(i == index ? R.color.tab_selected : R.color.tab_unselected));
        }
    }

    /**
     * 画面幅いっぱいのバナー広告のサイズ(dp)
     */
    AdSize getAdSize()
    {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Pixels divided by density gives the width in dp; for example, 1080 px at density 3.0
        // gives 360, so the banner is 360 by 50 dp.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return new AdSize(adWidth, 50);
    }

    /**
     * アプリ一覧のWebViewとバナー広告を表示する
     */
    void setupAppsAndBanner()
    {
        final WebView webView = findViewById(R.id.appsWebView);
        webView.loadUrl("file:///android_asset/html/app/apps.html");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A null URL is swallowed. Any other link goes to an app that handles ACTION_VIEW,
                // and returning true keeps the WebView on the app list.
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
        this.adView = findViewById(R.id.adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")          //SO-02F
                .addTestDevice("B51E16706BC2A4CEC17B9566E584EF9A")          //Nexus6P
                .build();

        // Start loading the ad in the background.
        ViewGroup parent = (ViewGroup)adView.getParent();
        // The layout's AdView is swapped for one built in code so the ad unit and size can be set
        // before loading. The new view is added to the same parent.
        parent.removeView(adView); // あらかじめレイアウトに貼り付けた定型の AdView を removeView（）する。

        // The ad unit and size must be set before loadAd, so they are set right after creation.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdSize adSize = getAdSize();
        // adViewの大きさを引継ぎ
        adView.setAdSize(adSize);

        parent.addView(adView); // addView（）で adView を再貼り付けする。

        // The field now refers to the new view, so pause, resume and destroy below act on the ad
        // that is actually loading.
        adView.loadAd(adRequest);
        //endregion
    }

    @Override
    public void onPause()
    {
        // adView is null until setupAppsAndBanner runs, so this guard and the ones below cover a
        // subclass that never calls it.
        if (adView != null)
        {
            // The ad is paused before super.onPause and resumed after super.onResume, so it is
            // active only between those two calls.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy()
    {
        if (adView != null)
        {
            // Destroyed before super.onDestroy tears down the activity.
            adView.destroy();
        }
        super.onDestroy();
    }
}
