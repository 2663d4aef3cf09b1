/*
 * Builds a news ticker strip that scrolls a row of text endlessly across the screen. setUp clones
 * the ticker data, picks the screen dimension along the scroll axis and fills mContainer with
 * repeated copies of one row of TextViews built from feed titles and the ticker text, then parks
 * the container off-screen. startRunning posts a runnable that starts an ObjectAnimator moving the
 * container's x. When each animation ends, the view is registered as listener and re-posts the
 * same runnable, so the scroll continues leg by leg until stopRunning. setUp must come before
 * startRunning.
 */
package de.valdario.viewneo.player.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.cloud.LiveTicker;
import de.valdario.viewneo.player.models.feed.RssItem;
import de.valdario.viewneo.player.services.DeviceInfoService;

import java.util.ArrayList;
import java.util.List;

public class LiveTickerView extends LinearLayout implements Animator.AnimatorListener {
    private static final String TAG = LiveTickerView.class.getSimpleName();
    /**
     * Cloned copy of the ticker passed to setUp; getLiveTicker returns it so a caller can compare
     * it with newer data.
     */
    private LiveTicker mLiveTicker;
    private LinearLayout mContainer;
    /**
     * Length in pixels of the screen side the ticker scrolls along, chosen by rotation in setUp.
     */
    private int mWidth;
    private Handler mHandler;
    private Runnable mUpdateTickerTask;
    private ObjectAnimator mAnimator;
    private DeviceInfoService mDeviceInfoService;

