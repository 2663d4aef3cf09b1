/*
 * Holds version, src and md5 values read from JSON. A plain Gson without custom adapters handles
 * its int and String fields, and it does not consult the Expose markers. fromJSON returns a new
 * object and leaves the receiver unchanged.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

@SuppressWarnings("WeakerAccess")
public class UpdateInformation extends Model {

    @Expose
    @SerializedName("version")
    public int version;

    @Expose
    @SerializedName("src")
    public String src;

    @Expose
    @SerializedName("md5")
    public String md5;

    @Override
    public String toJSON() {
        return new Gson().toJson(this);
    }

    @Override
    public Model fromJSON(String jsonString) {
        return new Gson().fromJson(jsonString, UpdateInformation.class);
    }
}
