/*
 * Holds the application's dark palette and the helpers that apply it to Swing. configure()
 * installs the cross-platform look and feel and overwrites UIManager defaults with these colours
 * and fonts, so it has to run before components are built for those defaults to reach them.
 * Per-component helpers then swap in custom UI delegates (combo arrow, slim scroll bars, flat
 * tabs, flat split divider) or return custom-painted panels, buttons, badges and icons. Most
 * painted classes turn themselves non-opaque, fill their own rounded shape on a copied Graphics2D,
 * dispose the copy, and then let the superclass draw text or children on top.
 */
package de.pelvera.knuddelslocal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

final class Theme {
    /**
     * Shared palette read by the painters below; CANVAS is the darkest backdrop, and PANEL, RAISED
     * and HOVER step lighter for surfaces, raised controls and hover states.
     */
    static final Color CANVAS = rgb(13, 15, 23);
    static final Color PANEL = rgb(22, 24, 35);
    static final Color RAISED = rgb(32, 35, 49);
    static final Color HOVER = rgb(42, 44, 62);
    static final Color SIDEBAR = rgb(17, 19, 29);
    static final Color ACCENT = rgb(155, 116, 255);
    /**
     * Lighter variant of ACCENT, used for rollover on primary buttons, for active sidebar glyphs
     * and for icons on plain action buttons.
     */
    static final Color ACCENT_HOVER = rgb(175, 144, 255);
    static final Color TEXT = rgb(238, 238, 248);
    static final Color MUTED = rgb(144, 151, 173);
    static final Color BORDER = rgb(30, 33, 45);
    static final Color SUBTLE = rgb(27, 30, 41);
    static final Color SUCCESS = rgb(82, 202, 162);
    static final Color EDITOR = rgb(18, 20, 30);

    /**
     * Only static members and nested types; the class is never instantiated.
     */
    private Theme() {}

