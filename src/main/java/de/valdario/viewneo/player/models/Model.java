/*
 * Base for models with JSON form; cloneObject copies by serializing with toJSON and parsing the
 * result with fromJSON.
 */
package de.valdario.viewneo.player.models;

public abstract class Model {

    public abstract String toJSON();

    public abstract Model fromJSON(String jsonString);

    public Model cloneObject() {
        String json = this.toJSON();

        Model clone = this.fromJSON(json);

        return clone;
    }
}
