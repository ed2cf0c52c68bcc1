/*
 * Displays an about screen. onCreateView inflates the about layout, loads a bundled HTML page into
 * a WebView, and wires two buttons to listeners that each build a long text in a StringBuilder and
 * show it in an AlertDialog. The fragment also borrows the host activity's action bar title.
 * onActivityCreated saves the current title into actionBarTitle before replacing it, and onDetach
 * writes the saved value back, so the restore only makes sense when those two run in that order.
 * onStart reports the screen to Firebase Analytics, and the options menu is rebuilt from
 * R.menu.menu whenever the framework asks for it.
 */
package net.obdefen.myojiCrest;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows information about this app, with buttons for the privacy policy
 * and the terms of use.
 */
public class AboutFragment extends TemplateFragment
{
	/**
	 * Set to null in onDetach, so after detaching this fragment keeps no reference through this
	 * field.
	 */
	private OnFragmentInteractionListener mListener;

	String name = "";

	// action bar title to restore on detach
	String actionBarTitle = "";

	/**
	 * Only passes the saved state to the superclass; all view setup is done in onCreateView
	 * instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	/**
	 * Returns the fragment's view; the framework attaches it to container itself, which is why
	 * inflate is given false for attachToRoot, since true would add the view a second time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without this flag the framework does not call onCreateOptionsMenu below for this
		// fragment, so R.menu.menu would never be inflated.
		setHasOptionsMenu(true);
		// Every findViewById call below searches this freshly inflated view, so the WebView and
		// both buttons must exist in R.layout.about; a missing id returns null and the following
		// call on it throws.
		View view = inflater.inflate(R.layout.about, container, false);

		// Load web page
		WebView webView = view.findViewById(R.id.aboutWebView);
		webView.loadUrl("file:///android_asset/html/about.html");

		// Listen for privacy policy button click
		Button privacyButton = view.findViewById(R.id.privacyButton);
		// privacyListener and termsListener are instance field initializers, which run while the
		// fragment is constructed, so both are already set when onCreateView attaches them here.
		privacyButton.setOnClickListener(privacyListener);

		// Listen for term of use button click
		Button termsButton = view.findViewById(R.id.termsButton);
		// Both buttons are wired on every onCreateView, so a recreated view gets the same two
		// listener objects again.
		termsButton.setOnClickListener(termsListener);

		return view;
	}

	/**
	 * Undoes the title change made in onActivityCreated. If that save failed, actionBarTitle still
	 * holds its initial empty string, and the bar is left with an empty title.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		getActivity().getActionBar().setTitle(actionBarTitle);
	}

	@Override
	public void onStart()
	{
		// The report sits in onStart, so it runs each time the fragment is started again, not only
		// on first creation.
		super.onStart();

		// Google analytics
		try {
			// Catching every Exception means a failure to get the analytics instance or to log the
			// screen only prints a stack trace and does not stop the fragment from starting.
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			// getSimpleName() yields "AboutFragment", which is passed both as the screen name and
			// as the screen class override, so reports for this screen group under that single
			// name.
			mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after the host activity's onCreate has finished, so the activity and its action bar can
	 * be reached through getActivity() here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try {
			ActionBar actionBar = getActivity().getActionBar();
			// The current title has to be read before setTitle replaces it. If these two lines
			// were swapped, "About this App" would be saved and onDetach would restore that text
			// instead of the previous title. toString() throws if the bar or its title is null;
			// the catch then prints the trace and actionBarTitle stays empty.
			actionBarTitle = actionBar.getTitle().toString();
			actionBar.setTitle("About this App");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  create options menu
	 *
	 *  @param    menu menu object
	 *  @param    inflater menu inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first drops any items already placed in this menu, for example by the activity,
		// so after inflation it starts from exactly what R.menu.menu defines.
		menu.clear();
		inflater.inflate(R.menu.menu, menu);
		// The superclass call comes after inflation, so whatever it does sees R.menu.menu's items
		// already in place.
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Declares one callback method that receives a Uri.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}



	/**
	 * Privacy Policy button click
	 */
	View.OnClickListener privacyListener = new View.OnClickListener() {
		// Rebuilds the policy text on every tap and shows it in a dialog; nothing is cached
		// between clicks, so each tap allocates a new builder and string.
		@Override
		public void onClick(View view)
		{
			StringBuilder sb;
			String policyText;

			// Each section is a heading wrapped in 【】 brackets, then a body line, then a
			// newline-only append. Because every content append is followed by its own "\n", that
			// extra newline leaves one blank line before the next heading.
			sb = new StringBuilder();
			sb.append("【Preamble】");                                                                                            sb.append("\n");
			sb.append("Sample Corp (herein referred to as the Company, we, us, and our), recognise the importance of protecting personal information. To improve customer satisfaction and our in-house systems, we have implemented the following privacy policy and utilise a personal information protection management system.");                                                                                      sb.append("\n");
			sb.append("\n");
			sb.append("【Definition of Personal Information】");                                                             sb.append("\n");
			sb.append("Personal Information is defined as information associated with living individuals that are specified in the relevant regulations. This includes your name, birthday, and other personally identifying information (such as email address, passwords, credit card details, etc.)");     sb.append("\n");
			sb.append("\n");
			sb.append("【Management of Personal Information】");                                           sb.append("\n");
			sb.append("To manage your Personal Information, we have implemented a management system compliant with the Japanese Industrial Standard JIS Q 15001:2001. Our systems are periodically reviewed and improved as needed."); sb.append("\n");
			sb.append("\n");
			sb.append("【Permitted Purpose of Personal Information】"); sb.append("\n");
			sb.append("We will only use your Personal Information to the extent of its Permitted Purpose. Where the use exceed the Permitted Purpose, we will seek your additional permission prior to use.");                                        sb.append("\n");
			sb.append("\n");
			sb.append("【Regulations that pertain to the use of Personal Information】"); sb.append("\n");
			sb.append("We are compliant with, and adhere to, any Laws, Rules, Regulations and guidelines as set by the Government of Japan that pertain to the use of Personal Information."); sb.append("\n");
			sb.append("\n");
			sb.append("【Continuous improvement of our Personal Information Management System】");                                                                                          sb.append("\n");
			sb.append("We will implement appropriate cyber security measures and appropriately supervise our employees in order to prevent any leakage, loss, damage, and tampering of your Personal Information."); sb.append("\n");
			sb.append("\n");
			sb.append("【Complaints and consultation】");                                                                                                                      sb.append("\n");
			sb.append("We will respond, appropriately and in a timely manner, to any complaints or request for consultation from any affected individual or their authorised representative."); sb.append("\n");
			sb.append("\n");
			sb.append("【Continuous improvement】");                                                                                                                              sb.append("\n");
			sb.append("In order to maintain and improve this Privacy Policy, we will periodically review our compliance programs."); sb.append("\n");
			sb.append("\n");
			sb.append("【Collection of Personal Information】");                                                                                                                                                              sb.append("\n");
			sb.append("If the Permitted Purpose requires us to disclose, in whole or in part, your Personal Information to a third party, we will critically evaluate the recipient and enter into a confidentiality agreement. We will not provide Personal Information to third parties without your prior consent. However, this does not apply to a request for disclosure instigated by the Japanese Government, or its authorised representatives, pursuant to any relevant Law or Regulations."); sb.append("\n");
			sb.append("\n");
			sb.append("【Employee training on Personal Information】");                                                   sb.append("\n");
			sb.append("We provide training to all our employees to raise awareness of the importance of protecting Personal Information."); sb.append("\n");
			sb.append("\n");
			sb.append("【Enquiries】");                                                sb.append("\n");
			// The enquiries block ends the sectioned part. It is three contact lines and a blank
			// line, followed by the revision entries and a closing signature, each on its own
			// line.
			sb.append("Manager of Personal Information");                             sb.append("\n");
			sb.append("Group Manager, Business Development");                          sb.append("\n");
			sb.append("Phone - (+81)00-000-0000");                                    sb.append("\n");
			sb.append("\n");
			sb.append("4 January 2007 – Original version approved"); sb.append("\n");
			sb.append("25 March 2015 – Modified");                     sb.append("\n");
			sb.append("4 January 2017 – Modified");                   sb.append("\n");
			sb.append("4 April 2017 – Modified");                     sb.append("\n");
			sb.append("Sample Corp.");                                sb.append("\n");
			sb.append("CEO　Jane Sample  ");                          sb.append("\n");

			// The builder is converted only after the last append, so the dialog gets the whole
			// text as one String. The final line also ends with a newline, which leaves a little
			// empty space under the message.
			policyText = sb.toString();
			// A null listener on the neutral button means tapping OK only dismisses the dialog.
			// show() creates and displays it in one step, using the hosting activity as the
			// context.
			new AlertDialog.Builder(getActivity())
				.setTitle("Privacy policy")
				.setMessage(policyText)
				.setNeutralButton("OK", null)
				.show();
		}
	};

