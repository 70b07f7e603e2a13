/*
 * Shows a form for a new project with a name, a target folder and one of two templates, and
 * returns the choices as a Result. Any edit in the name or location field reruns one validation
 * routine. That routine shows its error text and enables or disables the create button. Create
 * re-checks the name, stores the Result and disposes the dialog, while cancel disposes it without
 * storing anything, so show then returns null.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class NewProjectDialog {
  private NewProjectDialog() {
  }

  static Result show(Window owner) {
    JDialog dialog = Dialogs.shell(owner, "Neues UserApp-Projekt", new Dimension(610, 460));
    JPanel root = new JPanel(new BorderLayout(0, 21));
    root.setBackground(Theme.PANEL);
    root.setBorder(new EmptyBorder(25, 30, 26, 30));
    JPanel heading = new JPanel(new BorderLayout(0, 5));
    heading.setOpaque(false);
    JLabel title = new JLabel("Neues UserApp-Projekt");
    title.setFont(Theme.font(23, Font.BOLD));
    title.setForeground(Theme.TEXT);
    JLabel subtitle = new JLabel("Erstelle eine startbereite Knuddels-UserApp in deiner Entwicklungsumgebung.");
    subtitle.setForeground(Theme.MUTED);
    heading.add(title, BorderLayout.NORTH);
    heading.add(subtitle, BorderLayout.SOUTH);
    root.add(heading, BorderLayout.NORTH);
    JPanel form = new JPanel();
    form.setOpaque(false);
    form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
    JTextField name = new JTextField("MeineUserApp");
    JTextField location = new JTextField(ProjectCreator.defaultLocation().toString());
    JPanel locationRow = new JPanel(new BorderLayout(8, 0));
    locationRow.setOpaque(false);
    locationRow.add(location, BorderLayout.CENTER);
    JButton browse = Theme.iconAction("Wählen", "projects", false);
    // If the location text cannot be parsed, Path.of throws and the chooser opens at the workspace
    // instead. A null choice leaves the field unchanged.
    browse.addActionListener(e -> {
      Path start;
      try {
        start = Path.of(location.getText());
      } catch (Exception ignored) {
        start = Workspaces.workspace();
      }
      Path chosen = FolderChooser.show(dialog, start);
      if (chosen != null) location.setText(chosen.toString());
    });
    locationRow.add(browse, BorderLayout.EAST);
    JComboBox<String> template = new JComboBox<>(new String[]{"UserApp · JavaScript", "UserApp mit HTML, CSS und JavaScript"});
    Theme.combo(template);
    JLabel validation = new JLabel(" ");
    validation.setFont(Theme.font(12, Font.PLAIN));
    validation.setForeground(new Color(228, 143, 156));
    // Captions get a maximum height of 25 and a 5-pixel gap below, and fields get 45 and 13, so
    // each caption sits close to its field. The unlimited width lets every row stretch across the
    // form.
    JComponent[] rows = {caption("PROJEKTNAME"), name, caption("SPEICHERORT"), locationRow, caption("VORLAGE"), template, validation};
    for (JComponent row : rows) {
      row.setAlignmentX(Component.LEFT_ALIGNMENT);
      row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row instanceof JLabel ? 25 : 45));
      form.add(row);
      form.add(Box.createVerticalStrut(row instanceof JLabel ? 5 : 13));
    }
    root.add(form, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.setOpaque(false);
    JButton cancel = Theme.button("Abbrechen");
    JButton create = Theme.iconAction("Projekt erstellen", "plus", true);
    buttons.add(cancel);
    buttons.add(create);
    root.add(buttons, BorderLayout.SOUTH);
    // This is a one-element array because the create lambda cannot assign a captured local. show
    // reads it after setVisible returns.
    Result[] result = {null};
    // Enables the create button only for a valid name whose target folder does not exist yet.
    Runnable validate = () -> {
      try {
        String clean = ProjectCreator.checkName(name.getText());
        // The checked folder is the normalized absolute location with the cleaned name appended.
        // For example, location ./projects and name Demo give <working dir>/projects/Demo.
        Path target = Path.of(location.getText()).toAbsolutePath().normalize().resolve(clean);
        // NOFOLLOW_LINKS makes a symbolic link at that path count as existing even when its target
        // is missing.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new IllegalArgumentException("Dieser Projektordner existiert bereits.");
        // The text is blank rather than empty, so the label keeps a line of height and the form
        // does not jump when an error appears.
        validation.setText("  ");
        create.setEnabled(true);
      } catch (Exception ex) {
        // Exceptions without a message fall back to the generic German text.
        validation.setText(ex.getMessage() == null ? "Ungültige Eingabe" : ex.getMessage());
        create.setEnabled(false);
      }
    };
    DocumentListener listener = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        validate.run();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        validate.run();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        validate.run();
      }
    };
    name.getDocument().addDocumentListener(listener);
    location.getDocument().addDocumentListener(listener);
    cancel.addActionListener(e -> dialog.dispose());
    create.addActionListener(e -> {
      try {
        // Index 1 is the HTML, CSS and JavaScript entry and maps to UI, and any other index maps
        // to BASIC. The location is stored as typed.
        result[0] = new Result(ProjectCreator.checkName(name.getText()), Path.of(location.getText()), template.getSelectedIndex() == 1 ? ProjectCreator.Template.UI : ProjectCreator.Template.BASIC);
        dialog.dispose();
      } catch (Exception ex) {
        validation.setText(ex.getMessage());
      }
    });
    // Enter triggers create as the default button, but only while validation leaves that button
    // enabled.
    dialog.getRootPane().setDefaultButton(create);
    dialog.setContentPane(root);
    dialog.pack();
    // pack yields the preferred size, and then the window is raised to at least 650 by 480.
    dialog.setSize(Math.max(650, dialog.getWidth()), Math.max(480, dialog.getHeight()));
    dialog.setLocationRelativeTo(owner);
    // One validation run before showing sets the initial message and button state for the
    // prefilled values.
    validate.run();
    dialog.setVisible(true);
    return result[0];
  }

  private static JLabel caption(String text) {
    JLabel label = new JLabel(text);
    label.setFont(Theme.font(12, Font.BOLD));
    label.setForeground(Theme.MUTED);
    return label;
  }

  record Result(String name, Path location, ProjectCreator.Template template) {
  }
}
