/*
 * Provides a find-and-replace bar for whichever JTextPane the supplier returns at each call.
 * refresh rescans the pane's text for the query, stores match offsets in hits and highlights them,
 * and marks the current match relative to the caret. step moves through hits with wrap-around, and
 * recolor repaints the highlights. replaceOne and replaceAll edit the pane and then call refresh.
 * Highlight tags are kept with the pane they were added to, so they can be removed even after the
 * active pane changes.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

final class FindBar extends JPanel {
    private static final Color MATCH = new Color(116, 91, 165, 72);
    private static final Color CURRENT = new Color(176, 134, 255, 115);
    private final JTextField query = new JTextField(18);
    private final JTextField replacement = new JTextField(15);
    private final JLabel count = new JLabel("0 Treffer");
    private final JCheckBox exact = new JCheckBox("Aa");
    private final JPanel replaceRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 3));
    private final Supplier<JTextPane> active;
    /**
     * These are highlight tags returned by addHighlight, and they are valid only on the pane held
     * in marked.
     */
    private final List<Object> markers = new ArrayList<>();
    private JTextPane marked;
    /**
     * These are start offsets of non-overlapping matches, capped at 1000. current indexes into
     * hits, or is -1 when there are none.
     */
    private List<Integer> hits = List.of();
    private int current = -1;
    private boolean replacing;

    FindBar(Supplier<JTextPane> active) {
        super(new BorderLayout(8, 0));
        this.active = active;
        setBackground(Theme.PANEL);
        setBorder(new CompoundBorder(new MatteBorder(1, 0, 1, 0, Theme.BORDER), new EmptyBorder(7, 15, 7, 15)));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        top.setOpaque(false);
        JLabel label = new JLabel("SUCHEN"); label.setForeground(Theme.MUTED); label.setFont(Theme.font(10, Font.BOLD)); top.add(label);
        configureInput(query, "Im Dokument suchen"); configureInput(replacement, "Ersetzen durch");
        top.add(query); exact.setOpaque(false); exact.setToolTipText("Groß-/Kleinschreibung beachten"); exact.setForeground(Theme.MUTED); top.add(exact);
        JButton previous = Theme.button("↑"), next = Theme.button("↓"), close = Theme.button("×");
        previous.setToolTipText("Vorheriger Treffer  ·  Shift+Enter"); next.setToolTipText("Nächster Treffer  ·  Enter"); close.setToolTipText("Schließen · Esc");
        top.add(previous); top.add(next); count.setForeground(Theme.MUTED); count.setFont(Theme.font(11, Font.PLAIN)); top.add(count);
        add(top, BorderLayout.CENTER); add(close, BorderLayout.EAST);
        replaceRow.setOpaque(false); JLabel rl = new JLabel("ERSETZEN"); rl.setFont(Theme.font(10, Font.BOLD)); rl.setForeground(Theme.MUTED); replaceRow.add(rl); replaceRow.add(replacement);
        JButton one = Theme.button("Ersetzen"), all = Theme.button("Alle ersetzen"); replaceRow.add(one); replaceRow.add(all);
        // The top row moves into body's north slot and the replace row goes south. Both the
        // replace row and the whole bar start hidden until showFind.
        JPanel body = new JPanel(new BorderLayout()); body.setOpaque(false); body.add(top, BorderLayout.NORTH); body.add(replaceRow, BorderLayout.SOUTH); remove(top); add(body, BorderLayout.CENTER); replaceRow.setVisible(false); setVisible(false);
        previous.addActionListener(e -> step(-1)); next.addActionListener(e -> step(1)); close.addActionListener(e -> close());
        exact.addActionListener(e -> refresh()); one.addActionListener(e -> replaceOne()); all.addActionListener(e -> replaceAll());
        // Every edit of the query text triggers a full rescan.
        query.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { refresh(); } public void removeUpdate(DocumentEvent e) { refresh(); } public void changedUpdate(DocumentEvent e) { refresh(); } });
        query.addActionListener(e -> step(1));
        // Plain Enter reaches step(1) through the field's action listener. Shift+Enter is bound
        // separately to go back one match.
        query.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "previous");
        query.getActionMap().put("previous", new AbstractAction() { public void actionPerformed(ActionEvent e) { step(-1); } });
        for (JTextField f : List.of(query, replacement)) { f.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hideFind"); f.getActionMap().put("hideFind", new AbstractAction() { public void actionPerformed(ActionEvent e) { close(); } }); }
    }

    private static void configureInput(JTextField f, String tip) { f.setToolTipText(tip); f.setBackground(Theme.EDITOR); f.setForeground(Theme.TEXT); f.setCaretColor(Theme.ACCENT); f.setSelectionColor(new Color(85, 63, 135)); f.setBorder(new CompoundBorder(new LineBorder(Theme.BORDER, 1, true), new EmptyBorder(7, 10, 7, 10))); }
    /**
     * A selection in the pane pre-fills the query only when it is a single line, and a multi-line
     * selection leaves the query unchanged.
     */
    void showFind(boolean replaceMode) { setVisible(true); replaceRow.setVisible(replaceMode); revalidate(); repaint(); JTextPane pane = active.get(); if (pane != null && pane.getSelectedText() != null && !pane.getSelectedText().contains("\n")) query.setText(pane.getSelectedText()); refresh(); query.requestFocusInWindow(); query.selectAll(); }
    /**
     * The refresh is deferred to a later event-dispatch turn, so it reads the text after the
     * current event has been handled. Nothing happens while the bar is hidden.
     */
    void documentChanged() { if (isVisible()) SwingUtilities.invokeLater(this::refresh); }
    void close() { clearMarkers(); setVisible(false); JTextPane pane = active.get(); if (pane != null) pane.requestFocusInWindow(); }
    /**
     * Tags are removed from marked, the pane that received them, rather than from the current
     * active pane.
     */
    private void clearMarkers() { if (marked != null) for (Object o : markers) marked.getHighlighter().removeHighlight(o); markers.clear(); marked = null; }

    private void refresh() {
        // An empty query or a missing pane resets the state without scanning.
        clearMarkers(); JTextPane pane = active.get(); String raw = query.getText(); if (pane == null || raw.isEmpty()) { hits = List.of(); current = -1; count.setText("0 Treffer"); return; }
        // Without "Aa", the query and the text are both lower-cased, but offsets are taken from
        // the lower-cased text.
        marked = pane; String text = EditorDocumentText.read(pane), needle = exact.isSelected() ? raw : raw.toLowerCase(Locale.ROOT), haystack = exact.isSelected() ? text : text.toLowerCase(Locale.ROOT); ArrayList<Integer> found = new ArrayList<>(); int i;
        // The index advances by the needle length, so "aa" in "aaaa" yields 0 and 2. The current
        // match is the first one at or after the caret, wrapping to the first match. For example,
        // with hits [3, 10, 20] and the caret at 12, current is 1.
        for (i = 0; (i = haystack.indexOf(needle, i)) >= 0 && found.size() < 1000; i += Math.max(1, needle.length())) found.add(i); hits = found; int caret = pane.getCaretPosition(); current = -1; for (i = 0; i < hits.size(); i++) if (hits.get(i) >= caret) { current = i; break; } if (current < 0 && !hits.isEmpty()) current = 0;
        DefaultHighlighter.DefaultHighlightPainter first = new DefaultHighlighter.DefaultHighlightPainter(MATCH), second = new DefaultHighlighter.DefaultHighlightPainter(CURRENT);
        // Each highlight spans the raw query length from its offset. The current match uses the
        // stronger colour.
        for (i = 0; i < hits.size(); i++) try { markers.add(pane.getHighlighter().addHighlight(hits.get(i), hits.get(i) + raw.length(), i == current ? second : first)); } catch (BadLocationException ignored) {}
        // Continuing the example, the label shows "2 / 3".
        count.setText(hits.isEmpty() ? "Keine Treffer" : (current + 1) + " / " + hits.size());
    }

    /**
     * The modulo wraps in both directions. For example, with current 0, delta -1 and 3 hits,
     * (0-1+3)%3 = 2 selects the last match.
     */
    private void step(int delta) { JTextPane pane = active.get(); if (pane == null || hits.isEmpty()) return; current = (current + delta + hits.size()) % hits.size(); int start = hits.get(current); pane.select(start, start + query.getText().length()); try { pane.scrollRectToVisible(pane.modelToView2D(start).getBounds()); } catch (BadLocationException ignored) {} recolor(); }
    /**
     * Reuses the stored hits without rescanning, and only swaps which match gets the current
     * colour.
     */
    private void recolor() { if (marked == null) return; clearMarkers(); marked = active.get(); if (marked == null) return; for (int i = 0; i < hits.size(); i++) try { markers.add(marked.getHighlighter().addHighlight(hits.get(i), hits.get(i) + query.getText().length(), new DefaultHighlighter.DefaultHighlightPainter(i == current ? CURRENT : MATCH))); } catch (BadLocationException ignored) {} count.setText((current + 1) + " / " + hits.size()); }
    /**
     * After the replacement, refresh rescans, and the new current match is again the first one at
     * or after the caret.
     */
    private void replaceOne() { JTextPane pane = active.get(); if (pane == null || hits.isEmpty() || !pane.isEditable()) return; int start = hits.get(Math.max(0, current)); replacing = true; try { pane.select(start, start + query.getText().length()); pane.replaceSelection(replacement.getText()); } finally { replacing = false; } refresh(); }
    /**
     * Matching runs on the folded copy while the output copies from the original, so unmatched
     * text keeps its case. For example, "Ab ab" with query "ab" and replacement "x" becomes "x x".
     * The whole document is then swapped in one replaceSelection.
     */
    private void replaceAll() { JTextPane pane = active.get(); if (pane == null || hits.isEmpty() || !pane.isEditable()) return; String text = EditorDocumentText.read(pane), raw = query.getText(), needle = exact.isSelected() ? raw : raw.toLowerCase(Locale.ROOT), hay = exact.isSelected() ? text : text.toLowerCase(Locale.ROOT); StringBuilder out = new StringBuilder(text.length()); int i = 0, j; while ((j = hay.indexOf(needle, i)) >= 0) { out.append(text, i, j).append(replacement.getText()); i = j + raw.length(); } out.append(text, i, text.length()); pane.select(0, text.length()); pane.replaceSelection(out.toString()); refresh(); }
}
