package de.valdario.viewneo.player.services.feed;

import android.util.Xml;

import de.valdario.viewneo.player.models.feed.parser.Article;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Fallback feed parser for RssRequest when EarlParser fails. It is lenient about the document
 * type: every "item" or "entry" element (RSS 0.9x/1.0/2.0, RDF, Atom, any prefix) becomes an
 * Article with the text of its "title" child. Malformed XML ends the list at the error and keeps
 * the articles read so far.
 */
public class FeedParser extends Parser {

    private static FeedParser sInstance;

    private FeedParser() {
    }

    public static FeedParser getInstance() {
        if (sInstance == null) {
            sInstance = new FeedParser();
        }
        return sInstance;
    }

    @Override
    public List<Article> parse(String xml) {
        List<Article> articles = new ArrayList<>();
        Article article = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));

            int depth = -1;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                        article = null;
                    }
                    continue;
                }
                String name = localName(parser.getName());
                if (name.equals("item") || name.equals("entry")) {
                    article = new Article();
                    depth = parser.getDepth();
                    articles.add(article);
                } else if (article != null && name.equals("title") && parser.getDepth() == depth + 1) {
                    article.setTitle(parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return articles;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1).toLowerCase();
    }
}
