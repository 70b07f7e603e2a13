/*
 * Shows a fixed set of help topics in a non-modal dialog with a search field, a topic list and a
 * read-only styled article pane. Each change to the search text rebuilds the list model by
 * substring matching against each topic's lowercased text. It keeps the previous selection if that
 * topic still matches, otherwise it selects the first hit. Selecting an entry renders that topic
 * into a fresh styled document: a header line, the title, the introduction and zero-padded
 * numbered paragraphs. Each call to show builds a new dialog, fills it in the constructor through
 * refresh, and then makes it visible with the search field focused.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Searchable, modeless help center shown in its own dialog so help remains
 * available while working in the development tool.
 */
final class HelpCatalog {
    /** Help topic with group, title, introduction and numbered paragraphs. */
    record Topic(String group, String title, String introduction, String... paragraphs) {
        /**
         * Builds the haystack that refresh matches against by joining group, title, introduction
         * and all paragraphs with single spaces. Because the parts are concatenated, a query can
         * also match across a boundary, for example the end of the title plus the start of the
         * introduction.
         */
        String searchable() {
            // Lowercasing with the German locale matches the locale that refresh uses for the
            // query, so the comparison ignores case on both sides.
            return (group + " " + title + " " + introduction + " " + String.join(" ", paragraphs))
                    .toLowerCase(Locale.GERMAN);
        }
    }

