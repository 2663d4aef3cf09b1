// Stand-in for the HockeyApp SDK (net.hockeyapp.android), written from the project's call sites.
package net.hockeyapp.android;

/**
 * Supplies data for crash reports; the default bodies add nothing and ask before sending.
 */
public abstract class CrashManagerListener {

    public String getDescription() {
        return null;
    }

    public String getUserID() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
