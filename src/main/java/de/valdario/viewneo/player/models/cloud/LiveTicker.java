/*
 * Settings of a text ticker: text, colors, on/off state, position, direction, an RSS feed address
 * and a loaded RssFeed. Both conversions build a fresh Gson with a boolean adapter and a
 * LocalDateTime adapter. isEquals checks field by field and then title by title through the feed
 * items, and Device.isPropertiesForPlayerChanged uses it to detect a ticker change.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.feed.RssFeed;
import de.valdario.viewneo.player.models.gson.BooleanSerializer;
import de.valdario.viewneo.player.models.gson.LocalDateTimeSerializer;

import org.joda.time.LocalDateTime;

public class LiveTicker extends Model {
    /**
     * Codes for displayPosition and, below, for direction.
     */
    public static final int DISPLAY_POSITION_BOTTOM = 0;
    public static final int DISPLAY_POSITION_TOP    = 1;

    public static final int DIRECTION_RTL           = 0;
    public static final int DIRECTION_LTR           = 1;

    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("text")
    public String text;
    @Expose
    @SerializedName("color")
    public String color;
    @Expose
    @SerializedName("background_color")
    public String backgroundColor;
    @Expose
    @SerializedName("is_active")
    public boolean isActive;
    @Expose
    @SerializedName("display_position")
    public int displayPosition;
    @Expose
    @SerializedName("rss_feed")
    public String rssFeed;
    @Expose
    @SerializedName("direction")
    public int direction;

    /**
     * Has no SerializedName, so Gson uses the field name newsFeed as its JSON key.
     */
    @Expose
    public RssFeed newsFeed;

    @Override
    public String toJSON() {
        final GsonBuilder builder = new GsonBuilder();
        // Gson treats primitive boolean and Boolean as separate types, so the adapter is
        // registered for both.
        builder.registerTypeAdapter(Boolean.TYPE, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class,
                LocalDateTimeSerializer.getInstance());
        final Gson gson = builder.create();
        return gson.toJson(this);
    }

    /**
     * Uses the same adapters as toJSON and returns a new LiveTicker, leaving this one unchanged.
     */
    @Override
    public LiveTicker fromJSON (String json) {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.TYPE, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(Boolean.class, BooleanSerializer.getInstance());
        builder.registerTypeAdapter(LocalDateTime.class,
                LocalDateTimeSerializer.getInstance());
        final Gson gson = builder.create();
        return gson.fromJson(json, LiveTicker.class);
    }

    /**
     * Returns false for a null ticker. text may be null on either side. color, backgroundColor
     * and rssFeed are compared only when set here, so a null here matches any value. Any
     * NullPointerException counts as equal.
     */
    public boolean isEquals(LiveTicker newTicker) {
        try{
            if (newTicker != null) {
                // Null text on both sides matches; null text on only one side is a difference.
                if (text == null ? newTicker.text != null : !text.equals(newTicker.text)) {
                    return false;
                }
                if(color != null){ if (!color.equals(newTicker.color)) return false; }
                if(backgroundColor != null) {
                    if (!backgroundColor.equals(newTicker.backgroundColor))
                        return false;
                }
                if (displayPosition != newTicker.displayPosition) {
                    return false;
                }
                if (isActive != newTicker.isActive) {
                    return false;
                }
                if (rssFeed != null) {
                    if ( !rssFeed.equals(newTicker.rssFeed))
                        return false;
                }
                if (direction != newTicker.direction){
                    return false;
                }

                // Reached only after every scalar field matched; with no feed on either side the
                // tickers are equal.
                if(newsFeed == null && newTicker.newsFeed == null)
                    return true;

                if (newsFeed == null || newTicker.newsFeed == null)
                    return false;

                // Both item lists must exist and have the same length before titles are compared.
                boolean isRssFeedEquals =
                        (newsFeed != null &&
                                newTicker.newsFeed != null &&
                                newsFeed.items != null &&
                                newTicker.newsFeed.items != null &&
                                newsFeed.items.size() ==
                                        newTicker.newsFeed.items.size());
                if (!isRssFeedEquals) {
                    return false;
                }
                // Titles are compared by position, so items [A, B] against [B, A] differ; a null
                // title on either side also counts as a difference.
                for(int i = 0; i < newTicker.newsFeed.items.size(); i++) {
                    String newTickerText = newTicker.newsFeed.items.get(i).title;
                    String ourTickerText = newsFeed.items.get(i).title;
                    if (newTickerText == null || ourTickerText == null)
                        return false;
                    if (!newTickerText.equals(ourTickerText))
                        return false;
                }
                return true;
            }
        } catch (NullPointerException exception){
            exception.printStackTrace();
            return true;
        }
        // Reached only when newTicker is null.
        return false;
    }
}
