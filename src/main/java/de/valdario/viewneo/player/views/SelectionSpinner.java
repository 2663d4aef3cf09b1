/*
 * Both setSelection overloads note, before delegating, whether the position equals the current
 * selection; Spinner stays silent in that case, so notifySameSelected calls the listener itself
 * with the selected view and id.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that reports onItemSelected also when the item already selected is picked again.
 */
public class SelectionSpinner extends Spinner {

    public SelectionSpinner(Context context) {
        super(context);
    }

    public SelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before calling super, since afterwards the new position is always the current
        // one.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifySameSelected(position);
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifySameSelected(position);
        }
    }

    private void notifySameSelected(int position) {
        // A negative position, such as INVALID_POSITION when nothing is selected, is not reported.
        if (getOnItemSelectedListener() != null && position >= 0) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
