/*
 * Holds a secret key, an activation code and a super PIN, mapped to the JSON names key, token and
 * superpin. Both conversions build a plain Gson on each call instead of using GsonFactory.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class ActivationKey extends Model {

    /**
     * "key": "<secret-key>",
     * "token": "<activation-code>",
     * "superpin": "<super-pin>"
     */

    @Expose
    @SerializedName("key")
    public String secretKey;

    @Expose
    @SerializedName("token")
    public String activationCode;

    @Expose
    @SerializedName("superpin")
    public String superPin;

    @Override
    public String toJSON() {

        // A default Gson ignores the Expose annotations, so every non-transient field is written
        // under its SerializedName.
        Gson gson = new Gson();
        String json = gson.toJson(this,ActivationKey.class);
        return json;
    }

    @Override
    public ActivationKey fromJSON(String jsonString) {
        Gson gson = new Gson();
        ActivationKey activationKeyObject = gson.fromJson(jsonString, ActivationKey.class);

        return activationKeyObject;
    }
}
