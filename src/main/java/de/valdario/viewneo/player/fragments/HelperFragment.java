package de.valdario.viewneo.player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class HelperFragment extends Fragment {

    /**
     * Contains the last running BaseFragment
     */
    private BaseFragment mBaseFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the stored BaseFragment reference survives
        // activity recreation.
        setRetainInstance(true);
    }


    /**
     * Return the last running BaseFragment
     * @return
     */
    public BaseFragment getCurrentFragment(){
        return mBaseFragment;
    }

    /**
     * Set the current BaseFragment
     * @param baseFragment
     */
    public void setCurrentFragment(BaseFragment baseFragment){
        // Null is accepted and clears the stored reference.
        mBaseFragment = baseFragment;
    }

}
