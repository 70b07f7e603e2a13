/*
 * A text pane that never wraps lines: it does not track the viewport width, so long lines scroll
 * horizontally, yet it is never sized narrower than its parent.
 */
package de.pelvera.knuddelslocal;

import java.awt.Dimension;

import javax.swing.JTextPane;

final class NoWrapTextPane extends JTextPane {
    @Override public boolean getScrollableTracksViewportWidth() { return false; }

    @Override public void setSize(Dimension d) {
        if (getParent() != null && d.width < getParent().getWidth()) {
            d = new Dimension(getParent().getWidth(), d.height);
        }
        super.setSize(d);
    }
}
