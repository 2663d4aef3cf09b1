/*
 * A minimal Drawable that carries only an id. Both JSON methods return null instead of converting,
 * so it cannot round-trip through its own toJSON and fromJSON.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class TextElement extends Model implements Drawable {
    @Expose
    @SerializedName("id")
    public int id;

    @Override
    public String toJSON() {
        return null;
    }

    @Override
    public Model fromJSON(String jsonString) {
        return null;
    }
}