    /**
     * The order of this immutable list is the order of the sidebar, and filtering keeps it. Groups
     * are not sorted, so entries of one group need not be adjacent. With the 22 entries here, the
     * header subtitle reads 22 THEMEN. Most topics have three paragraphs and one has four, so the
     * numbering in display reaches at most 04.
     */
    private static final List<Topic> TOPICS = List.of(
        new Topic("Erste Schritte", "Willkommen", "Deine Entwicklungsumgebung für Knuddels UserApps.",
            "Die Java-IDE enthält Projektverwaltung, Code-Editor, Rhino-AppServer, einen separaten Knuddels-Simulationschat, Logs, Persistenzen, FTP-Deployment und KI-Anbindungen.",
            "Beginne mit Neues Projekt in der oberen Leiste. Öffne main.js über den Explorer und starte danach unter AppServer die lokale App. Der Knuddels-Chat öffnet sich separat.",
            "Der vollständige Simulationschat öffnet sich in einem eigenen Fenster und kann parallel zum Editor verwendet werden."),
        new Topic("Erste Schritte", "Projekt anlegen", "Vorlagen und Speicherort wählen.",
            "Wähle Neues Projekt oder Strg+Umschalt+N. Trage einen eindeutigen Projektnamen ein und wähle zwischen JavaScript-UserApp und einer Web-Vorlage mit HTML, CSS und JavaScript.",
            "Neue Projekte liegen standardmäßig in Dokumente\\Knuddels Development Tool. Die IDE überschreibt keine bereits vorhandenen Projektverzeichnisse.",
            "Im Projektkatalog werden direkte App-Ordner und ältere Projekte im Unterordner UserApps berücksichtigt. Ein eigener Ordnerbrowser ermöglicht andere Speicherorte."),
        new Topic("Erste Schritte", "Bestehende Projekte öffnen", "Deine Apps bleiben an ihrem bisherigen Speicherort.",
            "Klicke auf Öffnen oder drücke Strg+O. Wähle eine App aus der durchsuchbaren Projektliste. Alternativ kannst du einen Projektordner manuell auswählen.",
            "In der linken Baumansicht öffnet ein Doppelklick eine Datei. Eine bereits geöffnete Datei wird als bestehender Tab aktiviert, nicht erneut geladen.",
            "Dateien außerhalb des gewählten Projektordners lassen sich nicht über den Editor ändern. So vermeidest du versehentliche Schreibzugriffe auf andere Projekte."),
        new Topic("Code-Editor", "Dateien und Tabs", "Mehrere Dateien parallel bearbeiten.",
            "Öffne Dateien über den Explorer oder die Schnellauswahl mit Strg+P. Strg+Tab wechselt zwischen geöffneten Dateien; Strg+W schließt einen Tab.",
            "Ungespeicherte Änderungen werden markiert. Speichere mit Strg+S oder Alle speichern über Strg+Umschalt+S.",
            "Für JavaScript, HTML, CSS und JSON stehen sprachabhängige Syntaxfarben bereit. Bei JavaScript-Regex und speziellen Rhino-Eigenheiten lohnt sich die Prüfung im Simulator."),
        new Topic("Arbeitsbereich", "Mehr Platz für Code", "Editorfläche flexibel anpassen.",
            "Mit Assistant ausblenden oberhalb des Editors kannst du den rechten KI-Bereich schließen. Assistant einblenden öffnet ihn erneut.",
            "Bereiche ausblenden blendet die untere Werkzeugleiste aus. Über Bereiche einblenden holst du Logs, Daten, FTP-Deployment, Simulator und Sessions zurück.",
            "Bei sichtbaren Bereichen kannst du die Trennlinien mit der Maus verschieben und so die Größe selbst festlegen."),
        new Topic("Code-Editor", "CSS-Farben bearbeiten", "Farbfelder im Zeilennummernbereich verwenden.",
            "Öffne eine CSS- oder SCSS-Datei. Neben den Zeilennummern zeigen kleine Quadrate die Farbwerte einer Zeile an.",
            "Klicke auf ein Farbfeld, passe den Farbton, die Transparenz, Hex oder RGB im integrierten Farbeditor an und wähle Farbe übernehmen.",
            "Nur der ausgewählte Farbwert wird ersetzt. Mit Strg+Z kannst du die Änderung rückgängig machen."),
        new Topic("Code-Editor", "Suche, Ersetzen und Navigation", "Zielgerichtet statt endlos scrollen.",
            "Strg+F sucht im Dokument, Strg+H öffnet die Ersetzen-Leiste, Strg+Umschalt+F sucht im Projekt. Strg+L springt zu einer Zeile.",
            "Verwende die Schnellöffnung mit Strg+P für Dateinamen. Die Statusleiste zeigt Zeile und Spalte.",
            "Die API-Vorschläge basieren auf einer lokalen Knuddels-Referenz. Sie ersetzen nicht die Prüfung der tatsächlichen API-Kompatibilität im Rhino-AppServer."),
        new Topic("Code-Editor", "Knuddels-API & Autovervollständigung", "Dokumentierte Methoden schneller finden.",
            "Beim Programmieren bieten bekannte Klassen und Objekte der Knuddels-API Vorschläge an, etwa App, KnuddelsServer, Channel und User.",
            "Bei verketteten Rückgabewerten können weitere Vorschläge erscheinen. Parameterlisten und API-Referenzen unterstützen die Orientierung.",
            "Die IDE ergänzt dokumentierte Namen und Parameter. Prüfe neue Funktionen direkt im lokalen AppServer."),
        new Topic("AppServer", "Rhino starten und stoppen", "Lokale Ausführung deiner serverseitigen JavaScript-Dateien.",
            "Öffne ein Projekt und wähle AppServer oder unten Übersicht. Start, Stop, Neustart und Status aktualisieren steuern den lokalen AppServer. Blende den unteren Bereich bei Bedarf wieder ein.",
            "Rhino verarbeitet die serverseitigen Knuddels-Hooks, etwa onAppStart, onUserJoined oder onUserMessage. Sieh in Logs nach Startfehlern.",
            "Die AppServer-API simuliert Knuddels-Funktionen lokal. Eine vollständige Übereinstimmung mit produktiven Knuddels-Servern muss pro UserApp getestet werden."),
        new Topic("AppServer", "Ordner und Dateistruktur", "Was gehört wohin?",
            "main.js und app.config liegen im App-Projekt. Web-Inhalte wie index.html, style.css und clientseitige Skripte befinden sich gewöhnlich im www-Ordner.",
            "shared und wwwShared dienen gemeinsam genutzten Ressourcen. Halte Pfade und Groß-/Kleinschreibung einheitlich, damit die spätere Bereitstellung zuverlässig funktioniert.",
            "Nutze FTP-Deployment, um das lokale Projekt oder gemeinsame Ressourcen auf deinen Knuddels-FTP-Bereich zu übertragen."),
        new Topic("Simulationschat", "Chat und Testuser", "Realistische UserApp-Abläufe lokal testen.",
            "Wähle Knuddels-Chat in der Hauptleiste. Der vollständige Chat öffnet sich als separates Java-Fenster mit eingebettetem Chromium und Verbindung zum Rhino-AppServer.",
            "Lege Testuser an, verwalte Rollen, Status und Nickliste, schreibe öffentliche oder private Nachrichten und teste Slash-Befehle.",
            "Das Fenster ist frei skalierbar und kann parallel zum Code-Editor geöffnet bleiben. Ein weiterer Klick soll das vorhandene Chatfenster aktivieren."),
        new Topic("Simulationschat", "AppContent und Geräte", "Mobile- und Desktop-Ansichten simulieren.",
            "Im separaten Chat kannst du AppContent wie Headerbar, Popup, Overlay und GlobalApp sowie angebotene Geräteansichten testen.",
            "Achte auf responsive Layouts, Eingabefelder, kleine Displays und die Reaktion auf Verbindungswechsel.",
            "Clientseitige HTML-/CSS-/JavaScript-Inhalte werden im eingebetteten Chromium dargestellt. Rhino führt dagegen den serverseitigen App-Code aus."),
        new Topic("Simulationschat", "DirectConnection", "Normalen Transport und direkten Transport vergleichen.",
            "Der normale Eventpfad besitzt ein Limit von 10.000 Zeichen des serialisierten Event-Datenanteils. Für directConnection = knuddelsDE gilt in der lokalen Simulation 1 MiB, also 1.048.576 UTF-8-Bytes pro Event-Datenanteil.",
            "Im Simulator lässt sich eine DirectConnection aktivieren, trennen und wiederherstellen. Teste sowohl den Client-zu-Server- als auch den Server-zu-Client-Weg.",
            "Nutze Status- und Fehlerlogs, um Übergrößen, unterbrochene Verbindungen und das Verhalten deiner App bei Reconnects zu überprüfen."),
        new Topic("Werkzeuge", "Logs und Fehlerdiagnose", "Fehler gezielt eingrenzen.",
            "Unter Logs siehst du Laufzeitinformationen mit kompakter Uhrzeit. Kategorien wie CLIENT, WARNUNG und FEHLER sind farblich voneinander getrennt.",
            "Bei Problemen zuerst den Projektstatus, anschließend die Runtime-Logs und bei Chromium-Problemen den Desktop-Log prüfen.",
            "Die Logs können Nachrichteninhalte enthalten. Prüfe sie vor dem Teilen auf Zugangsdaten, Tokens und personenbezogene Inhalte."),
        new Topic("Werkzeuge", "Persistenzen", "Gespeicherte App-Daten prüfen.",
            "Der Tab Daten zeigt gespeicherte App-Daten (Persistenzen). Die Darstellung in diesem Werkzeug ist lesend.",
            "Änderungen an Persistenzen sollten über den App-Code oder dafür vorgesehene API-Funktionen erfolgen. So lässt sich das reale Verhalten besser nachstellen.",
            "Vor kritischen Tests empfiehlt sich ein Backup deiner UserApp-Projekte und lokaler Testdaten."),
        new Topic("Werkzeuge", "FTP-Deployment", "Projekte kontrolliert übertragen.",
            "Öffne FTP-Deployment, wähle oder erstelle ein Profil und prüfe die Verbindung. Du kannst zwischen App-Projekt, shared und wwwShared wählen.",
            "Vor dem Upload zeigt dir die IDE eine Vorschau und verlangt eine Freigabe. Kontrolliere Zielpfad und Dateien, bevor du produktive Daten überschreibst.",
            "Zugangsdaten sollten nicht im Quellcode liegen. Teile Profile oder Logs nicht ungeprüft mit Dritten."),
        new Topic("KI-Assistent", "KI-Konten verbinden", "Codex, Claude Code, Gemini und APIs.",
            "Öffne die KI-Anbieterverwaltung über Anbieter im Assistant oder KI-Konten verwalten unter Werkzeuge. Die IDE unterstützt offizielle CLI-Anmeldungen und separat konfigurierbare API-Schlüssel.",
            "Installationsaufgaben werden mit Ausgabe und Fehlerstatus innerhalb der IDE dargestellt. Ein erfolgreich gestarteter Prozess ist nicht automatisch eine erfolgreiche Installation.",
            "Anbieterabhängig kann für die offizielle Kontoanmeldung ein Browserfenster erforderlich sein. ChatGPT-/Claude-Abos sind nicht mit API-Guthaben gleichzusetzen."),
        new Topic("KI-Assistent", "Modell wählen", "Verfügbare Modelle abrufen und wechseln.",
            "Wähle ChatGPT / Codex. Die IDE fragt über den offiziellen Codex-App-Server die sichtbaren Modelle ab. Mit dem Aktualisieren-Symbol lässt sich der Katalog neu laden.",
            "Bei Claude und Gemini stehen dokumentierte CLI-Modi zur Auswahl; bei API-Zugängen wird die Modellliste über den jeweiligen Anbieter abgerufen.",
            "Die Modellliste allein bestätigt nicht die Berechtigung. Ob ein Modell mit deinem Konto funktioniert, zeigt der tatsächliche Aufruf."),
        new Topic("KI-Assistent", "Codeänderungen mit KI", "Vorschläge kontrolliert anwenden.",
            "Wähle den Anbieter und das Modell, stelle deine Frage und nutze Projektkontext nur, wenn er für die Aufgabe benötigt wird.",
            "Die Antworten im KI-Chat sind Vorschläge und ändern deine Projektdateien nicht automatisch. Übernimm Änderungen bewusst und speichere sie anschließend.",
            "API-Schlüssel und persönliche Zugangsdaten gehören weder in Prompts noch in deine Projektdateien."),
        new Topic("Programm", "Updates installieren", "Direkt aus der IDE aktualisieren.",
            "Über Hilfe → Auf Updates prüfen kannst du verfügbare Aktualisierungen anzeigen.",
            "Prüfe vor dem Installieren, ob deine Dateien gespeichert sind. Ein verfügbarer Updater kann das Programm schließen, aktualisieren und neu starten.",
            "Ungespeicherte Dokumente müssen vor dem Update gespeichert werden. Wenn der Updateserver nicht erreichbar ist, bleibt deine aktuelle Installation unverändert.",
            "Bei einer verfügbaren Aktualisierung kannst du die Installation direkt in der IDE starten."),
        new Topic("Programm", "Einstellungen und Datensicherheit", "Was bleibt nach Updates erhalten?",
            "Neue UserApps liegen standardmäßig in Dokumente\\Knuddels Development Tool. Bereits registrierte alte Projekte behalten ihren Speicherort.",
            "Deine bestehenden Projekte und lokalen Daten bleiben bei der Aktualisierung am jeweiligen Speicherort erhalten. Fertige vor einer Neuinstallation ein Backup an.",
            "Updates dürfen Projekte und persistente Nutzerdaten nicht überschreiben. Bei Problemen zuerst Logs und Backup prüfen."),
        new Topic("Programm", "Tastaturkürzel", "Die wichtigsten Aktionen auf einen Blick.",
            "Strg+Umschalt+N: Projekt erstellen. Strg+O: Projekt öffnen. Strg+P: Datei schnell öffnen. Strg+S: Datei speichern. Strg+Umschalt+S: Alle speichern.",
            "Strg+F: Suchen. Strg+H: Ersetzen. Strg+Umschalt+F: Projektsuche. Strg+Tab: Tab wechseln. Strg+W: Tab schließen. Strg+L: Zeile anspringen.",
            "F1: Diesen Hilfekatalog öffnen. Strg+Enter im KI-Panel: Nachricht senden."));

