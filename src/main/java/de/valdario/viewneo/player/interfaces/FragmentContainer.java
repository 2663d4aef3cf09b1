package de.valdario.viewneo.player.interfaces;

/**
 * Callbacks through which a fragment passes progress and title changes to its host. Progress is
 * given as a current value and a maximum, not as a percentage.
 */
public interface FragmentContainer {

    /**
     * Method for updating UI on fragment
     * Implemening method can e.g. update progressbar
     *
     * @param progress    Current progress value
     * @param maxProgress Maximum progress
     */
    void setCurrentProgress(int progress, int maxProgress);

    /**
     * Method for updating UI on fragment
     * Implemening method can e.g. update progressbar
     *
     * @param value If true, progress bar has no fixed limit
     */
    void setIndeterminate(boolean value);

    /**
     * Method for updating title on fragment
     * Implementing method can e.g. select appropriate menu entry
     *
     * @param description Resource id of description text
     */
    void setFragmentTitle(int description);

    /**
     * Method for updating title on fragment
     * Implementing method can e.g. select appropriate menu entry
     *
     * @param description Description text
     */
    void setFragmentTitle(String description);
}
