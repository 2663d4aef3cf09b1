/*
 * Provides the shared base for setup-wizard fragments. onAttach caches the service singletons and
 * the event bus and keeps a reference to the hosting container. The title, progress,
 * network-setting and waiting helpers forward to that container and do nothing when there is none.
 * finishWithCode hands a result to the container once per attachment. Subclasses reach the
 * services through the package-private getters.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.content.Context;

import de.valdario.viewneo.player.activities.SetupActivity;
import de.valdario.viewneo.player.dialogs.WarningDialog;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.interfaces.setup.SetupFragmentContainer;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.views.FadingTextView;

import org.greenrobot.eventbus.EventBus;

public class SetupBaseFragment extends BaseFragment {

    /**
     * Result codes passed to the container through finishWithCode.
     */
    public final static int RESULT_NOT_CONNECTED = -1;
    public final static int RESULT_CONNECTED = 8;
    /**
     * Timeout value passed to the download workers by subclasses.
     */
    static final int TIMEOUT_HTTP = 60;

    private SetupFragmentContainer mFragmentContainer;
    private FadingTextView mContentTextView;
    private EventBus mBus;
    private DeviceService mDeviceService;
    private NetworkService mNetworkService;
    private boolean mNavigatesToNextFragment;
    /**
     * One dialog instance per fragment, configured by setUpWarningDialog before showWarningDialog
     * displays it.
     */
    private final WarningDialog mWarningDialog = new WarningDialog();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The container is set only when the host is a SetupActivity. Under any other host every
        // forwarding helper is a no-op, and getCurrentNetworkSetting returns null.
        if (context instanceof SetupActivity) {
            mFragmentContainer = (SetupFragmentContainer) context;
        }

        // Re-arms the one-shot guard used by finishWithCode each time the fragment attaches.
        mNavigatesToNextFragment = false;
        mDeviceService = DeviceService.getInstance();
        mNetworkService = NetworkService.getInstance(getContext());
        mBus = UiBus.getInstance();
    }

    void setUpWarningDialog(WarningDialog.WarningDialogListener listener, int textResourceId, int buttonResourceId, int autoDismissDelay) {
        mWarningDialog.setUp(listener, textResourceId, buttonResourceId, autoDismissDelay);
    }

    void showWarningDialog() {
        mWarningDialog.show(getChildFragmentManager(), "warning_dialog");
    }

    void finishWithCode(int result) {
        // Only the first call after attaching reaches the container. A later call, such as a
        // second rotation event, is ignored even with a different code.
        if (mNavigatesToNextFragment == false) {
            mNavigatesToNextFragment = true;
            if (mFragmentContainer != null) {
                mFragmentContainer.onFragmentResult(this, result);
            }
        }
    }

    public boolean shouldAnimate() {
        return true;
    }

    public int getBackgroundImageId() {
        // The default of 0 is overridden by subclasses that supply a background drawable.
        return 0;
    }

    EventBus getBus() {
        return mBus;
    }

    DeviceService getDeviceService() {
        return mDeviceService;
    }

    NetworkService getNetworkService() {
        return mNetworkService;
    }

    FadingTextView getContentTextView() {
        return mContentTextView;
    }

    void setContentTextView(FadingTextView view) {
        this.mContentTextView = view;
    }

    void setTitle(int titleResourceId) {
        if (mFragmentContainer != null) {
            mFragmentContainer.setFragmentTitle(titleResourceId);
        }
    }

    void setTitle(String titleString) {
        if (mFragmentContainer != null) {
            mFragmentContainer.setFragmentTitle(titleString);
        }
    }

    void setCurrentProgress(int progress, int max) {
        if (mFragmentContainer != null) {
            mFragmentContainer.setCurrentProgress(progress, max);
        }
    }

    void setIndeterminate(boolean indeterminate) {
        if (mFragmentContainer != null) {
            mFragmentContainer.setIndeterminate(indeterminate);
        }
    }

    NetworkSetting getCurrentNetworkSetting() {
        if (mFragmentContainer != null) {
            return mFragmentContainer.getCurrentNetworkSetting();
        }
        return null;
    }

    void setCurrentNetworkSetting(NetworkSetting networkSetting) {
        if (mFragmentContainer != null) {
            mFragmentContainer.setCurrentNetworkSetting(networkSetting);
        }
    }

    void notifyForWaiting() {
        if (mFragmentContainer != null) {
            mFragmentContainer.notifyForWaiting();
        }
    }
}