    /**
     * Stores the owner passed to show, while the constructor itself positions the dialog from its
     * parameter.
     */
    private final Window owner;
    /**
     * The dialog belongs to this instance alone, and the close button disposes it.
     */
    private final JDialog dialog;
    /**
     * Backing model for the sidebar list; refresh clears it and refills it with the matching
     * topics on every search change.
     */
    private final DefaultListModel<Topic> model = new DefaultListModel<>();
    /**
     * Sidebar list over the model; its selection listener is what triggers display.
     */
    private final JList<Topic> list = new JList<>(model);
    /**
     * Read-only article pane; display swaps in a new document for each selected topic, and refresh
     * writes a plain notice into it when nothing matches.
     */
    private final JTextPane article = new JTextPane();
    /**
     * Search field whose document listener calls refresh on every edit.
     */
    private final JTextField filter = new JTextField();

    /**
     * Reports the topic count from the static list, independent of any open dialog or filter.
     */
    static int count() { return TOPICS.size(); }

    /**
     * Creates a new catalog and dialog on every call rather than reusing an earlier one, so its
     * search text and selection always start fresh.
     */
    static void show(Window owner) { new HelpCatalog(owner).open(); }

    /**
     * Builds the whole component tree, wires the listeners and runs refresh once. The list is
     * therefore filled and the first topic is already displayed before open makes the dialog
     * visible.
     */
    private HelpCatalog(Window owner) {
        this.owner = owner;
        dialog = Dialogs.shell(owner, "Hilfe · Knuddels Development Tool", new Dimension(790, 550));
        // Non-modal means the owner window stays usable while help is open, and setVisible in open
        // returns immediately instead of blocking.
        dialog.setModal(false);
        // This explicit size is set after the shell call, so it is the size in effect when the
        // dialog is centered at the end of the constructor.
        dialog.setSize(1070, 730);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.CANVAS);
        JPanel header = new JPanel(new BorderLayout(10, 3));
        header.setBackground(Theme.PANEL); header.setBorder(new EmptyBorder(25, 28, 21, 28));
        JLabel title = new JLabel("Wissen. Entwickeln. Testen."); title.setFont(Theme.font(24, Font.BOLD)); title.setForeground(Theme.TEXT);
        // The topic count is read from the static list when the dialog is built, so the subtitle
        // stays in line with the number of entries.
        JLabel subtitle = new JLabel("HILFE-CENTER   /   " + TOPICS.size() + " THEMEN   /   OFFLINE VERFÜGBAR"); subtitle.setFont(Theme.font(11, Font.BOLD)); subtitle.setForeground(Theme.MUTED);
        JPanel titleBlock = new JPanel(new GridLayout(2, 1, 0, 7)); titleBlock.setOpaque(false); titleBlock.add(title); titleBlock.add(subtitle);
        header.add(titleBlock, BorderLayout.WEST); root.add(header, BorderLayout.NORTH);