	/**
	 * Term of Use button click
	 */
	View.OnClickListener termsListener = new View.OnClickListener() {
		// Follows the same pattern as privacyListener: the terms text is rebuilt on each tap and
		// shown in a dialog titled "Term of use".
		@Override
		public void onClick(View view)
		{
			StringBuilder sb;
			String termsText;
			// Two unnumbered preamble lines come first. Each clause then follows as a numbered
			// heading line, an optional lead-in line, its lettered items, and a newline-only
			// append that leaves a blank line before the next clause.
			sb = new StringBuilder();
			sb.append("crests.example is a website administered by Sample Heritage Board (herein referred to as the Company, we, us, our). The Terms of Use (herein referred to as the Agreement) are defined as follows.");     sb.append("\n");
			sb.append("crests.example is administered under the terms of the Agreement to provide services to all users (herein referred to as you, your) who seek said service. By using the services, you will be deemed to have agreed to the Agreement."); sb.append("\n");
			// A tab separates each label, such as "1." or "a.", from its text, and the same layout
			// is used for every numbered clause and lettered item.
			sb.append("1.\tApplication and variation of these terms");               sb.append("\n");
			sb.append("a.\tThese terms are applicable to all services provided through crests.example");         sb.append("\n");
			sb.append("b.\tIf we deem necessary, we may vary these terms at any time without notice to you. Any variation to these terms will be effective upon uploading to this webpage. You should refer to this webpage to view the most recent Agreement prior to using any service."); sb.append("\n");
			sb.append("\n");
			sb.append("2.\tPersonal Information");                                          sb.append("\n");
			sb.append("As per the Personal Information Protection Law, we have defined the following policy."); sb.append("\n");
			sb.append("a.\tWe will abide by the Personal Information Protection Law, and any related Regulations."); sb.append("\n");
			sb.append("b.\tAny Personal Information we collect will only be used for the websites, crests.example and surnames.example, and their respective Apps.");                 sb.append("\n");
			sb.append("c.\tUnless otherwise specified under the applicable Laws or Regulations, we will not disclose your Personal Information to a third party without permission from you."); sb.append("\n");
			sb.append("\n");
			sb.append("3.\tID and Password");                          sb.append("\n");
			sb.append("a.\tYour user ID and Password are your responsibility"); sb.append("\n");
			sb.append("b.\tWe shall have no liability for any loss or damage arising from your failure to keep your user ID or Password secure, their misuse, or use by a third party."); sb.append("\n");
			sb.append("c.\tIf you suspect that your user ID or Password have been used by a third party, you must notify us immediately. You are to follow any instructions given by us."); sb.append("\n");
			sb.append("d.\tIf you disclose your user ID and Password to a third party without our consent, and if the third party gains unauthorised access, we will terminate your account and suspend all services to you."); sb.append("\n");
			sb.append("\n");
			sb.append("4.\tTermination of your account");                        sb.append("\n");
			// This lead-in line introduces the items a. and b. that follow; the "; or" at the end
			// of item a. ties the two conditions together.
			sb.append("We will terminate your account and suspend all services to you under the following."); sb.append("\n");
			sb.append("a.\tWe have discovered that you have been terminated in the past; or"); sb.append("\n");
			sb.append("b.\tYou are found to have been in breach of this Agreement");           sb.append("\n");
			sb.append("\n");
			sb.append("5.\tProvision of equipment");                                                                                                   sb.append("\n");
			sb.append("a.\tYou will provide yourself with all equipment necessary to use our services through crests.example. This will be at your own cost and responsibility."); sb.append("\n");
			sb.append("\n");
			sb.append("6.\tProhibited use and abuse");                                                                                                                                                                                                                                                         sb.append("\n");
			// This lead-in introduces the lettered list a. to l. of clause 6, each item on its own
			// line.
			sb.append("You agree to not engage in the following.");                                                                                                                                                                                                                                            sb.append("\n");
			sb.append("a.\tInterfere or disrupt any server or network that is associated with providing a service, or breaching the terms of use of said service");                                                                                                                                             sb.append("\n");
			sb.append("b.\tBreach any Law, judicial decision, orders or administrative rules");                                                                                                                                                                                                               sb.append("\n");
			sb.append("c.\tEngage in any conduct that is seen to be a public nuisance");                                                                                                                                                                                                                      sb.append("\n");
			sb.append("d.\tImpersonate us or any third party, or intentionally mislead");                                                                                                                                                                                                                     sb.append("\n");
			sb.append("e.\tUse our services for purposes other than the intended use. This includes, but is not limited to, use for commercial gain, for dating or for seeking relationships.");                                                                                                                sb.append("\n");
			sb.append("f.\tSupport, financial or otherwise, any criminal organisation");                                                                                                                                                                                                                      sb.append("\n");
			sb.append("g.\tReligious activities, or the recruitment for any religious organisation");                                                                                                                                                                                                          sb.append("\n");
			sb.append("h.\tUnauthorised collection, display or circulation of Personal Information");                                                                                                                                                                                                         sb.append("\n");
			sb.append("i.\tInterfere or disrupt our ability to provide our services, or for other users to access these services. This includes, but is not limited to: unauthorised access, faking IP addresses, sockpuppeting, libelling, or copyright infringing.");                                                             sb.append("\n");
			sb.append("j.\tUnauthorised editing or deletion of our content");       sb.append("\n");
			// Item k. refers back to items a. to j. by letter. Inserting or removing an item in
			// this clause means updating that range and re-lettering the items after it.
			sb.append("k.\tSupport or encourage any of the activities listed above (a. – j.)"); sb.append("\n");
			sb.append("l.\tAny other action deemed unacceptable by us"); sb.append("\n");
			sb.append("\n");
			sb.append("7.\tUse of service");                                                                                                                             sb.append("\n");
			sb.append("a.\tYou understand and agree to bear any risk and responsibility, including any potential losses incurred, associated with using crests.example"); sb.append("\n");
			sb.append("b.\tWe reserve the right to restrict your use of our services.");                                                                                 sb.append("\n");
			sb.append("c.\tWe shall have no liability for any of your content that is lost or deleted");                                                                 sb.append("\n");
			sb.append("\n");
			sb.append("8.\tVariations to services");                                                                                     			      sb.append("\n");
			sb.append("We may vary the services provided from time to time, without notice to you. We shall have no liability arising from any variation to our services."); sb.append("\n");
			sb.append("\n");
			sb.append("9.\tNo liability");                                            sb.append("\n");
			sb.append("a.\tWe shall have no liability for any loss or damages arising from your use of our services. This does not absolve us of any obligations under the Consumer Law if our services are deemed to be covered by that law."); sb.append("\n");
			// This item qualifies item a. just above it, so the two have to stay in this order.
			sb.append("b.\tEven in the case specified above, we do not assume any responsibility for damages to you due to any breach or negligence by us (excluding gross negligence). Any compensation for such damages will be limited to the monthly usage fee paid by you when the damages occurred.");                                                     sb.append("\n");
			sb.append("\n");
			sb.append("10.\tCompensation");                                    sb.append("\n");
			sb.append("a.\tYou will be held liable for the cost and responsibility of resolving any of the following events, or any associated claims or disputes");                                   sb.append("\n");
			// Roman numerals add a third level nested under item a. of clause 10, using the same
			// tab-separated label style as the lettered items.
			sb.append("i.\tYour breach of the Agreement");                         sb.append("\n");
			sb.append("ii.\tAny content sent or released by you through our service");                                                                                                        sb.append("\n");
			sb.append("iii.\tYour use of our service, and any associated actions");                                                                                                           sb.append("\n");
			sb.append("iv.\tYour breach of any third party’s rights");              sb.append("\n");
			sb.append("b.\tAny costs incurred by us in resolving any claims or disputes associated with the above will be borne by you. This includes any legal costs.");                         sb.append("\n");
			sb.append("c.\tIf you breach any rights of a third party, including but not limited to defamation, breach of privacy, copyright, etc., you will bear all costs and responsibility. We take no responsibility for any of your actions."); sb.append("\n");
			sb.append("\n");
			sb.append("11.\tLinks");                                                                   sb.append("\n");
			sb.append("Third parties may, from time to time, publish links to external websites which may be available on our services. We provide no guarantees on the safety or security of these links. You bear all responsibility for accessing any third party website or resources."); sb.append("\n");
			sb.append("\n");
			sb.append("12.\tProperty Rights");                                                                                                                     sb.append("\n");
			sb.append("a.\tWe retain all rights to all content that is published on our service. This includes any content sent by you.");                        sb.append("\n");
			sb.append("b.\tAll software that is associated with our service is protected by the relevant IP laws");                                               sb.append("\n");
			sb.append("c.\tAll content published on our service is protected by copyright, IP, and design laws.");                                                sb.append("\n");
			sb.append("\n");
			sb.append("13.\tSafety");                                                                                                                      sb.append("\n");
			sb.append("We strive to make our website safe and secure. However, we do not guarantee neither safety nor security.");              sb.append("\n");
			sb.append("a.\tSpam is strictly prohibited on our website");                                                                                 sb.append("\n");
			sb.append("b.\tYou are not permitted to collect other users’ contents or details. The use of automated data collectors (such as scrapers, or other robots), are not permitted without prior authorisation from us.");       sb.append("\n");
			sb.append("c.\tYou are not permitted to engage in a pyramid scheme or a multi-layer marketing scheme"); sb.append("\n");
			sb.append("d.\tYou are not permitted to upload any viruses, or other malicious code");                                                                                                                                                                                     sb.append("\n");
			sb.append("e.\tYou are not permitted to seek other user’s login credentials, or access their accounts");                                                                                                                                                                   sb.append("\n");
			sb.append("f.\tBullying, threatening, and harassment are prohibited");                                                                                                                                                                                                    sb.append("\n");
			sb.append("g.\tYou are not permitted to upload any content that contains: discrimination, threats, obscenity, inciting violence, nudity, or graphic violence.");                                                                                                                sb.append("\n");
			sb.append("h.\tYou must consider age restrictions when developing or administering mature content");                                                                                                                                                                       sb.append("\n");
			sb.append("i.\tYou must not use our website for illegal, misleading, malicious or discriminatory conduct.");                                                                                                                                                               sb.append("\n");
			sb.append("j.\tYou must not support or encourage the breaching of this Agreement or any of our policies."); sb.append("\n");
			sb.append("\n");
			// The clause heading and body are appended the same way as the others: one line each,
			// then a blank separator line.
			sb.append("14.  Jurisdiction");                                                                                                                                                                                                                      sb.append("\n");
			sb.append("Unless specified elsewhere, this Agreement is governed by and shall be construed in accordance with the laws of Japan. The parties submit all their disputes arising out of or in connection with this Agreement to the exclusive jurisdiction of the Courts of Tokyo. "); sb.append("\n");
			sb.append("\n");
			sb.append("15.\tBreach of Agreement"); sb.append("\n");
			sb.append("If you discover that any other user is in breach of this Agreement, please notify us.");   sb.append("\n");
			// Two newline-only appends in a row leave a wider gap before the revision lines than
			// the single blank line used between clauses.
			sb.append("\n");
			sb.append("\n");
			sb.append("2015 May 28, Original"); sb.append("\n");
			sb.append("2016 July 26, Varied");  sb.append("\n");

			// The builder is turned into one String only after every clause has been appended.
			termsText = sb.toString();

			// As with the privacy dialog, OK has a null listener and only closes the dialog, and
			// getActivity() supplies the context each time the button is tapped.
			new AlertDialog.Builder(getActivity())
				.setTitle("Term of use")
				.setMessage(termsText)
				.setNeutralButton("OK", null)
				.show();
		}
	};

}	// end of AboutFragment class
