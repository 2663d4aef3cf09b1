package de.valdario.viewneo.player.models.feed.parser;

/**
 * One item (RSS) or entry (Atom) of a feed read by FeedParser. Only the title is kept, as the live
 * ticker shows nothing else.
 */
public class Article {

    private String mTitle;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
