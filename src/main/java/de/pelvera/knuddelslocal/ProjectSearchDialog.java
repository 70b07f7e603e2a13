/*
 * Provides a non-modal dialog that searches file names and file lines under a project root and
 * passes the chosen hit to the open callback as path and line. Typing restarts a 250 ms
 * single-shot timer, so search runs once typing pauses. search cancels the previous SwingWorker,
 * clears the list and starts a new one that walks the tree in the background. Each search takes a
 * new value from the revision counter, and done only shows results whose value still matches, so
 * an outdated worker finishing late cannot overwrite newer results. Closing the dialog bumps the
 * counter, cancels the worker and stops the timer.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ProjectSearchDialog extends JDialog {
    record Hit(Path path, int line, String preview) {
    }

    private final Path root;
    /**
     * Receives the hit's path and line; accept calls it without closing the dialog.
     */
    private final BiConsumer<Path, Integer> open;
    private final JTextField query = new JTextField();
    private final DefaultListModel<Hit> results = new DefaultListModel<>();
    private final JList<Hit> list = new JList<>(results);
    private final JLabel info = new JLabel("Suchbegriff eingeben …");
    private final Timer delay;
    /**
     * Incremented by every search and on close. A worker whose captured value differs from the
     * current one drops its results.
     */
    private final AtomicInteger revision = new AtomicInteger();
    /**
     * The most recent worker, kept so the next search or the close can cancel it.
     */
    private SwingWorker<List<Hit>, Void> worker;

    ProjectSearchDialog(Window owner, Path root, BiConsumer<Path, Integer> open) {
        super(owner, "Projekt durchsuchen", Dialog.ModalityType.MODELESS);
        this.root = root;
        this.open = open;
        setSize(780, 590);
        setMinimumSize(new Dimension(610, 380));
        setLocationRelativeTo(owner);

        JPanel panel = new JPanel(new BorderLayout(0, 14));
        panel.setBackground(Theme.PANEL);
        panel.setBorder(new EmptyBorder(20, 22, 20, 22));

        JLabel top = new JLabel("PROJEKTSUCHE  /  DATEIEN & INHALTE");
        top.setForeground(Theme.ACCENT_HOVER);
        top.setFont(Theme.font(12f, Font.BOLD));
        JLabel hint = new JLabel("Dateinamen und Quelltext zeilenweise durchsuchen");
        hint.setForeground(Theme.MUTED);
        hint.setFont(Theme.font(12f, Font.PLAIN));
        JPanel heading = new JPanel(new GridLayout(2, 1, 0, 6));
        heading.setOpaque(false);
        heading.add(top);
        heading.add(hint);

        query.setFont(Theme.font(15f, Font.PLAIN));
        query.setBackground(Theme.EDITOR);
        query.setForeground(Theme.TEXT);
        query.setCaretColor(Theme.ACCENT);
        query.setBorder(new CompoundBorder(new LineBorder(Theme.BORDER, 1, true),
                new EmptyBorder(12, 13, 12, 13)));
        JPanel header = new JPanel(new BorderLayout(0, 14));
        header.setOpaque(false);
        header.add(heading, BorderLayout.NORTH);
        header.add(query, BorderLayout.CENTER);
        panel.add(header, BorderLayout.NORTH);

        list.setBackground(Theme.PANEL);
        list.setSelectionBackground(new Color(61, 46, 103));
        list.setSelectionForeground(Theme.TEXT);
        list.setFixedCellHeight(51);
        list.setCellRenderer((source, hit, index, selected, focused) -> {
            JPanel row = new JPanel(new GridLayout(2, 1, 0, 2));
            row.setBorder(new EmptyBorder(5, 12, 5, 10));
            row.setBackground(selected ? new Color(61, 46, 103) : Theme.PANEL);
            // Shows the path relative to root with forward slashes, plus the line number only for
            // content hits.
            String relative = root.relativize(hit.path()).toString().replace('\\', '/');
            JLabel path = new JLabel(relative + (hit.line() > 0 ? "    ·    Zeile " + hit.line() : ""));
            path.setForeground(selected ? Theme.TEXT : Theme.ACCENT_HOVER);
            path.setFont(Theme.font(12f, Font.BOLD));
            JLabel preview = new JLabel(hit.preview());
            preview.setForeground(selected ? Theme.TEXT : Theme.MUTED);
            preview.setFont(Theme.mono(11));
            row.add(path);
            row.add(preview);
            return row;
        });
        panel.add(Theme.scroll(list), BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        info.setForeground(Theme.MUTED);
        info.setFont(Theme.font(11f, Font.PLAIN));
        footer.add(info, BorderLayout.WEST);
        JLabel help = new JLabel("↵  Öffnen     ESC  Schließen");
        help.setForeground(Theme.MUTED);
        help.setFont(Theme.font(11f, Font.PLAIN));
        footer.add(help, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
        setContentPane(panel);

        // Each edit restarts this single-shot timer, so typing four letters quickly leads to one
        // search 250 ms after the last key.
        delay = new Timer(250, event -> search());
        delay.setRepeats(false);
        query.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                delay.restart();
            }

            public void removeUpdate(DocumentEvent event) {
                delay.restart();
            }

            public void changedUpdate(DocumentEvent event) {
                delay.restart();
            }
        });
        // Up and Down in the query field move the list selection while focus stays in the field.
        query.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "next");
        query.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "previous");
        query.getActionMap().put("next", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                move(1);
            }
        });
        query.getActionMap().put("previous", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                move(-1);
            }
        });
        // Enter in the field opens the selected hit.
        query.addActionListener(event -> accept());
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    accept();
                }
            }
        });
        getRootPane().registerKeyboardAction(event -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            // windowClosed follows dispose, e.g. from Escape. Bumping the revision makes any
            // running worker's done discard its results.
            public void windowClosed(WindowEvent event) {
                revision.incrementAndGet();
                if (worker != null) {
                    worker.cancel(true);
                }
                delay.stop();
            }
        });
    }

    /**
     * Setting the text also restarts the debounce timer through the document listener. A non-blank
     * text is searched right away as well.
     */
    void start(String initial) {
        if (initial != null) {
            query.setText(initial);
        }
        setVisible(true);
        query.requestFocusInWindow();
        if (!query.getText().isBlank()) {
            search();
        }
    }

    /**
     * Clamps the new index to the list. For example, with 5 hits and row 4 selected, +1 stays at
     * 4; with nothing selected (index -1), either direction selects row 0.
     */
    private void move(int delta) {
        if (!results.isEmpty()) {
            list.setSelectedIndex(Math.max(0, Math.min(results.size() - 1, list.getSelectedIndex() + delta)));
        }
        list.ensureIndexIsVisible(list.getSelectedIndex());
    }

    private void accept() {
        Hit hit = list.getSelectedValue();
        if (hit != null) {
            open.accept(hit.path(), hit.line());
        }
    }

    /**
     * Runs on the event thread, from the timer or from start. The term is stripped and lowercased
     * so the matches below are case-insensitive, and a blank term only clears the list and resets
     * the hint.
     */
    private void search() {
        String term = query.getText().strip().toLowerCase(Locale.ROOT);
        // Taken before cancelling, so the old worker's done, which runs later on the event thread,
        // sees a newer revision.
        int generation = revision.incrementAndGet();
        if (worker != null) {
            worker.cancel(true);
        }
        results.clear();
        if (term.isBlank()) {
            info.setText("Suchbegriff eingeben …");
            return;
        }
        info.setText("Suche läuft …");
        worker = new SwingWorker<>() {
            protected List<Hit> doInBackground() throws Exception {
                List<Hit> found = new ArrayList<>();
                try (Stream<Path> paths = Files.walk(root, 12)) {
                    // node_modules/.git folders are left out before the 4000 limit, so they cannot use it
                    // up; the other skipped files still count. The walk goes at most 12 directory
                    // levels below root.
                    List<Path> files = paths.filter(Files::isRegularFile).filter(path -> { for (Path part : root.relativize(path)) { String name = part.toString().toLowerCase(Locale.ROOT); if (name.equals("node_modules") || name.equals(".git")) return false; } return true; }).limit(4000).toList();
                    for (Path path : files) {
                        // Checked for each file, since cancel(true) interrupts the thread. Either
                        // flag stops the walk and returns the hits so far, which done then
                        // discards.
                        if (isCancelled() || Thread.currentThread().isInterrupted()) {
                            return found;
                        }
                        // isRegularFile follows links, so linked files are dropped here, as are
                        // paths that leave root after normalization.
                        if (Files.isSymbolicLink(path) || !path.normalize().startsWith(root)) {
                            continue;
                        }
                        // Files over 750,000 bytes are skipped.
                        if (Files.size(path) > 750_000) {
                            continue;
                        }
                        // A file-name match is added once per file, before its contents are
                        // searched.
                        if (path.getFileName().toString().toLowerCase(Locale.ROOT).contains(term)) {
                            found.add(new Hit(path, 0, "Dateiname stimmt überein"));
                        }
                        if (found.size() >= 200) {
                            return found;
                        }
                        // Decoding errors are IOExceptions, so a file that is not valid UTF-8
                        // stops being read at the bad bytes and keeps the hits found before them.
                        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            String line;
                            int number = 0;
                            while ((line = reader.readLine()) != null && number++ < 3000 && !isCancelled()) {
                                if (line.toLowerCase(Locale.ROOT).contains(term)) {
                                    String preview = line.strip();
                                    // Long lines are cut to 135 characters plus an ellipsis.
                                    if (preview.length() > 135) {
                                        preview = preview.substring(0, 135) + "…";
                                    }
                                    found.add(new Hit(path, number, preview));
                                    // The cap ends this file's loop here and the outer loop at the
                                    // check below, so at most 200 hits are returned.
                                    if (found.size() >= 200) {
                                        break;
                                    }
                                }
                            }
                        } catch (IOException ignored) {
                            // Unlesbare oder nicht UTF-8-kodierte Dateien werden übersprungen.
                        }
                        if (found.size() >= 200) {
                            break;
                        }
                    }
                }
                return found;
            }

            @Override
            protected void done() {
                // Ergebnisse einer inzwischen überholten Suche verwerfen.
                if (generation != revision.get() || isCancelled()) {
                    return;
                }
                try {
                    // get wraps any exception from doInBackground in an ExecutionException, whose
                    // simple name then appears in the label.
                    List<Hit> found = get();
                    for (Hit hit : found) {
                        results.addElement(hit);
                    }
                    if (!results.isEmpty()) {
                        list.setSelectedIndex(0);
                    }
                    // Exactly 200 hits means the cap stopped the search, so the label says at
                    // least 200.
                    info.setText(found.size() >= 200
                            ? "Mindestens 200 Treffer · Suche begrenzt"
                            : found.size() + " Treffer");
                } catch (Exception failure) {
                    info.setText("Suche fehlgeschlagen: " + failure.getClass().getSimpleName());
                }
            }
        };
        worker.execute();
    }
}
