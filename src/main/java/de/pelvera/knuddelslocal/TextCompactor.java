/*
 * Normalizes line endings to \n and collapses runs of blank lines outside fenced code blocks. It
 * reports the length before and after and how many blank lines were dropped. Lines between ``` or
 * ~~~ fences are copied as they are. Other non-blank lines are buffered as a paragraph, and
 * flushParagraph appends it at a blank line, an opening fence or the end.
 */
package de.pelvera.knuddelslocal;

import java.util.HashSet;
import java.util.Set;

final class TextCompactor {
  private TextCompactor() {
  }

  static Result optimize(String text) {
    if (text == null) return new Result("", 0, 0, 0);
    // The -1 limit keeps trailing empty strings, so blank lines at the very end are also seen and
    // counted.
    String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
    StringBuilder result = new StringBuilder();
    boolean fenced = false;
    int consecutiveBlank = 0;
    int removed = 0;
    Set<String> emittedParagraphs = new HashSet<>();
    StringBuilder paragraph = new StringBuilder();
    for (String line : lines) {
      String trimmed = line.strip();
      if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
        if (!fenced) flushParagraph(result, paragraph, emittedParagraphs);
        fenced = !fenced;
        consecutiveBlank = 0;
        result.append(line).append('\n');
        continue;
      }
      // Code blocks are copied unchanged.
      if (fenced) {
        result.append(line).append('\n');
        continue;
      }
      // Runs of blank lines collapse to a single one.
      if (trimmed.isEmpty()) {
        flushParagraph(result, paragraph, emittedParagraphs);
        consecutiveBlank++;
        // For example, three blank lines in a row emit one newline and add 2 to removed.
        if (consecutiveBlank <= 1) result.append('\n');
        else removed++;
        continue;
      }
      consecutiveBlank = 0;
      paragraph.append(line).append('\n');
    }
    flushParagraph(result, paragraph, emittedParagraphs);
    // The final strip drops leading and trailing whitespace, including the newline each line was
    // given.
    String compacted = result.toString().strip();
    return new Result(compacted, text.length(), compacted.length(), removed);
  }

  private static void flushParagraph(StringBuilder result, StringBuilder paragraph, Set<String> emitted) {
    if (paragraph.isEmpty()) return;
    String block = paragraph.toString();
    paragraph.setLength(0);
    result.append(block);
  }

  record Result(String text, int before, int after, int removedLines) {
  }
}
