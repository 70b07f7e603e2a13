/*
 * Gives each character of an editor's text a one-byte role (keyword, string, comment, bracket and
 * so on) and paints a Swing text pane with one color per role. analyze chooses a scanner by file
 * extension: css, html, json, or javascript for anything else. html hands tags to jsxTag and the
 * bodies of script and style blocks to javascript and css, while javascript calls itself again for
 * template interpolations and JSX brace expressions. Every scanner writes into one shared roles
 * array through set, so a later write to a range replaces an earlier one. The finished roles then
 * go to BracketMatcher, and color applies them to the document and returns the resulting pairs.
 */
package de.pelvera.knuddelslocal;

import java.awt.Color;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class Brackets {
  /**
   * Each role value is an index into COLORS and STYLES. BRACKET0 through BRACKET0 + 7 (15 to 22)
   * reserve eight consecutive bracket slots, which is why MEMBER starts at 23.
   */
  private static final byte TEXT = 0;
  private static final byte KEYWORD = 1;
  private static final byte STRING = 2;
  private static final byte COMMENT = 3;
  private static final byte DOC_TAG = 4;
  private static final byte NUMBER = 5;
  private static final byte FUNCTION = 6;
  private static final byte TYPE = 7;
  private static final byte REGEX = 8;
  private static final byte OPERATOR = 9;
  private static final byte TAG = 10;
  private static final byte ATTRIBUTE = 11;
  private static final byte SELECTOR = 12;
  private static final byte PROPERTY = 13;
  private static final byte VALUE = 14;
  private static final byte BRACKET0 = 15;
  private static final byte MEMBER = 23;
  private static final byte CONSTANT = 24;
  private static final byte LOCAL = 25;
  /**
   * There are 26 colors, indexed by role byte from TEXT (0) to LOCAL (25). Entries 15 to 22 belong
   * to the bracket slots.
   */
  private static final Color[] COLORS = {
      new Color(0xd9e0ec), new Color(0xc39ee1), new Color(0x9ecc9e), new Color(0x74849b),
      new Color(0xa5b7d2), new Color(0xd6b37f), new Color(0x80b7df), new Color(0x89bbd9),
      new Color(0xccae8b), new Color(0x9fabc0), new Color(0xc096cb), new Color(0x9dbdd5),
      new Color(0xb7a4d9), new Color(0x94b8d7), new Color(0xc1cfdc), new Color(0xffe15c),
      new Color(0xcf9bff), new Color(0x5be2ff), new Color(0x6ef4a4), new Color(0xff7fa0),
      new Color(0x80b2ff), new Color(0xffb05f), new Color(0xff5f6d), new Color(0xb5c7e4),
      new Color(0xffc474), new Color(0xd5c3f5)};
  /**
   * Filled once by the static initializer below, with one attribute set per color.
   */
  private static final AttributeSet[] STYLES = new AttributeSet[COLORS.length];
  // JavaScript / TypeScript reserved words and contextual keywords colored as keywords.
  private static final Set<String> JS_KEYWORDS = Set.of(
      "as", "async", "await", "break", "case", "catch", "class", "const", "continue", "debugger",
      "default", "delete", "do", "else", "export", "extends", "finally", "for", "from", "function",
      "get", "if", "import", "in", "instanceof", "interface", "let", "new", "of", "return", "set",
      "static", "super", "switch", "this", "throw", "try", "typeof", "var", "void", "while", "with",
      "yield", "implements", "package", "private", "protected", "public", "enum", "type",
      "satisfies", "readonly", "abstract", "true", "false", "null", "undefined");
  // Preceding keywords after which a `/` opens a regular expression, not a division.
  private static final Set<String> REGEX_PREFIX = Set.of(
      "return", "throw", "case", "delete", "typeof", "void", "yield", "await", "of", "in",
      "instanceof", "else", "new", "do");
  /**
   * Names here are colored TYPE when the keyword check and the constant check in javascript have
   * not already claimed them.
   */
  private static final Set<String> TYPE_NAMES = Set.of(
      "String", "Number", "Boolean", "Object", "Array", "Promise", "Map", "Set", "Date", "RegExp",
      "JSON", "Math", "KnuddelsServer", "App", "User", "Channel", "Bot", "UserPersistence",
      "AppPersistence", "AppContentSession");

  static {
    // Builds a foreground-only style for each role, in the same order as COLORS.
    for (int i = 0; i < COLORS.length; i++) {
      SimpleAttributeSet style = new SimpleAttributeSet();
      StyleConstants.setForeground(style, COLORS[i]);
      // Only the eight bracket slots (indices 15 to 22) are also made bold.
      if (i >= BRACKET0 && i <= BRACKET0 + 7) {
        StyleConstants.setBold(style, true);
      }
      STYLES[i] = style;
    }
  }

  /**
   * The class is only a holder for static methods and is never instantiated.
   */
  private Brackets() {}

  /**
   * roles holds one byte per character. Characters that no scanner writes keep 0, which is TEXT,
   * so whitespace and unrecognised symbols are painted in the default color.
   */
  private static Analysis analyze(String text, String name) {
    byte[] roles = new byte[text.length()];
    // The name is lowercased first, so an extension such as ".CSS" selects the same scanner as
    // ".css".
    String lowerName = name.toLowerCase(Locale.ROOT);
    if (lowerName.endsWith(".css") || lowerName.endsWith(".scss") || lowerName.endsWith(".less")) {
      css(text, roles);
    } else if (lowerName.endsWith(".html") || lowerName.endsWith(".htm") || lowerName.endsWith(".xml") || lowerName.endsWith(".svg")) {
      // Markup files use the tag scanner, which also colors embedded script and style content.
      html(text, roles);
    } else if (lowerName.endsWith(".json") || lowerName.endsWith(".jsonc") || lowerName.endsWith(".config")) {
      json(text, roles);
    } else {
      // Covers .js, .jsx, .mjs, .cjs, .ts, .tsx, .d.ts and unknown extensions.
      javascript(text, roles, 0, text.length(), lowerName.endsWith(".jsx") || lowerName.endsWith(".tsx"));
    }
    // This runs after every scanner has finished. BracketMatcher receives the completed roles
    // together with the bracket role bounds and the non-code roles, and its Pairs are returned
    // next to the roles.
    BracketMatcher.Pairs pairs = BracketMatcher.apply(text, roles,
        BRACKET0, 7, BRACKET0 + 7,
        COMMENT, DOC_TAG, STRING, REGEX, TAG, ATTRIBUTE);
    return new Analysis(roles, pairs);
  }

  /**
   * Repaints the whole document by passing the full character range to the overload below.
   */
  static BracketMatcher.Pairs color(JTextPane pane, String name) {
    return color(pane, name, 0, pane.getDocument().getLength());
  }

  /**
   * The analysis always covers the entire text, so a range that starts inside an open comment or
   * string is still colored correctly. Only the painting is limited to start..end.
   */
  static BracketMatcher.Pairs color(JTextPane pane, String name, int start, int end) {
    StyledDocument doc = pane.getStyledDocument();
    String text = EditorDocumentText.read(pane);
    Analysis analysis = analyze(text, name);
    byte[] roles = analysis.roles();
    // Both bounds are clamped into the text, and end is never allowed below start. For example,
    // start -5 and end 999 on a 40-character text become 0 and 40, and an inverted range paints
    // nothing.
    start = Math.max(0, Math.min(start, text.length()));
    end = Math.max(start, Math.min(end, text.length()));
    // Consecutive characters that share a role are painted in one call. For example, roles K K K S
    // S produce two calls, covering (0, 3) and (3, 2).
    for (int i = start; i < end; ) {
      byte role = roles[i];
      int j = i + 1;
      while (j < end && roles[j] == role) {
        j++;
      }
      // The byte is read as unsigned and clamped to the last style, so no role value can index
      // outside STYLES.
      int safeRole = Byte.toUnsignedInt(role);
      // Passing true replaces any earlier attributes on the run instead of merging with them.
      doc.setCharacterAttributes(i, j - i, STYLES[Math.min(safeRole, STYLES.length - 1)], true);
      i = j;
    }
    // Merges the bracket depth styles onto bracket characters without replacing other attributes.
    for (int i = start; i < end; i++) {
      // Only real bracket characters are considered in this second pass.
      if ("()[]{}".indexOf(text.charAt(i)) >= 0) {
        int safeRole = Byte.toUnsignedInt(roles[i]);
        if (safeRole >= BRACKET0 && safeRole <= BRACKET0 + 7) {
          // Passing false merges the bold bracket style into the existing attributes instead of
          // replacing them.
          doc.setCharacterAttributes(i, 1, STYLES[safeRole], false);
        }
      }
    }
    return analysis.pairs();
  }

  /**
   * Runs the full analysis and keeps only the roles.
   */
  static byte[] classify(String text, String name) {
    return analyze(text, name).roles();
  }

  /**
   * Runs the full analysis and keeps only the bracket pairs.
   */
  static BracketMatcher.Pairs pairs(String text, String name) {
    return analyze(text, name).pairs();
  }

  /**
   * A constant reads ALL_CAPS (UPPER_CASE): no lowercase letters, at least one uppercase
   * letter, and more than one character so a lone capital stays a type.
   */
  private static boolean namedConstant(String word) {
    // Examples: "MAX_SIZE" returns true; "X" returns false because it is too short; "_1" returns
    // false because it has no uppercase letter; "Max" returns false at the first lowercase letter.
    boolean hasUpper = false;
    for (int i = 0; i < word.length(); i++) {
      char character = word.charAt(i);
      if (Character.isLowerCase(character)) {
        return false;
      }
      if (Character.isUpperCase(character)) {
        hasUpper = true;
      }
    }
    return hasUpper && word.length() > 1;
  }

  /**
   * A type-like name starts uppercase, is longer than one character, is not a constant,
   * and its second character is not a digit.
   */
  private static boolean titleCaseType(String word) {
    // Examples: "Foo" returns true; "FOO" returns false because it is a constant; "A1" returns
    // false because its second character is a digit.
    return word.length() > 1
        && Character.isUpperCase(word.charAt(0))
        && !namedConstant(word)
        && !Character.isDigit(word.charAt(1));
  }

  /** True when the identifier is declared with var/let/const immediately before it. */
  private static boolean declaredLocal(String text, int start) {
    // Walks backwards from the identifier. It skips whitespace first, then collects the word
    // before it, so "let   count" finds "let". At the start of the text the collected word is
    // empty and does not match.
    int index = start - 1;
    while (index >= 0 && Character.isWhitespace(text.charAt(index))) {
      index--;
    }
    int end = index + 1;
    while (index >= 0 && Character.isUnicodeIdentifierPart(text.charAt(index))) {
      index--;
    }
    return Set.of("var", "let", "const").contains(text.substring(index + 1, end));
  }

  /** True when the identifier follows a '.', making it a script property access. */
  private static boolean memberAccess(String text, int start) {
    // Whitespace between the dot and the name is skipped, so "obj . name" still counts as a member
    // access.
    int index = start - 1;
    while (index >= 0 && Character.isWhitespace(text.charAt(index))) {
      index--;
    }
    return index >= 0 && text.charAt(index) == '.';
  }

  /**
   * '$' and '_' are accepted in addition to the Unicode start rule, so names such as $el and _x
   * are read as identifiers.
   */
  private static boolean identStart(char character) {
    return Character.isUnicodeIdentifierStart(character) || character == '$' || character == '_';
  }

  private static boolean identPart(char character) {
    return Character.isUnicodeIdentifierPart(character) || character == '$' || character == '_';
  }

  private static boolean white(char character) {
    return Character.isWhitespace(character);
  }

  /**
   * Both ends are clamped to the array before filling, and the role is narrowed to a byte.
   */
  private static void set(byte[] roles, int start, int end, int role) {
    Arrays.fill(roles, Math.max(0, start), Math.min(roles.length, end), (byte) role);
  }

  /**
   * Returns '\0' for any index outside the text, so lookahead code needs no bounds checks of its
   * own.
   */
  private static char at(String text, int index) {
    return index >= 0 && index < text.length() ? text.charAt(index) : '\0';
  }

  /**
   * Skips whitespace and returns the first index that is not whitespace, or end if there is none.
   */
  private static int nextSpace(String text, int index, int end) {
    while (index < end && white(text.charAt(index))) {
      index++;
    }
    return index;
  }

  /** Scans a string quoted with the given character starting at index, honouring escapes. */
  private static int quote(String text, int index, int end, char quote) {
    // Returns the index just past the closing quote, or end if the string is unterminated. A
    // backslash consumes the next character, so the escaped quote in 'a\'b' does not close the
    // string. Newlines do not end the string.
    int position = index + 1;
    while (position < end) {
      char character = text.charAt(position++);
      if (character == '\\' && position < end) {
        position++;
      } else if (character == quote) {
        break;
      }
    }
    return position;
  }

  /** Scans a block comment starting at index; returns the index just past it. */
  private static int comment(String text, int index, int end) {
    int close = text.indexOf("*/", index + 2);
    return close >= 0 && close < end ? close + 2 : end;
  }

  /** Marks a block comment, coloring @annotations inside it as documentation tags. */
  private static void documentation(String text, byte[] roles, int start, int end) {
    set(roles, start, end, COMMENT);
    if (!text.startsWith("/**", start)) {
      return;
    }
    for (int index = start; index < end; index++) {
      // An '@' counts only when an identifier character follows it, so a lone '@' stays part of
      // the comment.
      if (text.charAt(index) == '@' && identStart(at(text, index + 1))) {
        int annotationEnd = index + 2;
        while (annotationEnd < end && identPart(text.charAt(annotationEnd))) {
          annotationEnd++;
        }
        set(roles, index, annotationEnd, DOC_TAG);
        // The index is set one short because the for loop adds one on the next pass.
        index = annotationEnd - 1;
      }
    }
  }

  /**
   * Returns the index just past a numeric literal. Traces: "0x1F" takes the prefix branch and
   * stops after F; "1_000.5e-3n" reads 1_000, then .5, then e-3, then the BigInt suffix n.
   */
  private static int number(String text, int index, int end) {
    int position = index;
    if (at(text, position) == '0' && "xXbBoO".indexOf(at(text, position + 1)) >= 0
        && at(text, position + 1) != '\0') {
      position += 2;
      while (position < end
          && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
        position++;
      }
      return position;
    }
    while (position < end && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '_')) {
      position++;
    }
    if (position < end && text.charAt(position) == '.') {
      position++;
      while (position < end && Character.isDigit(text.charAt(position))) {
        position++;
      }
    }
    if (position < end && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
      int exponent = position + 1;
      if (at(text, exponent) == '+' || at(text, exponent) == '-') {
        exponent++;
      }
      // The exponent is consumed only when a digit follows it. So in "2em" the scan stops after 2,
      // and css then reads "em" as a unit.
      if (Character.isDigit(at(text, exponent))) {
        position = exponent + 1;
        while (position < end && Character.isDigit(text.charAt(position))) {
          position++;
        }
      }
    }
    if (position < end && text.charAt(position) == 'n') {
      position++;
    }
    return position;
  }

  /** Scans a regular expression literal (starting with /) and its flags. */
  private static int regexp(String text, int index, int end) {
    // Returns -1 when a line break or the end is reached before the closing slash. Inside a [...]
    // class a '/' does not close the literal, so /[/]/g ends after its flag g.
    int position = index + 1;
    boolean inClass = false;
    while (position < end) {
      char character = text.charAt(position++);
      if (character == '\n' || character == '\r') {
        return -1;
      }
      if (character == '\\') {
        if (position < end) {
          position++;
        }
        continue;
      }
      if (character == '[') {
        inClass = true;
        continue;
      }
      if (character == ']') {
        inClass = false;
        continue;
      }
      if (character == '/' && !inClass) {
        while (position < end && Character.isLetter(text.charAt(position))) {
          position++;
        }
        return position;
      }
    }
    return -1;
  }

  /**
   * expectRegex records whether a '/' at this point opens a regular expression or is a division.
   * It starts true because a regex may appear at the beginning of code.
   */
  private static void javascript(String text, byte[] roles, int start, int end, boolean jsx) {
    boolean expectRegex = true;
    int index = start;
    while (index < end) {
      char character = text.charAt(index);
      char next = at(text, index + 1);
      if (white(character)) {
        index++;
      } else if (character == '/' && next == '/') {
        // A line comment stops before its newline, and at end if the newline lies beyond the range
        // being scanned.
        int newline = text.indexOf('\n', index + 2);
        int stop = newline < 0 || newline > end ? end : newline;
        set(roles, index, stop, COMMENT);
        index = stop;
      } else if (character == '/' && next == '*') {
        int stop = comment(text, index, end);
        documentation(text, roles, index, stop);
        index = stop;
      } else if (character == '\'' || character == '"') {
        int stop = quote(text, index, end, character);
        set(roles, index, stop, STRING);
        index = stop;
        expectRegex = false;
      } else if (character == '`') {
        // segment marks the start of the current literal piece of the template, which is colored
        // STRING when it ends.
        int position = index + 1;
        int segment = index;
        while (position < end) {
          char inner = text.charAt(position);
          if (inner == '\\') {
            // An escape skips two characters but never goes past end.
            position += Math.min(2, end - position);
            continue;
          }
          if (inner == '`') {
            set(roles, segment, position + 1, STRING);
            position++;
            break;
          }
          // In "${", the '$' stays in the string and the '{' gets a bracket role. The expression
          // inside is scanned recursively with jsx turned on.
          if (inner == '$' && at(text, position + 1) == '{') {
            set(roles, segment, position + 1, STRING);
            set(roles, position + 1, position + 2, BRACKET0);
            int expressionEnd = expressionEnd(text, position + 2, end);
            if (expressionEnd > position + 2) {
              javascript(text, roles, position + 2, expressionEnd, true);
            }
            // The closing brace is marked only when expressionEnd actually found one before end.
            if (expressionEnd < end) {
              set(roles, expressionEnd, expressionEnd + 1, BRACKET0);
            }
            position = Math.min(end, expressionEnd + 1);
            segment = position;
            continue;
          }
          position++;
        }
        // An unterminated template colors everything up to end as a string.
        if (segment < position) {
          set(roles, segment, position, STRING);
        }
        index = position;
        expectRegex = false;
      } else if (character == '/' && next != '=' && expectRegex) {
        int stop = regexp(text, index, end);
        if (stop > index) {
          set(roles, index, stop, REGEX);
          index = stop;
          expectRegex = false;
        } else {
          set(roles, index, index + 1, OPERATOR);
          index++;
          expectRegex = true;
        }
      } else if (jsx && character == '<' && (Character.isLetter(next)
          || (next == '/' && Character.isLetter(at(text, index + 2))))) {
        int stop = jsxTag(text, roles, index, end);
        if (stop > index) {
          index = stop;
          expectRegex = false;
        } else {
          set(roles, index, index + 1, OPERATOR);
          index++;
          expectRegex = true;
        }
      } else if (Character.isDigit(character)) {
        int stop = number(text, index, end);
        set(roles, index, stop, NUMBER);
        index = stop;
        expectRegex = false;
      } else if (identStart(character)) {
        int stop = index + 1;
        while (stop < end && identPart(text.charAt(stop))) {
          stop++;
        }
        String word = text.substring(index, stop);
        int following = nextSpace(text, stop, end);
        char afterWord = at(text, following);
        int kind;
        if (JS_KEYWORDS.contains(word)) {
          kind = KEYWORD;
        } else if (namedConstant(word)) {
          kind = CONSTANT;
        } else if (TYPE_NAMES.contains(word) || titleCaseType(word)) {
          kind = TYPE;
        } else if (afterWord == '(') {
          kind = FUNCTION;
        } else if (memberAccess(text, index)) {
          kind = MEMBER;
        } else if (declaredLocal(text, index)) {
          kind = LOCAL;
        } else {
          kind = TEXT;
        }
        set(roles, index, stop, kind);
        // After these words, or any word in REGEX_PREFIX, a '/' starts a regex. The literals below
        // and function names undo this.
        expectRegex = REGEX_PREFIX.contains(word)
            || word.equals("function") || word.equals("const") || word.equals("let")
            || word.equals("var") || word.equals("if") || word.equals("while");
        if (word.equals("true") || word.equals("false") || word.equals("null")
            || word.equals("undefined")) {
          expectRegex = false;
        }
        if (kind == FUNCTION) {
          expectRegex = false;
        }
        index = stop;
      } else if (character == '(' || character == '[' || character == '{') {
        set(roles, index, index + 1, BRACKET0);
        expectRegex = true;
        index++;
      } else if (character == ')' || character == ']' || character == '}') {
        set(roles, index, index + 1, BRACKET0);
        expectRegex = false;
        index++;
      } else if (character == '.' && next >= '0' && next <= '9') {
        int stop = number(text, index + 1, end);
        set(roles, index, stop, NUMBER);
        index = stop;
        expectRegex = false;
      } else if ("=:+-*%&|^!~?;,<>/".indexOf(character) >= 0) {
        set(roles, index, index + 1, OPERATOR);
        expectRegex = character != '.' && character != ';';
        index++;
      } else {
        // Other characters such as '#' or '.' keep the TEXT role. Only after a '.' is a '/'
        // treated as division.
        expectRegex = character != '.';
        index++;
      }
    }
  }

  /** Finds the matching } for a ${...} template interpolation starting after the {. */
  private static int expressionEnd(String text, int index, int end) {
    // Returns the index of the brace that closes the interpolation, or end if it is unbalanced.
    // For "{a:1} }" the depth goes 1, 2, 1, 0 and the method returns the last brace.
    int depth = 1;
    for (int position = index; position < end; position++) {
      char character = text.charAt(position);
      if (character == '\'' || character == '"' || character == '`') {
        // Quoted strings and block comments are skipped whole, so braces inside them do not change
        // the depth. The minus one offsets the loop's own increment.
        position = quote(text, position, end, character) - 1;
      } else if (character == '/' && at(text, position + 1) == '*') {
        position = comment(text, position, end) - 1;
      } else if (character == '{') {
        depth++;
      } else if (character == '}') {
        depth--;
        if (depth == 0) {
          return position;
        }
      }
    }
    return end;
  }

  /**
   * Returns start when '<' or "</" is not followed by an identifier, which tells the caller that
   * no tag was found. Tag names may contain '.' and ':', as in Foo.Bar or svg:rect.
   */
  private static int jsxTag(String text, byte[] roles, int start, int end) {
    int index = start;
    index++;
    if (at(text, index) == '/') {
      index++;
    }
    if (!identStart(at(text, index))) {
      return start;
    }
    int stop = index + 1;
    while (stop < end && (identPart(text.charAt(stop)) || text.charAt(stop) == '.' || text.charAt(stop) == ':')) {
      stop++;
    }
    set(roles, start, stop, TAG);
    index = stop;
    // Scans attributes until '>' or "/>" closes the tag. If neither appears, the tag runs to end.
    while (index < end) {
      char character = text.charAt(index);
      if (character == '>') {
        set(roles, index, index + 1, TAG);
        return index + 1;
      }
      if (character == '/' && at(text, index + 1) == '>') {
        set(roles, index, index + 2, TAG);
        return index + 2;
      }
      if (character == '\'' || character == '"') {
        int quoteEnd = quote(text, index, end, character);
        set(roles, index, quoteEnd, STRING);
        index = quoteEnd;
      } else if (character == '{') {
        int expressionEnd = expressionEnd(text, index + 1, end);
        if (expressionEnd > index + 1) {
          // An attribute value in braces is scanned as JSX-enabled script.
          javascript(text, roles, index + 1, expressionEnd, true);
        }
        // Continues just past the closing brace, or at end if the brace was never found.
        index = Math.min(end, expressionEnd + 1);
      } else if (identStart(character)) {
        int attributeEnd = index + 1;
        // Attribute names may contain '-' and ':', as in data-id or xlink:href.
        while (attributeEnd < end && (identPart(text.charAt(attributeEnd)) || text.charAt(attributeEnd) == '-' || text.charAt(attributeEnd) == ':')) {
          attributeEnd++;
        }
        set(roles, index, attributeEnd, ATTRIBUTE);
        index = attributeEnd;
      } else {
        index++;
      }
    }
    return end;
  }

  /**
   * depth counts open braces, and inValue is true from a ':' until the next ';' or brace. Together
   * they separate selectors, property names and values.
   */
  private static void css(String text, byte[] roles) {
    int end = text.length();
    int index = 0;
    int depth = 0;
    boolean inValue = false;
    while (index < end) {
      char character = text.charAt(index);
      char next = at(text, index + 1);
      if (character == '/' && next == '*') {
        int stop = comment(text, index, end);
        set(roles, index, stop, COMMENT);
        index = stop;
      } else if (character == '\'' || character == '"') {
        int stop = quote(text, index, end, character);
        set(roles, index, stop, STRING);
        index = stop;
      } else if (character == '{') {
        depth++;
        inValue = false;
        set(roles, index, index + 1, BRACKET0);
        index++;
      } else if (character == '}') {
        depth = Math.max(0, depth - 1);
        inValue = false;
        set(roles, index, index + 1, BRACKET0);
        index++;
      } else if (character == ';') {
        inValue = false;
        set(roles, index, index + 1, OPERATOR);
        index++;
      } else if (character == ':') {
        inValue = true;
        set(roles, index, index + 1, OPERATOR);
        index++;
      } else if (white(character)) {
        index++;
      } else if (depth == 0 || (!inValue && character == '@')) {
        int stop = index;
        while (stop < end && text.charAt(stop) != '{' && text.charAt(stop) != ';' && text.charAt(stop) != '\n') {
          stop++;
        }
        set(roles, index, stop, SELECTOR);
        index = stop;
      } else {
        if (!inValue) {
          // Looks ahead inside a block. If a ':' comes first, the text is a property, as in
          // "color: red". If a '{' comes first, it is a nested selector, as in ".child {".
          int stop = index;
          while (stop < end && text.charAt(stop) != ':' && text.charAt(stop) != '{' && text.charAt(stop) != ';' && text.charAt(stop) != '\n') {
            stop++;
          }
          if (stop < end && text.charAt(stop) == ':') {
            set(roles, index, stop, PROPERTY);
            index = stop;
            continue;
          }
          if (stop < end && text.charAt(stop) == '{') {
            set(roles, index, stop, SELECTOR);
            index = stop;
            continue;
          }
        }
        // Hex colors count as numbers only with 3, 4, 6 or 8 digits. "#fff" is colored NUMBER,
        // while "#abcde" falls through.
        if (character == '#' && Character.digit(next, 16) >= 0) {
          int hashEnd = index + 1;
          while (hashEnd < end && Character.digit(text.charAt(hashEnd), 16) >= 0) {
            hashEnd++;
          }
          int hashLength = hashEnd - index - 1;
          if (hashLength == 3 || hashLength == 4 || hashLength == 6 || hashLength == 8) {
            set(roles, index, hashEnd, NUMBER);
            index = hashEnd;
            continue;
          }
        }
        // Unit letters and '%' are included in the number, so "12px" and "50%" are each colored as
        // one NUMBER.
        if (Character.isDigit(character)) {
          int stop2 = number(text, index, end);
          while (stop2 < end && (Character.isLetter(text.charAt(stop2)) || text.charAt(stop2) == '%')) {
            stop2++;
          }
          set(roles, index, stop2, NUMBER);
          index = stop2;
        } else if (identStart(character) || character == '-') {
          int stop2 = index + 1;
          while (stop2 < end && (identPart(text.charAt(stop2)) || text.charAt(stop2) == '-')) {
            stop2++;
          }
          set(roles, index, stop2, VALUE);
          index = stop2;
        } else {
          // Parentheses and commas are marked as operators. Other characters keep the TEXT role.
          if ("(),".indexOf(character) >= 0) {
            set(roles, index, index + 1, OPERATOR);
          }
          index++;
        }
      }
    }
  }

  /**
   * Text between tags keeps TEXT. Each tag, including closing tags, goes through jsxTag, which
   * also colors its attributes.
   */
  private static void html(String text, byte[] roles) {
    int index = 0;
    while (index < text.length()) {
      if (text.startsWith("<!--", index)) {
        int close = text.indexOf("-->", index + 4);
        // An unterminated "<!--" colors the rest of the text as a comment.
        int stop = close < 0 ? text.length() : close + 3;
        set(roles, index, stop, COMMENT);
        index = stop;
      } else if (text.charAt(index) == '<') {
        int tagEnd = jsxTag(text, roles, index, text.length());
        if (tagEnd > index) {
          // The first twelve characters of the tag are lowercased to detect a script or style
          // opening tag in any letter case.
          String tag = text.substring(index, Math.min(tagEnd, index + 12)).toLowerCase(Locale.ROOT);
          String blockClose = tag.startsWith("<script") ? "</script" : tag.startsWith("<style") ? "</style" : null;
          if (blockClose != null) {
            // The search runs over a lowercased copy of the whole text, starting at the end of the
            // opening tag. A missing closing tag lets the block run to the end of the text.
            int close = text.toLowerCase(Locale.ROOT).indexOf(blockClose, tagEnd);
            if (close < 0) {
              close = text.length();
            }
            if (blockClose.equals("</script")) {
              javascript(text, roles, tagEnd, close, false);
            } else {
              // css takes no start or end position, so the style body is scanned as a separate
              // substring and its roles are copied into place.
              byte[] nested = new byte[close - tagEnd];
              css(text.substring(tagEnd, close), nested);
              System.arraycopy(nested, 0, roles, tagEnd, nested.length);
            }
            // Scanning resumes at the closing tag, which the next pass then colors as a tag.
            index = close;
          } else {
            index = tagEnd;
          }
        } else {
          index++;
        }
      } else {
        index++;
      }
    }
  }

  private static void json(String text, byte[] roles) {
    int index = 0;
    while (index < text.length()) {
      char character = text.charAt(index);
      if (character == '/' && at(text, index + 1) == '/') {
        int stop = text.indexOf('\n', index + 2);
        if (stop < 0) {
          stop = text.length();
        }
        set(roles, index, stop, COMMENT);
        index = stop;
      } else if (character == '/' && at(text, index + 1) == '*') {
        int stop = comment(text, index, text.length());
        set(roles, index, stop, COMMENT);
        index = stop;
      } else if (character == '"') {
        int stop = quote(text, index, text.length(), character);
        set(roles, index, stop, at(text, nextSpace(text, stop, text.length())) == ':' ? PROPERTY : STRING);
        index = stop;
      } else if (Character.isDigit(character) || character == '-' && Character.isDigit(at(text, index + 1))) {
        // For a negative number the scan starts after the '-', but the colored range starts at
        // index, so the sign is part of NUMBER.
        int stop = number(text, character == '-' ? index + 1 : index, text.length());
        set(roles, index, stop, NUMBER);
        index = stop;
      } else if (identStart(character)) {
        int stop = index + 1;
        while (stop < text.length() && identPart(text.charAt(stop))) {
          stop++;
        }
        set(roles, index, stop, KEYWORD);
        index = stop;
      } else {
        index++;
      }
    }
  }

  /**
   * Carries the results of one analysis, so color can both paint the roles and return the pairs.
   */
  private record Analysis(byte[] roles, BracketMatcher.Pairs pairs) {
  }
}
