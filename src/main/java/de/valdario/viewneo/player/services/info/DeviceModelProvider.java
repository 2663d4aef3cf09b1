package de.valdario.viewneo.player.services.info;

import android.annotation.SuppressLint;
import android.os.Build;

import de.valdario.viewneo.player.models.config.DefaultConfig;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.config.devices.AmazonFireTvConfig;
import de.valdario.viewneo.player.models.config.devices.AopenMep110Config;
import de.valdario.viewneo.player.models.config.devices.NecOpsConfig;
import de.valdario.viewneo.player.models.config.devices.PhilipsTvConfig;
import de.valdario.viewneo.player.models.config.devices.RockchipAndroidStickConfig;
import de.valdario.viewneo.player.models.config.devices.ViewneoAioTabConfig;
import de.valdario.viewneo.player.models.config.devices.ViewneoBarTabConfig;
import de.valdario.viewneo.player.models.config.devices.ViewneoBoxV1Config;
import de.valdario.viewneo.player.models.config.devices.ViewneoBoxV2Config;
import de.valdario.viewneo.player.models.config.devices.ViewneoStickV1Config;
import de.valdario.viewneo.player.models.config.devices.ViewneoStickV2Config;
import de.valdario.viewneo.player.models.config.devices.ViewneoStickV3Config;
import de.valdario.viewneo.player.models.config.devices.WhiteBoxV1Config;
import de.valdario.viewneo.player.models.config.devices.WhiteStickV3Config;
import de.valdario.viewneo.player.models.config.devices.XoroMegaPad;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.ArrayList;

/**
 * Lazily created singleton that maps the running device to its DeviceConfig subclass by matching
 * name fragments against Build fields.
 */
public class DeviceModelProvider {

    private static final String TAG = DeviceModelProvider.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static DeviceModelProvider sInstance;
    /**
     * Order matters: the search returns the first match, so an earlier entry wins over any later
     * entry whose names also match.
     */
    private final ArrayList<DeviceModel> mDeviceModels = new ArrayList<>();
    private DeviceConfig mDeviceConfig;


    private DeviceModelProvider() {
        this.mDeviceModels.add(new DeviceModel(AmazonFireTvConfig.class, new String[] {
                "amazon", "aft"
        }));

        this.mDeviceModels.add(new DeviceModel(AopenMep110Config.class, new String[] {
                "MEP-110", "AOpen"
        }));

        // This entry has no include names, so its inner loop never runs and include stays false;
        // it is never chosen, and DefaultConfig comes only from the final fallback.
        this.mDeviceModels.add(new DeviceModel(DefaultConfig.class, new String[] {
        }));

        this.mDeviceModels.add(new DeviceModel(NecOpsConfig.class, new String[] {
                "viewneo", "ops"
        }));

        this.mDeviceModels.add(new DeviceModel(PhilipsTvConfig.class, new String[] {
                "philips"
        }));

        // Matches any device with rk3 in its system info unless viewneo or xoro also appear, which
        // leaves those devices to other entries.
        this.mDeviceModels.add(new DeviceModel(RockchipAndroidStickConfig.class, new String[] {
                "rk3"
        }, new String[] {
                "viewneo", "xoro"
        }));

        this.mDeviceModels.add(new DeviceModel(ViewneoAioTabConfig.class, new String[] {
                "viewneo", "aio"
        }));

        this.mDeviceModels.add(new DeviceModel(ViewneoBarTabConfig.class, new String[] {
                "viewneo", "bar-tab"
        }));

        // Box V1 and V2 each exclude the other's code, so a build containing both vsb0816 and
        // vsb0217 matches neither entry.
        this.mDeviceModels.add(new DeviceModel(ViewneoBoxV1Config.class, new String[] {
                "viewneo", "box", "vsb0816"
        }, new String[] {
                "vsb0217"
        }));

        this.mDeviceModels.add(new DeviceModel(ViewneoBoxV2Config.class, new String[] {
                "viewneo", "box", "vsb0217"
        }, new String[] {
                "vsb0816"
        }));

        // Matching is by substring, so .S would also hit .S2 and .S3. The exclusions drop such
        // builds here; a viewneo build with .S2, for example, is excluded and then matches the V2
        // entry below.
        this.mDeviceModels.add(new DeviceModel(ViewneoStickV1Config.class, new String[] {
                "viewneo", ".S"
        }, new String[] {
                ".S2", ".S3"
        }));

        this.mDeviceModels.add(new DeviceModel(ViewneoStickV2Config.class, new String[] {
                "viewneo", ".S2"
        }));

        this.mDeviceModels.add(new DeviceModel(ViewneoStickV3Config.class, new String[] {
                "viewneo", "vss0217"
        }));

        this.mDeviceModels.add(new DeviceModel(WhiteBoxV1Config.class, new String[] {
                "dsp", "0117"
        }));

        this.mDeviceModels.add(new DeviceModel(WhiteStickV3Config.class, new String[] {
                "dss", "0217"
        }));

        this.mDeviceModels.add(new DeviceModel(XoroMegaPad.class, new String[] {
                "xoro", "megapad"
        }));
    }


