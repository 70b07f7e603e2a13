/*
 * Opens a modeless dialog that runs one CLI action on a daemon worker thread and streams the
 * action's output into a read-only text area. All output goes through appendOutput, which hands
 * each append to the Swing event thread, so the worker can report from off that thread. A shared
 * Session ties the buttons to the running action: send forwards typed input, while cancel and
 * close request cancellation. The finished flag is set in the worker's finally block, which lets
 * close skip cancelling once the action has ended; onFinished then runs on the event thread.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

final class CliSessionDialog {
    private CliSessionDialog() {}

    static void show(Window owner, String cli, String cliTitle, String action, Runnable onFinished) {
        // Any action other than install or login is titled as abmelden, including unexpected
        // action strings.
        String actionTitle = switch (action) {
            case "install" -> "installieren";
            case "login" -> "anmelden";
            default -> "abmelden";
        };
        JDialog dialog = Dialogs.shell(owner, cliTitle + " · " + actionTitle, new Dimension(700, 470));
        // The dialog must be modeless so that setVisible returns at once and the worker thread
        // below starts; a modal dialog would block show until it closes.
        dialog.setModalityType(Dialog.ModalityType.MODELESS);
        JPanel content = new JPanel(new BorderLayout(0, 14));
        content.setBackground(Theme.PANEL);
        content.setBorder(new EmptyBorder(24, 28, 23, 28));

        JLabel title = new JLabel(cliTitle + " · " + actionTitle);
        title.setForeground(Theme.TEXT);
        title.setFont(Theme.font(21, Font.BOLD));
        JLabel status = new JLabel("Fortschritt und Meldungen");
        status.setForeground(Theme.MUTED);

        JPanel header = new JPanel(new GridLayout(2, 1, 0, 5));
        header.setOpaque(false);
        header.add(title);
        header.add(status);
        content.add(header, BorderLayout.NORTH);

        JTextArea output = new JTextArea();
        output.setFont(Theme.mono(12));
        output.setEditable(false);
        output.setForeground(Theme.TEXT);
        output.setBackground(Theme.EDITOR);
        output.setLineWrap(true);
        output.setWrapStyleWord(true);
        content.add(Theme.scroll(output), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(10, 0));
        bottom.setOpaque(false);
        JTextField input = new JTextField();
        input.setToolTipText("Eingabe für den CLI-Prozess");
        JButton send = Theme.button("Eingabe senden");
        JButton cancel = Theme.button("Abbrechen");
        JButton close = Theme.primaryButton("Schließen");
        JPanel inputRow = new JPanel(new BorderLayout(7, 0));
        inputRow.setOpaque(false);
        inputRow.add(input, BorderLayout.CENTER);
        inputRow.add(send, BorderLayout.EAST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(close);
        // Only login accepts typed input; for every other action the field and the send button
        // stay disabled.
        if (!action.equals("login")) {
            input.setEnabled(false);
            send.setEnabled(false);
        }
        bottom.add(inputRow, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        content.add(bottom, BorderLayout.SOUTH);

        LocalRuntime.Session session = new LocalRuntime.Session();
        AtomicBoolean finished = new AtomicBoolean(false);
        // Moving the caret to the document end after each append keeps the newest output in view.
        Consumer<String> appendOutput = text -> SwingUtilities.invokeLater(() -> {
            output.append(text);
            output.setCaretPosition(output.getDocument().getLength());
        });
        send.addActionListener(event -> {
            try {
                // If send throws, the field is not cleared, so the typed text stays available for
                // another try.
                session.send(input.getText());
                input.setText("");
            } catch (Exception ex) {
                appendOutput.accept("\nEingabe fehlgeschlagen: " + ex.getMessage() + "\n");
            }
        });
        // Pressing Enter in the field behaves like clicking send.
        input.addActionListener(event -> send.doClick());
        cancel.addActionListener(event -> {
            session.cancel();
            appendOutput.accept("\nAbbruch angefordert.\n");
        });
        close.addActionListener(event -> {
            // Cancels only while the worker is still running; finished is atomic because the
            // worker writes it and the event thread reads it.
            if (!finished.get()) session.cancel();
            dialog.dispose();
        });
        // The title-bar close is routed through the close button, so it also cancels a running
        // action instead of just hiding the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) { close.doClick(); }
        });
        dialog.setContentPane(content);
        dialog.setSize(800, 550);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);

        Thread worker = new Thread(() -> {
            try {
                // A false result only means no success message is added; exceptions are reported
                // as FEHLER lines.
                boolean success = LocalRuntime.execute(cli, action, appendOutput, session);
                if (success) appendOutput.accept(
                        "\nErfolgreich beendet. Status kann jetzt geprüft werden.\n");
            } catch (Exception ex) {
                appendOutput.accept("\nFEHLER: " + ex.getMessage() + "\n");
            } finally {
                // Runs even when execute throws, so cancel is always disabled at the end;
                // onFinished is optional and may be null.
                finished.set(true);
                SwingUtilities.invokeLater(() -> {
                    cancel.setEnabled(false);
                    if (onFinished != null) onFinished.run();
                });
            }
        }, "ide-cli-" + cli);
        // As a daemon thread, the worker does not keep the JVM alive if the application exits
        // while the CLI is still running.
        worker.setDaemon(true);
        worker.start();
    }
}
