/*
 * Finds CSS color values (hex, rgb/rgba, hsl/hsla) in stylesheet text, converts them to
 * java.awt.Color, and writes an edited Color back in the notation of the original token. find runs
 * the regex over the whole text and skips matches that start inside comments or strings, using the
 * mask from hidden. It also skips hex matches with no colon earlier on their line and keeps only
 * the values that parse accepts. Each Token keeps its character range and source text, so format
 * can choose the output style and a caller can replace exactly that range.
 */
package de.pelvera.knuddelslocal;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CssColorParser {
    /**
     * The lookarounds reject matches joined to word characters or hyphens. Function bodies may not
     * contain parentheses, so nested calls such as rgb(var(--x)) are not matched. A 7-digit hex
     * value passes this regex, but parse returns null for it.
     */
    private static final Pattern VALUE = Pattern.compile(
            "(?i)(?<![\\w-])(?:#[0-9a-f]{3,4}(?:[0-9a-f]{3,4})?|rgba?\\s*\\([^()]*\\)|hsla?\\s*\\([^()]*\\))(?![\\w-])");
    /**
     * from and to are the Matcher start (inclusive) and end (exclusive); source is the matched
     * text.
     */
    record Token(int from, int to, Color color, String source) {}
    private CssColorParser() {}
    static List<Token> find(String css) {
        List<Token> result = new ArrayList<>();
        Matcher m = VALUE.matcher(css);
        boolean[] hidden = hidden(css);
        while (m.find()) {
            // Only the first character of a match is checked against the mask.
            if (hidden[m.start()]) continue;
            // For a match at index 0, lastIndexOf is called with -1 and returns -1, so lineStart
            // becomes 0.
            int lineStart = css.lastIndexOf('\n', m.start()-1) + 1;
            int lineEnd = css.indexOf('\n', m.end());
            if (lineEnd < 0) lineEnd = css.length();
            // hex values only count after a property colon on the same line (not selectors like #id)
            if (m.group().startsWith("#")
                    && css.substring(lineStart, m.start()).indexOf(':') < 0) continue;
            Color color = parse(m.group());
            if (color != null) result.add(new Token(m.start(), m.end(), color, m.group()));
        }
        return List.copyOf(result);
    }
    // marks every position inside a block comment or a quoted string
    private static boolean[] hidden(String css) {
        boolean[] out = new boolean[css.length()+1];
        boolean block = false; char quote = 0;
        for (int i = 0; i < css.length(); i++) {
            char c = css.charAt(i), n = i+1<css.length()?css.charAt(i+1):0;
            if (block) { out[i]=true; if(c=='*'&&n=='/'){out[++i]=true;block=false;} }
            else if (quote!=0) { out[i]=true; if(c=='\\'&&i+1<css.length())out[++i]=true; else if(c==quote)quote=0; }
            else if (c=='/'&&n=='*') { out[i++]=true;out[i]=true;block=true; }
            else if (c=='\''||c=='"') { out[i]=true;quote=c; }
        }
        return out;
    }
    static Color parse(String raw) {
        try {
            String v = raw.trim().toLowerCase(Locale.ROOT);
            if (v.startsWith("#")) {
                v = v.substring(1);
                // Expands short forms by doubling each digit: abc becomes aabbcc and abcd becomes
                // aabbccdd.
                if (v.length() == 3 || v.length() == 4) {
                    StringBuilder b = new StringBuilder();
                    for (char c : v.toCharArray()) b.append(c).append(c);
                    v = b.toString();
                }
                if (v.length() != 6 && v.length() != 8) return null;
                // A long is used because eight hex digits overflow an int. Invalid digits throw,
                // and the catch turns that into null.
                long n = Long.parseLong(v, 16);
                // Six digits give an opaque color. Eight digits are read as RRGGBBAA, so ff000080
                // gives red with alpha 128.
                return v.length() == 6
                        ? new Color((int)n)
                        : new Color((int)((n>>24)&255), (int)((n>>16)&255), (int)((n>>8)&255), (int)(n&255));
            }
            int open = v.indexOf('('), close = v.lastIndexOf(')');
            if (open < 0 || close <= open) return null;
            String name = v.substring(0, open).trim();
            // The slash becomes a space, so rgb(255 0 0 / 50%) splits into four parts. The -1
            // limit keeps empty pieces, so rgb(1,2,) yields an empty part whose parse throws,
            // giving null.
            String[] p = v.substring(open+1, close).trim().replace("/", " ").split("[,\\s]+", -1);
            if (p.length < 3) return null;
            // A fourth part sets alpha, and any parts after the fourth are ignored.
            int a = p.length >= 4 ? alpha(p[3]) : 255;
            if (name.equals("rgb") || name.equals("rgba"))
                return new Color(channel(p[0]), channel(p[1]), channel(p[2]), a);
            if (name.equals("hsl") || name.equals("hsla")) {
                // Strips deg and wraps the hue into 0 to 360, so -30 becomes 330; other units fail
                // to parse and give null.
                float h = (Float.parseFloat(p[0].replace("deg", "")) % 360f + 360f) % 360f;
                float s = percent(p[1]), l = percent(p[2]);
                // Uses the standard chroma conversion. For hsl(120, 100%, 50%): c=1, x=0, m=0, and
                // the 120–180 sector gives {0,1,0}, which is 0,255,0.
                float c = (1 - Math.abs(2*l-1)) * s;
                float x = c * (1 - Math.abs((h/60f)%2f-1));
                float m = l - c/2f;
                float[] rgb = h < 60 ? new float[]{c,x,0} : h < 120 ? new float[]{x,c,0}
                        : h < 180 ? new float[]{0,c,x} : h < 240 ? new float[]{0,x,c}
                        : h < 300 ? new float[]{x,0,c} : new float[]{c,0,x};
                return new Color(clamp(Math.round((rgb[0]+m)*255)), clamp(Math.round((rgb[1]+m)*255)),
                        clamp(Math.round((rgb[2]+m)*255)), a);
            }
            return null;
        } catch (RuntimeException ignore) { return null; }
    }
    private static float percent(String s) { return Math.max(0, Math.min(1, Float.parseFloat(s.replace("%",""))/100f)); }
    private static int channel(String s) { return clamp(Math.round(s.endsWith("%") ? 255*percent(s) : Float.parseFloat(s))); }
    /**
     * A plain alpha number is a fraction, so 0.5 gives round(127.5)=128; percentages and channels
     * are clamped to 0..255.
     */
    private static int alpha(String s) { return clamp(Math.round(s.endsWith("%") ? 255*percent(s) : 255*Float.parseFloat(s))); }
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    static String format(Token token, Color color) {
        String source = token.source().toLowerCase(Locale.ROOT).trim();
        int r = color.getRed(), g = color.getGreen(), b = color.getBlue(), a = color.getAlpha();
        // A source written as rgba stays rgba even when fully opaque, while rgb( switches to rgba
        // only when alpha is below 255.
        if (source.startsWith("rgba") || source.startsWith("rgb")) {
            boolean useAlpha = !(a == 255 && source.startsWith("rgb("));
            // Alpha is printed with three decimals and trailing zeros removed: 128 gives 0.502,
            // and 255 gives 1.
            String alpha = String.format(Locale.ROOT, "%.3f", a / 255.0)
                    .replaceAll("0+$", "").replaceAll("\\.$", "");
            return (useAlpha ? "rgba(" : "rgb(") + r + ", " + g + ", " + b
                    + (useAlpha ? ", " + alpha : "") + ")";
        }
        if (source.startsWith("hsl")) {
            // Only the hue comes from HSB. Lightness and saturation are computed in HSL terms, so
            // 255,0,0 gives l=0.5, s=1, which is hsl(0, 100%, 50%).
            float[] hsb = Color.RGBtoHSB(r, g, b, null);
            float l = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 510f;
            float s = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
            s = s == 0 ? 0 : s / (255f * (1 - Math.abs(2*l - 1)));
            // An hsla source always keeps alpha, and here alpha keeps all three decimals.
            boolean useAlpha = source.startsWith("hsla") || a != 255;
            return (useAlpha ? "hsla(" : "hsl(") + Math.round(hsb[0] * 360) + ", "
                    + Math.round(s*100) + "%, " + Math.round(l*100) + "%"
                    + (useAlpha ? ", " + String.format(Locale.ROOT, "%.3f", a / 255.0) + ")" : ")");
        }
        // The source length includes the # sign: 5 means #rgba and 9 means #rrggbbaa, and both
        // keep eight digits. Three-digit sources come back as six digits.
        boolean sixDigit = a == 255 && source.length() != 5 && source.length() != 9;
        return sixDigit ? String.format("#%02x%02x%02x", r, g, b)
                : String.format("#%02x%02x%02x%02x", r, g, b, a);
    }
}
