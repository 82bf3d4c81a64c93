/*
 * A base fragment that requires its host activity to implement OnLeicaAirInteractionListener and
 * keeps it in mListener only between attach and detach. It also passes action bar toggles to the
 * host when the host is a LeicaAirActivityBase.
 */
package com.ixsaza.leicaair.uibase;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class LeicaAirFragmentBase extends Fragment {

    public interface OnLeicaAirInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    protected OnLeicaAirInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time with a message naming the
            // activity.
            mListener = (OnLeicaAirInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnLeicaAirInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns false without toggling when the fragment is detached or its host is not a
     * LeicaAirActivityBase; otherwise returns the host's result.
     */
    public boolean toggleActionBar() {
        FragmentActivity activity = getActivity();

        boolean resultShown = false;
        if ( activity instanceof LeicaAirActivityBase ) {
            resultShown = ((LeicaAirActivityBase) activity).toggleActionBar();
        }

        return resultShown;
    }
}
