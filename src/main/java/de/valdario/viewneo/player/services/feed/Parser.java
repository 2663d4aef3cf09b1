/*
 * Base for feed parsers that turn an XML string into a list of articles.
 */
package de.valdario.viewneo.player.services.feed;

import de.valdario.viewneo.player.models.feed.parser.Article;

import java.util.List;

abstract class Parser {

    public abstract List<Article> parse(String xml);

}
