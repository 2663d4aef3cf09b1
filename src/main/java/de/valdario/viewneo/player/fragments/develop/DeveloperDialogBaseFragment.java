/*
 * Abstract base for developer dialog pages, holding the DeveloperDialog container set from outside
 * and giving subclasses a themed inflater, the DeveloperPreferences singleton and a toast helper.
 * Each subclass must answer checkForRestart.
 */
package de.valdario.viewneo.player.fragments.develop;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.Toast;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.DeveloperDialog;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;

public abstract class DeveloperDialogBaseFragment extends BaseFragment {

    /**
     * Null until setContainer is called; getContainer returns whatever was set last.
     */
    private DeveloperDialog mContainer;

    /**
     *********************************************************
     * CLASS METHODS
     *********************************************************
     */

    LayoutInflater getLayoutInflater(LayoutInflater inflater) {
        // Wrapping the activity in DeveloperDialogStyle and cloning the inflater into it makes
        // inflated views take that style instead of the activity theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DeveloperDialogStyle);
        return inflater.cloneInContext(contextThemeWrapper);
    }

    DeveloperDialog getContainer() {
        return mContainer;
    }

    public void setContainer(DeveloperDialog container) {
        mContainer = container;
    }

    DeveloperPreferences getPreferences() {
        return DeveloperPreferences.getInstance();
    }

    void makeToast(int message) {
        // Only positive ids are shown, so passing 0 skips the toast.
        if (message > 0) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public abstract boolean checkForRestart();

}