        JPanel sidebar = new JPanel(new BorderLayout(0, 13)); sidebar.setBackground(Theme.SIDEBAR);
        sidebar.setBorder(new EmptyBorder(18, 17, 15, 17));
        JLabel sidebarHeading = new JLabel("THEMEN DURCHSUCHEN"); sidebarHeading.setForeground(Theme.MUTED); sidebarHeading.setFont(Theme.font(11, Font.BOLD));
        filter.setBackground(Theme.RAISED); filter.setForeground(Theme.TEXT); filter.setCaretColor(Theme.ACCENT); filter.setFont(Theme.font(13, Font.PLAIN));
        filter.setToolTipText("Suche nach Stichwort, Funktion oder Thema");
        filter.setBorder(new CompoundBorder(new LineBorder(Theme.BORDER, 1, true), new EmptyBorder(11, 12, 11, 12)));
        JPanel searchPanel = new JPanel(new BorderLayout(0, 11)); searchPanel.setOpaque(false); searchPanel.add(sidebarHeading, BorderLayout.NORTH); searchPanel.add(filter, BorderLayout.CENTER);
        sidebar.add(searchPanel, BorderLayout.NORTH);
        // Single selection matches the listener, which only ever displays one topic. The fixed
        // cell height of 55 pixels lets the list lay out rows without measuring each rendered
        // cell.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setBackground(Theme.SIDEBAR); list.setForeground(Theme.TEXT); list.setFixedCellHeight(55);
        // Returns a new two-line panel per call: title on top, uppercased group below, with colors
        // depending on selection. The tooltip always carries the full, untruncated title.
        list.setCellRenderer((listComponent, value, index, isSelected, cellHasFocus) -> {
            JPanel cell = new JPanel(new BorderLayout(0, 3)); cell.setBorder(new EmptyBorder(7, 12, 7, 8)); cell.setBackground(isSelected ? new Color(53, 40, 82) : Theme.SIDEBAR);
            JLabel titleLabel = new JLabel(value.title()); titleLabel.setFont(Theme.font(13, Font.BOLD)); titleLabel.setForeground(isSelected ? Color.WHITE : Theme.TEXT);
            JLabel groupLabel = new JLabel(value.group().toUpperCase(Locale.GERMAN)); groupLabel.setFont(Theme.font(10, Font.PLAIN)); groupLabel.setForeground(isSelected ? new Color(206, 178, 255) : Theme.MUTED);
            // Titles longer than 31 characters are cut to their first 28 characters plus an
            // ellipsis. For example, the 33-character title "Einstellungen und Datensicherheit"
            // shows as 28 characters and "…". Titles of 31 characters or fewer are shown
            // unchanged.
            if (value.title().length() > 31) titleLabel.setText(value.title().substring(0, 28) + "…");
            cell.setToolTipText(value.title());
            cell.add(titleLabel, BorderLayout.NORTH); cell.add(groupLabel, BorderLayout.SOUTH); return cell;
        });
        sidebar.add(Theme.scroll(list), BorderLayout.CENTER);

