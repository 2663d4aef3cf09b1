/*
 * Integer codes for the security kind of a Wi-Fi network, and a source-retained Security
 * annotation that marks ints meant to hold one of them.
 */
package de.valdario.viewneo.player.models.network;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Possible security settings for network devices in Android
 */
public class NetworkSecurity {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Security {
    }

    public static final int None = 0;

    static final int EAP = 1;
    static final int WEP = 2;
    static final int WPA = 3;
    static final int WPA2 = 4;
    static final int WPA_WPA2 = 5;
}