    public static DeviceModelProvider getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceModelProvider();
        }

        return sInstance;
    }


    public DeviceConfig getDeviceConfig() {
        // The search and its log line run only on the first call; later calls return the same
        // cached object.
        if (this.mDeviceConfig == null) {
            this.mDeviceConfig = this.searchConfigForCurrentDevice();
            Logger.i(TAG, "Device model: " + this.mDeviceConfig.getClass().getSimpleName());
        }

        return this.mDeviceConfig;
    }


    private DeviceConfig searchConfigForCurrentDevice() {
        boolean include;
        boolean exclude;

        for (DeviceModel model : this.mDeviceModels) {
            // Reset for each model so that a result from the previous entry does not carry over.
            include = false;

            // Every include name must be found; the loop stops at the first miss and leaves
            // include false.
            for (String includeName : model.modelNames) {
                include = this.containsInDeviceSystemInfo(includeName);
                Logger.d(TAG, includeName + " contains? " + include);

                if (!include) {
                    break;
                }
            }

            if (include) {
                exclude = false;

                // A single excluded name found is enough to rule the model out.
                for (String excludeName : model.excludedModelNames) {
                    exclude = this.containsInDeviceSystemInfo(excludeName);
                    Logger.d(TAG, "Excluded " + excludeName + " contains? " + exclude);

                    if (exclude) {
                        break;
                    }
                }

                if (!exclude) {
                    try {
                        // Needs an accessible no-argument constructor. If creation fails, the
                        // stack trace is printed and the search moves on to the next entry rather
                        // than falling back at once.
                        return (DeviceConfig) model.object.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached when no entry matches or when every matching entry failed to instantiate.
        return new DefaultConfig();
    }


    private boolean containsInDeviceSystemInfo(String name) {
        boolean contains = false;

        // Null or empty names never match; an empty string would otherwise be contained in every
        // field.
        if (name != null && !name.isEmpty()) {
            // The name and all six fields are lower-cased, so case is ignored: AOpen matches aopen
            // in the manufacturer.
            name = name.toLowerCase();
            String brand = Build.BRAND.toLowerCase();
            String display = Build.DISPLAY.toLowerCase();
            String fingerprint = Build.FINGERPRINT.toLowerCase();
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();
            String product = Build.PRODUCT.toLowerCase();

            // A hit in any one of the six fields is enough.
            if (brand.contains(name) || display.contains(name) || fingerprint.contains(name) ||
                    manufacturer.contains(name) || model.contains(name) || product.contains(name)) {
                contains = true;
            }
        }

        return contains;
    }


    /**
     * One candidate: the config class to instantiate, the names that must all be found and the
     * names of which none may be found.
     */
    private class DeviceModel {
        String[] modelNames = new String[] {};
        final Class<?> object;
        String[] excludedModelNames = new String[] {};


        DeviceModel(Class<?> theObject, String[] theModelNames) {
            this.object = theObject;
            this.modelNames = theModelNames;
            this.excludedModelNames = new String[] {};
        }


        DeviceModel(Class<?> theObject, String[] theModelNames, String[] theExcludedModelNames) {
            this.object = theObject;
            this.modelNames = theModelNames;
            this.excludedModelNames = theExcludedModelNames;
        }

    }

}
