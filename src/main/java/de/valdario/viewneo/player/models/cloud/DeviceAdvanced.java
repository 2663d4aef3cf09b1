/*
 * Extends the device record with system, hardware and network status: OS, root state, network
 * addresses and signal, app CPU and RAM use, display size, storage, manufacturer, model, serial
 * and uptime. fromJSON reads into DeviceAdvanced through the shared GsonFactory. The inherited
 * toJSON passes this to Gson, whose toJson(Object) uses the runtime class, so these fields are
 * written too. cloneObject runs the Device clone first and then wraps it through the converting
 * constructor.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.GsonFactory;

public class DeviceAdvanced extends Device {
    @Expose
    @SerializedName("type")
    public int type;
    @Expose
    @SerializedName("sys_os_name")
    public String sysOsName;
    @Expose
    @SerializedName("is_rooted")
    public boolean isRooted;
    @Expose
    @SerializedName("network_type")
    public int networkType;
    @Expose
    @SerializedName("network_mac")
    public String networkMac;
    @Expose
    @SerializedName("network_ssid")
    public String networkSsid;
    @Expose
    @SerializedName("network_signal_strength")
    public int networkSignalStrength;
    @Expose
    @SerializedName("network_ip")
    public String networkIp;
    @Expose
    @SerializedName("network_dns_ip")
    public String networkDnsIp;
    @Expose
    @SerializedName("network_gateway_ip")
    public String networkGatewayIp;
    @Expose
    @SerializedName("network_subnet_mask")
    public String networkSubNetMask;
    @Expose
    @SerializedName("sys_app_cpu_usage")
    public int sysAppCpuUsage;
    @Expose
    @SerializedName("sys_app_ram_usage")
    public int sysAppRamUsage;
    @Expose
    @SerializedName("sys_app_version")
    public String sysAppVersion;
    @Expose
    @SerializedName("sys_display_height")
    public int sysDisplayHeight;
    @Expose
    @SerializedName("sys_display_width")
    public int sysDisplayWidth;

    @Expose
    @SerializedName("sys_storage_total")
    public double sysStorageTotal;
    @Expose
    @SerializedName("sys_storage_used")
    public double sysStorageUsed;
    @Expose
    @SerializedName("sys_manufacturer")
    public String sysManufacturer;
    @Expose
    @SerializedName("sys_model")
    public String sysModel;
    @Expose
    @SerializedName("sys_os_version")
    public String sysOsVersion;
    @Expose
    @SerializedName("sys_product")
    public String sysProduct;
    @Expose
    @SerializedName("sys_serial")
    public String sysSerial;
    @Expose
    @SerializedName("sys_uptime")
    public double sysUptime;

    /**
     * Runs Device's no-argument constructor, so displayTimers starts as an empty list and
     * isProEdition as true.
     */
    public DeviceAdvanced(){ }

    /**
     * Takes only secretKey, playlist, updatedAt, displayTimers and liveTicker, sharing those
     * references with the source; id, name, pin, volume and every other Device setting keep their
     * defaults. A null device leaves the empty-constructor state.
     */
    public DeviceAdvanced(Device device){
        this();
        if(device != null) {
            secretKey = device.secretKey;
            playlist = device.playlist;
            updatedAt = device.updatedAt;
            displayTimers = device.displayTimers;
            liveTicker = device.liveTicker;
        }
    }

    @Override
    public DeviceAdvanced fromJSON(String json) {
        return GsonFactory.getGson().fromJson(json, DeviceAdvanced.class);
    }

    @Override
    public Model cloneObject() {
        // The plain Device clone supplies a blank playlist carrying updatedAt, a blank ticker, an
        // empty timer list and the secret key. The constructor drops the clone's other settings,
        // and mediaFiles, nestedPlaylists and fonts end up null because the constructor does not
        // take them.
        DeviceAdvanced cloneObject = new DeviceAdvanced((Device)super.cloneObject());
        // Status fields are copied one by one; strings are shared, and numbers and flags are
        // copied by value.
        cloneObject.type = type;
        cloneObject.sysOsName = sysOsName;
        cloneObject.isRooted = isRooted;
        cloneObject.networkType = networkType;
        cloneObject.networkMac = networkMac;
        cloneObject.networkSsid = networkSsid;
        cloneObject.networkSignalStrength = networkSignalStrength;
        cloneObject.networkIp = networkIp;
        cloneObject.networkDnsIp = networkDnsIp;
        cloneObject.networkGatewayIp = networkGatewayIp;
        cloneObject.networkSubNetMask = networkSubNetMask;
        cloneObject.sysAppCpuUsage = sysAppCpuUsage;
        cloneObject.sysAppRamUsage = sysAppRamUsage;
        cloneObject.sysAppVersion = sysAppVersion;
        cloneObject.sysDisplayHeight = sysDisplayHeight;
        cloneObject.sysDisplayWidth = sysDisplayWidth;
        cloneObject.sysStorageTotal = sysStorageTotal;
        cloneObject.sysStorageUsed = sysStorageUsed;
        cloneObject.sysManufacturer = sysManufacturer;
        cloneObject.sysModel = sysModel;
        cloneObject.sysOsVersion = sysOsVersion;
        cloneObject.sysProduct = sysProduct;
        cloneObject.sysSerial = sysSerial;
        cloneObject.sysUptime = sysUptime;
        return cloneObject;
    }
}
