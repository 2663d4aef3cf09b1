package de.valdario.viewneo.player.listeners;

/**
 * Implemented by components that can restart the app after an error.
 */
public interface RestartListener {

    /**
     * Restart the application.
     *
     * @param errorMessage Error message
     */
    void restartApp(String errorMessage);
}
