/*
 * Hosts the menu screen: navigation buttons for player, system, about and (unless the app runs as
 * the launcher) quit, a header title and a progress bar that the shown fragment drives through the
 * FragmentContainer methods. The activity is passed to MenuNavigationOnClickListener as its
 * navigation listener, and onClick here swaps hover listeners so the selected button hovers yellow
 * while the others hover in the focused colour, then shows the matching fragment or dialog.
 * onPause stores the current fragment under TAG_LAST_FRAGMENT and calls lockTransaction; onResume
 * calls unlockTransaction before showing that stored fragment again. The back key and the quit
 * button both confirm through a QuestionDialog before leaving.
 */
package de.valdario.viewneo.player.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.QuestionDialog;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.fragments.menu.MenuAboutFragment;
import de.valdario.viewneo.player.fragments.menu.MenuSystemFragment;
import de.valdario.viewneo.player.interfaces.FragmentContainer;
import de.valdario.viewneo.player.listeners.DeveloperDialogOnLongClickListener;
import de.valdario.viewneo.player.listeners.MenuNavigationOnClickListener;
import de.valdario.viewneo.player.listeners.NavigationOnClickListener;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontButton;
import de.valdario.viewneo.player.views.FontTextView;
import de.valdario.viewneo.player.views.overlay.OverlayView;
import de.valdario.viewneo.player.worker.SyncWorker;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

