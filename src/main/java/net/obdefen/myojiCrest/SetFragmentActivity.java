/*
 * Hosts one fragment chosen at run time by its class name and passes it string arguments. onCreate
 * sets up the layout and tabs. On a fresh start it reads the "fragment" extra, creates that class
 * by reflection and keeps the optional "extra" map. If the fragment is missing or cannot be
 * created, it opens TopActivity and finishes. onResume commits the fragment with the map as
 * arguments, and can switch the selected tab from a "tabIndex" entry. The attached flag set in
 * onPause stops a second attach. onBackPressed closes the activity while the fragment is visible.
 */
package net.obdefen.myojiCrest;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import net.obdefen.util.string.StringUtil;

/**
 * メイン画面
 */
public class SetFragmentActivity extends TemplateActivity
{
    Fragment fragment;                                              //フラグメント
    boolean attached;                                               //フラグメントを貼り付けたか
    HashMap<String,String> extraMap;                                //引数などの渡し値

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
                // This activity closes, so nothing half set up stays beneath TopActivity.
                startActivity(intent);
                finish();
                return;
            }

            //Activityからフラグメントをインスタンス化するための値を取得
            try
            {
                // The extra must be a fully qualified class name. An unknown name, a class without
                // an accessible no-argument constructor, or a class that is not a Fragment all
                // throw and lead to TopActivity.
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
                finish();
                return;
            }

            // The extra has to be a serialized HashMap of strings. Any other type throws a
            // ClassCastException here, and nothing catches it.
            if(this.getIntent().getExtras() != null && this.getIntent().getExtras().get("extra") != null)
            {
                extraMap = (HashMap<String,String>)this.getIntent().getExtras().get("extra");
            }
        }

        // Runs on restored starts as well as fresh ones.
        setupAppsAndBanner();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // onResume attaches the fragment only on the first resume after onCreate. Later resumes
        // add nothing; the reference stays for the back press.
        attached = true;
    }

    @Override
    protected void onResume()
    {
        // After a restore, fragment is still null, so nothing is attached here and the fragment
        // manager's restored state is left as it is.
        super.onResume();

        //フラグメントを貼り付け
        if(fragment != null && !attached)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Tagged with the fragment's simple class name, so it can be looked up by that name.
            transaction.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());

            if(extraMap != null && extraMap.size() > 0)
            {
                Bundle bundle = new Bundle();
                for(String key : extraMap.keySet())
                {
                    // Every entry becomes a string argument, tabIndex included.
                    bundle.putString(key,extraMap.get(key));

                    //タブの場合は開いているタブを更新する
                    if (key.equals("tabIndex") && StringUtil.isNumber(extraMap.get(key))) {
                        // A numeric tabIndex such as "2" selects tab 2. A non-numeric value is
                        // only passed on as an argument.
                        changeSelectTab(layoutList, Integer.parseInt(extraMap.get(key)));
                    }
                }
                //最初に受け取ったBundleの中身のデータを渡す
                fragment.setArguments(bundle);
            }
            // The transaction goes on the back stack, but onBackPressed finishes the activity
            // first while the fragment is visible.
            transaction.addToBackStack(null);
            transaction.commit();
        }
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
