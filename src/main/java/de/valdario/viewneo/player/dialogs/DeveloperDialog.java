/*
 * Tabbed developer menu dialog. onCreateView writes version information into the title and builds
 * a tab strip and a ViewPager of developer fragments, with listeners keeping the two in step in
 * both directions. On OK, every fragment held by the adapter is asked whether its changes need a
 * restart. The listener then receives the combined answer together with the rotation stored
 * through setRotation. The host supplies the listener, and sendLogs lets a fragment with a
 * reference to this dialog forward a log request. The display tab is added only when the device
 * config allows rotation, screen scaling or serial use.
 */
package de.valdario.viewneo.player.dialogs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.adapter.DeveloperDialogAdapter;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogAppsFragment;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogBaseFragment;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogDisplayFragment;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogInfoFragment;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogMainFragment;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogPlayerFragment;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.services.DeviceInfoService;

public class DeveloperDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = DeveloperDialog.class.getSimpleName();

    /**
     * May be null. In that case OK just dismisses without asking the fragments.
     */
    private DeveloperMenuListener mListener;
    private DeveloperDialogAdapter mAdapter;

    /**
     * Stays -1 until setRotation is called, and is passed on unchanged to onOkButtonPressed.
     */
    private int mRotation = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setStyle(STYLE_NO_TITLE, R.style.DeveloperDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_developer_menu_container, container);

        PackageInfo packageInfo = DeviceInfoService.getAppInfo(getContext());
        // When no package info is available, the title keeps the text from the layout.
        if (packageInfo != null) {
            String versionName = packageInfo.versionName;
            String versionCode = String.valueOf(packageInfo.versionCode);
            String buildDate = DeviceInfoService.getBuildDate().toString("yyyy/MM/dd HH:mm");
            TextView titleText = (TextView) view.findViewById(R.id.developer_menu_title_text);
            // The title joins "v" and the version name, a fixed string, the version code in
            // parentheses and the build date formatted as year/month/day hour:minute.
            titleText.setText("v" + versionName + " - " + "cb097b1" + " (" + versionCode + ") | " + buildDate);
        }

        Button cancelButton = (Button) view.findViewById(R.id.developer_menu_cancel_button);
        Button okButton = (Button) view.findViewById(R.id.developer_menu_ok_button);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        Context context = getActivity();
        DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();

        // If any one of the three flags is true, the display tab is shown.
        final boolean showDisplayTab = deviceConfig.display.rotationIsAllowed
                || deviceConfig.display.canScreenScale || deviceConfig.system.serialCanUse;

        final String TAB_MAIN = context.getString(R.string.developer_menu_main_tab);
        final String TAB_PLAYER = context.getString(R.string.developer_menu_player_tab);
        final String TAB_DISPLAY = context.getString(R.string.developer_menu_display_tab);
        final String TAB_APPS = context.getString(R.string.developer_menu_apps_tab);
        final String TAB_INFO = context.getString(R.string.developer_menu_info_tab);

        final FragmentTabHost mTabHost = (FragmentTabHost) view.findViewById(R.id.developer_menu_tabs);
        // FragmentTabHost must be set up with a context and fragment manager before addTab is
        // called.
        mTabHost.setup(context, getChildFragmentManager());

        // Every tab registers BaseFragment as its content. The developer fragments themselves go
        // into the pager adapter, so the tab host acts as the clickable strip.
        mTabHost.addTab(mTabHost.newTabSpec(TAB_MAIN).setIndicator(TAB_MAIN), BaseFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_PLAYER).setIndicator(TAB_PLAYER), BaseFragment.class, null);

        // The tabs and the adapter use the same condition and the same order, so tab index i
        // matches pager position i. Changing one list without the other would make a tab select
        // the wrong page.
        if (showDisplayTab) {
            mTabHost.addTab(mTabHost.newTabSpec(TAB_DISPLAY).setIndicator(TAB_DISPLAY), BaseFragment.class, null);
        }

        mTabHost.addTab(mTabHost.newTabSpec(TAB_APPS).setIndicator(TAB_APPS), BaseFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_INFO).setIndicator(TAB_INFO), BaseFragment.class, null);

        DeveloperDialogBaseFragment mainFragment = new DeveloperDialogMainFragment();
        DeveloperDialogBaseFragment playerFragment = new DeveloperDialogPlayerFragment();
        DeveloperDialogBaseFragment displayFragment = new DeveloperDialogDisplayFragment();
        DeveloperDialogBaseFragment appsFragment = new DeveloperDialogAppsFragment();
        DeveloperDialogBaseFragment infoFragment = new DeveloperDialogInfoFragment();

        // Only the main and display fragments get a reference back to this dialog.
        mainFragment.setContainer(this);
        displayFragment.setContainer(this);

        mAdapter = new DeveloperDialogAdapter(getChildFragmentManager());
        mAdapter.addFragment(TAB_MAIN, mainFragment);
        mAdapter.addFragment(TAB_PLAYER, playerFragment);

        if (showDisplayTab) {
            mAdapter.addFragment(TAB_DISPLAY, displayFragment);
        }

        mAdapter.addFragment(TAB_APPS, appsFragment);
        mAdapter.addFragment(TAB_INFO, infoFragment);

        final ViewPager mViewPager = (ViewPager) view.findViewById(R.id.developer_menu_pager);
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping the pager selects the tab at the same index.
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                int currentTab = mTabHost.getCurrentTab();
                // Clicking a tab moves the pager to the matching page, which relies on the index
                // alignment set up above.
                mViewPager.setCurrentItem(currentTab);
            }
        });

        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            // Sets a fixed tab height of 42 dp converted to pixels. For example, density 2.0 gives
            // 84 px, and the int cast drops any fraction, so 1.5 × 42 = 63 px.
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (42 * (getResources().getDisplayMetrics().density));
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.developer_menu_ok_button:

                // Ask if app should restart
                if (mListener != null) {

                    boolean applicationShouldRestart = false;

                    // The loop has no early exit, so checkForRestart runs on every fragment even
                    // after one has returned true.
                    for (KeyValue<String, DeveloperDialogBaseFragment> keyValue : mAdapter.getFragments()) {
                        boolean restart = keyValue.getValue().checkForRestart();
                        if (restart) {
                            applicationShouldRestart = true;
                        }
                    }

                    mListener.onOkButtonPressed(applicationShouldRestart, mRotation);
                }

                break;
            default:
                break;
        }

        // Runs for both buttons, so the dialog closes whether or not a listener was told.
        dismiss();
    }

    public void setListener(DeveloperMenuListener listener) {
        this.mListener = listener;
    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    /**
     * Forwards to the listener, and does nothing when none has been set.
     */
    public void sendLogs() {
        if (mListener != null) {
            mListener.sendLogs();
        }
    }

    public interface DeveloperMenuListener {
        void onOkButtonPressed(boolean appShouldRestart, int rotation);

        void sendLogs();
    }
}
