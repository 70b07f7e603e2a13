/*
 * Runs a modal, borderless file picker that filters a fixed list of paths as the user types and
 * hands the chosen one to a callback. Every edit of the input calls update. update keeps files
 * whose lower-cased, root-relative path contains the query as a subsequence, orders them by rank
 * and shows at most 90. Up and Down in the input move the list selection. Enter or a double click
 * accepts it, and Escape closes without a choice.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class QuickOpenDialog extends JDialog {
  private final JTextField input = new JTextField();
  private final DefaultListModel<Path> results = new DefaultListModel<>();
  private final JList<Path> list = new JList<>(results);
  private final Path root;
  /**
   * The paths should lie under root, since both the renderer and update relativize them against
   * it.
   */
  private final List<Path> files;
  private final Consumer<Path> select;

  QuickOpenDialog(Window owner, Path root, List<Path> files, Consumer<Path> select) {
    super(owner, "Datei öffnen", Dialog.ModalityType.APPLICATION_MODAL);
    this.root = root;
    this.files = files;
    this.select = select;
    setUndecorated(true);
    setSize(660, 465);
    setLocationRelativeTo(owner);
    JPanel content = new JPanel(new BorderLayout(0, 10));
    content.setBackground(Theme.PANEL);
    content.setBorder(new CompoundBorder(new LineBorder(Theme.BORDER, 2, true), new EmptyBorder(18, 18, 14, 18)));
    JLabel title = new JLabel("QUICK OPEN     /     STRG + P");
    title.setFont(Theme.font(11, Font.BOLD));
    title.setForeground(Theme.ACCENT_HOVER);
    input.setFont(Theme.font(16, Font.PLAIN));
    input.setBackground(Theme.EDITOR);
    input.setForeground(Theme.TEXT);
    input.setCaretColor(Theme.ACCENT);
    input.setBorder(new CompoundBorder(new LineBorder(Theme.BORDER, 1, true), new EmptyBorder(13, 14, 13, 14)));
    JPanel inputPanel = new JPanel(new BorderLayout(0, 12));
    inputPanel.setOpaque(false);
    inputPanel.add(title, BorderLayout.NORTH);
    inputPanel.add(input, BorderLayout.CENTER);
    content.add(inputPanel, BorderLayout.NORTH);
    list.setBackground(Theme.PANEL);
    list.setForeground(Theme.TEXT);
    list.setSelectionBackground(new Color(66, 48, 112));
    list.setSelectionForeground(Theme.TEXT);
    list.setFixedCellHeight(37);
    list.setFont(Theme.font(13, Font.PLAIN));
    // Each row is a fresh label showing the path relative to root, with backslashes turned into
    // slashes so Windows paths read like others.
    list.setCellRenderer((chooser, path, idx, selected, focus) -> {
      JLabel row = new JLabel("   ◇   " + root.relativize(path).toString().replace('\\', '/'));
      row.setOpaque(true);
      row.setFont(Theme.font(13, selected ? Font.BOLD : Font.PLAIN));
      row.setBackground(selected ? new Color(61, 46, 103) : Theme.PANEL);
      row.setForeground(selected ? Theme.TEXT : Theme.MUTED);
      return row;
    });
    content.add(Theme.scroll(list), BorderLayout.CENTER);
    JLabel hints = new JLabel("↑ ↓  Auswählen      ↵  Öffnen      ESC  Schließen");
    hints.setForeground(Theme.MUTED);
    hints.setFont(Theme.font(11, Font.PLAIN));
    content.add(hints, BorderLayout.SOUTH);
    setContentPane(content);
    // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component has the focus.
    getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Binding Up and Down on the input keeps the focus and caret in the text field while these
    // keys drive the list.
    input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
    input.getActionMap().put("down", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        move(1);
      }
    });
    input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
    input.getActionMap().put("up", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        move(-1);
      }
    });
    input.addActionListener(e -> accept());
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) accept();
      }
    });
    input.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        QuickOpenDialog.this.update();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        QuickOpenDialog.this.update();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        QuickOpenDialog.this.update();
      }
    });
    // The first call fills the list with the empty query before any typing.
    update();
  }

  private void move(int offset) {
    if (results.isEmpty()) return;
    // The index is clamped to the list, so Up on the first row stays there. With no selection,
    // getSelectedIndex is -1 and Down selects row 0.
    list.setSelectedIndex(Math.max(0, Math.min(results.size() - 1, list.getSelectedIndex() + offset)));
    list.ensureIndexIsVisible(list.getSelectedIndex());
  }

  private void accept() {
    Path selected = list.getSelectedValue();
    if (selected != null) {
      dispose();
      select.accept(selected);
    }
  }

  private void update() {
    // Locale.ROOT folds case the same way on every system, for the query here and for the paths
    // below.
    String query = input.getText().strip().toLowerCase(Locale.ROOT);
    List<Path> matches = files.stream()
        .filter(file -> match(root.relativize(file).toString().toLowerCase(Locale.ROOT), query))
        .sorted(Comparator.comparingInt(file -> rank(root.relativize(file).toString().toLowerCase(Locale.ROOT), query)))
        .limit(90)
        .toList();
    results.clear();
    for (Path match : matches) results.addElement(match);
    if (!results.isEmpty()) list.setSelectedIndex(0);
  }

  // True if all query characters appear in the candidate in order (fuzzy subsequence match).
  static boolean match(String candidate, String query) {
    // For example, query "qod" matches "quickopendialog.java" through q, o and d in order. An
    // empty query matches every candidate because next already equals its length.
    int next = 0;
    for (int idx = 0; idx < candidate.length() && next < query.length(); idx++) {
      if (candidate.charAt(idx) == query.charAt(next)) next++;
    }
    return next == query.length();
  }

  // Lower is better: file-name prefix, then file-name substring, then path substring.
  static int rank(String candidate, String query) {
    // The name is the part after the last slash or backslash. If there is neither, the index is -1
    // and the whole candidate is used.
    String name = candidate.substring(Math.max(candidate.lastIndexOf('/'), candidate.lastIndexOf('\\')) + 1);
    // For query "main", "src/main.js" has a name prefix and ranks 11 - 4 = 7. "src/domain.js"
    // holds it in its name at 2 and ranks 102, "main/app.js" only in its path at 0 and ranks 200,
    // and a pure subsequence hit ranks 400 plus its length. An empty query ranks each path by its
    // length, so shorter paths come first.
    if (name.startsWith(query)) return candidate.length() - query.length();
    if (name.contains(query)) return 100 + name.indexOf(query);
    if (candidate.contains(query)) return 200 + candidate.indexOf(query);
    return 400 + candidate.length();
  }
}
