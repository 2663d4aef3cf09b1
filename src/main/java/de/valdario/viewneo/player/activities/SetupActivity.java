/*
 * Runs the setup wizard: fragments supplied by SetupNavigationProvider appear one after another in
 * the setup fragment container, under a fading header with title and step number and a progress
 * bar that the fragments drive through SetupFragmentContainer. Setup starts from onResume only
 * once storage permission is held or its request has been answered; it then opens the download
 * step if the intent asks for it, else a fragment saved in onPause, else the intro or,
 * white-labeled, the first fragment. Fragments report through onFragmentResult; for an animated
 * step the header fades out and the title's hide callback shows the step, with mNextFragment
 * carrying it between these calls.
 */
package de.valdario.viewneo.player.activities;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.provider.SetupNavigationProvider;
import de.valdario.viewneo.player.dialogs.QuestionDialog;
import de.valdario.viewneo.player.fragments.setup.SetupBaseFragment;
import de.valdario.viewneo.player.fragments.setup.SetupDownloadFragment;
import de.valdario.viewneo.player.interfaces.setup.SetupFragmentContainer;
import de.valdario.viewneo.player.interfaces.view.HideAnimationListener;
import de.valdario.viewneo.player.listeners.DeveloperDialogOnLongClickListener;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FadingTextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class SetupActivity extends BaseActivity
        implements SetupFragmentContainer, HideAnimationListener {

    /**
     * Used for the storage permission request; onRequestPermissionsResult does not compare the
     * request code.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Kept apart from MenuActivity.REQUEST_CODE, which is 1.
     */
    public static final int REQUEST_CODE = 0;

    /**
     * Key of a boolean intent extra; when true, startSetup jumps straight to the provider's last
     * fragment.
     */
    public static final String TAG_DOWNLOAD_FRAGMENT = "viewneo_setup_download";
    // Intent TAGS
    static final String TAG_LAST_FRAGMENT = "viewneo_setup_last_fragment";
    private static final String TAG = SetupActivity.class.getSimpleName();
    private RelativeLayout mMainContainer;
    private LinearLayout mContainer;
    private ImageView mBackgroundImage;
    private ImageView mIntroImage;
    private SmoothProgressBar mProgressBar;
    private FadingTextView mTitleTextView;
    private FadingTextView mNumberTextView;
    private SetupNavigationProvider mSetupNavigationProvider;
    /**
     * Held only for the fragments, which read and write it through the two accessors below; null
     * until one of them sets it.
     */
    private NetworkSetting mNetworkSetting;
    /**
     * The step chosen last: set by showFragmentDirectly and onFragmentResult, read for the step
     * number, the background image and the hide callback, and saved in onPause. During a header
     * hide animation it is the step about to be shown, not the one on screen.
     */
    private SetupBaseFragment mNextFragment;

    /**
     * While true, onResume does not start setup; cleared by the permission callback and by
     * startSetup.
     */
    private boolean mIsWaitingForPermission = false;

    /**
     * Created lazily by showIntro; onPause clears its pending intro runnable, and the next
     * onResume posts it again through startSetup.
     */
    private Handler mIntroHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        mSetupNavigationProvider = new SetupNavigationProvider(this);

        mMainContainer = (RelativeLayout) findViewById(R.id.activity_setup_container);
        mContainer = (LinearLayout) findViewById(R.id.setup_container);
        mBackgroundImage = (ImageView) findViewById(R.id.setup_background_image);
        mIntroImage = (ImageView) findViewById(R.id.setup_intro_image);
        mProgressBar = (SmoothProgressBar) findViewById(R.id.setup_header_progressbar);
        mTitleTextView = (FadingTextView) findViewById(R.id.setup_header_title_text);
        mNumberTextView = (FadingTextView) findViewById(R.id.setup_header_number_text);
        // Only the title reports the end of its hide animation; the number animates alongside but
        // never calls back.
        mTitleTextView.setHideAnimationListener(this);

        mTitleTextView.startShowAnimation();
        mNumberTextView.startShowAnimation();

        DeveloperDialogOnLongClickListener onLongClickListener = new DeveloperDialogOnLongClickListener(getSupportFragmentManager(), this);

        // Give user the possibility to enter developer mode
        ImageView viewneoImage = (ImageView) findViewById(R.id.setup_viewneo_image);

        // White-labeled builds hide the logo and move the developer long press to the title.
        if (DeviceInfoService.isWhiteLabeled()) {
            viewneoImage.setVisibility(View.INVISIBLE);
            mTitleTextView.setOnLongClickListener(onLongClickListener);
        } else {
            viewneoImage.setOnLongClickListener(onLongClickListener);
        }

        // Without storage permission, onResume does not start setup until the permission result
        // callback has arrived.
        mIsWaitingForPermission = !FileSystemService.hasExternalStoragePermission(this);
        // onRequestPermissionsResult follows, and then onResume, which starts the setup.
        if (mIsWaitingForPermission) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved before the pending intro runnable is dropped and transactions are locked.
        saveInstanceState(mNextFragment, TAG_LAST_FRAGMENT);
        if (mIntroHandler != null) {
            mIntroHandler.removeCallbacksAndMessages(null);
        }
        lockTransaction();
        unregisterReceivers();
        setIndeterminate(false);

        Logger.d(TAG, "onPause() called with: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        setIndeterminate(false);
        unlockTransaction();

        Logger.d(TAG, "onResume() called with: ");

        // Setup is not started while the permission dialog is still unanswered.
        if (!mIsWaitingForPermission) {
            startSetup();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // In launcher mode back does nothing; otherwise it asks whether to close the
                    // app.
                    if (!DeviceInfoService.isViewneoPlayerLauncher()) {
                        QuestionDialog dialog = new QuestionDialog();
                        QuestionDialog.QuestionDialogListener questionDialogListener = new QuestionDialog.QuestionDialogListener() {
                            @Override
                            public void onYesClicked() {
                                exitAppFromStartedActivity();
                            }

                            @Override
                            public void onNoClicked() {
                            }
                        };
                        dialog.setUp(questionDialogListener,
                                R.string.dialog_question_close_app_header,
                                DeviceInfoService.isWhiteLabeled() ?
                                        R.string.dialog_question_close_app_question_white :
                                        R.string.dialog_question_close_app_question);
                        dialog.show(getSupportFragmentManager(), "question_exit_app_dialog");
                    }
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Setup starts in the following onResume whether the permission was granted or denied.
        mIsWaitingForPermission = false;
    }

    private void startSetup() {
        // Cleared again, so a later onResume always runs setup.
        mIsWaitingForPermission = false;

        // Jump straight to the last setup step when started for the download
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean(TAG_DOWNLOAD_FRAGMENT)) {
            showFragmentDirectly(mSetupNavigationProvider.getLastFragment());
        } else {
            // The saved entry under this key comes from onPause, which stores mNextFragment, a
            // setup fragment.
            SetupBaseFragment fragment = (SetupBaseFragment) getSavedInstance(TAG_LAST_FRAGMENT);
            if (fragment != null) {
                showFragmentDirectly(fragment);
                // Both activities' saved entries are removed, as MenuActivity's onResume does.
                removeSavedInstance(MenuActivity.TAG_LAST_FRAGMENT);
                removeSavedInstance(TAG_LAST_FRAGMENT);
            } else {
                if (DeviceInfoService.isWhiteLabeled()) {
                    // White-labeled builds skip the intro and put a plain colour behind the first
                    // step.
                    mMainContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.background_white_label));
                    showFragmentDirectly(mSetupNavigationProvider.getFirstFragment());
                } else {
                    showIntro();
                }
            }
        }
    }

    /**
     * Sets the intro background, then after 3000 ms hides the intro image, fades the background
     * out and shows the first step once that fade ends. Clearing the handler first leaves one
     * pending intro even when startSetup runs on several resumes.
     */
    private void showIntro() {
        mBackgroundImage.setImageResource(R.drawable.viewneo_background_cms_laptop);
        if (mIntroHandler == null) {
            mIntroHandler = new Handler();
        }
        mIntroHandler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mIntroImage.setVisibility(View.GONE);
                hideBackground(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showFragmentDirectly(mSetupNavigationProvider.getFirstFragment());
                    }
                });
            }
        };
        // The intro stays on screen for 3000 ms before setup continues.
        mIntroHandler.postDelayed(runnable, 3000);
    }

    private void showFragmentDirectly(SetupBaseFragment fragment) {
        // mNextFragment is set before showFragment, because setNewBackgroundImage reads it rather
        // than the argument.
        mIntroImage.setVisibility(View.GONE);
        mNextFragment = fragment;
        showBackground();
        mContainer.setVisibility(View.VISIBLE);
        mContainer.bringToFront();
        showFragment(mNextFragment);
    }

    /**
     * The background comes from mNextFragment, so callers pass mNextFragment or set it first to
     * keep image and fragment in step.
     */
    private void showFragment(SetupBaseFragment fragment) {
        setNewBackgroundImage();
        super.showFragment(fragment, R.id.setup_fragment_container);
    }

    private void setUpProgressBarForDownload() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.style_setup_progressbar));
        // Reset to 0, so each switch back to determinate mode starts an empty bar.
        mProgressBar.setProgress(0);
    }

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
    public NetworkSetting getCurrentNetworkSetting() {
        return mNetworkSetting;
    }

    @Override
    public void setCurrentNetworkSetting(NetworkSetting networkSetting) {
        mNetworkSetting = networkSetting;
    }

    @Override
    public void notifyForWaiting() {
        // A fragment that has to wait makes the activity call pauseServiceApp.
        pauseServiceApp();
    }

    /**
     * Called by fragments when they finish; shows the next fragment or returns to the player.
     */
    @Override
    public void onFragmentResult(SetupBaseFragment currentFragment, int resultCode) {
        // RESULT_DOWNLOAD_SUCCEED goes back to the player without asking the navigation provider.
        if (resultCode == SetupDownloadFragment.RESULT_DOWNLOAD_SUCCEED) {
            // A provider that returns no further step also ends the setup in the player.
            returnToPlayer();
        } else {
            // The provider picks the next step from the current fragment and its result code.
            mNextFragment = mSetupNavigationProvider.getNextFragment(currentFragment, resultCode);

            if (mNextFragment != null) {
                // An animated step fades the header and background out; the step is shown later
                // from onHideAnimationFinished. Other steps are shown at once, without header
                // animation.
                if (mNextFragment.shouldAnimate()) {
                    mTitleTextView.startHideAnimation();
                    mNumberTextView.startHideAnimation();
                    // No listener here; the title's hide callback shows the step instead.
                    hideBackground(null);
                } else {
                    showFragment(mNextFragment);
                }
            } else {
                returnToPlayer();
            }
        }
    }

    @Override
    public void setFragmentTitle(int resId) {
        // The step number is taken for mNextFragment, so it must already hold the step whose title
        // is being set.
        mNumberTextView.setText(mSetupNavigationProvider.getFragmentNumber(mNextFragment));
        mTitleTextView.setText(resId);
        mTitleTextView.startShowAnimation();
        mNumberTextView.startShowAnimation();
    }

    @Override
    public void setFragmentTitle(String text) {
        mNumberTextView.setText(mSetupNavigationProvider.getFragmentNumber(mNextFragment));
        mTitleTextView.setText(text);
        mTitleTextView.startShowAnimation();
        mNumberTextView.startShowAnimation();
    }

    @Override
    public void setCurrentProgress(int completed, int total) {
        // The maximum is updated only when progress rises: from 0, completed 5 of 20 sets max 20
        // and progress 5; a later completed 3 changes nothing.
        if (mProgressBar.getProgress() < completed) {
            mProgressBar.setMax(total);
            mProgressBar.setProgress(completed);
        }
    }

    @Override
    public void setIndeterminate(boolean isIndeterminate) {

        // The bar is configured before progressiveStart; when stopping, progressiveStop runs
        // before switching to the download drawable.
        if (isIndeterminate) {

            setUpProgressBarForWaiting();
            mProgressBar.progressiveStart();
        } else {

            mProgressBar.progressiveStop();
            setUpProgressBarForDownload();
        }
    }

    /**
     * White-labeled builds skip the fade, and then the listener is never called. Otherwise the
     * view is made INVISIBLE right after the fade starts; the fade still plays, since a ViewGroup
     * draws animating children, and the image stays hidden afterwards.
     */
    private void hideBackground(Animation.AnimationListener listener) {
        if (!DeviceInfoService.isWhiteLabeled()) {
            Animation hideAnimation = AnimationUtils.loadAnimation(SetupActivity.this, R.anim.anim_fade_out);
            hideAnimation.setAnimationListener(listener);
            mBackgroundImage.startAnimation(hideAnimation);
            mBackgroundImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A step with an image id of 0 or less keeps the current background image.
     */
    private void setNewBackgroundImage() {
        if (mNextFragment != null) {
            int nextDrawableId = mNextFragment.getBackgroundImageId();
            if (nextDrawableId > 0) {
                mBackgroundImage.setImageResource(nextDrawableId);
            }
        }
    }

    /**
     * White-labeled builds remove the image; otherwise it fades in and turns VISIBLE when the fade
     * starts.
     */
    private void showBackground() {
        if (DeviceInfoService.isWhiteLabeled()) {
            mBackgroundImage.setVisibility(View.GONE);
        } else {
            Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBackgroundImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            mBackgroundImage.startAnimation(showAnimation);
        }
    }

    @Override
    public void onHideAnimationFinished(int viewId) {
        // The bar restarts at 0 for the new step before the background and the stored step appear.
        mProgressBar.setProgress(0);
        showBackground();
        showFragment(mNextFragment);
    }
}
