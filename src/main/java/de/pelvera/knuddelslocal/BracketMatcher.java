/*
 * Pairs round, square and curly brackets in one pass with a stack and recolours the per-character
 * level bytes in place. Each opening is pushed with its nesting depth. A matching closer pops it,
 * and both get the colour rainbowBase plus depth modulo rainbowLevels. Brackets whose current
 * level is in ignoredLevels are skipped, and unmatched ones get errorLevel. The returned Pairs
 * answers partner and depth lookups by offset, with -1 for anything unpaired or out of range.
 */
package de.pelvera.knuddelslocal;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

final class BracketMatcher {
  private BracketMatcher() {
  }

  /**
   * levels must be at least as long as text, and rainbowLevels must be nonzero because the colour
   * uses depth % rainbowLevels. Level bytes are read as unsigned, so a stored byte 200 matches an
   * ignored level 200.
   */
  static Pairs apply(String text, byte[] levels, int rainbowBase, int rainbowLevels, int errorLevel, int... ignoredLevels) {
    Pairs result = new Pairs(text.length());
    Deque<Opening> stack = new ArrayDeque<>();
    for (int idx = 0; idx < text.length(); idx++) {
      char current = text.charAt(idx);
      if ("()[]{}".indexOf(current) < 0 || excluded(Byte.toUnsignedInt(levels[idx]), ignoredLevels)) continue;
      if (current == '(' || current == '[' || current == '{') {
        int depth = stack.size();
        stack.push(new Opening(current, idx, depth));
        levels[idx] = (byte) (rainbowBase + depth % rainbowLevels);
        result.depths[idx] = depth;
        continue;
      }
      if (stack.isEmpty()) {
        levels[idx] = (byte) errorLevel;
        continue;
      }
      // On a mismatch, look deeper in the stack; unmatched openings above the partner are marked as errors.
      if (!compatible(stack.peek().type(), current)) {
        // For "([)]", the ')' sees '[' on top, so skip becomes 1 and '(' below is used. '[' turns
        // into an error, '(' and ')' pair at depth 0, and the last ']' meets an empty stack. If
        // skip reaches the stack size, no opening fits, so only the closer is marked and the stack
        // stays intact.
        int skip = 0;
        Iterator<Opening> searching = stack.iterator();
        while (searching.hasNext() && !compatible(searching.next().type(), current)) skip++;
        if (skip == stack.size()) {
          levels[idx] = (byte) errorLevel;
          continue;
        }
        for (int reclaimed = 0; reclaimed < skip; reclaimed++) {
          Opening abandoned = stack.pop();
          levels[abandoned.offset()] = (byte) errorLevel;
          result.depths[abandoned.offset()] = -1;
          result.matching[abandoned.offset()] = -1;
        }
      }
      Opening opening = stack.pop();
      byte color = (byte) (rainbowBase + opening.depth() % rainbowLevels);
      levels[opening.offset()] = color;
      levels[idx] = color;
      result.matching[opening.offset()] = idx;
      result.matching[idx] = opening.offset();
      result.depths[idx] = opening.depth();
    }
    return result;
  }

  private static boolean excluded(int current, int[] levels) {
    for (int level : levels) {
      if (current == level) return true;
    }
    return false;
  }

  private static boolean compatible(char opening, char closing) {
    return opening == '(' && closing == ')'
        || opening == '[' && closing == ']'
        || opening == '{' && closing == '}';
  }

  private record Opening(char type, int offset, int depth) {
  }

  static final class Pairs {
    final int[] matching;
    final int[] depths;

    Pairs(int length) {
      matching = new int[length];
      depths = new int[length];
      Arrays.fill(matching, -1);
      Arrays.fill(depths, -1);
    }

    int partner(int offset) {
      return offset < 0 || offset >= matching.length ? -1 : matching[offset];
    }

    int depth(int offset) {
      return offset < 0 || offset >= depths.length ? -1 : depths[offset];
    }
  }
}
