/*
 * Base error model holding a name, a numeric code and a message that Gson can serialize, while
 * subclasses fix name and code in their constructors and override getExceptionEvent to map the
 * error to an event object.
 */
package de.valdario.viewneo.player.models.exception;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;

public class ViewneoException extends Model {

    @SerializedName("message")
    @Expose
    public String message;

    @SerializedName("code")
    @Expose
    public int code;

    @SerializedName("exception")
    @Expose
    public String exception;

    @Override
    public String toJSON() {
        // Gson uses the runtime class, so subclass fields such as a held Device are written too.
        return new Gson().toJson(this);
    }


    @Override
    public Model fromJSON(String jsonString) {
        // Always yields the base type, so getExceptionEvent on the result returns null whatever
        // the exception text says.
        return new Gson().fromJson(jsonString, ViewneoException.class);
    }

    public Object getExceptionEvent() {
        return null;
    }

    @Override
    public String toString() {
        // Emits the three fields as key-value pairs without enclosing braces, inserting strings as
        // they are, so a null prints as the word null.
        return "\"exception\":\"" + exception + "\",\"message\":\"" + message + "\",\"code\":" + code;
    }
}