public class MenuActivity extends BaseActivity
        implements FragmentContainer, NavigationOnClickListener.NavigationListener {

    /**
     * Kept apart from SetupActivity.REQUEST_CODE, which is 0.
     */
    public static final int REQUEST_CODE = 1;

    // Intent TAGS
    static final String TAG_LAST_FRAGMENT = "viewneo_menu_last_fragment";
    private static final String TAG = MenuActivity.class.getSimpleName();

    // Fragments
    private MenuAboutFragment mAboutFragment;
    /**
     * Both fragments are created once in onCreate and reused, so each click on system or about
     * shows the same instance again.
     */
    private MenuSystemFragment mSystemFragment;

    // Views
    private SmoothProgressBar mProgressBar;
    private FontTextView mTitleTextView;
    /**
     * Read once in onCreate; onResume reads its display flag, so it relies on onCreate having run
     * first.
     */
    private DeviceConfig mDeviceConfig;

    // Listeners
    private final MenuNavigationOnClickListener mNavigationOnClickListener = new MenuNavigationOnClickListener();
    /**
     * Used by every button that is not the current selection: hover enter paints the hovered
     * button in the focused text colour, hover exit lets the navigation listener repaint all
     * buttons. Returning false leaves the hover event unconsumed.
     */
    private final View.OnHoverListener mOnHoverListenerInactive = new View.OnHoverListener() {
        @Override
        public boolean onHover(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    ((FontButton) v).setTextColor(
                            getResources().getColor(R.color.button_focused_text));
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    mNavigationOnClickListener.restoreButtonsColor();
                    break;
            }
            return false;
        }
    };
    /**
     * Same as the inactive listener, except that it is used only by the selected button and hovers
     * in yellow.
     */
    private final View.OnHoverListener mOnHoverListenerActive = new View.OnHoverListener() {
        @Override
        public boolean onHover(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    ((FontButton) v).setTextColor(
                            getResources().getColor(R.color.yellow_viewneo));
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    mNavigationOnClickListener.restoreButtonsColor();
                    break;
            }
            return false;
        }
    };
    // Members
    private ArrayList<FontButton> mNavigationButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Logger.d(TAG, "onCreate");

        mAboutFragment = new MenuAboutFragment();
        mSystemFragment = new MenuSystemFragment();
        // When the system fragment reports a successful unregister, the app is set up again from
        // this activity.
        mSystemFragment.setListener(new MenuSystemFragment.MenuSystemFragmentListener() {
            @Override
            public void onUnregisterSucceeded() {
                setUpAppFromStartedActivity();
            }
        });
        mProgressBar = (SmoothProgressBar) findViewById(R.id.menu_header_progressbar);
        mTitleTextView = (FontTextView) findViewById(R.id.menu_header_title_text);

        FontButton playerButton = (FontButton) findViewById(R.id.menu_player_button);
        FontButton systemButton = (FontButton) findViewById(R.id.menu_system_button);
        FontButton aboutButton = (FontButton) findViewById(R.id.menu_about_button);
        FontButton quitButton = (FontButton) findViewById(R.id.menu_quit_button);

        // The list order is player, system, about, then quit; the listener setup and the hover
        // loop below only see buttons in this list.
        mNavigationButtons = new ArrayList<FontButton>();
        mNavigationButtons.add(playerButton);
        mNavigationButtons.add(systemButton);
        mNavigationButtons.add(aboutButton);

        // In launcher mode quit is hidden and left out of the list, so it never gets a click or
        // hover listener.
        if (DeviceInfoService.isViewneoPlayerLauncher()) {
            quitButton.setVisibility(View.GONE);
        } else {
            mNavigationButtons.add(quitButton);
        }

        // Set up after quit may have been added, so the navigation listener works on exactly the
        // visible buttons.
        mNavigationOnClickListener.setUp(this, mNavigationButtons, this);

        // Every button starts with the inactive hover listener; onClick later gives the clicked
        // one the active listener.
        for (FontButton navigationButton : mNavigationButtons) {
            navigationButton.setOnClickListener(mNavigationOnClickListener);
            navigationButton.setOnHoverListener(mOnHoverListenerInactive);
        }

        DeveloperDialogOnLongClickListener onLongClickListener = new DeveloperDialogOnLongClickListener(getSupportFragmentManager(), this);

        // Backgrounds
        ImageView backgroundImage = (ImageView) findViewById(R.id.menu_background_image);
        ImageView viewneoImage = (ImageView) findViewById(R.id.menu_viewneo_image);

        // Give user the possibility to enter developer mode
        if (DeviceInfoService.isWhiteLabeled()) {
            // White-labeled builds make the logo invisible below, so the long press that opens the
            // developer dialog goes on the title instead.
            mTitleTextView.setOnLongClickListener(onLongClickListener);
        } else {
            viewneoImage.setOnLongClickListener(onLongClickListener);
        }

        // INVISIBLE rather than GONE keeps both images' layout space while the plain white-label
        // colour shows through.
        if (DeviceInfoService.isWhiteLabeled()) {
            RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.activity_menu_container);
            mainContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.background_white_label));
            backgroundImage.setVisibility(View.INVISIBLE);
            viewneoImage.setVisibility(View.INVISIBLE);
        }

        mDeviceConfig = DeviceInfoService.getDeviceConfig();

        // Only when the configuration allows killing the system UI is enableSystemUi called on
        // entering the menu.
        if (mDeviceConfig.system.canKillSystemUi) {
            SystemCommands.enableSystemUi();
        }

        // Clicks About through the same listener a user click goes through, so About is the
        // starting selection with its title and fragment.
        aboutButton.performClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fragment is saved before lockTransaction, and onResume shows it again after
        // unlockTransaction.
        saveInstanceState(getCurrentFragment(), TAG_LAST_FRAGMENT);
        lockTransaction();
        unregisterReceivers();
        // Ends any waiting animation and puts the bar back into determinate mode.
        setIndeterminate(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "OnResume");

        registerReceivers();
        setIndeterminate(false);

        // The display is switched on only when the configuration allows display timers.
        if (mDeviceConfig.display.canUseDisplayTimers) {
            DisplayService.turnDisplayOn();
        }

        // An overlay view of another type throws ClassCastException, which is printed and ignored
        // so the rest of onResume still runs.
        try {
            OverlayView overlayView = (OverlayView) DisplayService.getInstance().getOverlayView();
            if (overlayView != null) {
                overlayView.hide();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // Must come before the restore below, because the saved fragment is shown through a
        // transaction.
        unlockTransaction();

        BaseFragment fragment = getSavedInstance(TAG_LAST_FRAGMENT);
        if (fragment != null) {
            showFragment(fragment);
            // Both the menu's and the setup's saved entries are removed, so neither activity shows
            // this stale fragment again on a later resume.
            removeSavedInstance(TAG_LAST_FRAGMENT);
            removeSavedInstance(SetupActivity.TAG_LAST_FRAGMENT);
        }

        // Synchronization is stopped each time the menu comes to the front.
        SyncWorker.getInstance(this).stopSynchronization();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Back asks whether to return to the player; white-labeled builds use their own
                // header and question strings.
                case KeyEvent.KEYCODE_BACK:
                    final QuestionDialog dialog = new QuestionDialog();
                    QuestionDialog.QuestionDialogListener questionDialogListener = new QuestionDialog.QuestionDialogListener() {
                        @Override
                        public void onYesClicked() {
                            returnToPlayer();
                        }

                        // No leaves the menu as it is.
                        @Override
                        public void onNoClicked() {
                        }
                    };

                    if (DeviceInfoService.isWhiteLabeled()) {
                        dialog.setUp(questionDialogListener,
                                R.string.dialog_question_back_to_player_header_white,
                                R.string.dialog_question_back_to_player_question_white);
                    } else {
                        dialog.setUp(questionDialogListener,
                                R.string.dialog_question_back_to_player_header,
                                R.string.dialog_question_back_to_player_question);
                    }
                    dialog.show(getSupportFragmentManager(), "dialog_question_back_to_player");
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Binds every menu fragment to the menu's fragment container.
     */
    private void showFragment(BaseFragment fragment) {
        super.showFragment(fragment, R.id.menu_fragment_container);
    }

    /**
     * Unlike waiting mode, the current progress value is kept, so a bar that already shows
     * progress continues from there.
     */
    private void setUpProgressBarForDownload() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.style_setup_progressbar));
    }

    /**
     * Waiting mode: an indeterminate bar of two sections with no gap, all speeds equal and colours
     * taken from the setup colour array.
     */
    private void setUpProgressBarForWaiting() {
        mProgressBar.setIndeterminate(true);
        mProgressBar.setSmoothProgressDrawableSpeed(1f);
        mProgressBar.setSmoothProgressDrawableProgressiveStartSpeed(1f);
        mProgressBar.setSmoothProgressDrawableProgressiveStopSpeed(1f);
        mProgressBar.setSmoothProgressDrawableSectionsCount(2);
        mProgressBar.setSmoothProgressDrawableSeparatorLength(0);
        mProgressBar.setSmoothProgressDrawableColors(getResources().getIntArray(R.array.setup_progressbar_colors));
    }

    @Override
    public void setFragmentTitle(int resId) {
        mTitleTextView.setText(resId);
    }

    @Override
    public void setFragmentTitle(String text) {
        mTitleTextView.setText(text);
    }

    /**
     * Progress only moves forward: with the bar at 40, completed 30 changes nothing and completed
     * 55 sets it to 55.
     */
    @Override
    public void setCurrentProgress(int completed, int total) {
        if (mProgressBar.getProgress() < completed) {
            mProgressBar.setProgress(completed);
        }
    }

    @Override
    public void setIndeterminate(boolean isIndeterminate) {
        // The bar is configured before progressiveStart; when stopping, progressiveStop runs
        // before the drawable is switched back.
        if (isIndeterminate) {
            setUpProgressBarForWaiting();
            mProgressBar.progressiveStart();
        } else {
            mProgressBar.progressiveStop();
            setUpProgressBarForDownload();
        }
    }

    @Override
    public void onClick(View button) {
        // Buttons are matched by view id; the clicked one gets the active hover listener, all
        // others the inactive one.
        for (FontButton navigationButton : mNavigationButtons) {

            if (button.getId() == navigationButton.getId()) {
                navigationButton.setOnHoverListener(mOnHoverListenerActive);
            } else {
                navigationButton.setOnHoverListener(mOnHoverListenerInactive);
            }
        }

        switch (button.getId()) {
            case R.id.menu_player_button:
                // The player button leaves the menu at once, with no question.
                returnToPlayer();
                break;

            case R.id.menu_system_button:
                setFragmentTitle(R.string.menu_title_system);
                showFragment(mSystemFragment);
                break;

            case R.id.menu_about_button:
                setFragmentTitle(DeviceInfoService.isWhiteLabeled() ? R.string.menu_title_about_white : R.string.menu_title_about);
                showFragment(mAboutFragment);
                break;

            // Quit asks first; Yes exits the app, No lets the navigation listener repaint the
            // buttons while quit keeps the active hover listener set above.
            case R.id.menu_quit_button:
                QuestionDialog dialog = new QuestionDialog();
                QuestionDialog.QuestionDialogListener questionDialogListener = new QuestionDialog.QuestionDialogListener() {
                    @Override
                    public void onYesClicked() {
                        exitAppFromStartedActivity();
                    }

                    @Override
                    public void onNoClicked() {
                        mNavigationOnClickListener.updateButtonsColor();
                    }
                };
                dialog.setUp(questionDialogListener,
                        R.string.dialog_question_close_app_header,
                        DeviceInfoService.isWhiteLabeled() ?
                                R.string.dialog_question_close_app_question_white :
                                R.string.dialog_question_close_app_question);
                dialog.show(getSupportFragmentManager(), "quit_dialog");
                break;

            default:
                break;
        }
    }


}
