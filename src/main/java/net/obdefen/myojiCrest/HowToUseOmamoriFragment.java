/*
 * Shows the charm explanation and passes the kamon id it was given on to the next screen. onCreate
 * copies the kamonId argument into a field that stays "0" when there are no arguments. The start
 * button's listener reads that field when clicked, puts it in a new bundle under the same key, and
 * replaces the fragment container with KamonOmamoriSelectFragment on the back stack. onStart
 * reports the screen to Firebase Analytics under the class name, and onActivityCreated sets the
 * action bar title. Any exception in either of those only prints a stack trace, and the screen
 * still shows.
 */
package net.obdefen.myojiCrest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Explains the kamon charm. Its button opens KamonOmamoriSelectFragment for the kamon passed as
 * the argument kamonId.
 */
public class HowToUseOmamoriFragment extends Fragment {
    /**
     * The incoming arguments and the bundle handed to KamonOmamoriSelectFragment use the same key,
     * so both screens read the id the same way.
     */
    private static final String ARG_KAMON_ID = "kamonId";
    /**
     * Stays "0" when the fragment was created without arguments.
     */
    private String kamonId = "0";

    public HowToUseOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_KAMON_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.how_to_use_omamori, container, false);

        Button startButton = view.findViewById(R.id.omamoriStartButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString(ARG_KAMON_ID, kamonId);
                KamonOmamoriSelectFragment kamonOmamoriSelectFragment = new KamonOmamoriSelectFragment();
                kamonOmamoriSelectFragment.setArguments(bundle);
                // The new screen is tagged with its class simple name.
                fragmentTransaction.replace(R.id.fragment, kamonOmamoriSelectFragment, KamonOmamoriSelectFragment.class.getSimpleName());
                // Adding the swap to the back stack lets Back return to this explanation.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("Kamon charm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
