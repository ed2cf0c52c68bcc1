/*
 * Builds the top screen: it lays out the tab bar, highlights the first tab, adds TopFragment only
 * on first creation, and then loads the app list and banner through TemplateActivity.
 */
package net.obdefen.myojiCrest;

import android.os.Bundle;

/**
 * トップ画面。タブバーとトップのフラグメント、アプリ一覧と広告を表示する。
 */
public class TopActivity extends TemplateActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_activity);

        //タブの作成
        setup(R.id.realtabcontent, onTabChangedListener);
        createTabs();
        // Index 0 highlights Top, which matches the TopFragment shown below.
        changeSelectTab(layoutList, 0);

        //初回起動時のみトップ画面を貼り付ける。再生成時はフラグメントマネージャが戻す
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new TopFragment(), "TopFragment")
                    .commit();
        }

        setupAppsAndBanner();
    }
}
