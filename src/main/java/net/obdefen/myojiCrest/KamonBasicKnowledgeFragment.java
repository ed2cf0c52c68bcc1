/*
 * Shows a bundled HTML page in a WebView with a fixed action-bar title. The page and title come
 * from pageUrl and title, so a subclass can show another page with the same behaviour. Links whose
 * URL contains "http" open in an external browser, and other links load inside the same WebView. A
 * "name" argument is read in onCreate and written back in onSaveInstanceState.
 */
package net.obdefen.myojiCrest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

public class KamonBasicKnowledgeFragment extends TemplateFragment {
    private static final String ARG_NAME = "name";

    String name = "";

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            name = getArguments().getString(ARG_NAME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Bundle.putString accepts null, but the check skips storing when the argument carried no
        // name.
        if(name!=null){
            savedInstanceState.putString(ARG_NAME, name);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.kamon_basic_knowledge, container, false);

        WebView webView = view.findViewById(R.id.basicKnowledgeWebView);
        // The page is loaded before the client is set. Only navigation after this first load goes
        // through shouldOverrideUrlLoading.
        webView.loadUrl(pageUrl());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                // Returning true consumes the navigation, so a null URL loads nothing.
                if (url == null) return true;
                // External links open in a browser, local pages stay in the WebView
                if(url.contains("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK with MULTIPLE_TASK starts the browser in a separate task each time.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    return true;
                }else{
                    view.loadUrl(url);
                    return true;
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Logs this screen under the class's simple name, so a subclass is reported under its
            // own name.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Uses the framework action bar; if the activity has none, the NullPointerException is
            // caught and printed.
            getActivity().getActionBar().setTitle(title());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundled page this screen shows. Subclasses show their own page in the same way.
     */
    String pageUrl() {
        return "file:///android_asset/html/kamonBasicKnowledge.html";
    }

    /**
     * The action bar title of this screen.
     */
    String title() {
        return "Background info";
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
