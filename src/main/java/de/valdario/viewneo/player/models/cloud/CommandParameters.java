/*
 * Holds the parameters of a command, a state and a channel string. Each conversion builds a
 * default Gson, so the Expose annotations have no effect and the JSON names come from
 * SerializedName; a key missing from the JSON leaves its field null.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class CommandParameters extends Model {

    @Expose
    @SerializedName("state")
    public String state;

    @Expose
    @SerializedName("channel")
    public String channel;

    @Override
    public String toJSON() {

        Gson gson = new Gson();
        return gson.toJson(this,CommandParameters.class);
    }

    @Override
    public CommandParameters fromJSON(String jsonString) {

        Gson gson = new Gson();
        CommandParameters commandParametersObject = gson.fromJson(jsonString,CommandParameters.class);

        return commandParametersObject;
    }
}
