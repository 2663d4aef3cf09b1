/*
 * A downloadable font record with hash, size, download URL, name and storage type. Both
 * conversions use a default Gson, which ignores the Expose marks and maps every non-transient
 * field by its SerializedName key.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class Font extends Model {
    @Expose
    @SerializedName("file_hash")
    public String fileHash;
    @Expose
    @SerializedName("file_size")
    public long fileSize;
    @Expose
    @SerializedName("download_url")
    public String downloadUrl;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("storage")
    public String storageType;

    @Override
    public String toJSON() {
        final Gson gson = new Gson();
        return gson.toJson(this, Font.class);
    }

    @Override
    public Font fromJSON(String json) {
        // Returns a new Font; this object is not filled.
        final Gson gson = new Gson();
        return gson.fromJson(json, Font.class);
    }
}