        article.setEditable(false); article.setBackground(Theme.CANVAS); article.setForeground(Theme.TEXT);
        article.setBorder(new EmptyBorder(29, 36, 34, 38));
        JScrollPane articleScroll = Theme.scroll(article); articleScroll.getViewport().setBackground(Theme.CANVAS);
        // A resize weight of 0 gives all extra width from resizing to the article side, so the
        // sidebar keeps the 305-pixel divider position set next.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidebar, articleScroll); Theme.split(splitPane); splitPane.setResizeWeight(0);
        splitPane.setDividerLocation(305); root.add(splitPane, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout()); footer.setBackground(Theme.PANEL); footer.setBorder(new EmptyBorder(13, 25, 13, 25));
        JLabel footerLabel = new JLabel("Alle Anleitungen sind offline verfügbar.  ·  Version 5.1.15"); footerLabel.setFont(Theme.font(11, Font.PLAIN)); footerLabel.setForeground(Theme.MUTED);
        footer.add(footerLabel, BorderLayout.WEST);
        // Closing disposes the dialog. Since show always creates a new instance, nothing here is
        // reopened later.
        JButton closeButton = Theme.button("Schließen"); closeButton.addActionListener(event -> dialog.dispose()); footer.add(closeButton, BorderLayout.EAST);
        root.add(footer, BorderLayout.SOUTH); dialog.setContentPane(root);

