/*
 * Reduces a Google News feed, an Earl Feed or a list of parsed Article objects to one list of
 * RssItem values that keep only each entry's title, and converts that list to and from JSON. Each
 * from overload ignores the receiver's own items and returns a new RssFeed, so any instance can
 * act as the converter. Entry order is kept, and a null source gives an empty feed rather than
 * null.
 */
package de.valdario.viewneo.player.models.feed;

import com.einmalfel.earl.Feed;
import com.einmalfel.earl.Item;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.feed.google.GoogleNewsArticle;
import de.valdario.viewneo.player.models.feed.google.GoogleNewsFeed;
import de.valdario.viewneo.player.models.feed.parser.Article;

import java.util.ArrayList;
import java.util.List;

public class RssFeed extends Model {

    @SerializedName("items")
    @Expose
    public final ArrayList<RssItem> items = new ArrayList<RssItem>();

    @Override
    public String toJSON() {
        final Gson gson = new Gson();
        return gson.toJson(this, RssFeed.class);
    }

    @Override
    public RssFeed fromJSON(final String jsonString) {
        final Gson gson = new Gson();
        return gson.fromJson(jsonString, RssFeed.class);
    }

    public RssFeed from(final GoogleNewsFeed feed){
        final RssFeed rssFeed = new RssFeed();
        if(feed != null) {
            // The entries array can be absent from the JSON, so both the feed and its array are
            // checked, and three entries yield three items with the same titles in the same order.
            if(feed.entries != null) {
                for (final GoogleNewsArticle article : feed.entries) {
                    final RssItem rssItem = new RssItem();
                    rssItem.title = article.title;
                    rssFeed.items.add(rssItem);
                }
            }
        }
        return rssFeed;
    }

    public RssFeed from(final Feed feed){
        final RssFeed rssFeed = new RssFeed();
        if(feed != null) {
            // Unlike the Google overload, only the feed itself is checked before its item list is
            // walked.
            for (final Item item : feed.getItems()) {
                final RssItem rssItem = new RssItem();
                rssItem.title = item.getTitle();
                rssFeed.items.add(rssItem);
            }
        }
        return rssFeed;
    }

    public RssFeed from(final List<Article> articles){
        final RssFeed rssFeed = new RssFeed();
        if(articles != null) {
            for (final Article article : articles) {
                final RssItem rssItem = new RssItem();
                rssItem.title = article.getTitle();
                rssFeed.items.add(rssItem);
            }
        }
        return rssFeed;
    }
}