    public LiveTickerView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public LiveTickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public LiveTickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // A Handler built without a Looper binds to the constructing thread's looper, so every
        // ticker leg runs on that thread.
        mHandler = new Handler();
        mDeviceInfoService = DeviceInfoService.getInstance(context);
    }

    public LiveTicker getLiveTicker() {
        return mLiveTicker;
    }

    public void setUp(LiveTicker liveTicker, int rotation) {
        if (liveTicker != null) {
            mLiveTicker = (LiveTicker) liveTicker.cloneObject();
            // Even rotations use the screen width and odd ones the height, e.g. rotation 1 takes
            // getScreenHeight.
            if (rotation % 2 == 0) {
                mWidth = mDeviceInfoService.getScreenWidth();
            } else {
                mWidth = mDeviceInfoService.getScreenHeight();
            }

            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setLayoutParams(layoutParams);
            setOrientation(HORIZONTAL);

            mContainer = new LinearLayout(getContext());
            mContainer.setLayoutParams(layoutParams);
            mContainer.setOrientation(HORIZONTAL);

            int defaultColor = 0xBF000000;
            int backgroundColor = defaultColor;
            try {
                // Keeps the colour after its first character and prefixes "#BF", forcing that
                // alpha on the configured RGB; a null or unparsable value throws and leaves the
                // default.
                backgroundColor = Color.parseColor("#BF" + liveTicker.backgroundColor.substring(1));
            } catch (Exception e) {
            }

            setBackgroundColor(backgroundColor);
            mContainer.setBackgroundColor(Color.TRANSPARENT);

            // Receives the caller's ticker rather than the clone, so rows are built from the data
            // as passed.
            setUpContainer(liveTicker, rotation);
        }
    }

    /**
     * Sizes the strip so that it is always more than twice the scroll length: it measures one row,
     * then adds enough further copies.
     */
    private void setUpContainer(LiveTicker liveTicker, int rotation) {
        int totalWidth;
        // Starting at 100 adds a fixed gap to each copy's budget and keeps the divisor below
        // non-zero.
        totalWidth = 100;

        mContainer.addView(getNewChild(liveTicker));

        // Needed to determine the widths of the child elements.
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View view = mContainer.getChildAt(i);
            view.measure(0, 0);
            totalWidth += view.getMeasuredWidth();
        }

        // Example: mWidth 1920 and a row measuring 900 give totalWidth 1000, so 1920 * 2 / 1000 +
        // 1 = 4 extra copies, 5 rows in all.
        int iterationCount = (mWidth * 2 / totalWidth) + 1;

        for (int i = 0; i < iterationCount; i++) {
            LinearLayout linearLayout = getNewChild(liveTicker);
            mContainer.addView(linearLayout);
        }

        // Continuing the example, 5 * 1000 = 5000 pixels; each row is budgeted totalWidth
        // including the gap.
        int containerWidth = mContainer.getChildCount() * totalWidth;
        mContainer.getLayoutParams().width = containerWidth;
        addView(mContainer);

        // The container starts fully off-screen: left of the view for DIRECTION_LTR, otherwise at
        // the right edge. For odd rotations the latter start is the container width instead.
        if (rotation % 2 == 0) {
            if (liveTicker.direction == LiveTicker.DIRECTION_LTR) {
                mContainer.setX(-containerWidth);
            } else {
                mContainer.setX(mWidth);
            }
        } else {
            if (liveTicker.direction == LiveTicker.DIRECTION_LTR) {
                mContainer.setX(-containerWidth);
            } else {
                mContainer.setX(mContainer.getLayoutParams().width);
            }
        }
    }

    /**
     * Builds one row holding a TextView per feed item title plus one for the plain text, if any.
     */
    @SuppressLint("SetTextI18n")
    private LinearLayout getNewChild(LiveTicker liveTicker) {
        LinearLayout child = new LinearLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Row height is a twelfth of the smaller screen side, e.g. 1080 / 12 = 90 pixels with
        // integer division.
        layoutParams.height = mDeviceInfoService.getMinScreenHeight() / 12;
        child.setLayoutParams(layoutParams);
        child.setOrientation(HORIZONTAL);
        child.setGravity(Gravity.CENTER);
        child.setBackgroundColor(Color.TRANSPARENT);

        if (liveTicker.newsFeed != null && liveTicker.newsFeed.items != null) {
            List<RssItem> items = liveTicker.newsFeed.items;
            // For left-to-right scrolling the items are reversed, and the text goes at the end of
            // the row instead of at the front.
            if (liveTicker.direction == LiveTicker.DIRECTION_LTR) {
                List<RssItem> tempArticles = new ArrayList<RssItem>();
                for (int i = items.size() - 1; i >= 0; i--) {
                    tempArticles.add(items.get(i));
                }
                items = new ArrayList<RssItem>(tempArticles);
            }

            for (RssItem item : items) {
                TextView textView = getTextViewChild(item.title, liveTicker);
                child.addView(textView);
            }
        }

        if (liveTicker.text != null && !liveTicker.text.isEmpty()) {
            if (liveTicker.direction == LiveTicker.DIRECTION_LTR) {
                child.addView(getTextViewChild(liveTicker.text, liveTicker));
            } else {
                child.addView(getTextViewChild(liveTicker.text, liveTicker),
                        0);
            }
        }

        return child;
    }

    /**
     * Creates one bold single-line label whose size follows the screen height and density.
     */
    @SuppressLint("SetTextI18n")
    private TextView getTextViewChild(String text, LiveTicker liveTicker) {
        TextView textView = new TextView(getContext());

        int defaultColor = 0xFFFFFFFF;
        int foregroundColor = defaultColor;
        try {
            // A null or invalid colour string throws and keeps white.
            foregroundColor = Color.parseColor(liveTicker.color);
        } catch (Exception e) {
        }

        int dpi = mDeviceInfoService.getDpi();
        float fontMultiplier = 0.6F;
        float fontSize = mDeviceInfoService.getMinScreenHeight() / 12;
        // Converts a fraction of the row height from pixels into scaled units for setTextSize:
        // with minScreenHeight 1080 the base is 90, and at dpi 160 the size is 90 * 0.6 = 54,
        // while at dpi 320 it is 27.
        fontSize = Math.round(fontSize * fontMultiplier * 160.0F / dpi);

        textView.setTextColor(foregroundColor);
        textView.setBackgroundColor(Color.TRANSPARENT);

        Typeface typeface;
        try {
            typeface = Typeface.create("Arial", Typeface.BOLD);
        } catch (Exception e) {
            typeface = Typeface.create("Arial", Typeface.BOLD);
        }
        textView.setTypeface(typeface);

        try {
            textView.setTextSize(fontSize);
        } catch (Exception e) {
            textView.setTextSize(30.0f);
        }

        textView.setSingleLine();
        // Every label ends with the separator resource, so consecutive titles and copies stay
        // apart.
        textView.setText(text + getContext().getString(R.string.player_live_ticker_separator));

        return textView;
    }

    /**
     * Returns the task for one animation leg; duration is 10 ms per pixel travelled.
     */
    private Runnable getTickerRunnable(final ViewGroup animatedView, final int inWidth,
                                       final int direction) {
        return new Runnable() {
            @Override
            public void run() {
                float runToPosition = 0;

                // Before layout getWidth is 0, so the measured width of the first row is used
                // instead.
                int width = animatedView.getChildAt(0).getWidth();
                if (width == 0) {
                    width = animatedView.getChildAt(0).getMeasuredWidth();
                }
                int duration = width * 10;

                // Right-to-left: the first leg slides in from mWidth to 0 over inWidth * 10 ms,
                // e.g. 1920 gives 19200 ms. Later legs snap back to 0 and move exactly one row
                // left, so the identical next row takes its place without a visible jump.
                if (direction == LiveTicker.DIRECTION_RTL) {
                    if (animatedView.getX() < 1) {
                        animatedView.setX(0);
                        runToPosition = -width;
                    } else {
                        duration = inWidth * 10;
                    }
                } else {
                    // Adds one row width per child until the total passes inWidth, e.g. inWidth
                    // 1920 and width 1000 give 2000, so leftPad is 1920 - 2000 = -80.
                    int leftPadWidth = 0;
                    float leftPad;
                    int childCount = animatedView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        if (leftPadWidth > inWidth) {
                            break;
                        } else {
                            leftPadWidth += width;
                        }
                    }
                    leftPad = inWidth - leftPadWidth;

                    // Near the resting position, it snaps one copy further left and scrolls right
                    // to leftPad. Otherwise it is the first entry from the far left, with duration
                    // |leftPad - x| * 10, e.g. (4900 - 180) * 10 = 47200 ms.
                    if (animatedView.getX() > -width) {
                        animatedView.setX(leftPad - width);
                        runToPosition = leftPad;
                    } else {
                        runToPosition = leftPad;
                        duration = (int) Math.abs((leftPad - animatedView.getX()) * 10);
                    }
                }

                // Targets mContainer, the same view that startRunning passes as animatedView; a
                // new animator is made each leg and mAnimator keeps the latest one for
                // stopRunning.
                mAnimator = ObjectAnimator.ofFloat(mContainer, "x", runToPosition);
                mAnimator.setInterpolator(new LinearInterpolator());
                mAnimator.setDuration(duration);
                mAnimator.addListener(LiveTickerView.this);
                mAnimator.start();
            }
        };
    }

    /**
     * Needs a prior setUp with a non-null ticker, as mContainer and mLiveTicker are read here;
     * only the first leg is posted, and later legs come from onAnimationEnd.
     */
    public void startRunning() {
        mUpdateTickerTask = getTickerRunnable(mContainer, mWidth, mLiveTicker.direction);
        mHandler.post(mUpdateTickerTask);
    }

    public void stopRunning() {
        if (mAnimator != null) {
            // Cancelling a running animator also calls onAnimationEnd, which re-posts the task;
            // removeCallbacks comes after so that post is dropped too.
            mAnimator.cancel();
        }
        mHandler.removeCallbacks(mUpdateTickerTask);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clears any pending copy of the task before posting the next leg, so only one leg is ever
        // queued.
        stopRunning();
        mHandler.post(mUpdateTickerTask);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