        // Refreshes on inserts, removals and attribute changes alike, so the list follows each
        // keystroke, including deleting the whole query.
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { refresh(); }
            @Override public void removeUpdate(DocumentEvent event) { refresh(); }
            @Override public void changedUpdate(DocumentEvent event) { refresh(); }
        });
        // Skips intermediate events while a selection is still adjusting, as well as events with
        // no selected value. The latter happens when refresh clears the model, which drops the
        // selection before a new one is set.
        list.addListSelectionListener(event -> { if (!event.getValueIsAdjusting() && list.getSelectedValue() != null) display(list.getSelectedValue()); });
        // Centering runs after the size and content pane are set, so the position is computed from
        // the final dialog size.
        refresh(); dialog.setLocationRelativeTo(owner);
    }

    /**
     * Rebuilds the visible topics from the current search text and then restores a selection,
     * which in turn triggers display through the list listener.
     */
    private void refresh() {
        // Trimming lets a query made only of spaces act like an empty query. An empty string is
        // contained in every haystack, so it lists all topics. Spaces inside the query are kept,
        // so the whole query must appear as one contiguous substring.
        String query = filter.getText().trim().toLowerCase(Locale.GERMAN);
        // The selection is captured before the model is cleared, because clearing discards it.
        Topic selected = list.getSelectedValue();
        // Clearing fires removal and selection events; the list listener ignores the resulting
        // null selection.
        model.clear();
        // Plain substring test in list order. For example, the query "strg+p" matches every topic
        // whose text mentions that shortcut, while topics without it drop out.
        for (Topic topic : TOPICS) if (topic.searchable().contains(query)) model.addElement(topic);
        // The old topic is found again because the model is refilled with the same instances from
        // the static list. When that topic still matches, it is re-selected and scrolled into
        // view. Otherwise the first hit is selected, and with no hits the article shows a
        // no-results message instead.
        if (selected != null && model.contains(selected)) list.setSelectedValue(selected, true);
        else if (!model.isEmpty()) list.setSelectedIndex(0);
        else article.setText("Keine Treffer für deine Suche.");
    }

    /**
     * Renders one topic top to bottom in five text styles. Each call to append inserts at the
     * current end, so the order of the calls is the order of the text.
     */
    private void display(Topic topic) {
        // A fresh document per topic replaces the previous content completely, including any plain
        // text left by the no-results case, without deleting ranges first.
        DefaultStyledDocument document = new DefaultStyledDocument(); article.setDocument(document);
        try {
            append(document, topic.group().toUpperCase(Locale.GERMAN) + "   /   KNUDDELS DEVELOPMENT TOOL\n", 11, Font.BOLD, Theme.ACCENT_HOVER);
            append(document, "\n" + topic.title() + "\n", 27, Font.BOLD, Theme.TEXT);
            append(document, "\n" + topic.introduction() + "\n", 15, Font.PLAIN, new Color(202, 193, 224));
            int number = 0;
            for (String paragraph : topic.paragraphs()) {
                // The counter is incremented before the comparison, so the first paragraph is
                // numbered 1 and gets a leading zero, giving "01". A tenth paragraph would show
                // "10" with no padding.
                append(document, "\n" + (++number < 10 ? "0" : "") + number + "  ", 12, Font.BOLD, Theme.ACCENT);
                append(document, paragraph + "\n", 14, Font.PLAIN, Theme.TEXT);
            }
        } catch (BadLocationException e) { throw new IllegalStateException(e); }
        // Moves the caret to the start so a long article opens scrolled to its top rather than at
        // the end of the last insertion.
        article.setCaretPosition(0);
    }

    /**
     * Appends text with its own font family, size, boldness, color and line spacing; the location
     * error from insertString is passed on to display, which wraps it in an unchecked exception.
     */
    private static void append(StyledDocument document, String text, int size, int style, Color color) throws BadLocationException {
        // Boldness is set only when the style equals Font.BOLD exactly, so any other style value,
        // including bold combined with italic, renders non-bold. The family comes from the theme
        // font for the same size and style. Inserting at the document length always appends.
        SimpleAttributeSet attributes = new SimpleAttributeSet(); StyleConstants.setFontFamily(attributes, Theme.font(size, style).getFamily()); StyleConstants.setFontSize(attributes, size); StyleConstants.setBold(attributes, style == Font.BOLD); StyleConstants.setForeground(attributes, color); StyleConstants.setLineSpacing(attributes, .28f); document.insertString(document.getLength(), text, attributes);
    }

    /**
     * Because the dialog is non-modal, setVisible returns at once and the focus request reaches
     * the search field while it is showing, so the user can type a query immediately.
     */
    private void open() { dialog.setVisible(true); filter.requestFocusInWindow(); }
}
