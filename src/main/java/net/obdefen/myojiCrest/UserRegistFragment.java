/*
 * Registers the user with the server after asking only for a nickname, and shows the privacy
 * policy and the terms of use on request. The register button builds a random address, fills fixed
 * age, sex and job values, shows a spinner and starts a background thread on the fragment itself.
 * That thread's run calls doRegist, which sends every field in a GET request and keeps the
 * server's reply in result, then posts an empty message to the handler. The handler dismisses the
 * spinner and either shows a failure dialog or saves the credentials to shared preferences and
 * offers the payment screen through CompletedListener. onCreateView checks those same preference
 * keys to warn a user who has already registered.
 */
package net.obdefen.myojiCrest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.UUID;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

public class UserRegistFragment extends TemplateFragment implements Runnable{
    /**
     * Key under which onCreate reads the premium flag from the fragment arguments and
     * onSaveInstanceState writes it into the saved state bundle.
     */
    private static final String ARG_IS_PREMIUM = "isPremium";
    /**
     * Stays false when the fragment has no arguments or the arguments lack the key.
     */
    boolean isPremium = false;

    /**
     * Raw reply text from the server, written by the background thread in run and read by the
     * handler once its message arrives; it is null when doRegist caught an exception.
     */
    String result;

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    /**
     * These five fields are filled by registListener on the UI thread before the thread starts,
     * then read by doRegist to build the request; email is also what the handler saves on success.
     */
    String email = "";
    String nickname = "";
    String age = "";
    String sex = "";
    String job = "";
    Context appContext;                                             //登録結果の保存先。画面を離れても使える
    private String[] ageStrings = {"~9", "teens", "20's", "30's", "40's", "50's", "60's", "70's", "80's", "90's~"};
    private String[] jobStrings = {"会社役員・団体役員", "会社員・団体職員", "自営業", "専門職", "教職員", "派遣社員", "アルバイト・パート", "大学・大学院生", "小・中・高校生",
            "主婦・主夫", "無職", "医師", "弁護士・会計士等", "地方公務員", "国家公務員", "その他"};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was created without a bundle, so both checks keep
        // the false default rather than failing.
        if(getArguments() != null) {
            if(getArguments().containsKey(ARG_IS_PREMIUM)) {
                isPremium = getArguments().getBoolean(ARG_IS_PREMIUM);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate looks for in the arguments, before the
        // superclass adds its own state.
        outState.putBoolean(ARG_IS_PREMIUM, isPremium);
        super.onSaveInstanceState(outState);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.user_regist, container, false);
        final Button registButton = rootView.findViewById(R.id.registButton);
        registButton.setOnClickListener(registListener);
        final Button privacyButton = rootView.findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(privacyListener);
        final Button termsButton = rootView.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(termsListener);

        // Opens the same preference file and keys that the handler writes on success; a non-empty
        // email together with a non-empty hashed password means an earlier registration completed.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String id = prefs.getString(getText(R.string.email).toString(), "");
        String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
        if(id.length() != 0 && hashedPassword.length() != 0) {
            // The form is still returned and drawn behind this dialog; only pressing OK pops this
            // fragment off the back stack and returns to the previous screen.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Registration")
                    .setMessage("You are already registered.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().popBackStack();
                        }
                    })
                    .show();
        }


        return rootView;
    }


    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so the fragment keeps nothing tied to the host it has just
        // left.
        mListener = null;
    }





    public void onStart() {
        super.onStart();
        // Reports this screen to Firebase Analytics, using the class's simple name both as the
        // screen name and as the class override; a failure is printed and ignored so the screen
        // still starts.
        try {
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns the framework action bar, which can be null when the activity
            // uses another bar; the resulting exception is only printed and the title stays
            // unchanged.
            getActivity().getActionBar().setTitle("Registration");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }






    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment and handleMessage runs there, where dialogs may be touched. The message
     * itself carries nothing; the outcome is read from result.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                // The spinner is cancelable, so the user may already have closed it; isShowing
                // prevents dismissing it a second time.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Null (doRegist caught an exception), empty and "fail" all count as failure, and
                // "mailaddress-error" has its own branch below; any other reply text is taken as
                // success.
                if (result == null || result.length() == 0 || result.equals("fail")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Could not register. Please retry later.")
                            .setNeutralButton("OK", null)
                            .show();
                } else if (result.equals("mailaddress-error")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Could not register. Please retry later.")
                            .setNeutralButton("OK", null)
                            .show();
                } else {
                    // This runs only on success. A non-empty email together with a non-empty
                    // hashed password is exactly what onCreateView checks to decide the device is
                    // already registered. Both keys must be written together, through the
                    // application context, even when the user has left this screen meanwhile.
                    SharedPreferences prefs = appContext.getSharedPreferences(
                            appContext.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(appContext.getText(R.string.email).toString(), email);
                    editor.putString(appContext.getText(R.string.hashedPassword).toString(), StringUtil.encryptionPassword("DEFAULT_PASSWORD"));
                    editor.commit();
                    // The only button on the success dialog is positive, so CompletedListener
                    // receives BUTTON_POSITIVE and opens the payment screen.
                    DialogInterface.OnClickListener listener = new CompletedListener();
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Registration is finished. Next, Please go ahead the payment processes.")
                            .setPositiveButton("Payment process", listener)
                            .show();
                }
            } catch (Exception e) {
                // Any exception while saving or building a dialog, for example when the fragment
                // has detached and getActivity no longer returns the activity, is printed and
                // swallowed. Preferences are committed before the success dialog is built, so
                // losing the dialog this way still leaves the registration saved.
                e.printStackTrace();
            }
        };
    };

    View.OnClickListener registListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The keyboard is hidden before the validation dialog or the spinner appears over the
            // form.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // Hide SoftKeyboard
            // The account address is generated randomly; only the nickname is asked for
            String id = UUID.randomUUID().toString();
            // The string form of a UUID is 8 hex digits, a hyphen, then more groups, so the first
            // 12 characters are 8 hex digits, a hyphen and 3 more hex digits; for example
            // "3f2a9c1e-7b4d-…" gives "3f2a9c1e-7b4", which becomes the local part of the address.
            id = id.substring(0, 12);
            // The address is rebuilt on every click, even when the nickname check below then
            // fails, so each attempt sends a new address.
            email = id + "@surnames.example";

            EditText nicknameText = getView().findViewById(R.id.nicknameText);
            nickname = nicknameText.getText().toString();

            // An empty nickname stops here, before the fixed values are set or any network work
            // starts.
            if(nickname.length() == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Information")
                        .setMessage("Please input nickname.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // The form asks only for a nickname, so age and sex are sent as "0" and job as the
            // zero-padded two-digit form of 99, which is "99".
            age = "0";
            sex = "0";
            job = String.format("%1$02d", 99);


            // The spinner can be closed with Back but not by tapping outside; closing it only
            // hides it, because the thread keeps running and the handler still shows the outcome.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Connecting");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The application context is taken on the UI thread before the thread starts, so the
            // handler can write preferences even if the fragment has detached by the time the
            // reply arrives.
            appContext = getActivity().getApplicationContext();
            // The fragment is itself the Runnable, so the new thread runs run below; a new thread
            // and request are started on each accepted click.
            Thread thread = new Thread(UserRegistFragment.this);
            thread.start();
        }
    };


    View.OnClickListener privacyListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The privacy policy text is assembled in code on every click, with each section
            // heading and paragraph on its own line and a blank line between sections.
            StringBuilder sb = new StringBuilder()
                    .append("【Preamble】").append("\n")
                    .append("Example Corp (herein referred to as the Company, we, us, and our), recognise the importance of protecting personal information. To improve customer satisfaction and our in-house systems, we have implemented the following privacy policy and utilise a personal information protection management system." + "\n")
                    .append("\n")

                    .append("【Definition of Personal Information】" + "\n")
                    .append("Personal Information is defined as information associated with living individuals that are specified in the relevant regulations. This includes your name, birthday, and other personally identifying information (such as email address, passwords, credit card details, etc.)" + "\n")
                    .append("\n")

                    .append("【Management of Personal Information】" + "\n")
                    .append("To manage your Personal Information, we have implemented a management system compliant with the Japanese Industrial Standard JIS Q 15001:2001. Our systems are periodically reviewed and improved as needed." + "\n")
                    .append("\n")

                    .append("【Permitted Purpose of Personal Information】" + "\n")
                    .append("We will only use your Personal Information to the extent of its Permitted Purpose. Where the use exceed the Permitted Purpose, we will seek your additional permission prior to use." + "\n")
                    .append("\n")

                    .append("【Regulations that pertain to the use of Personal Information】" + "\n")
                    .append("We are compliant with, and adhere to, any Laws, Rules, Regulations and guidelines as set by the Government of Japan that pertain to the use of Personal Information." + "\n")
                    .append("\n")

                    .append("【Continuous improvement of our Personal Information Management System】" + "\n")
                    .append("We will implement appropriate cyber security measures and appropriately supervise our employees in order to prevent any leakage, loss, damage, and tampering of your Personal Information." + "\n")
                    .append("\n")

                    .append("【Complaints and consultation】" + "\n")
                    .append("We will respond, appropriately and in a timely manner, to any complaints or request for consultation from any affected individual or their authorised representative." + "\n")
                    .append("\n")

                    .append("【Continuous improvement】" + "\n")
                    .append("In order to maintain and improve this Privacy Policy, we will periodically review our compliance programs." + "\n")
                    .append("\n")

                    .append("【Collection of Personal Information】" + "\n")
                    .append("If the Permitted Purpose requires us to disclose, in whole or in part, your Personal Information to a third party, we will critically evaluate the recipient and enter into a confidentiality agreement. We will not provide Personal Information to third parties without your prior consent. However, this does not apply to a request for disclosure instigated by the Japanese Government, or its authorised representatives, pursuant to any relevant Law or Regulations." + "\n")
                    .append("\n")

                    .append("【Employee training on Personal Information】" + "\n")
                    .append("We provide training to all our employees to raise awareness of the importance of protecting Personal Information." + "\n")
                    .append("\n")

                    .append("【Enquiries】" + "\n")
                    .append("Manager of Personal Information" + "\n")
                    .append("Group Manager, Business Development" + "\n")
                    .append("Phone - (+81)00-000-0000" +"\n")
                    .append("\n")

                    .append("4 January 2007 – Original version approved" + "\n")
                    .append("25 March 2015 – Modified" + "\n")
                    .append("4 January 2017 – Modified" + "\n")
                    .append("4 April 2017 – Modified" + "\n")
                    .append("Example Corp." + "\n")
                    .append("CEO　Jane Doe  " + "\n");


            // Shown as a plain message dialog whose single neutral button only closes it.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Privacy policy")
                    .setMessage(sb.toString())
                    .setNeutralButton("OK", null)
                    .show();
        }
    };

    View.OnClickListener termsListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The terms of use are assembled in code on every click, with numbered sections and
            // lettered items separated by tabs and blank lines.
            StringBuilder sb = new StringBuilder()
                    .append("crests.example is a website administered by Example Committee (herein referred to as the Company, we, us, our). The Terms of Use (herein referred to as the Agreement) are defined as follows." + "\n")

                    .append("crests.example is administered under the terms of the Agreement to provide services to all users (herein referred to as you, your) who seek said service. By using the services, you will be deemed to have agreed to the Agreement." + "\n")

                    .append("1.\tApplication and variation of these terms" + "\n")
                    .append("a.\tThese terms are applicable to all services provided through crests.example" + "\n")
                    .append("b.\tIf we deem necessary, we may vary these terms at any time without notice to you. Any variation to these terms will be effective upon uploading to this webpage. You should refer to this webpage to view the most recent Agreement prior to using any service." + "\n")
                    .append("\n")

                    .append("2.\tPersonal Information" + "\n")
                    .append("As per the Personal Information Protection Law, we have defined the following policy." + "\n")
                    .append("a.\tWe will abide by the Personal Information Protection Law, and any related Regulations." + "\n")
                    .append("b.\tAny Personal Information we collect will only be used for the websites, crests.example and surnames.example, and their respective Apps." + "\n")
                    .append("c.\tUnless otherwise specified under the applicable Laws or Regulations, we will not disclose your Personal Information to a third party without permission from you." + "\n")
                    .append("\n")

                    .append("3.\tID and Password" + "\n")
                    .append("a.\tYour user ID and Password are your responsibility" + "\n")
                    .append("b.\tWe shall have no liability for any loss or damage arising from your failure to keep your user ID or Password secure, their misuse, or use by a third party." + "\n")
                    .append("c.\tIf you suspect that your user ID or Password have been used by a third party, you must notify us immediately. You are to follow any instructions given by us." + "\n")
                    .append("d.\tIf you disclose your user ID and Password to a third party without our consent, and if the third party gains unauthorised access, we will terminate your account and suspend all services to you." + "\n")
                    .append("\n")

                    .append("4.\tTermination of your account" + "\n")
                    .append("We will terminate your account and suspend all services to you under the following." + "\n")
                    .append("a.\tWe have discovered that you have been terminated in the past; or" + "\n")
                    .append("b.\tYou are found to have been in breach of this Agreement" + "\n")
                    .append("\n")

                    .append("5.\tProvision of equipment" + "\n")
                    .append("a.\tYou will provide yourself with all equipment necessary to use our services through crests.example. This will be at your own cost and responsibility." + "\n")
                    .append("\n")

                    .append("6.\tProhibited use and abuse" + "\n")
                    .append("You agree to not engage in the following." + "\n")
                    .append("a.\tInterfere or disrupt any server or network that is associated with providing a service, or breaching the terms of use of said service" + "\n")
                    .append("b.\tBreach any Law, judicial decision, orders or administrative rules" + "\n")
                    .append("c.\tEngage in any conduct that is seen to be a public nuisance" + "\n")
                    .append("d.\tImpersonate us or any third party, or intentionally mislead" + "\n")
                    .append("e.\tUse our services for purposes other than the intended use. This includes, but is not limited to, use for commercial gain, for dating or for seeking relationships." + "\n")
                    .append("f.\tSupport, financial or otherwise, any criminal organisation" + "\n")
                    .append("g.\tReligious activities, or the recruitment for any religious organisation" + "\n")
                    .append("h.\tUnauthorised collection, display or circulation of Personal Information" + "\n")
                    .append("i.\tInterfere or disrupt our ability to provide our services, or for other users to access these services. This includes, but is not limited to: unauthorised access, faking IP addresses, sockpuppeting, libelling, or copyright infringing." + "\n")
                    .append("j.\tUnauthorised editing or deletion of our content" + "\n")
                    .append("k.\tSupport or encourage any of the activities listed above (a. – j.)" + "\n")
                    .append("l.\tAny other action deemed unacceptable by us" + "\n")
                    .append("\n")

                    .append("7.\tUse of service" + "\n")
                    .append("a.\tYou understand and agree to bear any risk and responsibility, including any potential losses incurred, associated with using crests.example" + "\n")
                    .append("b.\tWe reserve the right to restrict your use of our services." + "\n")
                    .append("c.\tWe shall have no liability for any of your content that is lost or deleted" + "\n")
                    .append("\n")

                    .append("8.\tVariations to services" + "\n")
                    .append("We may vary the services provided from time to time, without notice to you. We shall have no liability arising from any variation to our services." + "\n")
                    .append("\n")

                    .append("9.\tNo liability" + "\n")
                    .append("a.\tWe shall have no liability for any loss or damages arising from your use of our services. This does not absolve us of any obligations under the Consumer Law if our services are deemed to be covered by that law." + "\n")
                    .append("b.\tEven in the case specified above, we do not assume any responsibility for damages to you due to any breach or negligence by us (excluding gross negligence). Any compensation for such damages will be limited to the monthly usage fee paid by you when the damages occurred." + "\n")
                    .append("\n")

                    .append("10.\tCompensation" + "\n")
                    .append("a.\tYou will be held liable for the cost and responsibility of resolving any of the following events, or any associated claims or disputes" + "\n")
                    .append("i.\tYour breach of the Agreement" + "\n")
                    .append("ii.\tAny content sent or released by you through our service" + "\n")
                    .append("iii.\tYour use of our service, and any associated actions" + "\n")
                    .append("iv.\tYour breach of any third party’s rights" + "\n")
                    .append("b.\tAny costs incurred by us in resolving any claims or disputes associated with the above will be borne by you. This includes any legal costs." + "\n")
                    .append("c.\tIf you breach any rights of a third party, including but not limited to defamation, breach of privacy, copyright, etc., you will bear all costs and responsibility. We take no responsibility for any of your actions." + "\n")
                    .append("\n")

                    .append("11.\tLinks" + "\n")
                    .append("Third parties may, from time to time, publish links to external websites which may be available on our services. We provide no guarantees on the safety or security of these links. You bear all responsibility for accessing any third party website or resources." + "\n")
                    .append("\n")

                    .append("12.\tProperty Rights" + "\n")
                    .append("a.\tWe retain all rights to all content that is published on our service. This includes any content sent by you." + "\n")
                    .append("b.\tAll software that is associated with our service is protected by the relevant IP laws" + "\n")
                    .append("c.\tAll content published on our service is protected by copyright, IP, and design laws." + "\n")
                    .append("\n")

                    .append("13.\tSafety" + "\n")
                    .append("We strive to make our website safe and secure. However, we do not guarantee neither safety nor security." + "\n")
                    .append("a.\tSpam is strictly prohibited on our website" + "\n")
                    .append("b.\tYou are not permitted to collect other users’ contents or details. The use of automated data collectors (such as scrapers, or other robots), are not permitted without prior authorisation from us." + "\n")
                    .append("c.\tYou are not permitted to engage in a pyramid scheme or a multi-layer marketing scheme" + "\n")
                    .append("d.\tYou are not permitted to upload any viruses, or other malicious code" + "\n")
                    .append("e.\tYou are not permitted to seek other user’s login credentials, or access their accounts" + "\n")
                    .append("f.\tBullying, threatening, and harassment are prohibited" + "\n")
                    .append("g.\tYou are not permitted to upload any content that contains: discrimination, threats, obscenity, inciting violence, nudity, or graphic violence." + "\n")
                    .append("h.\tYou must consider age restrictions when developing or administering mature content" + "\n")
                    .append("i.\tYou must not use our website for illegal, misleading, malicious or discriminatory conduct." + "\n")
                    .append("j.\tYou must not support or encourage the breaching of this Agreement or any of our policies." + "\n")
                    .append("\n")

                    .append("14.  Jurisdiction" + "\n")
                    .append("Unless specified elsewhere, this Agreement is governed by and shall be construed in accordance with the laws of Japan. The parties submit all their disputes arising out of or in connection with this Agreement to the exclusive jurisdiction of the Courts of Tokyo. " + "\n")
                    .append("\n")

                    .append("15.\tBreach of Agreement" + "\n")
                    .append("If you discover that any other user is in breach of this Agreement, please notify us." + "\n")
                    .append("\n")

                    .append("\n")
                    .append("2015 May 28, Original" + "\n")
                    .append("2016 July 26, Varied" + "\n");

            // Shown as a plain message dialog whose single neutral button only closes it.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Term of use")
                    .setMessage(sb.toString())
                    .setNeutralButton("OK", null)
                    .show();
        }
    };


    /**
     * Runs on the background thread; result is assigned before the message is sent, so the handler
     * reads the finished reply.
     */
    public void run() {
        result = doRegist();
        handler.sendEmptyMessage(0);
    }
    /**
     * The URL is the two string resources joined with the registration path ending in "?", and the
     * name-value pairs are handed to NetworkUtil with it; the resources are read through the
     * fragment, so they depend on it still being attached.
     */
    public String doRegist() {
        StringBuilder url = new StringBuilder()
                .append(getText(R.string.https).toString())
                .append(getText(R.string.serverUrl).toString())
                .append("/mapp/userRegist.htm?");
        try {
            // Every request carries the five registration fields in this order, followed by the
            // fixed "isIosPremium" and "app" pairs.
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("email", email));
            nvps.add(new BasicNameValuePair("nickname", nickname));
            nvps.add(new BasicNameValuePair("age", age));
            nvps.add(new BasicNameValuePair("sex", sex));
            nvps.add(new BasicNameValuePair("job", job));
            nvps.add(new BasicNameValuePair("isIosPremium", "true"));
            nvps.add(new BasicNameValuePair("app", "myojiCrest"));
            NetworkUtil http = new NetworkUtil();
            http.doGetHttp(url.toString(), nvps);
            // Returns the text NetworkUtil kept from the response; any exception during the
            // request becomes null, which the handler treats as failure.
            return http.getData();
        } catch(Exception e) {
            return null;
        }
    }



    /**
     * Handles the success dialog's buttons: positive replaces the container R.id.fragment with
     * JoinPremiumFragment, neutral replaces it with TopFragment, and any other value does nothing.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // The transaction is begun before the button is known; for an unhandled button it is
            // never committed, and because neither branch calls addToBackStack, Back does not undo
            // the replacement.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment fragment = null;
            String tag = null;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    fragment = new JoinPremiumFragment();
                    tag = "JoinPremiumFragment";
                    fragmentTransaction.replace(R.id.fragment, fragment, tag);
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    fragment = new TopFragment();
                    tag = "TopFragment";
                    fragmentTransaction.replace(R.id.fragment, fragment, tag);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }

    /**
     * Callback type for the host activity; the mListener field of this type is cleared in
     * onDetach.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
