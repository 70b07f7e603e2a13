package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

final class AboutDialog {

    /**
     * Both Runnables run on the click's event thread after the dialog is disposed; a null one
     * throws only when its button is clicked.
     */
    static void show(Window parent, Runnable openHelpCatalog, Runnable openUpdates) {
        JDialog dialog = Dialogs.shell(parent, "Über Knuddels Development Tool", new Dimension(600, 460));
        dialog.setSize(685, 580);

        JPanel root = new JPanel(new BorderLayout(0, 24));
        root.setBackground(Theme.PANEL);
        root.setBorder(new EmptyBorder(31, 35, 28, 35));

        JPanel header = new JPanel(new BorderLayout(19, 0));
        header.setOpaque(false);
        JLabel logo = new JLabel();
        // A missing resource leaves the stream null and the label without an icon. If ImageIO
        // returns null for an unreadable image, the resulting exception lands in the empty catch
        // with the same result.
        try (InputStream stream = AboutDialog.class.getResourceAsStream("/ui/logo.png")) {
            if (stream != null) {
                Image image = ImageIO.read(stream);
                logo.setIcon(new ImageIcon(image.getScaledInstance(72, 72, Image.SCALE_SMOOTH)));
            }
        } catch (Exception ignored) {}
        // The fixed 76-pixel square keeps the header layout stable for the 72-pixel icon even when
        // no image was loaded.
        logo.setPreferredSize(new Dimension(76, 76));
        header.add(logo, BorderLayout.WEST);

        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        addLabel(titles, "KNUDDELS DEVELOPMENT TOOL", 11, Font.BOLD, Theme.ACCENT_HOVER);
        addLabel(titles, "Eine IDE für UserApps.", 25, Font.BOLD, Theme.TEXT);
        addLabel(titles, "Version 5.1.15", 13, Font.PLAIN, Theme.MUTED);
        addLabel(titles, "Entwickelt von nordlicht", 13, Font.BOLD, new Color(206, 178, 255));
        header.add(titles, BorderLayout.CENTER);
        root.add(header, BorderLayout.NORTH);

        // GridLayout gives all four cards the same size, with 12-pixel gaps between them.
        JPanel highlights = new JPanel(new GridLayout(2, 2, 12, 12));
        highlights.setOpaque(false);
        highlights.add(card("JAVA DESKTOP", "Native Entwicklungsumgebung",
                "Projektverwaltung, Editor, Werkzeuge und integrierter Updatezugang."));
        highlights.add(card("RHINO 1.9.1", "Lokaler AppServer",
                "Ausführung und Test der serverseitigen UserApp-Logik."));
        highlights.add(card("CHROMIUM / JCEF", "Separater Simulationschat",
                "Darstellung der clientseitigen Chat- und AppContent-Oberflächen."));
        highlights.add(card("AKTUALISIERUNGEN", "Direkt in der IDE",
                "Verfügbare Versionen prüfen und installieren."));
        root.add(highlights, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(9, 9));
        footer.setOpaque(false);
        JLabel copyright = new JLabel("Knuddels Development Tool · nordlicht © 2026");
        copyright.setForeground(Theme.MUTED);
        copyright.setFont(Theme.font(11, Font.PLAIN));
        footer.add(copyright, BorderLayout.NORTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        JButton help = Theme.button("Hilfe-Katalog");
        JButton updates = Theme.button("Updates prüfen");
        JButton close = Theme.primaryButton("Schließen");
        // The dialog is disposed before the callback runs, so it is gone before whatever the
        // callback opens appears.
        help.addActionListener(event -> { dialog.dispose(); openHelpCatalog.run(); });
        updates.addActionListener(event -> { dialog.dispose(); openUpdates.run(); });
        close.addActionListener(event -> dialog.dispose());
        buttons.add(help);
        buttons.add(updates);
        buttons.add(close);
        footer.add(buttons, BorderLayout.SOUTH);
        root.add(footer, BorderLayout.SOUTH);

        dialog.setContentPane(root);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Every label is followed by a 9-pixel strut, the last one included. LEFT_ALIGNMENT keeps the
     * labels flush left, because a vertical BoxLayout aligns children by their X alignment.
     */
    private static void addLabel(JPanel parent, String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(size, style));
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        parent.add(label);
        parent.add(Box.createVerticalStrut(9));
    }

    /**
     * Eyebrow and title share a two-row GridLayout and so get equal heights. The description fills
     * the centre and wraps at word boundaries to the card width.
     */
    private static JPanel card(String eyebrow, String title, String description) {
        JPanel card = new JPanel(new BorderLayout(0, 7));
        card.setBackground(Theme.RAISED);
        card.setBorder(new CompoundBorder(
                new LineBorder(Theme.BORDER, 1, true),
                new EmptyBorder(16, 17, 15, 16)));
        JLabel label = new JLabel(eyebrow);
        label.setForeground(Theme.ACCENT_HOVER);
        label.setFont(Theme.font(10, Font.BOLD));
        JLabel heading = new JLabel(title);
        heading.setForeground(Theme.TEXT);
        heading.setFont(Theme.font(14, Font.BOLD));
        JTextArea body = new JTextArea(description);
        body.setEditable(false);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        // Non-opaque, so the card's RAISED background shows through the read-only text.
        body.setOpaque(false);
        body.setForeground(Theme.MUTED);
        body.setFont(Theme.font(12, Font.PLAIN));
        JPanel head = new JPanel(new GridLayout(2, 1, 0, 3));
        head.setOpaque(false);
        head.add(label);
        head.add(heading);
        card.add(head, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        return card;
    }
}
