/*
 * Builds a dialog for picking a directory, made of a path field, a list of subfolders and
 * choose/cancel buttons. A shared navigate consumer resolves a target to its real path, shows it
 * in the field and refills the list. The up button, double-click, Enter and typed paths all feed
 * that consumer. The currently shown folder and the chosen result live in one-element arrays that
 * the listeners share. show returns whatever result holds once setVisible returns, which is null
 * unless "Diesen Ordner wählen" succeeded.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

final class FolderChooser {
    private FolderChooser() {}

    static Path show(Window owner, Path suggested) {
        JDialog dialog = Dialogs.shell(owner, "Ordner auswählen", new Dimension(650, 520));
        JPanel root = new JPanel(new BorderLayout(0, 14)); root.setBackground(Theme.PANEL); root.setBorder(new EmptyBorder(24, 26, 24, 26));
        JLabel title = new JLabel("Ordner auswählen"); title.setFont(Theme.font(22, Font.BOLD)); title.setForeground(Theme.TEXT);
        JLabel intro = new JLabel("Navigiere zu einem Ordner oder gib den Pfad direkt ein."); intro.setForeground(Theme.MUTED);
        JPanel header = new JPanel(new GridLayout(2, 1, 0, 4)); header.setOpaque(false); header.add(title); header.add(intro); root.add(header, BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout(0, 10)); content.setOpaque(false);
        JTextField pathField = new JTextField(); pathField.setToolTipText("Verzeichnispfad");
        DefaultListModel<Path> model = new DefaultListModel<>(); JList<Path> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setBackground(Theme.EDITOR); list.setForeground(Theme.TEXT); list.setFixedCellHeight(44);
        // A root path has no file name, so its full string is shown instead.
        list.setCellRenderer((source, value, index, selected, focus) -> {
            JLabel row = new JLabel(value.getFileName() == null ? value.toString() : value.getFileName().toString(), FileIcon.forPath(value, true), SwingConstants.LEFT);
            row.setOpaque(true); row.setBackground(selected ? Theme.HOVER : Theme.EDITOR); row.setForeground(Theme.TEXT); row.setFont(Theme.font(13, Font.PLAIN)); row.setBorder(new EmptyBorder(5, 14, 5, 8)); row.setIconTextGap(12); return row;
        });
        JPanel pathRow = new JPanel(new BorderLayout(10, 0)); pathRow.setOpaque(false);
        JButton up = Theme.iconAction("Zurück", "projects", false); pathRow.add(up, BorderLayout.WEST); pathRow.add(pathField, BorderLayout.CENTER);
        content.add(pathRow, BorderLayout.NORTH); content.add(Theme.scroll(list), BorderLayout.CENTER); JLabel status = new JLabel("Ordner wählen, um ihn als Projekt oder Speicherort zu verwenden."); status.setForeground(Theme.MUTED); content.add(status, BorderLayout.SOUTH); root.add(content, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0)); buttons.setOpaque(false); JButton cancel = Theme.button("Abbrechen"), choose = Theme.primaryButton("Diesen Ordner wählen"); buttons.add(cancel); buttons.add(choose); root.add(buttons, BorderLayout.SOUTH);

        // One-element arrays let the lambdas below write these values, because captured locals
        // must be effectively final.
        Path[] result = new Path[]{null}, currentPath = new Path[]{null};
        Consumer<Path> navigate = target -> {
            // toRealPath resolves links and "..", and it throws for a missing path. currentPath
            // and the field are updated before listing. If listing then fails, the model is
            // already empty and only the status line reports the error. Children that are symbolic
            // links are skipped, and the rest are sorted case-insensitively and capped at 500.
            try { Path absolute = target.toRealPath(); if (!Files.isDirectory(absolute)) throw new IllegalArgumentException("Kein Verzeichnis"); currentPath[0] = absolute; pathField.setText(absolute.toString()); model.clear(); try (Stream<Path> children = Files.list(absolute)) { children.filter(Files::isDirectory).filter(child -> !Files.isSymbolicLink(child)).sorted(Comparator.comparing(child -> child.getFileName().toString().toLowerCase(Locale.ROOT))).limit(500).forEach(model::addElement); } status.setText(model.isEmpty() ? "Keine Unterordner vorhanden." : model.size() + " Unterordner"); }
            catch (Exception e) { status.setText("Ordner nicht lesbar: " + e.getMessage()); }
        };
        // At a filesystem root getParent is null, so the button does nothing.
        up.addActionListener(e -> { if (currentPath[0] != null && currentPath[0].getParent() != null) navigate.accept(currentPath[0].getParent()); });
        list.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 && list.getSelectedValue() != null) navigate.accept(list.getSelectedValue()); } });
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterFolder");
        list.getActionMap().put("enterFolder", new AbstractAction() { public void actionPerformed(ActionEvent e) { if (list.getSelectedValue() != null) navigate.accept(list.getSelectedValue()); } });
        // Path.of can throw for malformed text before navigate runs, so that case is caught here
        // with a generic message.
        pathField.addActionListener(e -> { try { navigate.accept(Path.of(pathField.getText())); } catch (Exception ex) { status.setText("Ungültiger Pfad"); } });
        // The choice comes from the field text, re-resolved at that moment, not from the list
        // selection. A highlighted list row is used only after navigating into it.
        choose.addActionListener(e -> { try { Path chosen = Path.of(pathField.getText()).toRealPath(); if (!Files.isDirectory(chosen)) throw new Exception("Kein Ordner"); result[0] = chosen; dialog.dispose(); } catch (Exception ex) { status.setText("Ordner konnte nicht ausgewählt werden: " + ex.getMessage()); } });
        cancel.addActionListener(e -> dialog.dispose());
        // Falls back to Workspaces.documents() when the suggestion is null or not a directory.
        dialog.setContentPane(root); dialog.setSize(720, 570); dialog.setLocationRelativeTo(owner); navigate.accept(suggested != null && Files.isDirectory(suggested) ? suggested : Workspaces.documents()); dialog.setVisible(true); return result[0];
    }
}
