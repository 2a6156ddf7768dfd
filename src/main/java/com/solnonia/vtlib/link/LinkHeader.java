/*
 * Parses an HTTP Link header value in the constructor, storing the URLs tagged first, last, next
 * and prev. Malformed or unknown entries are logged and skipped. Only the next URL is exposed
 * afterwards.
 */
package com.solnonia.vtlib.link;

import android.text.TextUtils;
import android.util.Log;

/**
 * Represents a LinkHeader from an HTTP response.
 */
public class LinkHeader {

    // region - Private Fields

    private boolean hasLinks;
    /**
     * An empty string marks a relation that was absent, which getNext returns as-is.
     */
    private String first = "";
    private String last = "";
    private String next = "";
    private String prev = "";

    // endregion

    // region - Constructors

    public LinkHeader(String rawHeader) {
        if (TextUtils.isEmpty(rawHeader)) {
            hasLinks = false;
            return;
        }

        // Splits on commas only when they are outside angle brackets, so a comma inside a URL
        // stays in its entry; for example "<a?x=1,2>; rel=\"next\", <b>; rel=\"last\"" yields two
        // entries.
        String[] links = rawHeader.split(",(?![^<>]*>)");
        for (String link : links) {
            String[] chunks = link.split(";");
            // An entry with any extra parameter (a second ';') is rejected along with truly
            // malformed ones.
            if (chunks.length != 2) {
                Log.w(LinkHeader.class.getSimpleName(), "Invalid Link: " + link);
                continue;
            }

            String url = chunks[0].trim();
            String rel = chunks[1].trim();

            if (url.length() < 2 || rel.startsWith("rel=\"") == false) {
                Log.w(LinkHeader.class.getSimpleName(), "Invalid Link: " + link);
                continue;
            }

            // Drops the first and last character, taken to be the angle brackets; they are not
            // checked.
            url = url.substring(1, url.length() - 1);
            // For rel="next", splitting on '=' gives "\"next\"", and the quotes are stripped on
            // the next line.
            rel = rel.split("=")[1];
            rel = rel.replace("\"", "");

            switch (rel) {
                case "first":
                    first = url;
                    break;
                case "last":
                    last = url;
                    break;
                case "next":
                    next = url;
                    break;
                case "prev":
                    prev = url;
                    break;
                default:
                    Log.w(LinkHeader.class.getSimpleName(), String.format("Invalid Link: %s; rel = %s", link, rel));
            }
        }

        // Stays false when every entry was rejected, even for a non-empty header.
        hasLinks = !first.isEmpty() || !next.isEmpty() || !last.isEmpty() || !prev.isEmpty();
    }

    // endregion

    // region - Public Methods

    /**
     * Get the next link.
     *
     * @return The next link, or an empty string if there isn't one.
     */
    public String getNext() {
        return next;
    }

    // endregion

}
