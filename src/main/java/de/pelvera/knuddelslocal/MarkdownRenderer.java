/*
 * Converts a small Markdown subset into HTML with inline styles. render walks the input line by
 * line and tracks whether a code fence, bullet list, numbered list or table is open, closing each
 * of these when a line of another kind arrives or the input ends. Text outside fences goes through
 * inline, which HTML-escapes it with escape and then rewrites links, code spans, bold and italics
 * with regular expressions in that order; lines inside a fence are only escaped.
 */
package de.pelvera.knuddelslocal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MarkdownRenderer {
    /**
     * The & must be replaced first. Replacing it later would turn the entities made by the other
     * replacements into &amp;lt; and the like.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Because escape runs first, the patterns see escaped text, and any quote in a link target is
     * already &#39; or &quot; when it lands inside the single-quoted href.
     */
    static String inline(String text) {
        String html = escape(text);
        html = Pattern.compile("\\[([^]\\n]+)\\]\\((https?://[^)\\s]+)\\)").matcher(html)
                .replaceAll(m -> Matcher.quoteReplacement("<a href='" + m.group(2) + "' style='color:#b6a0fb'>" + m.group(1) + "</a>"));
        // Asterisks inside code spans become &#42;, so the bold and italic passes that follow
        // leave them alone: `a*b*c` stays literal.
        html = Pattern.compile("`([^`\n]+)`").matcher(html)
                .replaceAll(m -> Matcher.quoteReplacement("<code style='color:#dbc0ff;background:#28283b'>" + m.group(1).replace("*", "&#42;") + "</code>"));
        // Bold runs before italics and is non-greedy, so **a** and **b** yields two separate bold
        // spans.
        html = Pattern.compile("\\*\\*(.+?)\\*\\*").matcher(html).replaceAll(m -> Matcher.quoteReplacement("<b>" + m.group(1) + "</b>"));
        // The lookarounds skip an asterisk that touches another asterisk, so a leftover ** is not
        // read as italics; *x* becomes <i>x</i>.
        html = Pattern.compile("(?<!\\*)\\*([^*\n]+)\\*(?!\\*)").matcher(html)
                .replaceAll(m -> Matcher.quoteReplacement("<i>" + m.group(1) + "</i>"));
        return html;
    }

    static String render(String markdown) {
        StringBuilder out = new StringBuilder();
        boolean code = false, ul = false, ol = false, table = false;
        // The -1 limit keeps trailing empty strings, so a trailing newline produces a final blank
        // spacer div.
        for (String raw : markdown.split("\n", -1)) {
            // Leading whitespace is ignored when detecting block syntax, but plain paragraphs and
            // code lines use raw and keep their indentation.
            String line = raw.stripLeading();
            // A fence line toggles code mode; open lists are closed first so the <pre> does not
            // end up inside a list.
            if (line.startsWith("```")) {
                if (ul) { out.append("</ul>"); ul = false; }
                if (ol) { out.append("</ol>"); ol = false; }
                out.append(code ? "</pre>" : "<pre style='background:#0d0f18;color:#d6e7f5;padding:9px;font-family:" +
                        "monospace;white-space:pre-wrap;'>");
                code = !code;
                continue;
            }
            if (code) {
                out.append(escape(raw)).append("\n");
                continue;
            }
            // A row needs a | at both ends and more than two characters: |a| qualifies, || does
            // not.
            boolean tableRow = line.startsWith("|") && line.endsWith("|") && line.length() > 2;
            if (!tableRow && table) {
                out.append("</table>");
                table = false;
            }
            if (tableRow) {
                if (!table) {
                    out.append("<table border='1' cellspacing='0' cellpadding='5'>");
                    table = true;
                }
                // Skip separator rows such as |---|:---:|
                String cells = line.replace("|", "").replace("-", "").replace(":", "");
                // The row is dropped when nothing but pipes, dashes, colons and whitespace remain,
                // which also applies to a data row whose cells are all dashes.
                if (cells.isBlank()) continue;
                out.append("<tr>");
                // The outer pipes are cut off before splitting, and -1 keeps empty cells: |a||b|
                // gives the cells a, empty and b.
                for (String cell : line.substring(1, line.length() - 1).split("\\|", -1))
                    out.append("<td>").append(inline(cell.trim())).append("</td>");
                out.append("</tr>");
                continue;
            }
            // List markers need whitespace after them, so -item is a paragraph; these checks come
            // before headings and quotes.
            boolean unordered = line.matches("[-*]\\s+.*");
            boolean ordered = line.matches("[0-9]+\\.\\s+.*");
            if (!unordered && ul) {
                out.append("</ul>");
                ul = false;
            }
            if (!ordered && ol) {
                out.append("</ol>");
                ol = false;
            }
            if (unordered) {
                if (!ul) {
                    out.append("<ul>");
                    ul = true;
                }
                // Drops the marker and the first whitespace character; any further whitespace
                // stays in the item text.
                out.append("<li>").append(inline(line.substring(2))).append("</li>");
            } else if (ordered) {
                if (!ol) {
                    out.append("<ol>");
                    ol = true;
                }
                // Removes the number, the dot and all whitespace after it, so "12.   x" yields x.
                out.append("<li>").append(inline(line.replaceFirst("^[0-9]+\\.\\s+", ""))).append("</li>");
            } else if (line.startsWith("### "))
                out.append("<h4>").append(inline(line.substring(4))).append("</h4>");
            else if (line.startsWith("## "))
                out.append("<h3>").append(inline(line.substring(3))).append("</h3>");
            else if (line.startsWith("# "))
                out.append("<h2>").append(inline(line.substring(2))).append("</h2>");
            else if (line.startsWith("> "))
                out.append("<blockquote>").append(inline(line.substring(2))).append("</blockquote>");
            else if (line.isBlank())
                out.append("<div style='height:6px'></div>");
            else
                out.append("<div>").append(inline(raw)).append("</div>");
        }
        // Blocks still open at the end are closed, so the output is balanced even when a fence is
        // never closed.
        if (ul) out.append("</ul>");
        if (ol) out.append("</ol>");
        if (table) out.append("</table>");
        if (code) out.append("</pre>");
        return out.toString();
    }

    private MarkdownRenderer() { }
}
