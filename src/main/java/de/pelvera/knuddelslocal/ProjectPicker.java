/*
 * Shows a dialog listing the project folders returned by Workspaces.projects, lets the user filter
 * them by name and returns the chosen folder path, or null when none was chosen. The load step
 * fills a shared list, and the apply step rebuilds the visible list model from it using the search
 * text. Refresh runs load then apply. Open, Enter and double-click return the selected row, while
 * the browse button returns any folder picked through FolderChooser. The result is read from a
 * one-element array after setVisible returns.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ProjectPicker {
    private ProjectPicker() {
    }

    static Path show(Window owner, Path currentProject) {
        JDialog dialog = Dialogs.shell(owner, "Projekte öffnen", new Dimension(730, 550));
        JPanel root = new JPanel(new BorderLayout(0, 18));
        root.setBackground(Theme.PANEL);
        root.setBorder(new EmptyBorder(25, 28, 23, 28));

        JLabel title = new JLabel("Deine UserApp-Projekte");
        title.setFont(Theme.font(24f, Font.BOLD));
        title.setForeground(Theme.TEXT);
        JLabel subtitle = new JLabel("Alle App-Ordner aus Dokumente / Knuddels Development Tool");
        subtitle.setForeground(Theme.MUTED);
        JPanel heading = new JPanel(new BorderLayout(0, 6));
        heading.setOpaque(false);
        heading.add(title, BorderLayout.NORTH);
        heading.add(subtitle, BorderLayout.SOUTH);

        JTextField search = new JTextField();
        search.putClientProperty("JTextField.placeholderText", "Projekte suchen …");
        search.setToolTipText("Projektname filtern");
        JPanel listPanel = new JPanel(new BorderLayout(0, 14));
        listPanel.setOpaque(false);
        listPanel.add(search, BorderLayout.NORTH);

        DefaultListModel<Path> model = new DefaultListModel<>();
        JList<Path> list = new JList<>(model);
        list.setFixedCellHeight(67);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setBackground(Theme.EDITOR);
        list.setForeground(Theme.TEXT);
        // Builds a fresh row panel for every cell, with the folder icon on the left and the folder
        // name in bold above the full path.
        list.setCellRenderer((source, project, index, selected, focused) -> {
            JPanel row = new JPanel(new BorderLayout(13, 0));
            row.setOpaque(true);
            row.setBackground(selected ? Theme.HOVER : Theme.EDITOR);
            row.setBorder(new EmptyBorder(10, 15, 10, 15));
            JLabel icon = new JLabel(FileIcon.forPath(project, true));
            icon.setPreferredSize(new Dimension(30, 38));
            row.add(icon, BorderLayout.WEST);
            JPanel text = new JPanel(new GridLayout(2, 1, 0, 4));
            text.setOpaque(false);
            JLabel name = new JLabel(project.getFileName().toString());
            name.setFont(Theme.font(14f, Font.BOLD));
            name.setForeground(Theme.TEXT);
            JLabel path = new JLabel(project.toString());
            path.setFont(Theme.font(11f, Font.PLAIN));
            path.setForeground(Theme.MUTED);
            text.add(name);
            text.add(path);
            row.add(text, BorderLayout.CENTER);
            return row;
        });
        listPanel.add(Theme.scroll(list), BorderLayout.CENTER);
        JLabel status = new JLabel();
        status.setForeground(Theme.MUTED);
        listPanel.add(status, BorderLayout.SOUTH);

        // One-element arrays let the lambdas below replace the list and set the result, since
        // captured locals must be effectively final. Creating the raw List[] is an unchecked
        // generic array.
        List<Path>[] all = new List[]{List.of()};
        // Any exception leaves an empty list and puts its message in the status label.
        Runnable load = () -> {
            try {
                all[0] = Workspaces.projects();
                status.setText(all[0].size() + " Projekte gefunden");
            } catch (Exception failure) {
                all[0] = List.of();
                status.setText("Projektverzeichnis nicht verfügbar: " + failure.getMessage());
            }
        };
        // Matches the lowercased, trimmed search text as a substring of each folder name only, not
        // of the full path, so an empty filter keeps every project. The previous selection is
        // restored if it still matches; otherwise the first row is selected, so typing one more
        // letter keeps the highlighted project while it stays visible. The status text set here
        // replaces the one load just set, as both callers run apply right after load.
        Runnable apply = () -> {
            String filter = search.getText().toLowerCase(Locale.ROOT).trim();
            Path selection = list.getSelectedValue();
            model.clear();
            for (Path project : all[0]) {
                if (project.getFileName().toString().toLowerCase(Locale.ROOT).contains(filter)) {
                    model.addElement(project);
                }
            }
            if (selection != null && model.contains(selection)) {
                list.setSelectedValue(selection, true);
            } else if (model.size() > 0) {
                list.setSelectedIndex(0);
            }
            status.setText(model.size() + " Projekte · " + Workspaces.workspace());
        };
        // Every insert, removal or attribute change of the search text re-filters at once.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                apply.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                apply.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                apply.run();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0));
        buttons.setOpaque(false);
        JButton refresh = Theme.button("Aktualisieren");
        JButton browse = Theme.iconAction("Anderen Ordner", "projects", false);
        JButton cancel = Theme.button("Abbrechen");
        JButton open = Theme.iconAction("Projekt öffnen", "projects", true);
        buttons.add(refresh);
        buttons.add(browse);
        buttons.add(cancel);
        buttons.add(open);

        // Stays null unless select or browse stores a path, so cancelling or closing the window
        // returns null.
        Path[] result = new Path[1];
        // Without a selected row the dialog stays open.
        Runnable select = () -> {
            if (list.getSelectedValue() != null) {
                result[0] = list.getSelectedValue();
                dialog.dispose();
            }
        };
        refresh.addActionListener(event -> {
            load.run();
            apply.run();
        });
        browse.addActionListener(event -> {
            // The chooser starts at the current project when one is given, else at the workspace.
            // A picked folder is returned even if it is not in the list.
            Path selected = FolderChooser.show(dialog, currentProject != null ? currentProject : Workspaces.workspace());
            if (selected != null) {
                result[0] = selected;
                dialog.dispose();
            }
        });
        cancel.addActionListener(event -> dialog.dispose());
        open.addActionListener(event -> select.run());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    select.run();
                }
            }
        });
        // Enter anywhere in the dialog triggers the open button.
        dialog.getRootPane().setDefaultButton(open);

        root.add(heading, BorderLayout.NORTH);
        root.add(listPanel, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.setSize(840, 640);
        dialog.setLocationRelativeTo(owner);
        // The list is filled before the dialog is shown.
        load.run();
        apply.run();
        dialog.setVisible(true);
        return result[0];
    }
}
