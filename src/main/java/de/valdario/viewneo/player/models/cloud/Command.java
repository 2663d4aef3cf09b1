/*
 * A cloud command with a numeric id and a name, converted to and from JSON with a new default Gson
 * on each call.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class Command extends Model {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("name")
    public String name;

    @Override
    public String toJSON() {

        Gson gson = new Gson();
        return gson.toJson(this,Command.class);
    }

    @Override
    public Command fromJSON(String jsonString) {

        Gson gson = new Gson();
        // Gson returns null for null or empty input, and a missing id stays 0.
        Command commandObject = gson.fromJson(jsonString,Command.class);

        return commandObject;
    }
}
