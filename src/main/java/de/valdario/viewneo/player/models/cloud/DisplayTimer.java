/*
 * A scheduled window made of a date range, a daily time range and a weekdays value, converted to
 * and from JSON by Gson.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.LocalDateSerializer;
import de.valdario.viewneo.player.models.gson.LocalTimeSerializer;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class DisplayTimer extends Model {
    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("start_date")
    public LocalDate startDate;
    @Expose
    @SerializedName("end_date")
    public LocalDate endDate;
    @Expose
    @SerializedName("start_time")
    public LocalTime startTime;
    @Expose
    @SerializedName("end_time")
    public LocalTime endTime;
    @Expose
    @SerializedName("weekdays")
    public int weekdays;

    @Override
    public String toJSON() {
        // Each call builds its own Gson with the date and time adapters instead of using
        // GsonFactory. No Expose filter is set, so every field is written.
        final GsonBuilder builder = new GsonBuilder();
        // LocalDate and LocalTime need these adapters because Gson has no built-in adapter for
        // Joda types.
        builder.registerTypeAdapter(LocalDate.class, LocalDateSerializer.getInstance());
        builder.registerTypeAdapter(LocalTime.class, LocalTimeSerializer.getInstance());
        final Gson gson = builder.create();
        return gson.toJson(this);
    }

    /**
     * Builds the same adapters as toJSON, so JSON written there reads back with the same date and
     * time format. The result is a new DisplayTimer, and this one is left unchanged.
     */
    @Override
    public DisplayTimer fromJSON (String json) {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalDate.class, LocalDateSerializer.getInstance());
        builder.registerTypeAdapter(LocalTime.class, LocalTimeSerializer.getInstance());
        final Gson gson = builder.create();
        return gson.fromJson(json, DisplayTimer.class);
    }
}
