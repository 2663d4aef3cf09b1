/*
 * Holds a player device as the cloud sends it: identity, pin, alarm, interaction, rotation, screen
 * scale, volume and serial port settings, timestamps, and the content tree of playlist, nested
 * playlists, media files, ticker, timers, fonts and commands. JSON goes through the shared
 * GsonFactory instance and uses the SerializedName keys. The copy constructor and cloneObject keep
 * the scalar settings but not the content; cloneObject replaces the content with empty containers.
 * The comparison methods take a second Device and answer one group at a time: playlists, player
 * properties, rotation, screen scale and data version.
 */
package de.valdario.viewneo.player.models.cloud;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.GsonFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class Device extends Model {
    public final static int TYPE_ANDROID = 1;
    public final static String SYS_ANDROID = "android";

    public final static int NETWORK_WIFI = 0;
    public final static int NETWORK_LAN = 1;
    public final static int NETWORK_MOBILE = 2;
    public final static int NETWORK_WIMAX = 3;
    /**
     * Data version this code expects; hasCurrentVersion compares the version field against it.
     */
    public static final int VERSION_CODE = 2;
    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("company_id")
    public int companyId;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("activation_code")
    public String activationCode;
    @Expose
    @SerializedName("secret_key")
    public String secretKey;
    @Expose
    @SerializedName("update_interval")
    public int updateInterval;
    @Expose
    @SerializedName("is_pin_enabled")
    public boolean isPinEnabled;
    @Expose
    @SerializedName("pin")
    public String pin;
    @Expose
    @SerializedName("is_alarm_enabled")
    public boolean isAlarmEnabled;
    @Expose
    @SerializedName("alarm_sensibility")
    public int alarmSensibility;
    @Expose
    @SerializedName("interaction_enabled")
    public boolean isInteractionEnabled;
    @Expose
    @SerializedName("interaction_timeout")
    public int interactionTimeout;
    @Expose
    @SerializedName("rotation")
    public int rotation;
    @Expose
    @SerializedName("screen_scale")
    public int screenScale;
    @Expose
    @SerializedName("volume")
    public int volume;
    @Expose
    @SerializedName("activated_at")
    public LocalDateTime activatedAt;
    @Expose
    @SerializedName("updated_at")
    public LocalDateTime updatedAt;
    @Expose
    @SerializedName("synchronized_at")
    public LocalDateTime synchronizedAt;
    @Expose
    @SerializedName("display_timers")
    public ArrayList<DisplayTimer> displayTimers;
    @Expose
    @SerializedName("media_files")
    public HashMap<Integer, MediaFile> mediaFiles;
    @Expose
    @SerializedName("is_analytics_enabled")
    public boolean isAnalyticsEnabled;
    @Expose
    @SerializedName("rs232_display_on")
    public String rs232DisplayOn;
    @Expose
    @SerializedName("rs232_display_off")
    public String rs232DisplayOff;
    @Expose
    @SerializedName("is_rs232_enabled")
    public boolean isRs232Enabled;
    @Expose
    @SerializedName("rs232_baud")
    public int rs232BaudRate;
    @Expose
    @SerializedName("rs232_data_bits")
    public int rs232DataBits;
    @Expose
    @SerializedName("rs232_stop_bits")
    public int rs232StopBits;
    @Expose
    @SerializedName("rs232_parity")
    public int rs232Parity;
    @Expose
    @SerializedName("rs232_format")
    public int rs232Format;

    @Expose
    @SerializedName("interactive_website")
    public MediaFile interactiveWebsite;
    /**
     * Starts true. Gson builds Device through its no-argument constructor, so JSON without
     * is_pro_edition leaves it true.
     */
    @Expose
    @SerializedName("is_pro_edition")
    public boolean isProEdition = true;


    @Expose
    @SerializedName("live_ticker")
    public LiveTicker liveTicker;
    @Expose
    @SerializedName("playlist")
    public Playlist playlist;
    @Expose
    @SerializedName("nested_playlists")
    public HashMap<Integer, Playlist> nestedPlaylists;
    @Expose
    @SerializedName("fonts")
    public ArrayList<Font> fonts;

    @Expose
    @SerializedName("commands")
    public ArrayList<Command> commands;

    @Expose
    @SerializedName("version")
    public int version;

    /**
     * Only displayTimers gets an empty list; the other collections and object fields stay null
     * until they are set or read from JSON.
     */
    public Device() {
        displayTimers = new ArrayList<>();
    }

    /**
     * Copies the scalar settings, and copies strings and timestamps by reference. No collection,
     * playlist, ticker, interactive website or command list is copied, and because this() is not
     * called, displayTimers stays null. A null original gives a device with all defaults and
     * isProEdition true.
     */
    public Device(Device original) {
        if (original != null) {
            id = original.id;
            companyId = original.companyId;
            name = original.name;
            activationCode = original.activationCode;
            secretKey = original.secretKey;
            updateInterval = original.updateInterval;
            isPinEnabled = original.isPinEnabled;
            pin = original.pin;
            isAlarmEnabled = original.isAlarmEnabled;
            alarmSensibility = original.alarmSensibility;
            isInteractionEnabled = original.isInteractionEnabled;
            interactionTimeout = original.interactionTimeout;
            rotation = original.rotation;
            screenScale = original.screenScale;
            volume = original.volume;
            activatedAt = original.activatedAt;
            updatedAt = original.updatedAt;
            synchronizedAt = original.synchronizedAt;
            isProEdition = original.isProEdition;
            isAnalyticsEnabled = original.isAnalyticsEnabled;
            rs232DisplayOn = original.rs232DisplayOn;
            rs232DisplayOff = original.rs232DisplayOff;
            isRs232Enabled = original.isRs232Enabled;
            rs232BaudRate = original.rs232BaudRate;
            rs232DataBits = original.rs232DataBits;
            rs232StopBits = original.rs232StopBits;
            rs232Parity = original.rs232Parity;
            rs232Format = original.rs232Format;
            version = original.version;
        }
    }

    @Override
    public String toJSON() {
        return GsonFactory.getGson().toJson(this);
    }

    @Override
    public Device fromJSON(String json) {
        return GsonFactory.getGson().fromJson(json, Device.class);
    }

    /**
     * Silences the Android lint hint that suggests SparseArray in place of a HashMap with Integer
     * keys.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public Model cloneObject() {
        // Starts from the copy constructor, then gives each content field a fresh empty container,
        // so the clone shares no lists or maps with this device. The playlist and ticker are
        // always new objects, even when this device has none; commands and interactiveWebsite stay
        // null.
        Device device = new Device(this);
        device.displayTimers = new ArrayList<>();
        device.liveTicker = new LiveTicker();
        device.playlist = new Playlist();
        device.nestedPlaylists = new HashMap<>();
        device.mediaFiles = new HashMap<>();
        device.fonts = new ArrayList<>();

        // Only the playlist timestamp is carried over. With no playlist here the clone still has
        // an empty one, so comparePlaylists between the two returns DIFFERENT.
        if(playlist != null) {
            device.playlist.updatedAt = playlist.updatedAt;
            device.playlist.playlistEntries = new ArrayList<>();
        }
        return device;
    }

    /**
     * Returns EQUAL when the playlists match and DIFFERENT when their presence, nested counts or nested keys
     * differ. Otherwise it returns the first non-EQUAL result of Playlist.compare, checking the
     * main playlist first.
     */
    public int comparePlaylists(Device device) {
        // When both playlists are null, the method skips to EQUAL whatever the nested maps hold.
        if(device == null ||
                (playlist == null) != (device.playlist == null)) {
            return PlaylistState.DIFFERENT;
        }
        // Nested playlists are only compared when a main playlist is present.
        if(playlist != null) {
            int result = playlist.compare(device.playlist);
            if (result != PlaylistState.EQUAL) {
                return result;
            }
            if( (nestedPlaylists != null ) != (device.nestedPlaylists != null ) ){
                return PlaylistState.DIFFERENT;
            }

            if(nestedPlaylists != null) {
                // Equal sizes plus every key of this map found in the other mean the key sets are
                // identical, so the next loop always finds each key in the other map.
                if(nestedPlaylists.size() != device.nestedPlaylists.size()){
                    return PlaylistState.DIFFERENT;
                }
                for(Integer key : nestedPlaylists.keySet()){
                    if(!device.nestedPlaylists.containsKey(key)){
                        return PlaylistState.DIFFERENT;
                    }
                }

                // HashMap iteration order decides which nested result is returned when several
                // nested playlists differ.
                for(Integer key : nestedPlaylists.keySet()){
                    int nestedResult = nestedPlaylists.get(key).compare(device.nestedPlaylists.get(key));
                    if (nestedResult != PlaylistState.EQUAL) {
                        return nestedResult;
                    }
                }
            }
        }
        return PlaylistState.EQUAL;
    }

    /**
     * Shares its name with the field but also needs interactiveWebsite, so a set flag without a
     * website reads as disabled.
     */
    public boolean isInteractionEnabled(){
        return isInteractionEnabled && interactiveWebsite != null;
    }

    /**
     * Reports whether pin, alarm, interaction, ticker or volume differ from the given device;
     * rotation and screen scale have their own checks. A null device counts as no change, and the
     * first differing group ends the checks.
     */
    public boolean isPropertiesForPlayerChanged(Device device) {
        if(device == null){
            return false;
        }
        try {
            // A pin enabled on the other device without a value does not count as a change.
            if (isPinEnabled ? !device.isPinEnabled
                    : (device.isPinEnabled && device.pin != null && !device.pin.isEmpty())) {
                return true;
            }
            // A pin value counts only when pin is enabled here and the pin is non-empty; an empty
            // pin here against any pin on the other side is no change.
            if(isPinEnabled &&
                    (pin != null && !pin.isEmpty()) &&
                    ((!pin.equals(device.pin)))
                    ) {
                return true;
            }
            if (isAlarmEnabled != device.isAlarmEnabled) {
                return true;
            }
            // Sensibility matters only while the alarm is on here.
            if (isAlarmEnabled && alarmSensibility != device.alarmSensibility) {
                return true;
            }
            // Availability uses the method, which needs a website; timeout and website are
            // compared whenever the raw flag is set here.
            if (isInteractionEnabled() != device.isInteractionEnabled()
                    || (isInteractionEnabled &&
                    (interactionTimeout != device.interactionTimeout
                            || !interactiveWebsite.isEquals(device.interactiveWebsite)
                    ) )) {
                return true;
            }
            // A null liveTicker here throws, and the catch below reports that as a change.
            if (!liveTicker.isEquals(device.liveTicker)){
                return true;
            }
            if (volume != device.volume) {
                return true;
            }
        } catch (NullPointerException ex){
            ex.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * A null device is never a change; isScreenScaleChanged below follows the same rule.
     */
    public boolean isRotationChanged(Device device){
        return device != null && rotation != device.rotation;
    }

    public boolean isScreenScaleChanged(Device device){
        return device != null && screenScale != device.screenScale;
    }

    /**
     * True only when version equals VERSION_CODE, 2; both older and newer data count as not
     * current.
     */
    public boolean hasCurrentVersion() {
        return version == VERSION_CODE;
    }
}
