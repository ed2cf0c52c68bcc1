/*
 * Shows the premium-membership sign-up page in a WebView and turns certain link taps into native
 * actions. Depending on the link, it shows a legal-text dialog, opens the registration or login
 * screen, or starts a Play subscription purchase. A BillingManager is created in onCreate with the
 * inner UpdateListener and reports purchases back. For each purchase the listener acknowledges the
 * token. If the application's isPremium string is "0" and the SKU is one of the two subscription
 * IDs, it sets the string to "1" and posts the purchase with the stored email and hashed password
 * to the server on a background thread. A success dialog then leads to TopFragment, and onDestroy
 * releases the billing manager.
 */
package net.obdefen.myojiCrest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.BillingManager;

/**
 * Credentials are read from the same SharedPreferences file, named by R.string.prefs_name, in
 * three places: page load, purchase-link handling and the server post. A login or registration
 * done elsewhere is therefore picked up at tap time.
 */
public class JoinPremiumFragment extends Fragment {

    /**
     * Receives BillingManager callbacks; it is built first in onCreate because the manager takes
     * it in its constructor.
     */
    private UpdateListener					mUpdateListener;		//inappbillingリスナー
    private BillingManager mBillingManager;		//inappbilling API クライアント
    /**
     * Becomes true only in onBillingClientSetupFinished; nothing in this class sets it back to
     * false.
     */
    boolean							isBillingManagerActive = false;		//ビリングマネージャ有効無効
    static final int RC_REQUEST = 10001;
    //プロダクトID(1ヶ月)
    static final String SKU_PREMIUM_MONTH = "26201";
    //プロダクトID(1年)
    static final String SKU_PREMIUM_YEAR = "26202";


