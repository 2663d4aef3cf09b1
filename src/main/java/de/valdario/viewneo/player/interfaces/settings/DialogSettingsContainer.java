/*
 * Lets a settings fragment ask its container to move on to the next setting.
 */
package de.valdario.viewneo.player.interfaces.settings;

import de.valdario.viewneo.player.fragments.settings.DialogBaseSettingsFragment;

public interface DialogSettingsContainer {
    void goToNextFragment(DialogBaseSettingsFragment settingsFragment, int nextSetting);
}
