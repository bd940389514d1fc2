package lk.hire1.passenger.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import lk.hire1.passenger.Hire1App;

/** Base {@link Fragment} for the Application.
 */
public class BaseFragment extends Fragment {

    /** The TAG used for Log statements. */
    public final String TAG = "lk.hire1.passenger";

    /** Returns the {@link Hire1App} associated with the fragment */
    public Hire1App getHire1App () {
        // Only valid while attached: getActivity() returns null before onAttach and after
        // onDetach, so this cast would throw then.
        return (Hire1App) getActivity().getApplication();
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }
}