    /**
     * Reference to the host's interaction callback; onDetach sets it to null so a detached
     * fragment keeps no link to the old host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Fragments are re-created by the framework through a no-argument constructor, so any inputs
     * must travel through setArguments, as the login branch below does.
     */
    public JoinPremiumFragment() {
        // Required empty public constructor
    }
    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs once per fragment instance, so only one BillingManager exists for the fragment's
        // lifetime, and onDestroy pairs with it.
        super.onCreate(savedInstanceState);
        //BillingManager準備
        mUpdateListener = new UpdateListener();
        // getActivity() must be non-null here, which holds because onCreate is called only after
        // the fragment is attached.
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);
    }

    /**
     * Builds the view, configures the WebView, loads the membership page with the user's
     * credentials, and installs the progress and link-routing clients.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //メニュー設定
        setHasOptionsMenu(true);

        // レイアウトファイルから　Viewを生成
        View view = inflater.inflate(R.layout.join_premium, container, false);
        //preference読み込み
        SharedPreferences preferences = this.getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        // IDを先に指定します。
        WebView webView = view.findViewById(R.id.userRegistWebView);
        // The WebView's settings object must be configured before the page starts executing
        // scripts.
        WebSettings ws = webView.getSettings();
        // JavaScript is turned on and scripts may open windows without a user gesture.
        ws.setJavaScriptEnabled(true);//javascript有効化
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        // Both values default to the empty string when the user has never logged in, so the page
        // is then requested with empty email and hashedPassword parameters.
        String email = preferences.getString(getText(R.string.email).toString(), "");
        String hashedPassword = preferences.getString(getText(R.string.hashedPassword).toString(), "");
        webView.loadUrl(getText(R.string.https) + getText(R.string.serverUrl).toString() + "/mapp/joinPremiumCrestAndroid.htm?email=" + email + "&hashedPassword=" + hashedPassword);

        // Feeds page-load progress into the host activity's window progress bar.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                getActivity().setProgress(progress * 100);
                // WebView reports 0 to 100 while the activity bar uses 0 to 10000, hence the
                // factor of 100: 45 becomes 4500. At 100 the bar is hidden explicitly.
                if (progress == 100) {
                    getActivity().setProgressBarVisibility(false);
                }

            }
        });

        // Shows an indeterminate spinner from page start to page finish, and routes tapped URLs
        // either to native handling or back into the WebView.
        WebViewClient viewClient = new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // プログレスバーを表示
                getActivity().setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // プログレスバーを非表示
                getActivity().setProgressBarIndeterminateVisibility(false);
            }


            //画面遷移されるときの処理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // URLs are matched by substring anywhere in the string, tested in this order, and
                // the first match wins. A URL such as ".../26201.htm?x=terms.htm" would therefore
                // show the terms dialog, not start a purchase.
                if(url.contains("terms.htm")){
                    // The terms text is assembled locally and never fetched from the server, so
                    // changes to it require an app update.
                    StringBuilder tos = new StringBuilder()
                            .append("crestsite.example is a website administered by Sample Site Committee (herein referred to as the Company, we, us, our). The Terms of Use (herein referred to as the Agreement) are defined as follows.\n")
                            .append("crestsite.example is administered under the terms of the Agreement to provide services to all users (herein referred to as you, your) who seek said service. By using the services, you will be deemed to have agreed to the Agreement.\n")
                            .append("1.\tApplication and variation of these terms\n")
                            .append("a.\tThese terms are applicable to all services provided through crestsite.example\n")
                            .append("b.\tIf we deem necessary, we may vary these terms at any time without notice to you. Any variation to these terms will be effective upon uploading to this webpage. You should refer to this webpage to view the most recent Agreement prior to using any service.\n")
                            .append("\n")
                            .append("2.\tPersonal Information\n")
                            .append("As per the Personal Information Protection Law, we have defined the following policy.\n")
                            .append("a.\tWe will abide by the Personal Information Protection Law, and any related Regulations.\n")
                            .append("b.\tAny Personal Information we collect will only be used for the websites, crestsite.example and surnamesite.example, and their respective Apps.\n")
                            .append("c.\tUnless otherwise specified under the applicable Laws or Regulations, we will not disclose your Personal Information to a third party without permission from you.\n")
                            .append("\n")
                            .append("3.\tID and Password\n")
                            .append("a.\tYour user ID and Password are your responsibility\n")
                            .append("b.\tWe shall have no liability for any loss or damage arising from your failure to keep your user ID or Password secure, their misuse, or use by a third party.\n")
                            .append("c.\tIf you suspect that your user ID or Password have been used by a third party, you must notify us immediately. You are to follow any instructions given by us.\n")
                            .append("d.\tIf you disclose your user ID and Password to a third party without our consent, and if the third party gains unauthorised access, we will terminate your account and suspend all services to you.\n")
                            .append("\n")
                            .append("4.\tTermination of your account\n")
                            .append("We will terminate your account and suspend all services to you under the following.\n")
                            .append("a.\tWe have discovered that you have been terminated in the past; or\n")
                            .append("b.\tYou are found to have been in breach of this Agreement\n")
                            .append("\n")
                            .append("5.\tProvision of equipment\n")
                            .append("a.\tYou will provide yourself with all equipment necessary to use our services through crestsite.example. This will be at your own cost and responsibility.\n")
                            .append("\n")
                            .append("6.\tProhibited use and abuse\n")
                            .append("You agree to not engage in the following.\n")
                            .append("a.\tInterfere or disrupt any server or network that is associated with providing a service, or breaching the terms of use of said service\n")
                            .append("b.\tBreach any Law, judicial decision, orders or administrative rules\n")
                            .append("c.\tEngage in any conduct that is seen to be a public nuisance\n")
                            .append("d.\tImpersonate us or any third party, or intentionally mislead\n")
                            .append("e.\tUse our services for purposes other than the intended use. This includes, but is not limited to, use for commercial gain, for dating or for seeking relationships.\n")
                            .append("f.\tSupport, financial or otherwise, any criminal organisation\n")
                            .append("g.\tReligious activities, or the recruitment for any religious organisation\n")
                            .append("h.\tUnauthorised collection, display or circulation of Personal Information\n")
                            .append("i.\tInterfere or disrupt our ability to provide our services, or for other users to access these services. This includes, but is not limited to: unauthorised access, faking IP addresses, sockpuppeting, libelling, or copyright infringing.\n")
                            .append("j.\tUnauthorised editing or deletion of our content\n")
                            .append("k.\tSupport or encourage any of the activities listed above (a. \u2013 j.)\n")
                            .append("l.\tAny other action deemed unacceptable by us\n")
                            .append("\n")
                            .append("7.\tUse of service\n")
                            .append("a.\tYou understand and agree to bear any risk and responsibility, including any potential losses incurred, associated with using crestsite.example\n")
                            .append("b.\tWe reserve the right to restrict your use of our services.\n")
                            .append("c.\tWe shall have no liability for any of your content that is lost or deleted\n")
                            .append("\n")
                            .append("8.\tVariations to services\n")
                            .append("We may vary the services provided from time to time, without notice to you. We shall have no liability arising from any variation to our services.\n")
                            .append("\n")
                            .append("9.\tNo liability\n")
                            .append("a.\tWe shall have no liability for any loss or damages arising from your use of our services. This does not absolve us of any obligations under the Consumer Law if our services are deemed to be covered by that law.\n")
                            .append("b.\tEven in the case specified above, we do not assume any responsibility for damages to you due to any breach or negligence by us (excluding gross negligence). Any compensation for such damages will be limited to the monthly usage fee paid by you when the damages occurred.\n")
                            .append("\n")
                            .append("10.\tCompensation\n")
                            .append("a.\tYou will be held liable for the cost and responsibility of resolving any of the following events, or any associated claims or disputes\n")
                            .append("i.\tYour breach of the Agreement\n")
                            .append("ii.\tAny content sent or released by you through our service\n")
                            .append("iii.\tYour use of our service, and any associated actions\n")
                            .append("iv.\tYour breach of any third party\u2019s rights\n")
                            .append("b.\tAny costs incurred by us in resolving any claims or disputes associated with the above will be borne by you. This includes any legal costs.\n")
                            .append("c.\tIf you breach any rights of a third party, including but not limited to defamation, breach of privacy, copyright, etc., you will bear all costs and responsibility. We take no responsibility for any of your actions.\n")
                            .append("\n")
                            .append("11.\tLinks\n")
                            .append("Third parties may, from time to time, publish links to external websites which may be available on our services. We provide no guarantees on the safety or security of these links. You bear all responsibility for accessing any third party website or resources.\n")
                            .append("\n")
                            .append("12.\tProperty Rights\n")
                            .append("a.\tWe retain all rights to all content that is published on our service. This includes any content sent by you.\n")
                            .append("b.\tAll software that is associated with our service is protected by the relevant IP laws\n")
                            .append("c.\tAll content published on our service is protected by copyright, IP, and design laws.\n")
                            .append("\n")
                            .append("13.\tSafety\n")
                            .append("We strive to make our website safe and secure. However, we do not guarantee neither safety nor security.\n")
                            .append("a.\tSpam is strictly prohibited on our website\n")
                            .append("b.\tYou are not permitted to collect other users\u2019 contents or details. The use of automated data collectors (such as scrapers, or other robots), are not permitted without prior authorisation from us.\n")
                            .append("c.\tYou are not permitted to engage in a pyramid scheme or a multi-layer marketing scheme\n")
                            .append("d.\tYou are not permitted to upload any viruses, or other malicious code\n")
                            .append("e.\tYou are not permitted to seek other user\u2019s login credentials, or access their accounts\n")
                            .append("f.\tBullying, threatening, and harassment are prohibited\n")
                            .append("g.\tYou are not permitted to upload any content that contains: discrimination, threats, obscenity, inciting violence, nudity, or graphic violence.\n")
                            .append("h.\tYou must consider age restrictions when developing or administering mature content\n")
                            .append("i.\tYou must not use our website for illegal, misleading, malicious or discriminatory conduct.\n")
                            .append("j.\tYou must not support or encourage the breaching of this Agreement or any of our policies.\n")
                            .append("\n")
                            .append("14.  Jurisdiction\n")
                            .append("Unless specified elsewhere, this Agreement is governed by and shall be construed in accordance with the laws of Japan. The parties submit all their disputes arising out of or in connection with this Agreement to the exclusive jurisdiction of the Courts of Tokyo. \n")
                            .append("\n")
                            .append("15.\tBreach of Agreement\n")
                            .append("If you discover that any other user is in breach of this Agreement, please notify us.\n")
                            .append("\n")
                            .append("\n")
                            .append("2015 May 28, Original\n")
                            .append("2016 July 26, Varied\n");
                    // The neutral button has a null listener, so pressing OK only dismisses the
                    // dialog and the WebView stays on its current page.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Term of use")
                            .setMessage(tos.toString())
                            .setNeutralButton("OK", null)
                            .show();
                    // Returning true tells the WebView the URL was handled, so it does not
                    // navigate away from the membership page.
                    return true;
                }else if(url.contains("privacy.htm")){
                    // The privacy-policy text is built locally in the same way as the terms and is
                    // shown in a dismiss-only dialog.
                    StringBuilder privacyPolicy = new StringBuilder()
                            .append("\u3010Preamble\u3011")
                            .append("\n")
                            .append("Samplesoft Inc (herein referred to as the Company, we, us, and our), recognise the importance of protecting personal information. To improve customer satisfaction and our in-house systems, we have implemented the following privacy policy and utilise a personal information protection management system.\n")
                            .append("\n")
                            .append("\u3010Definition of Personal Information\u3011\n")
                            .append("Personal Information is defined as information associated with living individuals that are specified in the relevant regulations. This includes your name, birthday, and other personally identifying information (such as email address, passwords, credit card details, etc.)\n")
                            .append("\n")
                            .append("\u3010Management of Personal Information\u3011\n")
                            .append("To manage your Personal Information, we have implemented a management system compliant with the Japanese Industrial Standard JIS Q 15001:2001. Our systems are periodically reviewed and improved as needed.\n")
                            .append("\n")
                            .append("\u3010Permitted Purpose of Personal Information\u3011\n")
                            .append("We will only use your Personal Information to the extent of its Permitted Purpose. Where the use exceed the Permitted Purpose, we will seek your additional permission prior to use.\n")
                            .append("\n")
                            .append("\u3010Regulations that pertain to the use of Personal Information\u3011\n")
                            .append("We are compliant with, and adhere to, any Laws, Rules, Regulations and guidelines as set by the Government of Japan that pertain to the use of Personal Information.\n")
                            .append("\n")
                            .append("\u3010Continuous improvement of our Personal Information Management System\u3011\n")
                            .append("We will implement appropriate cyber security measures and appropriately supervise our employees in order to prevent any leakage, loss, damage, and tampering of your Personal Information.\n")
                            .append("\n")
                            .append("\u3010Complaints and consultation\u3011\n")
                            .append("We will respond, appropriately and in a timely manner, to any complaints or request for consultation from any affected individual or their authorised representative.\n")
                            .append("\n")
                            .append("\u3010Continuous improvement\u3011\n")
                            .append("In order to maintain and improve this Privacy Policy, we will periodically review our compliance programs.\n")
                            .append("\n")
                            .append("\u3010Collection of Personal Information\u3011\n")
                            .append("If the Permitted Purpose requires us to disclose, in whole or in part, your Personal Information to a third party, we will critically evaluate the recipient and enter into a confidentiality agreement. We will not provide Personal Information to third parties without your prior consent. However, this does not apply to a request for disclosure instigated by the Japanese Government, or its authorised representatives, pursuant to any relevant Law or Regulations.\n")
                            .append("\n")
                            .append("\u3010Employee training on Personal Information\u3011\n")
                            .append("We provide training to all our employees to raise awareness of the importance of protecting Personal Information.\n")
                            .append("\n")
                            .append("\u3010Enquiries\u3011\n")
                            .append("Manager of Personal Information\n")
                            .append("Group Manager, Business Development\n")
                            .append("Phone - (+81)00-000-0000\n")
                            .append("\n")
                            .append("4 January 2007 \u2013 Original version approved\n")
                            .append("25 March 2015 \u2013 Modified\n")
                            .append("4 January 2017 \u2013 Modified\n")
                            .append("4 April 2017 \u2013 Modified\n")
                            .append("Samplesoft Inc.\n")
                            .append("CEO\u3000Taro Yamada  \n");
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Privacy policy")
                            .setMessage(privacyPolicy.toString())
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }else if(url.contains("about.htm")){
                    // This builds the commercial-transactions disclosure (seller, contact, price
                    // and return rules) as local text for a dismiss-only dialog.
                    StringBuilder sct = new StringBuilder()
                            .append("\u25a0The seller\n")
                            .append("Samplesoft inc.\n")
                            .append("\n")
                            .append("\u25a0CEO\n")
                            .append("Taro Yamada\n")
                            .append("\n")
                            .append("\u25a0Company location\n")
                            .append("1-2-3, Sample-cho, Example City 000-0000 Japan\n")
                            .append("\n")
                            .append("\u25a0contact information\n")
                            .append("contact\uff20mail.example\n")
                            .append("\n")
                            .append("\u25a0Business hours\n")
                            .append("Weekday 10:00\u301c17:00(JST)\uff08Saturday and Sunday public holidays\uff09\n")
                            .append("\n")
                            .append("\u25a0Product content\n")
                            .append("Premium membership / Kamon charm\n")
                            .append("\n")
                            .append("\u25a0Price\n")
                            .append("Please see payment page.\n")
                            .append("\n")
                            .append("\u25a0Required fee other than item price\n")
                            .append("Costs for Internet use \n")
                            .append("\n")
                            .append("\u25a0Delivery time\n")
                            .append("At the end of payment.\n")
                            .append("\n")
                            .append("\u25a0Payment options\n")
                            .append("Options is provided by Google play\n")
                            .append("\n")
                            .append("\u25a0Returned goods / Defective goods\n")
                            .append("This product is non-returnable.\n");

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Act on specified commercial transactions")
                            .setMessage(sct.toString())
                            .setNeutralButton("OK", null)
                            .show();
                    return true;

                }else if(url.contains("26201.htm")){
                    // Credentials are re-read at tap time rather than reusing the values from
                    // onCreateView, so a login completed after the page loaded is honoured.
                    SharedPreferences preferences = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String email = preferences.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = preferences.getString(getText(R.string.hashedPassword).toString(), "");
                    // If either the email or the hashed password is empty, the user goes to
                    // registration instead of paying. A purchase therefore starts only when both
                    // exist, and the later server post needs both.
                    if(email.length()==0||hashedPassword.length()==0){
                        // Replacing the R.id.fragment container with addToBackStack lets the Back
                        // key return the user to this membership page.
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment, new UserRegistFragment(), "UserRegistFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }else{
                        // Starts the monthly SKU as a subscription; the outcome arrives
                        // asynchronously in UpdateListener.onPurchasesUpdated, not here.
                        mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_MONTH, BillingClient.SkuType.SUBS);
                    }
                    // True is returned for both outcomes, so the WebView never tries to load the
                    // purchase link itself.
                    return true;
                }else if(url.contains("26202.htm")){
                    // This branch repeats the monthly branch exactly, differing only in the SKU
                    // passed to the purchase flow.
                    SharedPreferences preferences = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String email = preferences.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = preferences.getString(getText(R.string.hashedPassword).toString(), "");
                    if(email.length()==0||hashedPassword.length()==0){
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment, new UserRegistFragment(), "UserRegistFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }else{
                        // Starts the yearly SKU as a subscription; the result is handled by the
                        // same listener as the monthly one.
                        mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_YEAR, BillingClient.SkuType.SUBS);
                    }
                    return true;
                }else if(url.contains("userRegist.htm")){
                    // An explicit registration link always opens UserRegistFragment, whether or
                    // not credentials are already stored.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment, new UserRegistFragment(), "UserRegistFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return true;
                }else if(url.contains("login.htm")){
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    // The destination receives its request through arguments; PreferenceFragment
                    // gets showLogin=true instead of a constructor parameter.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showLogin", true);
                    Fragment fragment = new PreferenceFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, fragment, "PreferenceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    return true;
                }
                // webviewで遷移
                view.loadUrl(url);
                // Any URL matching none of the markers is loaded into this same WebView, and false
                // is returned, so browsing stays inside the fragment.
                return false;


            }
        };

        // Until this client is set, link taps would not be routed through the marker checks above.
        webView.setWebViewClient(viewClient);

        // The inflated view is returned unattached because inflate was called with attachToRoot
        // false; the fragment manager adds it to the container.
        return view;
    }


    /**
     * Clearing the callback here keeps the fragment from calling into an activity it no longer
     * belongs to.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        // Reports this screen to Firebase Analytics each time the fragment starts, using the
        // simple class name as both the screen name and the class override.
        super.onStart();
        //Firebase Analyticsへ画面を送信
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(),getClass().getSimpleName(),getClass().getSimpleName());
        } catch (Exception e) {
            // Any exception from analytics is only printed, so an analytics failure never stops
            // the fragment from starting.
            e.printStackTrace();
        }

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets the title only after the activity exists, because the action bar belongs to the
        // activity.
        super.onActivityCreated(savedInstanceState);


        // getActionBar() returns null when the activity has no framework action bar; catching the
        // exception keeps that case from breaking this lifecycle call.
        try {
            //アクションバー文字列設定
            getActivity().getActionBar().setTitle("Premium membership");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Releases the billing client before the fragment's own teardown. The null check covers a
     * fragment destroyed without onCreate having built the manager.
     */
    @Override
    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    /** ビリングアップデートリスナー */
    private class UpdateListener implements BillingManager.BillingUpdatesListener{

        /**
         * Called by BillingManager once its client connection is set up; the flag records that
         * billing is usable.
         */
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive=true;
        }
        /**
         * Left empty because subscriptions here are acknowledged rather than consumed, so no
         * consume results are expected.
         */
        @Override
        public void onConsumeFinished(String token, int result) {
        }

        /**
         * Receives every purchase the billing manager reports, including ones already owned. Each
         * purchase is processed in list order on the calling thread.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Every purchase is acknowledged first, regardless of its SKU or the current premium
            // state.
            for (Purchase purchase : purchases) {
                mBillingManager.acknowledgePurchase(purchase.getPurchaseToken());

                // The application-wide isPremium string acts as a gate: "0" means not yet premium.
                // With a list of [monthly, yearly] and the flag at "0", the monthly entry sets "1"
                // and is posted. The yearly entry is then only acknowledged and never sent to the
                // server.
                if(((MyojiCrestApplication) getActivity().getApplication()).isPremium.equals("0")){
                    // Only the two subscription IDs defined above grant premium; other SKUs are
                    // acknowledged and nothing more.
                    if(purchase.getSku().equals(SKU_PREMIUM_MONTH)||purchase.getSku().equals(SKU_PREMIUM_YEAR)){
                        ((MyojiCrestApplication) getActivity().getApplication()).isPremium="1";
                        //サーバの処理。
                        SharedPreferences preferences = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                        // Locals are final so the anonymous AsyncTask below can capture them; the
                        // values are read from the same preferences used at purchase start.
                        final String email = preferences.getString(getText(R.string.email).toString(), "");
                        final String hashedPassword = preferences.getString(getText(R.string.hashedPassword).toString(), "");
                        //購入したときの情報を取得
                        final String orderId = purchase.getOrderId();
                        // The purchase fields are copied out on the calling thread so the
                        // background task does not touch the Purchase object.
                        final String productId = purchase.getSku();
                        // Purchase time is in milliseconds since the epoch and is sent as its
                        // decimal string.
                        final long purchaseTime = purchase.getPurchaseTime();
                        // The raw purchase JSON and its signature are forwarded exactly as Play
                        // delivered them.
                        final String signedData = purchase.getOriginalJson();
                        final String signature = purchase.getSignature();

                        // The HTTP post runs on a background thread because Android forbids
                        // network access on the main thread. The result field carries the response
                        // body from doInBackground to onPostExecute.
                        final AsyncTask<Void, Void, Void> purchaseExecute = new AsyncTask<Void, Void, Void>() {
                            // This starts as the empty string and stays empty if the request
                            // throws, which onPostExecute treats the same as a failure reply.
                            String result = "";
                            @Override
                            protected void onPreExecute() {
                            }
                            // BG job
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Any exception during the request is swallowed here, so the UI
                                // thread learns about it only through the still-empty result
                                // field.
                                try{
                                    // The endpoint is built from the same scheme and server
                                    // resources as the page URL in onCreateView.
                                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/purchaseCrestGooglePlay.htm";

                                    //通信の実行
                                    HttpClient hc  = new DefaultHttpClient();
                                    HttpPost post = new HttpPost(url);

                                    // These seven form fields are the whole request: the user's
                                    // credentials plus the order ID, SKU, time, signed JSON and
                                    // signature.
                                    List<NameValuePair> params2 = new ArrayList<NameValuePair>();

                                    params2.add(new BasicNameValuePair("email", email));
                                    params2.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                                    params2.add(new BasicNameValuePair("orderId", orderId));
                                    params2.add(new BasicNameValuePair("productId", productId));
                                    params2.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                                    params2.add(new BasicNameValuePair("signedData", signedData));
                                    params2.add(new BasicNameValuePair("signature", signature));

                                    //URLエンコード
                                    try {
                                        // The fields are sent as an
                                        // application/x-www-form-urlencoded body encoded in UTF-8.
                                        post.setEntity(new UrlEncodedFormEntity(params2, "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    // This call blocks the background thread until the server
                                    // answers or the client throws.
                                    HttpResponse response = hc.execute(post);
                                    // The whole response body is read into a string and decoded as
                                    // UTF-8.
                                    result = EntityUtils.toString(response.getEntity(), "UTF-8");

                                }
                                catch(Exception e)
                                {
                                }
                                // Nothing is returned here; the outcome travels through the result
                                // field instead.
                                return null;
                            }
                            // ui thread
                            @Override
                            protected void onPostExecute(Void result) {
                                // A body that is null, empty, or exactly {"result":"fail"} counts
                                // as failure and shows nothing. Any other body, for example
                                // {"result":"ok"}, counts as success. On failure isPremium has
                                // already been set to "1".
                                if(this.result==null||this.result.length()==0||this.result.equals("{\"result\":\"fail\"}")){
                                }else{
                                    // The completion dialog uses this listener so that pressing OK
                                    // moves the user away from the membership page.
                                    JoinPremiumFragment.CompletedListener listener = new JoinPremiumFragment.CompletedListener();
                                    //完了を表示
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Finished!")
                                            .setMessage("Thank you for your purchase.")
                                            .setNeutralButton("OK", listener)
                                            .show();
                                }
                            }
                        };
                        // Runs on the thread-pool executor rather than AsyncTask's default serial
                        // executor, so this post is not queued behind other AsyncTasks in the app.
                        purchaseExecute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    };

    /**
     * Activityとの連携用インターフェース
     */
    public interface OnFragmentInteractionListener {
        /**
         * Lets the host activity receive a Uri from this fragment.
         */
        public void onFragmentInteraction(Uri uri);
    }
    /**
     * This is an inner, non-static class because it needs the enclosing fragment's
     * getFragmentManager() to navigate.
     */
    public class CompletedListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The completion dialog has only a neutral button, so in practice only the neutral
            // case is reached.
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:
                    //何もしない
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //なにもしない
                    break;
                // Pressing OK replaces this fragment with TopFragment and records it on the back
                // stack, so Back returns to the membership page.
                case DialogInterface.BUTTON_NEUTRAL:
                    //TopFragmentを表示
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment, new TopFragment(), "TopFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }
}