    /**
     * Walks the preferred names in order and, for each, scans every installed family
     * case-insensitively, so the first preferred name that is installed wins even if a later one
     * is also present. The installed spelling of the family is used. If none match it falls back
     * to the logical MONOSPACED font. The font list is queried again on every call.
     */
    static Font mono(int size) {
        String[] preferred = {"JetBrains Mono", "Cascadia Code", "Consolas", "DejaVu Sans Mono", "Monospaced"};
        String[] availableFontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String name : preferred) {
            for (String family : availableFontFamilyNames) {
                if (family.equalsIgnoreCase(name)) return new Font(family, Font.PLAIN, size);
            }
        }
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }

    /**
     * Swaps in StyledComboUI, which draws a chevron arrow and leaves the current-value background
     * unpainted, then applies the raised colour, a 12pt plain font and padding. The popup shows at
     * most 13 rows before it scrolls.
     */
    static void combo(JComboBox<?> box) {
        box.setUI(new StyledComboUI());
        box.setBackground(RAISED);
        box.setForeground(TEXT);
        box.setFont(font(12, Font.PLAIN));
        box.setFocusable(true);
        box.setBorder(new EmptyBorder(3, 7, 3, 5));
        box.setMaximumRowCount(13);
    }

    /**
     * Depth-first walk over the whole component tree. Because a JScrollPane is itself a Container,
     * the recursion also descends into it, so scroll panes nested at any depth are restyled.
     * Vertical steps become 23px and horizontal 20px; run after scroll(), this overrides the 20px
     * vertical step that scroll() sets.
     */
    static void scrollbars(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JScrollPane pane) {
                pane.getVerticalScrollBar().setUI(new SlimScrollBar());
                pane.getHorizontalScrollBar().setUI(new SlimScrollBar());
                pane.getVerticalScrollBar().setUnitIncrement(23);
                pane.getHorizontalScrollBar().setUnitIncrement(20);
            }
            if (component instanceof Container child) scrollbars(child);
        }
    }

    /**
     * Builds an opaque colour; java.awt.Color throws IllegalArgumentException for any component
     * outside 0 to 255.
     */
    static Color rgb(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    /**
     * Uses Segoe UI when os.name starts with "Windows", otherwise the logical Dialog font; a
     * missing property yields "", which fails the test and picks Dialog. The float size is rounded
     * to the nearest int, so 12.5 becomes 13.
     */
    static Font font(float size, int style) {
        return new Font(System.getProperty("os.name", "").startsWith("Windows") ? "Segoe UI" : Font.DIALOG, style, Math.round(size));
    }

    /**
     * Switches to the cross-platform look and feel; any failure is swallowed and the current look
     * and feel stays, but the defaults below are still written.
     */
    static void configure() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        // Entries written here apply to components whose UI is installed afterwards; components
        // that already exist keep their old values until their UI is updated.
        UIDefaults defaults = UIManager.getDefaults();
        // Body text and inputs use 13pt; buttons, check boxes and menus use 12pt, buttons in bold.
        defaults.put("defaultFont", font(13, Font.PLAIN));
        defaults.put("Label.font", font(13, Font.PLAIN));
        defaults.put("Button.font", font(12, Font.BOLD));
        defaults.put("Tree.font", font(13, Font.PLAIN));
        defaults.put("TextArea.font", font(13, Font.PLAIN));
        defaults.put("TextField.font", font(13, Font.PLAIN));
        defaults.put("ComboBox.font", font(13, Font.PLAIN));
        defaults.put("CheckBox.font", font(12, Font.PLAIN));
        defaults.put("Menu.font", font(12, Font.PLAIN));
        defaults.put("MenuItem.font", font(12, Font.PLAIN));
        // Generic panels and controls sit on PANEL, while viewports use the darker CANVAS behind
        // scrolled content.
        defaults.put("Panel.background", PANEL);
        defaults.put("control", PANEL);
        defaults.put("Viewport.background", CANVAS);
        defaults.put("ScrollPane.background", PANEL);
        defaults.put("Button.background", RAISED);
        defaults.put("Button.foreground", TEXT);
        defaults.put("Label.foreground", TEXT);
        // Text inputs share the EDITOR colour with an ACCENT caret and a violet selection.
        defaults.put("TextField.background", EDITOR);
        defaults.put("TextField.foreground", TEXT);
        defaults.put("TextField.caretForeground", ACCENT);
        defaults.put("TextField.selectionBackground", rgb(69, 53, 105));
        defaults.put("TextArea.background", EDITOR);
        defaults.put("TextArea.foreground", TEXT);
        defaults.put("TextArea.caretForeground", ACCENT);
        defaults.put("TextPane.background", EDITOR);
        defaults.put("TextPane.foreground", TEXT);
        defaults.put("ComboBox.background", RAISED);
        defaults.put("ComboBox.foreground", TEXT);
        // Lists and trees get slightly different selection tints from text fields, tables and
        // combo boxes.
        defaults.put("List.background", CANVAS);
        defaults.put("List.foreground", TEXT);
        defaults.put("List.selectionBackground", rgb(54, 43, 82));
        defaults.put("Tree.background", SIDEBAR);
        defaults.put("Tree.foreground", TEXT);
        defaults.put("Tree.selectionBackground", rgb(54, 43, 82));
        defaults.put("MenuBar.background", PANEL);
        defaults.put("MenuBar.foreground", TEXT);
        defaults.put("Menu.background", PANEL);
        defaults.put("Menu.foreground", TEXT);
        defaults.put("MenuItem.background", PANEL);
        defaults.put("MenuItem.foreground", TEXT);
        defaults.put("PopupMenu.background", PANEL);
        defaults.put("TabbedPane.background", PANEL);
        defaults.put("TabbedPane.foreground", TEXT);
        defaults.put("TabbedPane.selected", RAISED);
        defaults.put("CheckBox.background", PANEL);
        defaults.put("CheckBox.foreground", TEXT);
        defaults.put("OptionPane.background", PANEL);
        defaults.put("OptionPane.messageForeground", TEXT);
        defaults.put("SplitPane.background", CANVAS);
        defaults.put("SplitPaneDivider.draggingColor", ACCENT);
        // Empty borders and zero insets remove the default frames around split panes, scroll
        // panes, viewports and tab content.
        defaults.put("SplitPane.border", BorderFactory.createEmptyBorder());
        defaults.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        defaults.put("Viewport.border", BorderFactory.createEmptyBorder());
        defaults.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
        defaults.put("TabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
        defaults.put("ScrollBar.width", 9);
        defaults.put("ScrollBar.background", PANEL);
        // Thumb and its dark shadow use the same colour so no separate edge line shows on the
        // thumb.
        defaults.put("ScrollBar.thumb", rgb(77, 70, 98));
        defaults.put("ScrollBar.track", PANEL);
        defaults.put("ScrollBar.thumbDarkShadow", rgb(77, 70, 98));
        defaults.put("Table.background", PANEL);
        defaults.put("Table.foreground", TEXT);
        defaults.put("Table.selectionBackground", rgb(56, 43, 84));
        defaults.put("Table.gridColor", BORDER);
        defaults.put("ToolTip.background", RAISED);
        defaults.put("ToolTip.foreground", TEXT);
        // Tooltips and text fields share a rounded 1px BORDER line around inner padding; text
        // fields get 8px vertical padding against 7px for tooltips.
        defaults.put("ToolTip.border", new CompoundBorder(new LineBorder(BORDER, 1, true), new EmptyBorder(7, 10, 7, 10)));
        defaults.put("TextField.border", new CompoundBorder(new LineBorder(BORDER, 1, true), new EmptyBorder(8, 10, 8, 10)));
        defaults.put("ComboBox.selectionBackground", new Color(60, 46, 92));
        defaults.put("ComboBox.selectionForeground", TEXT);
        defaults.put("OptionPane.background", PANEL);
        defaults.put("OptionPane.messageForeground", TEXT);
        // Replaces the width of 9 written earlier for the same key; the later put wins, so scroll
        // bars created afterwards read 11.
        defaults.put("ScrollBar.width", 11);
    }

    /**
     * Installs the flat TabUI, then drops the border and turns the pane non-opaque so whatever
     * lies behind it shows around the tabs.
     */
    static void tabs(JTabbedPane pane) {
        pane.setUI(new TabUI());
        pane.setBackground(PANEL);
        pane.setForeground(TEXT);
        pane.setFont(font(12, Font.BOLD));
        pane.setBorder(null);
        pane.setOpaque(false);
    }

    /**
     * Wraps the component with a borderless pane, a non-opaque viewport and slim bars. Only the
     * vertical step is set, to 20px; the horizontal bar keeps its default increment.
     */
    static JScrollPane scroll(Component component) {
        JScrollPane pane = new JScrollPane(component);
        pane.setBorder(null);
        pane.getViewport().setOpaque(false);
        pane.getVerticalScrollBar().setUI(new SlimScrollBar());
        pane.getHorizontalScrollBar().setUI(new SlimScrollBar());
        pane.getVerticalScrollBar().setUnitIncrement(20);
        return pane;
    }

    /**
     * Picks a primary or plain ActionButton and adds a 15px ToolGlyph: white on the primary
     * gradient, ACCENT_HOVER otherwise. The icon sits left of the text with a 9px gap, and the
     * tooltip repeats the label. An unknown iconType draws the fallback circle.
     */
    static JButton iconAction(String text, String iconType, boolean primary) {
        JButton button = primary ? primaryButton(text) : button(text);
        button.setIcon(new ToolGlyph(iconType, 15, primary ? Color.WHITE : ACCENT_HOVER));
        button.setIconTextGap(9);
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.setToolTipText(text);
        return button;
    }

    static JButton button(String text) {
        return new ActionButton(text, false);
    }

    static JButton primaryButton(String text) {
        return new ActionButton(text, true);
    }

    /**
     * Returns a RoundedPanel filled with the given colour and outlined in SUBTLE.
     */
    static JComponent roundedCard(LayoutManager manager, Color color, int radius) {
        return new RoundedPanel(manager, color, radius);
    }

    static JPanel toolbarGroup() {
        // Fill alpha is 230 of 255, so the strip is slightly translucent over what lies behind it;
        // children flow left with 8px horizontal gaps and no vertical gap.
        FlatPanel panel = new FlatPanel(new FlowLayout(FlowLayout.LEFT, 8, 0), new Color(24, 27, 40, 230), 16);
        panel.setBorder(new EmptyBorder(8, 10, 8, 10));
        return panel;
    }

    /**
     * Accent badges get a violet gradient pill with white text; plain badges get a dark pill with
     * TEXT foreground.
     */
    static JLabel badge(String text, boolean accent) {
        return new BadgeLabel(text, accent);
    }

    static JPanel centerChip() {
        // A GridBagLayout with default constraints centres a single child, which makes this a
        // centred translucent chip (alpha 225, radius 18).
        FlatPanel panel = new FlatPanel(new GridBagLayout(), new Color(18, 20, 32, 225), 18);
        panel.setBorder(new EmptyBorder(8, 18, 8, 18));
        return panel;
    }

    /**
     * A 5px divider with continuous layout, so the panes reflow while the divider is dragged
     * rather than after release.
     */
    static void split(JSplitPane pane) {
        pane.setDividerSize(5);
        pane.setContinuousLayout(true);
        pane.setBackground(CANVAS);
        pane.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                // Flat divider: canvas background with a single 1px centre line
                BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
                    @Override
                    public void paint(Graphics graphics) {
                        // Skips super.paint, so no grip or one-touch buttons are drawn. The line
                        // sits at half the thickness; on a 5px horizontal-split divider it is the
                        // column at x = 2.
                        graphics.setColor(CANVAS);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        graphics.setColor(SUBTLE);
                        if (orientation == JSplitPane.HORIZONTAL_SPLIT) graphics.fillRect(getWidth() / 2, 0, 1, getHeight());
                        else graphics.fillRect(0, getHeight() / 2, getWidth(), 1);
                    }
                };
                // Clears the divider border so only the painted canvas and line remain.
                divider.setBorder(BorderFactory.createEmptyBorder());
                return divider;
            }
        });
        pane.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Combo delegate with a drawn chevron arrow and no painted current-value background.
     */
    private static final class StyledComboUI extends BasicComboBoxUI {
        @Override protected JButton createArrowButton() {
            JButton button = new JButton() {
                // Draws a downward V centred in the button. In a 28×28 button cx = cy = 14, so the
                // strokes run from (10,12) to (14,16) to (18,12), 8px wide and 4px tall.
                @Override protected void paintComponent(Graphics graphics) {
                    Graphics2D g2 = (Graphics2D) graphics.create();
                    try {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(MUTED);
                        g2.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        int cx = getWidth() / 2;
                        int cy = getHeight() / 2;
                        g2.drawLine(cx - 4, cy - 2, cx, cy + 2);
                        g2.drawLine(cx, cy + 2, cx + 4, cy - 2);
                    } finally { g2.dispose(); }
                }
            };
            // No opaque fill, content area or border, so only the chevron is visible over the
            // combo background.
            button.setOpaque(false);
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setPreferredSize(new Dimension(28, 28));
            return button;
        }
        /**
         * Left empty so the current-value cell draws no background of its own and the combo's
         * RAISED colour shows through.
         */
        @Override public void paintCurrentValueBackground(Graphics graphics, Rectangle rectangle, boolean hasFocus) {}
    }

    /**
     * Icon drawn on a 20-unit grid scaled to size; size 15 gives a factor of 0.75, so grid
     * coordinate 18 lands at 13.5px and the 1.8 stroke becomes about 1.35px.
     */
    static final class ToolGlyph implements Icon {
        private final String type;
        private final int size;
        private final Color color;

        ToolGlyph(String type, int size, Color color) {
            this.type = type; this.size = size; this.color = color;
        }
        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                // Translating before scaling keeps x and y in device pixels while the shape
                // coordinates below stay in grid units.
                g2.translate(x, y);
                g2.scale(size / 20.0, size / 20.0);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // An unknown type draws a plain circle; a null type makes the string switch throw
                // NullPointerException.
                switch (type) {
                    case "projects" -> { g2.drawRoundRect(1, 6, 18, 12, 2, 2); g2.drawLine(2, 4, 8, 4); g2.drawLine(2, 4, 2, 7); }
                    case "server" -> { g2.drawRoundRect(2, 2, 16, 7, 2, 2); g2.drawRoundRect(2, 11, 16, 7, 2, 2); g2.fillOval(5, 5, 2, 2); g2.fillOval(5, 14, 2, 2); g2.drawLine(10, 6, 15, 6); g2.drawLine(10, 15, 15, 15); }
                    case "chat" -> { g2.drawRoundRect(2, 2, 16, 13, 3, 3); g2.drawLine(5, 15, 4, 19); g2.drawLine(4, 19, 10, 15); g2.drawLine(6, 7, 14, 7); g2.drawLine(6, 11, 12, 11); }
                    case "preview" -> { g2.drawRoundRect(1, 2, 18, 13, 3, 3); g2.drawLine(10, 15, 10, 19); g2.drawLine(5, 19, 15, 19); }
                    case "save" -> { g2.drawRoundRect(2, 2, 16, 16, 2, 2); g2.drawRect(5, 3, 10, 6); g2.drawRoundRect(5, 12, 10, 6, 1, 1); }
                    case "plus" -> { g2.drawRoundRect(2, 2, 16, 16, 3, 3); g2.drawLine(10, 6, 10, 14); g2.drawLine(6, 10, 14, 10); }
                    case "refresh" -> { g2.drawArc(2, 2, 16, 16, 35, 290); g2.drawLine(15, 2, 18, 7); g2.drawLine(18, 7, 12, 7); }
                    default -> { g2.drawOval(2, 2, 16, 16); }
                }
            } finally { g2.dispose(); }
        }
    }

    /**
     * Panel that paints its own rounded fill and SUBTLE outline. Being non-opaque, the JPanel
     * super call does not fill the rectangle, so the corners stay transparent and children paint
     * over the shape.
     */
    static class RoundedPanel extends JPanel {
        private final int radius;
        private final Color fill;
        RoundedPanel(LayoutManager manager, Color fill, int radius) {
            super(manager); this.fill = fill; this.radius = radius; setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(fill);
                // Width and height minus one keep the right and bottom edges of the outline inside
                // the component bounds.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
                g2.setColor(SUBTLE);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            } finally { g2.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * Like RoundedPanel but without an outline; translucent fills blend with what is behind
     * because the panel is non-opaque.
     */
    static class FlatPanel extends JPanel {
        private final int radius;
        private final Color fill;
        FlatPanel(LayoutManager manager, Color fill, int radius) {
            super(manager); this.fill = fill; this.radius = radius; setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(fill);
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            } finally { g2.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * Fills a diagonal gradient from start at the top-left to end at the bottom-right, edged by a
     * faint lavender line at alpha 40.
     */
    static class GradientPanel extends JPanel {
        private final Color start; private final Color end; private final int radius;
        GradientPanel(LayoutManager manager, Color start, Color end, int radius) {
            super(manager); this.start = start; this.end = end; this.radius = radius; setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(0, 0, start, getWidth(), getHeight(), end));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
                g2.setColor(new Color(190, 154, 255, 40));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            } finally { g2.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * Turning off content fill and border painting leaves the look and feel to draw only text and
     * icon; the rounded body is painted here first. The mouse listener repaints on enter and exit
     * so the rollover colour is redrawn.
     */
    private static class ActionButton extends JButton {
        private final boolean primary;
        ActionButton(String text, boolean primary) {
            super(text); this.primary = primary;
            setOpaque(false); setContentAreaFilled(false); setBorderPainted(false);
            setForeground(primary ? rgb(255,255,255) : TEXT);
            setFont(font(12, Font.BOLD)); setFocusPainted(false); setRolloverEnabled(true);
            setBorder(new EmptyBorder(10, 15, 10, 15));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent event) { repaint(); }
                @Override public void mouseExited(MouseEvent event) { repaint(); }
            });
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Pressed takes precedence over rollover, which takes precedence over the resting
                // colour; a hovered, unpressed primary button picks ACCENT_HOVER, and a plain one
                // at rest picks RAISED.
                Color color = primary
                        ? (getModel().isPressed() ? rgb(110, 77, 190) : (getModel().isRollover() ? ACCENT_HOVER : ACCENT))
                        : (getModel().isPressed() ? rgb(63, 52, 90) : (getModel().isRollover() ? HOVER : RAISED));
                // Primary buttons blend from the chosen colour at the top-left to a fixed deeper
                // violet at the bottom-right; plain buttons use the flat colour.
                if (primary) g2.setPaint(new GradientPaint(0, 0, color, getWidth(), getHeight(), rgb(117, 87, 212)));
                else g2.setColor(color);
                // The body is inset by 1px at the top and left so the focus ring and outline drawn
                // with the same rectangle are not clipped.
                g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 12, 12);
                // Because setFocusPainted(false) suppresses the look-and-feel focus mark, this
                // translucent lavender ring is the only focus cue.
                if (hasFocus()) {
                    g2.setColor(new Color(191, 163, 255, 170));
                    g2.setStroke(new BasicStroke(1.3f));
                    g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 12, 12);
                }
                // Only plain buttons get the SUBTLE outline; its arc of 11 sits just inside the 12
                // used for the fill.
                if (!primary) {
                    g2.setColor(SUBTLE);
                    g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 11, 11);
                }
            } finally { g2.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * Fixed 46×46 glyph button; select sets the active flag and repaints, and the shown code does
     * not change that flag on click.
     */
    static class IconButton extends JButton {
        final String icon;
        boolean active;
        IconButton(String icon, String tooltip) {
            this.icon = icon; setToolTipText(tooltip);
            setPreferredSize(new Dimension(46, 46)); setMinimumSize(new Dimension(46, 46)); setMaximumSize(new Dimension(46, 46));
            setFocusPainted(false); setContentAreaFilled(false); setBorderPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); setOpaque(false);
        }
        void select(boolean active) { this.active = active; repaint(); }
        /**
         * Never calls super.paintComponent, so no look-and-feel text or icon appears; only the
         * glyph named by icon is drawn.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A hover or active background pill is inset 4px on every side; when both hold,
                // the active tint wins.
                if (active || getModel().isRollover()) {
                    g2.setColor(active ? rgb(47, 37, 74) : HOVER);
                    g2.fillRoundRect(4, 4, getWidth() - 8, getHeight() - 8, 13, 13);
                }
                if (active) {
                    g2.setColor(ACCENT);
                    // The active marker is a 3px ACCENT bar on the left edge, 11px from the top
                    // and bottom; at the 46px height it runs from y = 11 to y = 35.
                    g2.fillRoundRect(0, 11, 3, getHeight() - 22, 3, 3);
                }
                // Centres the 22-unit glyph grid; for 46px the offset is (46 − 22) / 2 = 12 on
                // both axes. Glyphs are not scaled.
                g2.translate((getWidth() - 22) / 2, (getHeight() - 22) / 2);
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(active ? ACCENT_HOVER : MUTED);
                // An unknown name draws a circle with ticks above and below; a null icon makes the
                // switch throw NullPointerException.
                switch (icon) {
                    case "projects" -> { g2.drawRoundRect(1, 6, 20, 13, 3, 3); g2.drawLine(2, 5, 8, 5); g2.drawLine(4, 3, 9, 3); }
                    case "search" -> { g2.drawOval(2, 1, 13, 13); g2.drawLine(13, 13, 21, 21); }
                    case "code" -> { g2.drawLine(8, 5, 3, 11); g2.drawLine(3, 11, 8, 17); g2.drawLine(14, 5, 19, 11); g2.drawLine(19, 11, 14, 17); g2.drawLine(13, 2, 10, 20); }
                    case "bot" -> { g2.drawRoundRect(2, 6, 18, 14, 5, 5); g2.fillOval(7, 11, 2, 2); g2.fillOval(14, 11, 2, 2); g2.drawLine(11, 2, 11, 6); g2.fillOval(10, 0, 3, 3); }
                    case "ftp" -> { g2.drawLine(3, 7, 19, 7); g2.drawLine(3, 14, 19, 14); g2.drawLine(3, 7, 6, 4); g2.drawLine(3, 7, 6, 10); g2.drawLine(19, 14, 16, 11); g2.drawLine(19, 14, 16, 17); }
                    case "logs" -> { g2.drawRoundRect(2, 2, 18, 18, 3, 3); g2.drawLine(6, 7, 16, 7); g2.drawLine(6, 11, 16, 11); g2.drawLine(6, 15, 12, 15); }
                    case "data" -> { g2.drawOval(3, 2, 16, 7); g2.drawArc(3, 7, 16, 8, 180, 180); g2.drawArc(3, 12, 16, 8, 180, 180); g2.drawLine(3, 5, 3, 16); g2.drawLine(19, 5, 19, 16); }
                    case "chat" -> { g2.drawRoundRect(2, 2, 18, 15, 5, 5); g2.drawLine(7, 17, 4, 21); g2.drawLine(4, 21, 12, 17); g2.drawLine(6, 8, 16, 8); g2.drawLine(6, 12, 13, 12); }
                    case "preview" -> { g2.drawRoundRect(1, 2, 20, 15, 3, 3); g2.drawLine(10, 17, 10, 21); g2.drawLine(5, 21, 16, 21); g2.drawLine(1, 7, 21, 7); }
                    case "about" -> { g2.drawOval(2, 2, 18, 18); g2.fillOval(10, 5, 2, 2); g2.drawLine(11, 10, 11, 16); }
                    default -> { g2.drawOval(4, 4, 14, 14); g2.drawLine(11, 0, 11, 4); g2.drawLine(11, 18, 11, 22); }
                }
            } finally { g2.dispose(); }
        }
    }

    /**
     * Pill label; the accent gradient uses the same endpoint colours as primary buttons, and the
     * plain variant has a dark fill with a muted violet outline.
     */
    private static class BadgeLabel extends JLabel {
        private final boolean accent;
        BadgeLabel(String text, boolean accent) {
            super(text); this.accent = accent;
            setForeground(accent ? Color.WHITE : TEXT); setFont(font(11, Font.BOLD));
            setBorder(new EmptyBorder(4, 10, 4, 10)); setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (accent) g2.setPaint(new GradientPaint(0, 0, new Color(155, 116, 255), getWidth(), getHeight(), new Color(117, 87, 212)));
                else g2.setColor(new Color(33, 36, 52));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
                g2.setColor(accent ? new Color(210, 192, 255, 110) : new Color(98, 91, 131));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            } finally { g2.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * Scroll bar delegate with zero-sized arrow buttons, so the track spans the whole bar.
     */
    static class SlimScrollBar extends BasicScrollBarUI {
        /**
         * Sets the colours kept by the basic UI; the paintTrack and paintThumb overrides below
         * choose their own colours.
         */
        @Override protected void configureScrollBarColors() { thumbColor = rgb(73, 69, 92); trackColor = PANEL; }
        @Override protected JButton createDecreaseButton(int orientation) { return empty(); }
        @Override protected JButton createIncreaseButton(int orientation) { return empty(); }
        /**
         * A new 0×0 button for each end takes up no space yet keeps the basic UI supplied with the
         * buttons it expects.
         */
        private JButton empty() {
            JButton button = new JButton(); button.setPreferredSize(new Dimension(0, 0)); button.setMinimumSize(new Dimension(0, 0)); button.setMaximumSize(new Dimension(0, 0));
            return button;
        }
        @Override protected void paintTrack(Graphics graphics, JComponent component, Rectangle rectangle) { graphics.setColor(PANEL); graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height); }
        @Override protected void paintThumb(Graphics graphics, JComponent component, Rectangle rectangle) {
            // Nothing is drawn for an empty or negative thumb rectangle.
            if (rectangle.width <= 0 || rectangle.height <= 0) return;
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Dragging shows ACCENT; otherwise hovering over the thumb shows a lighter violet than
            // its resting colour.
            g2.setColor(isDragging ? ACCENT : (isThumbRollover() ? rgb(114, 101, 152) : rgb(71, 70, 95)));
            // The thumb is inset 3px on each side with a 3px minimum; an 11px bar gets a 5px thumb
            // (11 − 6), and a 9px bar gets the 3px minimum.
            g2.fillRoundRect(rectangle.x + 3, rectangle.y + 3, Math.max(3, rectangle.width - 6), Math.max(3, rectangle.height - 6), 10, 10);
            g2.dispose();
        }
    }

    /**
     * Flat tab delegate; installDefaults calls super first so these insets replace the values read
     * from the defaults table.
     */
    private static final class TabUI extends BasicTabbedPaneUI {
        @Override protected void installDefaults() { super.installDefaults(); tabInsets = new Insets(12, 18, 13, 18); selectedTabPadInsets = new Insets(0,0,0,0); contentBorderInsets = new Insets(0,0,0,0); tabAreaInsets = new Insets(0,0,0,0); }
        @Override protected void paintTabBackground(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean selected) {
            // Selected tabs use EDITOR with a 3px ACCENT underline inset 10px per side, so a 100px
            // tab gets an 80px bar. Unselected tabs use PANEL with a thin right-edge separator
            // from y + 10 to y + h − 11.
            Graphics2D g2 = (Graphics2D) graphics.create(); g2.setColor(selected ? EDITOR : PANEL); g2.fillRect(x, y, w, h);
            if (selected) { g2.setColor(ACCENT); g2.fillRoundRect(x + 10, y + h - 3, w - 20, 3, 4, 4); }
            else { g2.setColor(new Color(35, 37, 52)); g2.drawLine(x + w - 1, y + 10, x + w - 1, y + h - 11); }
            g2.dispose();
        }
        /**
         * These empty overrides drop the tab borders, the content border and the focus rectangle,
         * leaving only the painted backgrounds.
         */
        @Override protected void paintTabBorder(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean selected) {}
        @Override protected void paintContentBorder(Graphics graphics, int tabPlacement, int selectedIndex) {}
        @Override protected void paintFocusIndicator(Graphics graphics, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean selected) {}
    }
}
