/*
 * Shared base for the settings dialog pages. It holds the NetworkSetting being edited and the
 * clicked list position, and forwards a page's result to a DialogSettingsContainer, which decides
 * the next page. Subclasses call onFragmentResult from their click handlers, and
 * setFragmentContainer must be called before that or results are dropped.
 */
package de.valdario.viewneo.player.fragments.settings;

import android.view.MotionEvent;
import android.view.View;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.interfaces.settings.DialogSettingsContainer;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.views.FontButton;

public class DialogBaseSettingsFragment extends BaseFragment {

    private static final String TAG = DialogBaseSettingsFragment.class.getSimpleName();

    NetworkSetting mNetworkSetting;
    /**
     * -1 means no item has been clicked yet.
     */
    int mOnItemClickPosition = -1;

    private boolean mNavigatesToNextFragment;
    private DialogSettingsContainer mFragmentContainer;

    /**
     * Only the first result reaches the container. The flag is set before goToNextFragment and
     * nothing in this class clears it, so a double tap cannot navigate twice. With no container
     * set the call does nothing and leaves the flag false, so a later call can still go through.
     */
    public void onFragmentResult(DialogBaseSettingsFragment currentFragment, int resultCode) {
        if (!mNavigatesToNextFragment) {
            if (mFragmentContainer != null) {
                mNavigatesToNextFragment = true;
                mFragmentContainer.goToNextFragment(currentFragment, resultCode);
            }
        }
    }

    public void setFragmentContainer(DialogSettingsContainer fragmentContainer) {
        mFragmentContainer = fragmentContainer;
    }

    public NetworkSetting getNetworkSetting() {
        return mNetworkSetting;
    }

    public void setNetworkSetting(NetworkSetting networkSetting) {
        mNetworkSetting = networkSetting;
    }

    public int getOnItemClickPosition() {
        return mOnItemClickPosition;
    }

    public void setOnItemClickPosition(int onItemClickPosition) {
        mOnItemClickPosition = onItemClickPosition;
    }

    /**
     * Every view given this listener must be a FontButton, because the cast is unchecked.
     * isAdded() is checked because getResources() needs an attached fragment. Returning false
     * leaves the hover event to the view's own handling.
     */
    final View.OnHoverListener mOnHoverListener = new View.OnHoverListener() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onHover(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    if(isAdded()) {
                        ((FontButton) v).setTextColor(getResources().getColor(R.color.dialog_question_button_text_focused));
                    }
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    if(isAdded()) {
                        ((FontButton) v).setTextColor(getResources().getColorStateList(R.color.dialog_question_button_text_color));
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

}
