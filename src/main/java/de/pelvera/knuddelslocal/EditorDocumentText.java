/*
 * Returns the full text of a text component's document. A BadLocationException, which should not
 * occur when reading from 0 to the document's own length, is rethrown as an IllegalStateException.
 */
package de.pelvera.knuddelslocal;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

final class EditorDocumentText {
    private EditorDocumentText() {}

    static String read(JTextComponent editor) {
        try {
            return editor.getDocument().getText(0, editor.getDocument().getLength());
        } catch (BadLocationException ex) {
            throw new IllegalStateException("Cannot read editor document", ex);
        }
    }
}
