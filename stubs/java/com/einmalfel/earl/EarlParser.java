// Stand-in for earl (com.einmalfel.earl), written from the project's call sites.
package com.einmalfel.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the item titles of an RSS 2.0 (rss/channel/item/title) or Atom (feed/entry/title) document.
 */
public class EarlParser {

    /**
     * maxItems 0 means no limit. A document that is neither RSS nor Atom throws IOException,
     * malformed XML throws XmlPullParserException.
     */
    public static Feed parse(InputStream in, int maxItems) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        int event = parser.getEventType();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        if (event == XmlPullParser.END_DOCUMENT) throw new IOException("Empty feed document");

        String itemTag;
        if ("rss".equals(parser.getName())) {
            itemTag = "item";
        } else if ("feed".equals(parser.getName())) {
            itemTag = "entry";
        } else {
            throw new IOException("Unknown feed type: " + parser.getName());
        }
        // Items and titles are in the root's namespace: none for RSS, the Atom one for Atom.
        String namespace = parser.getNamespace();

        final List<Item> items = new ArrayList<Item>();
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && itemTag.equals(parser.getName())
                    && namespace.equals(parser.getNamespace())) {
                items.add(new SimpleItem(readTitle(parser, namespace)));
                if (maxItems > 0 && items.size() >= maxItems) break;
            }
        }

        return new Feed() {
            @Override
            public List<? extends Item> getItems() {
                return items;
            }
        };
    }

    /**
     * Reads to the end of the current item and returns the text of its own title child, or null.
     */
    private static String readTitle(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        String title = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.END_DOCUMENT) throw new IOException("Unexpected end of feed");
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1
                    && "title".equals(parser.getName()) && namespace.equals(parser.getNamespace())) {
                title = readText(parser);
            }
        }
        return title;
    }

    /**
     * Returns all text inside the current element, nested elements included, trimmed.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.END_DOCUMENT) throw new IOException("Unexpected end of feed");
            if (event == XmlPullParser.TEXT) text.append(parser.getText());
        }
        return text.toString().trim();
    }

    private static class SimpleItem implements Item {
        private final String mTitle;

        SimpleItem(String title) {
            mTitle = title;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }
    }
}
