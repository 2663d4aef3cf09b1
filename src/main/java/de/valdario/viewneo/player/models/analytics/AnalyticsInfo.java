/*
 * Builds the header shared by every analytics event in this code. The constructor fills the index
 * type, a timestamp, the device's secret key and the OS name, and GsonFactory's Gson converts the
 * object to and from JSON. Each subclass passes its event name to the constructor and adds its own
 * payload fields.
 */
package de.valdario.viewneo.player.models.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.gson.GsonFactory;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.TimeService;

public class AnalyticsInfo extends Model {

    @Expose(serialize = false, deserialize = false)
    private final String PREFIX = "player-";

    @Expose
    @SerializedName("index_type")
    private String indexType;

    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    @Expose
    @SerializedName("secret_key")
    private String secretKey;

    @Expose
    @SerializedName("os_name")
    private String osName;

    public AnalyticsInfo() {
        // Default constructor for gson
    }

    public AnalyticsInfo(String indexType) {
        Device device = DeviceService.getInstance().getDevice();

        // A missing device, or a device without a key, gives an empty secret key instead of null.
        secretKey = (device != null && device.secretKey != null) ? device.secretKey : "";
        // The event name gets the "player-" prefix, so "sync" becomes "player-sync"; a null name
        // gives an empty index type.
        this.indexType = (indexType != null) ? "player-" + indexType : "";
        osName = "android";
        // The timestamp is taken once, at construction, as day-month-year with 24-hour time.
        timestamp = TimeService.getCurrentSystemDateTimeFormatted("dd-MM-yyyy HH:mm:ss");
    }

    @Override
    public String toJSON() {
        return GsonFactory.getGson().toJson(this);
    }

    @Override
    public AnalyticsInfo fromJSON(String jsonString) {
        return GsonFactory.getGson().fromJson(jsonString, AnalyticsInfo.class);
    }
}
