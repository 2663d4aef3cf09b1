/*
 * Hosts the two network panes as child fragments and switches between them with two buttons. On
 * each switch it swaps the buttons' hover listeners, so the selected button highlights yellow on
 * hover and the other in the focus colour. Both pane instances are created with this fragment, and
 * the constructor links them back to it, so they can report success before any view exists. On
 * first creation Wifi is selected through a simulated click, which runs the same path as a user
 * tap. Success reports can arrive from a worker thread, so hiding the views and finishing are
 * posted to the UI thread.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.interfaces.setup.SetupNetworkContainer;
import de.valdario.viewneo.player.listeners.NavigationOnClickListener;
import de.valdario.viewneo.player.listeners.NetworkNavigationOnClickListener;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.RootService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontButton;

import java.util.ArrayList;

/**
 * Setup step where the user picks Ethernet or Wifi. One child pane is shown at a time. It finishes
 * with RESULT_CONNECTED when a pane reports a connection, or with RESULT_GO_BACK from the back button.
 */
public class SetupNetworkFragment extends SetupBaseFragment implements SetupNetworkContainer {
    private static final String TAG = SetupNetworkFragment.class.getSimpleName();
    public static final int RESULT_GO_BACK = 0;

    private FontButton mEthernetButton, mWifiButton;
    private View.OnHoverListener mOnHoverListenerActive, mOnHoverListenerInactive;
    private LinearLayout mBackButton;
    private FrameLayout mNetworkFragmentContainer;
    /**
     * Class of the pane now shown; it is null until the first selection and is used to skip
     * replacing a pane with itself.
     */
    private Class<?> mCurrentFragmentClass;

    /**
     * Each pane instance is kept for the life of this fragment and reused on every switch, so the
     * container link set in the constructor stays valid.
     */
    private final SetupNetworkEthernetFragment mSetupNetworkEthernetFragment = new SetupNetworkEthernetFragment();
    private final SetupNetworkWifiFragment mSetupNetworkWifiFragment = new SetupNetworkWifiFragment();

    public SetupNetworkFragment() {
        // set container for network selection fragments to this class
        mSetupNetworkEthernetFragment.setContainer(this);
        mSetupNetworkWifiFragment.setContainer(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_network, container, false);

        setTitle(R.string.setup_network);

        mEthernetButton = (FontButton) view.findViewById(R.id.setup_network_ethernet_button);
        mWifiButton = (FontButton) view.findViewById(R.id.setup_network_wifi_button);
        mBackButton = (LinearLayout) view.findViewById(R.id.setup_network_back_button_container);
        mNetworkFragmentContainer = (FrameLayout) view.findViewById(R.id.setup_network_fragment_container);

        final ArrayList<FontButton> list = new ArrayList<FontButton>();
        list.add(mEthernetButton);
        list.add(mWifiButton);

        final NetworkNavigationOnClickListener navigationOnClickListener = new NetworkNavigationOnClickListener();
        // The navigation listener receives clicks from both buttons and forwards them here;
        // comparing view ids decides which pane to show and which button gets the active hover
        // listener.
        navigationOnClickListener.setUp(getActivity(), list, new NavigationOnClickListener.NavigationListener() {
            @Override
            public void onClick(View v) {
                if (mEthernetButton.getId() == v.getId()) {
                    mEthernetButton.setOnHoverListener(mOnHoverListenerActive);
                    mWifiButton.setOnHoverListener(mOnHoverListenerInactive);
                    showNetworkFragment(mSetupNetworkEthernetFragment);
                } else if (mWifiButton.getId() == v.getId()) {
                    mEthernetButton.setOnHoverListener(mOnHoverListenerInactive);
                    mWifiButton.setOnHoverListener(mOnHoverListenerActive);
                    showNetworkFragment(mSetupNetworkWifiFragment);
                }
            }
        });
        // The hover listeners are assigned before onCreateView returns, and the first click (the
        // default one in onViewCreated) comes after that, so the click callback always finds them
        // set.
        mOnHoverListenerInactive = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        ((FontButton) v).setTextColor(getResources().getColor(R.color.button_focused_text));
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        // On hover exit restoreButtonsColor is called; returning false leaves the
                        // hover event unconsumed.
                        navigationOnClickListener.restoreButtonsColor();
                        break;
                }
                return false;
            }
        };
        mOnHoverListenerActive = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        ((FontButton) v).setTextColor(getResources().getColor(R.color.yellow_viewneo));
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        navigationOnClickListener.restoreButtonsColor();
                        break;
                }
                return false;
            }
        };

        mEthernetButton.setOnClickListener(navigationOnClickListener);
        mWifiButton.setOnClickListener(navigationOnClickListener);

        // Hides the panes and buttons before finishing with RESULT_GO_BACK, the same way a
        // successful connection does.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideViews();
                finishWithCode(RESULT_GO_BACK);
            }
        });
        mBackButton.setOnHoverListener(getDefaultOnHoverListener());

        // show back button only if remote setup is allowed and root access is available
        final DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();

        // Because of short-circuit evaluation, root access is queried only when remote setup is
        // allowed.
        if (!deviceConfig.setup.remoteSetupAllowed || !RootService.getInstance().hasRootAccess()) {
            mBackButton.setVisibility(View.GONE);
        }

        // When the device config reports no Ethernet, the button is disabled, which leaves Wifi as
        // the only choice.
        if (deviceConfig.network.ethernetIsAvailable) {
            mEthernetButton.setEnabled(true);
        } else {
            mEthernetButton.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored instance skips the default click.
        if (savedInstanceState == null) {
            // show settings for Wifi as default
            mWifiButton.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Progress is shown as determinate here, unlike the indeterminate init step.
        setIndeterminate(false);

        notifyForWaiting();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public int getBackgroundImageId() {
        return R.drawable.viewneo_background_textil;
    }

    private void showNetworkFragment(Fragment fragment) {
        // Classes are compared, not instances, so tapping the selected button again does nothing;
        // the first call always replaces because the field starts as null.
        if (mCurrentFragmentClass != fragment.getClass()) {
            // only if fragment classes were different show the new desired fragment
            Logger.d(TAG, "showNetworkFragment: " + fragment.getClass().getSimpleName());
            mCurrentFragmentClass = fragment.getClass();
            final FragmentManager fragmentManager = getChildFragmentManager();
            // replace removes the previous pane, whose onPause then unregisters its listeners and
            // timers; commit schedules the transaction rather than running it at once.
            fragmentManager.beginTransaction().replace(R.id.setup_network_fragment_container, fragment).commit();
        }
    }

    private void hideViews() {
        mNetworkFragmentContainer.setVisibility(View.GONE);
        mEthernetButton.setVisibility(View.GONE);
        mWifiButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionSucceeded() {
        // A detached fragment has no activity, and then the report is dropped.
        if (getActivity() != null) {
            // The Ethernet pane calls this from its check thread, so view changes and finishing
            // are moved to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideViews();
                    finishWithCode(RESULT_CONNECTED);
                }
            });
        }
    }
}
