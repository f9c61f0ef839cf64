/*
 * Turns an RSS or Atom XML stream into a Feed with its channel fields and a list of Items, in one
 * pass of a pull parser. parse walks the events and tracks the open item and whether it is inside
 * an <image> or <author> block. Every other start tag goes to readChannelTag when no item is open,
 * or to readItemTag when one is. An item is appended to items when its closing tag arrives, so an
 * item's fields are final only after that end tag.
 */
package com.mivorio.dev137436.app270578;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An RSS 2.0 or Atom feed (podcast tags included), as read by RssService and by the playlist
 * expansion of podcast feeds.
 */
public final class Feed {
    public String title;
    public String link;
    public String description;
    public String imageUrl;
    public String author;
    /**
     * Items in document order; each one is added on its </item> or </entry> end tag.
     */
    public final List<Item> items = new ArrayList<Item>();

    public static final class Item {
        public String title;
        public String link;
        public String guid;
        public String description;
        public String summary;
        public String content;
        public String pubDate;
        /** The enclosure's (media file's) URL. */
        public String enclosure;
        public String thumbnail;
        public String author;
        public String subtitle;
        /** itunes:duration as given: seconds, m:ss or h:mm:ss. */
        public String duration;
    }

    /**
     * Reads a whole feed; the stream is left open.
     */
    public static Feed parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Android's parser processes namespaces, which would strip the "itunes:" and "media:" prefixes read below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        Feed feed = new Feed();
        Item item = null;
        // Tags inside <image> or <author> describe those, not the channel or the item.
        String outer = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Start and end tags always carry a name, and name is used only on those two event
            // kinds below.
            String name = parser.getName();
            if (event == XmlPullParser.END_TAG) {
                if (name.equals("item") || name.equals("entry")) {
                    feed.items.add(item);
                    item = null;
                } else if (name.equals(outer)) {
                    outer = null;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (name.equals("item") || name.equals("entry")) {
                item = new Item();
            } else if (name.equals("image") || name.equals("author")) {
                outer = name;
            } else if ("image".equals(outer)) {
                // Only the first image URL is kept; a later channel <itunes:image> is also
                // ignored, because readChannelTag checks for null too.
                if (name.equals("url") && feed.imageUrl == null) {
                    feed.imageUrl = parser.nextText().trim();
                }
            } else if ("author".equals(outer)) {
                // Inside <author>, only the <name> child is read, so text placed directly in
                // <author> is not stored. The name goes to the open item, or to the channel when
                // no item is open.
                if (name.equals("name")) {
                    String author = parser.nextText().trim();
                    if (item != null) {
                        item.author = author;
                    } else {
                        feed.author = author;
                    }
                }
            } else if (item == null) {
                readChannelTag(parser, name, feed);
            } else {
                readItemTag(parser, name, item);
            }
        }
        return feed;
    }

    private static void readChannelTag(XmlPullParser parser, String name, Feed feed) throws XmlPullParserException, IOException {
        // The first channel title is kept; a later title outside items does not replace it.
        if (name.equals("title") && feed.title == null) {
            feed.title = parser.nextText().trim();
        } else if (name.equals("link") && feed.link == null) {
            // Atom links carry the URL in href and RSS links carry it as text. When href is
            // present the element's text is not read, which the loop tolerates because it acts
            // only on start and end tags.
            String href = parser.getAttributeValue(null, "href");
            feed.link = href != null ? href : parser.nextText().trim();
        } else if ((name.equals("description") || name.equals("subtitle")) && feed.description == null) {
            feed.description = parser.nextText().trim();
        } else if (name.equals("itunes:author")) {
            // itunes:author replaces any earlier channel author, unlike the first-wins fields
            // above.
            feed.author = parser.nextText().trim();
        } else if (name.equals("itunes:image") && feed.imageUrl == null) {
            // itunes:image gives its URL in the href attribute and has no text to read.
            feed.imageUrl = parser.getAttributeValue(null, "href");
        }
    }

    private static void readItemTag(XmlPullParser parser, String name, Item item) throws XmlPullParserException, IOException {
        if (name.equals("title")) {
            // A repeated title, guid, description, summary or content tag replaces the earlier
            // value.
            item.title = parser.nextText().trim();
        } else if (name.equals("link")) {
            String href = parser.getAttributeValue(null, "href");
            // A link with rel="enclosure" is Atom's media link and goes to enclosure. Of the other
            // href links only the first is kept, e.g. an entry with an alternate link and then a
            // related link keeps the alternate one.
            if (href == null) {
                item.link = parser.nextText().trim();
            } else if ("enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                item.enclosure = href;
            } else if (item.link == null) {
                item.link = href;
            }
        } else if (name.equals("guid")) {
            item.guid = parser.nextText().trim();
        } else if (name.equals("description")) {
            item.description = parser.nextText().trim();
        } else if (name.equals("summary")) {
            item.summary = parser.nextText().trim();
        } else if (name.equals("content:encoded") || name.equals("content")) {
            item.content = parser.nextText().trim();
        } else if (name.equals("pubDate") || name.equals("published") || name.equals("updated") && item.pubDate == null) {
            item.pubDate = parser.nextText().trim();
        } else if (name.equals("enclosure")) {
            // An RSS enclosure gives the media URL in its url attribute; a later enclosure
            // replaces an earlier one.
            item.enclosure = parser.getAttributeValue(null, "url");
        } else if (name.equals("media:thumbnail")) {
            // Only the url attribute of media:thumbnail is kept.
            item.thumbnail = parser.getAttributeValue(null, "url");
        } else if (name.equals("itunes:author")) {
            item.author = parser.nextText().trim();
        } else if (name.equals("itunes:subtitle")) {
            item.subtitle = parser.nextText().trim();
        } else if (name.equals("itunes:duration")) {
            item.duration = parser.nextText().trim();
        }
    }
}
