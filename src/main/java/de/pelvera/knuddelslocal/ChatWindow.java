/*
 * Keeps one secondary frame that hosts an EmbeddedChromium in chat mode for one app id. The frame
 * is built lazily by open and reused for as long as it is displayable. Each entry point re-posts
 * itself to the Swing event thread, so frame, chromium and appId are only touched there. Closing
 * the frame records its bounds, closes the browser and clears the fields, so the next open builds
 * a fresh frame at the remembered position. shutdown disposes the frame, which runs that same
 * close path.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

final class ChatWindow {
    /**
     * Parent frame, used only for the icon images and for centering a new chat frame.
     */
    private final JFrame ide;
    private final int port;
    private JFrame frame;
    private EmbeddedChromium chromium;
    private String appId;
    /**
     * Outlives each frame, so a reopened chat window comes back where the last one was closed.
     */
    private Rectangle lastBounds;

    ChatWindow(JFrame ide, int port) {
        this.ide = ide;
        this.port = port;
    }

    void open(String appId) {
        // Off the event thread the call is re-posted, so a blank id then throws on the event
        // thread and not back to the caller.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> open(appId));
            return;
        }
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("Kein Projekt ausgewählt.");
        }
        // After dispose, isDisplayable is false, so a closed frame is never reused even before
        // windowClosed clears the field.
        if (frame != null && frame.isDisplayable()) {
            // Only a different id reloads the chat page; the same id just brings the existing
            // window forward.
            if (!appId.equals(this.appId)) {
                this.appId = appId;
                this.chromium.setAppId(appId);
                this.chromium.openChat();
            }
            if ((frame.getExtendedState() & JFrame.ICONIFIED) != 0) {
                // Clears only the iconified bit, so a maximized window comes back maximized.
                frame.setExtendedState(frame.getExtendedState() & ~JFrame.ICONIFIED);
            }
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            return;
        }

        this.appId = appId;
        JFrame opened = new JFrame("Knuddels-Chat  ·  " + appId + "  |  Knuddels Development Tool");
        opened.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        opened.setIconImages(ide.getIconImages());
        opened.getContentPane().setBackground(Theme.CANVAS);
        opened.setLayout(new BorderLayout());
        JPanel title = new JPanel(new BorderLayout(12, 0));
        title.setBackground(Theme.PANEL);
        title.setBorder(new EmptyBorder(10, 17, 10, 17));
        JLabel heading = new JLabel("KNUDDELS CHAT  /  " + appId);
        heading.setForeground(Theme.TEXT);
        heading.setFont(Theme.font(13f, Font.BOLD));
        JButton reload = Theme.iconAction("Neu laden", "preview", false);
        // Reads the chromium field rather than the local browser, so a click after close does
        // nothing.
        reload.addActionListener(event -> {
            if (chromium != null) {
                chromium.reloadPage();
            }
        });
        title.add(heading, BorderLayout.WEST);
        title.add(reload, BorderLayout.EAST);
        opened.add(title, BorderLayout.NORTH);

        EmbeddedChromium content = new EmbeddedChromium(
            port, false, EmbeddedChromium.ViewMode.CHAT);
        content.setAppId(appId);
        this.chromium = content;
        opened.add(content, BorderLayout.CENTER);
        opened.setMinimumSize(new Dimension(780, 540));
        // Any overlap with some screen is enough to reuse the old bounds; otherwise a fresh size
        // is computed.
        if (lastBounds != null && visibleOnScreen(lastBounds)) {
            opened.setBounds(lastBounds);
        } else {
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
            // Each side is the screen minus 90, kept between the minimum and a cap, e.g. a
            // 1366x728 work area gives 1276x638 and 1920x1040 gives 1350x880.
            opened.setSize(
                Math.min(1350, Math.max(780, screen.width - 90)),
                Math.min(880, Math.max(540, screen.height - 90)));
            opened.setLocationRelativeTo(ide);
        }
        this.frame = opened;
        opened.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                lastBounds = opened.getBounds();
                content.close();
                // A closed frame's event can arrive after open has already built a newer frame,
                // and this check keeps it from clearing the newer one.
                if (frame == opened) {
                    frame = null;
                    chromium = null;
                }
            }
        });
        opened.setVisible(true);
        // Runs after the frame is shown; openChat navigates, and with no engine yet that starts
        // Chromium in the background.
        content.openChat();
    }

    void projectChanged(String appId) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> projectChanged(appId));
            return;
        }
        // Das Chat-Fenster bleibt beim Projektwechsel unverändert.
    }

    void shutdown() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::shutdown);
            return;
        }
        if (frame != null) {
            // dispose fires windowClosed, so the listener saves the bounds and releases the
            // browser.
            frame.dispose();
        }
    }

    private static boolean visibleOnScreen(Rectangle bounds) {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                         .getScreenDevices()) {
            // Compares the bounds with the full bounds of each screen device, taskbars included.
            if (device.getDefaultConfiguration().getBounds().intersects(bounds)) {
                return true;
            }
        }
        return false;
    }
}
