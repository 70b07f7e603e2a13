/*
 * Paints 18×18 Swing icons for file-system paths. forPath picks a folder or file shape, a colour
 * and a short label from the lower-cased file name. paintIcon then draws a translucent rounded
 * fill, a solid outline in the same colour and the label centred on the shape. The fields are
 * final, so one instance can be painted repeatedly with the same result.
 */
package de.pelvera.knuddelslocal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.Icon;

final class FileIcon implements Icon {
    private final boolean folder;
    private final Color color;
    private final String initials;

    private FileIcon(boolean folder, Color color, String initials) { this.folder = folder; this.color = color; this.initials = initials; }

    static Icon forPath(Path path, boolean directory) {
        // Lower-casing with Locale.ROOT makes the suffix checks case-insensitive, so "App.JSX"
        // matches the JS rule.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // Directories named "wwwshared" or "shared" get purple, and all other directories get
        // blue. Folder icons never draw a label.
        if (directory) return new FileIcon(true, name.equals("wwwshared") || name.equals("shared") ? new Color(195, 151, 250) : new Color(125, 164, 219), "");
        // Rules are tried top to bottom and the first matching suffix wins. A name that matches
        // none falls through to a grey page with no label.
        if (name.endsWith(".js") || name.endsWith(".jsx")) return new FileIcon(false, new Color(245, 201, 103), "JS");
        if (name.endsWith(".ts") || name.endsWith(".tsx")) return new FileIcon(false, new Color(99, 177, 250), "TS");
        if (name.endsWith(".css") || name.endsWith(".scss")) return new FileIcon(false, new Color(105, 183, 243), "#");
        if (name.endsWith(".html") || name.endsWith(".htm")) return new FileIcon(false, new Color(239, 153, 113), "<");
        if (name.endsWith(".json") || name.endsWith(".config")) return new FileIcon(false, new Color(172, 205, 142), "{}");
        if (name.endsWith(".md") || name.endsWith(".txt")) return new FileIcon(false, new Color(171, 177, 201), "M");
        if (name.endsWith(".png") || name.endsWith(".svg") || name.endsWith(".jpg")) return new FileIcon(false, new Color(196, 139, 243), "◈");
        return new FileIcon(false, new Color(151, 164, 189), "");
    }

    @Override public int getIconWidth() { return 18; }
    @Override public int getIconHeight() { return 18; }
    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Drawing happens on a copy of the Graphics, so translate, stroke and hints never leak to
        // the caller, and the finally block always disposes it.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (folder) {
                // Alpha 45 gives the folder body a faint tint, and the opaque outline follows.
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 45));
                g.fillRoundRect(1, 5, 16, 11, 3, 3);
                g.setColor(color); g.setStroke(new BasicStroke(1.4f));
                g.drawRoundRect(1, 5, 16, 11, 3, 3); g.drawLine(2, 4, 7, 4);
            } else {
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 35));
                g.fillRoundRect(2, 1, 13, 16, 3, 3);
                g.setColor(color); g.setStroke(new BasicStroke(1.2f));
                g.drawRoundRect(2, 1, 13, 16, 3, 3);
                if (!initials.isBlank()) {
                    // Two-character labels use 8pt and single characters use 11pt, so both fit the
                    // 13px-wide page.
                    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, initials.length() > 1 ? 8 : 11));
                    // The label is centred on x=9. For example, a 10px-wide string starts at x=4,
                    // with its baseline at y=11.
                    FontMetrics m = g.getFontMetrics(); g.drawString(initials, 9 - m.stringWidth(initials) / 2, 11);
                }
            }
        } finally { g.dispose(); }
    }
}
