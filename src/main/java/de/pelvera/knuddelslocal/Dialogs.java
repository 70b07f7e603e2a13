/*
 * Builds the application's modal dialogs on one shared shell: a choice among buttons, a message
 * with a close button, a form around any input component, and text and secret prompts built on
 * that form. Each builder fills the shell and then calls setVisible, which blocks because the
 * shell is application-modal. After the dialog is disposed, the builder reads what the button
 * listeners stored in one-element arrays. Plain text given to alert, decision, form prompts and
 * input is HTML-escaped before it enters an HTML label.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Modal dialogs styled with the application's theme. */
final class Dialogs {
  private Dialogs() {}

  /**
   * Returns the index of the clicked option, while Escape or closing the window leaves the last
   * index. Buttons are added from last to first, so with right-aligned flow the first option,
   * drawn as primary, sits rightmost: {"Ja", "Nein", "Abbrechen"} shows Abbrechen, Nein, Ja from
   * left to right. The text is placed in the label as given, as decision prepares it. An empty
   * array shows no buttons and returns -1.
   */
  static int choose(Window owner, String title, String text, String[] options) {
    int[] selected = {options.length - 1};
    JDialog dialog = shell(owner, title, new Dimension(510, 220));
    JPanel content = new JPanel(new BorderLayout(0, 20));
    content.setBackground(Theme.PANEL);
    content.setBorder(new EmptyBorder(25, 28, 22, 28));
    JLabel label = new JLabel("<html><div style='width:370px'>" + text + "</div></html>");
    label.setForeground(Theme.TEXT); label.setFont(Theme.font(14, Font.PLAIN));
    content.add(label, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0));
    buttons.setOpaque(false);
    for (int index = options.length - 1; index >= 0; index--) {
      // Copies the loop index because the lambda needs an effectively final value.
      int choice = index;
      JButton button = index == 0 ? Theme.primaryButton(options[index]) : Theme.button(options[index]);
      button.addActionListener(event -> { selected[0] = choice; dialog.dispose(); });
      buttons.add(button);
    }
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content); dialog.pack();
    dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
    return selected[0];
  }

  /**
   * Shows any component above one close button; Escape or closing the window has the same effect
   * as the button.
   */
  static void message(Window owner, String title, JComponent component) {
    JDialog dialog = shell(owner, title, new Dimension(400, 180));
    JPanel content = new JPanel(new BorderLayout(0, 12));
    content.setBackground(Theme.PANEL);
    content.setBorder(new EmptyBorder(12, 12, 12, 12));
    content.add(component, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    JButton close = Theme.primaryButton("Schließen");
    close.addActionListener(event -> dialog.dispose()); buttons.add(close);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content); dialog.pack();
    dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
  }

  static void alert(Component parent, String title, String message) {
    Window owner = SwingUtilities.getWindowAncestor(parent);
    // Escapes before turning newlines into <br>, since otherwise the added tag would itself become
    // &lt;br&gt;.
    JLabel text = new JLabel("<html><div style='width:390px'>"
        + escape(message).replace("\n", "<br>") + "</div></html>");
    text.setFont(Theme.font(13, Font.PLAIN)); text.setForeground(Theme.TEXT);
    message(owner, title, text);
  }

  static int decision(Component parent, String title, String message, String... labels) {
    Window owner = SwingUtilities.getWindowAncestor(parent);
    // Prepares the message the same way as alert and returns the index that choose yields.
    return choose(owner, title, escape(message).replace("\n", "<br>"), labels);
  }

  /**
   * Returns null only when the form is not confirmed, so an empty string still means the user
   * confirmed.
   */
  static String input(Window owner, String title, String prompt, String initialValue) {
    JTextField field = new JTextField(initialValue == null ? "" : initialValue);
    if (!form(owner, title, prompt, field)) return null;
    return field.getText();
  }

  /**
   * Returns true only when Übernehmen is pressed, including through Enter via the default button;
   * Abbrechen, Escape and closing all leave accepted false.
   */
  static boolean form(Window owner, String title, String prompt, JComponent input) {
    boolean[] accepted = {false};
    JDialog dialog = shell(owner, title, new Dimension(525, 280));
    JPanel content = new JPanel(new BorderLayout(0, 19));
    content.setBackground(Theme.PANEL);
    content.setBorder(new EmptyBorder(24, 27, 22, 27));
    JLabel titleLabel = new JLabel(title);
    titleLabel.setForeground(Theme.TEXT); titleLabel.setFont(Theme.font(20, Font.BOLD));
    JLabel message = new JLabel("<html><div style='width:420px'>"
        + escape(prompt) + "</div></html>");
    message.setForeground(Theme.MUTED); message.setFont(Theme.font(12, Font.PLAIN));
    JPanel header = new JPanel(new BorderLayout(0, 7)); header.setOpaque(false);
    header.add(titleLabel, BorderLayout.NORTH); header.add(message, BorderLayout.SOUTH);
    content.add(header, BorderLayout.NORTH); decorate(input);
    JPanel body = new JPanel(new BorderLayout()); body.setOpaque(false);
    body.add(input, BorderLayout.CENTER); content.add(body, BorderLayout.CENTER);
    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    actions.setOpaque(false);
    JButton cancel = Theme.button("Abbrechen");
    JButton ok = Theme.primaryButton("Übernehmen");
    actions.add(cancel); actions.add(ok); content.add(actions, BorderLayout.SOUTH);
    cancel.addActionListener(event -> dialog.dispose());
    ok.addActionListener(event -> { accepted[0] = true; dialog.dispose(); });
    dialog.setContentPane(content); dialog.getRootPane().setDefaultButton(ok);
    dialog.pack();
    // After pack, enlarges the dialog to at least 550 by 290 without shrinking a larger packed
    // size.
    dialog.setSize(Math.max(550, dialog.getWidth()), Math.max(290, dialog.getHeight()));
    dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
    return accepted[0];
  }

  /** Secret entry with optional reveal; the field is cleared after use. */
  static String password(Window owner, String title) {
    // An echo char of 0 makes the JPasswordField show its text, and the checkbox switches between
    // that and the bullet.
    JPasswordField field = new JPasswordField(36); field.setEchoChar('●');
    JPanel input = new JPanel(new BorderLayout(0, 10)); input.setOpaque(false);
    input.add(field, BorderLayout.CENTER);
    JCheckBox reveal = new JCheckBox("Schlüssel anzeigen");
    reveal.setOpaque(false); reveal.setForeground(Theme.MUTED);
    reveal.addActionListener(event -> field.setEchoChar(reveal.isSelected() ? (char) 0 : '●'));
    input.add(reveal, BorderLayout.SOUTH);
    if (!form(owner, "API-Schlüssel · " + title,
        "Der Schlüssel wird nur an die lokale IDE-Konfiguration übergeben. Niemals in Logs oder im Chat anzeigen.", input)) return null;
    // Overwrites the char array with zeros once the String is built and empties the field; a
    // cancelled form returns null before the field is read.
    char[] chars = field.getPassword(); String value = new String(chars);
    Arrays.fill(chars, '\0'); field.setText(""); return value;
  }

  /**
   * Base for each dialog here: application-modal, so setVisible blocks the caller, disposed rather
   * than hidden on close, with Escape bound window-wide to dispose. The given size is only a
   * minimum, and callers still pack or set their own size.
   */
  static JDialog shell(Window owner, String title, Dimension size) {
    JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.getContentPane().setBackground(Theme.PANEL);
    dialog.setMinimumSize(size);
    dialog.getRootPane().setBorder(new LineBorder(Theme.BORDER, 1));
    dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    return dialog;
  }

  /**
   * Styles the component and recurses through the children of any container, so the JPasswordField
   * and checkbox nested in password's panel are styled as well. Text fields get at least 250
   * pixels of preferred width and a height of 43.
   */
  private static void decorate(Component component) {
    if (component instanceof JTextField field) {
      field.setOpaque(true);
      field.setBackground(Theme.RAISED); field.setForeground(Theme.TEXT);
      field.setCaretColor(Theme.ACCENT); field.setSelectionColor(Theme.HOVER);
      field.setSelectedTextColor(Theme.TEXT); field.setFont(Theme.font(13, Font.PLAIN));
      field.setBorder(BorderFactory.createCompoundBorder(
          new LineBorder(Theme.BORDER, 1, true), new EmptyBorder(9, 12, 9, 12)));
      field.setPreferredSize(new Dimension(Math.max(250, field.getPreferredSize().width), 43));
    } else if (component instanceof JComboBox combo) Theme.combo(combo);
    else if (component instanceof JCheckBox check) {
      check.setOpaque(false); check.setForeground(Theme.MUTED);
      check.setFont(Theme.font(12, Font.PLAIN));
    } else if (component instanceof JLabel label) {
      label.setForeground(Theme.MUTED); label.setFont(Theme.font(12, Font.PLAIN));
    }
    if (component instanceof Container container)
      for (Component child : container.getComponents()) decorate(child);
  }

  /**
   * Treats null as empty text. Escapes the four characters that are special in HTML text and
   * attributes so that user text shows literally inside the label markup.
   */
  private static String escape(String value) {
    value = value == null ? "" : value;
    // & must be replaced first; otherwise the & of an entity added later would be escaped again,
    // turning "<" into "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
