/*
 * Hosts a sequence of network setting screens in a non-cancelable, untitled dialog of fixed size.
 * onCreateView places a DialogContainerSettingsFragment in the child container. Each fragment
 * shown gets this dialog as its container and reports back through goToNextFragment with a result
 * code, which picks the next fragment, closes the dialog or leaves for the system settings.
 * mNextFragment holds the fragment being shown or about to be shown, and mLockTransaction blocks
 * fragment transactions between onPause and onResume.
 */
package de.valdario.viewneo.player.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.fragments.settings.DialogBaseSettingsFragment;
import de.valdario.viewneo.player.fragments.settings.DialogContainerSettingsFragment;
import de.valdario.viewneo.player.fragments.settings.DialogEthernetSettingsFragment;
import de.valdario.viewneo.player.fragments.settings.DialogWifiFragment;
import de.valdario.viewneo.player.fragments.settings.DialogWifiSettingsFragment;
import de.valdario.viewneo.player.interfaces.settings.DialogSettingsContainer;
import de.valdario.viewneo.player.models.network.NetworkSetting;

/**
 * Die Einstiegsklasse für das Setting Setup auf dem Gerät.
 * Zeigt nacheinander die Fragmente vom Typ
 * {@link de.valdario.viewneo.player.fragments.settings.DialogBaseSettingsFragment}
 */
public class SettingsContainerDialog extends BaseDialog implements DialogSettingsContainer {
    private static final String TAG = SettingsContainerDialog.class.getSimpleName();

    private DialogBaseSettingsFragment mNextFragment;
    /**
     * True while the dialog is paused; showFragment checks it so that no transaction is committed
     * while paused, when a commit after the state has been saved would throw.
     */
    private boolean mLockTransaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_container, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The first screen is shown here; mLockTransaction is still false at this point, so the
        // transaction commits.
        mNextFragment = new DialogContainerSettingsFragment();
        mNextFragment.setFragmentContainer(this);
        showFragment(mNextFragment);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLockTransaction = false;
    }

    @Override
    public void onPause() {
        // Set before super.onPause so that the lock is already in place while the rest of the
        // pause runs.
        mLockTransaction = true;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = (int) getResources().getDimension(R.dimen.dialog_layout_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_settings_layout_height);
            if (d.getWindow() != null) {
                d.getWindow().setLayout(width, height);
            }
        }
    }

    @Override
    public void goToNextFragment(DialogBaseSettingsFragment currentFragment, int resultCode) {
        // Entscheidungsbaum um die nächsten Schritte abzufragen
        // Bei einem Fragment muss nur die Ergebnisse verglichen werden, welches Fragment als nächstes
        // anzuzeigen ist
        if (currentFragment instanceof DialogContainerSettingsFragment) {
            if (resultCode == DialogContainerSettingsFragment.ANDROID_SETTINGS) {
                // Clearing mNextFragment keeps the final showFragment step from running once the
                // dialog is dismissed and the system settings screen is opened.
                mNextFragment = null;
                dismiss();
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } else if (resultCode == DialogContainerSettingsFragment.WIFI_SETTINGS) {
                mNextFragment = new DialogWifiFragment();
            } else if (resultCode == DialogContainerSettingsFragment.ETHERNET_SETTINGS) {
                // Ethernet needs a prepared NetworkSetting of type ethernet handed to the next
                // fragment before it is shown.
                NetworkSetting es = new NetworkSetting();
                es.networkType = NetworkSetting.TYPE_ETHERNET;
                mNextFragment = new DialogEthernetSettingsFragment();
                mNextFragment.setNetworkSetting(es);
            } else if (resultCode == -1) {
                mNextFragment = null;
                dismiss();
            }
        } else if (currentFragment instanceof DialogWifiFragment) {
            // From the Wi-Fi fragment, code 8 opens the settings screen carrying the network
            // setting held by the Wi-Fi fragment, and -1 returns to the first screen.
            if (resultCode == 8) {
                mNextFragment = new DialogWifiSettingsFragment();
                mNextFragment.setNetworkSetting(currentFragment.getNetworkSetting());
            } else if (resultCode == -1) {
                mNextFragment = new DialogContainerSettingsFragment();
            }
        } else if (currentFragment instanceof DialogWifiSettingsFragment) {
            // The Wi-Fi fragment always follows; only code 8 carries over the network setting and
            // the clicked item position, and other codes give it neither.
            mNextFragment = new DialogWifiFragment();
            if (resultCode == 8) {
                mNextFragment.setNetworkSetting(currentFragment.getNetworkSetting());
                mNextFragment.setOnItemClickPosition(currentFragment.getOnItemClickPosition());
            }
        } else if (currentFragment instanceof DialogEthernetSettingsFragment) {
            if (resultCode == 8) {
                mNextFragment = null;
                dismiss();
            } else if (resultCode == -1) {
                mNextFragment = new DialogContainerSettingsFragment();
            }
        }

        // Every new fragment is attached to this container before it is shown, so that its own
        // result can route back here.
        if (mNextFragment != null) {
            mNextFragment.setFragmentContainer(this);
            showFragment(mNextFragment);
        }
    }

    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        if (!mLockTransaction) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // Replacing in the child fragment manager keeps one screen visible at a time, and the
            // back-stack entry lets the previous screen be restored by popping.
            ft.replace(R.id.dialog_settings_container, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
