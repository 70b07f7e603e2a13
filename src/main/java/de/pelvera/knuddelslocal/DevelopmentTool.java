package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

public final class DevelopmentTool {
    private static final Color BG = Theme.CANVAS;
    private static final Color PANEL = Theme.PANEL;
    private static final Color EDITOR = Theme.EDITOR;
    private static final Color FORE = Theme.TEXT;
    private static final Color MUTED = Theme.MUTED;
    private static final Color ACCENT = Theme.ACCENT;
    private static final Color BORDER = Theme.BORDER;
    private static final Color KEYWORD = new Color(196, 139, 242);
    private static final Color STR = new Color(169, 212, 143);
    private static final Color COMMENT = new Color(117, 139, 154);
    private static final Color NUMBER = new Color(239, 177, 116);

    private final JFrame window = new JFrame("Knuddels Development Tool  ·  5.1.15");
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    private final JTree tree = new JTree();
    private final DefaultListModel<Path> searchHits = new DefaultListModel<>();
    private final Map<Path, DocumentTab> documents = new LinkedHashMap<>();
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "native-ide-task");
        thread.setDaemon(true);
        return thread;
    });
    private final JEditorPane conversation = new JEditorPane();
    private final JTextArea prompt = new JTextArea(4, 20);
    private final StringBuilder chatHtml = new StringBuilder();
    private final JCheckBox aiCanEdit = new JCheckBox("Projektdateien bearbeiten", true);
    private boolean aiWorking = false;
    private final javax.swing.Timer aiAnimation = new javax.swing.Timer(650, event -> updateAiActivity());
    private int aiWorkTick = 0;
    private long aiStartedAt = 0;
    private final JComboBox<Provider> providers = new JComboBox<>(Provider.values());
    private final JComboBox<String> models = new JComboBox<>();
    private final JLabel status = new JLabel("Bereit"), projectLabel = new JLabel("Kein Projekt geöffnet");
    private final JLabel accountLabel = new JLabel("Bereit");
    private final JButton refreshModels = Theme.iconAction("", "refresh", false);
    private final JLabel modelNotice = new JLabel("Modell auswählen");
    private final JButton send = button("Senden"), manage = button("Anbieter");
    private final JButton saveAll = button("Alle speichern");
    private final JButton toggleAssistant = button("Assistant ausblenden");
    private final JButton toggleBottom = button("Bereiche ausblenden");
    private final JScrollPane treeScroll = Theme.scroll(tree);
    private final JLabel editorPosition = new JLabel("Zeile 1, Spalte 1");
    private final FindBar findBar = new FindBar(this::activeEditor);
    private final ToolWindows toolWindows = new ToolWindows(this::api, () -> this.appId, this::showLocalChat);
    private final ChatWindow chatWindow = new ChatWindow(window, Integer.getInteger("knuddels.local.port", 32191));
    private final AtomicLong explorerGeneration = new AtomicLong();
    private JSplitPane workspaceSplit;
    private JSplitPane assistantSplit;
    private JPanel assistantPanel;
    private int assistantDividerLocation = 810;
    private int bottomDividerLocation = 615;
    private boolean assistantCollapsed = false;
    private boolean bottomCollapsed = false;
    private final JCheckBox optimize = new JCheckBox("Prompt optimieren", true);

    private volatile Path root;
    private volatile String appId;
    private volatile boolean projectApproved = false;
    private volatile boolean projectEditApproved = false;
    private volatile java.util.concurrent.CompletableFuture<Void> projectRegistration =
            java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException("Kein Projekt ausgewählt"));
    private final int port = Integer.getInteger("knuddels.local.port", 32191);
    private static final Set<String> HIDDEN_PROJECT_FOLDERS = Set.of(".git", "node_modules", "target",
            "dist-cache", ".gradle");

    private static void uiTheme() {
        UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
        UIManager.put("TabbedPane.tabInsets", new Insets(11, 17, 10, 17));
        UIManager.put("OptionPane.messageForeground", FORE);
    }
    private static JButton button(String text) { return Theme.button(text); }
    private static JLabel label(String text) { JLabel label = new JLabel(text); label.setForeground(MUTED); return label; }
    private static JPanel column(Component... parts) { JPanel panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); for (Component part : parts) { if (part instanceof JComponent component) component.setAlignmentX(Component.LEFT_ALIGNMENT); panel.add(part); } return panel; }
    private static void pad(JComponent component, int inset) { component.setBorder(new EmptyBorder(inset, inset, inset, inset)); }
    private static void noBorder(JScrollPane scroll) { scroll.setBorder(new MatteBorder(1, 0, 0, 0, BORDER)); }
    private static void toast(Component parent, String message) { Dialogs.alert(parent, "Knuddels Development Tool", message); }
    private static void later(Runnable task) { SwingUtilities.invokeLater(task); }
    private static String escape(String text) { return text.replace("\\", "\\\\").replace("\n", " "); }

    private void applyBranding() {
        try (InputStream logo = DevelopmentTool.class.getResourceAsStream("/ui/logo.png")) {
            if (logo == null) throw new IOException("Programmlogo fehlt");
            Image source = ImageIO.read(logo);
            if (source == null) throw new IOException("Programmlogo ist kein Bild");
            List<Image> icons = new ArrayList<>();
            for (int size : new int[] { 16, 20, 24, 32, 40, 48, 64, 96, 128, 256 }) {
                icons.add(source.getScaledInstance(size, size, Image.SCALE_SMOOTH));
            }
            window.setIconImages(icons);
            try {
                Taskbar taskbar = Taskbar.getTaskbar();
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) taskbar.setIconImage(source);
            } catch (UnsupportedOperationException | SecurityException ignored) {
                // Fensterlogo bleibt auch plattformspezifisch angewendet.
            }
        } catch (IOException exception) {
            System.err.println("Programmlogo konnte nicht geladen werden: " + exception.getMessage());
        }
    }

    private Icon brandIcon(int size) {
        try (InputStream logo = DevelopmentTool.class.getResourceAsStream("/ui/logo.png")) {
            if (logo == null) return null;
            Image source = ImageIO.read(logo);
            return source == null ? null
                    : new ImageIcon(source.getScaledInstance(size, size, Image.SCALE_SMOOTH));
        } catch (IOException exception) {
            return null;
        }
    }

    public DevelopmentTool() {
        applyBranding();
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.setSize(1500, 920); window.setMinimumSize(new Dimension(1050, 690)); window.setLocationRelativeTo(null);
        window.getContentPane().setBackground(BG);
        window.setJMenuBar(menus());
        tree.setRootVisible(true); tree.setShowsRootHandles(true); tree.setRowHeight(30);
        tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Projekt öffnen …")));
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                    boolean expanded, boolean leaf, int row, boolean focused) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focused);
                        setBackgroundNonSelectionColor(Theme.SIDEBAR);
                        setBackgroundSelectionColor(new Color(51, 43, 79));
                        setTextNonSelectionColor(FORE); setTextSelectionColor(FORE);
                        setBorderSelectionColor(BORDER); setFont(Theme.font(13, Font.PLAIN));
                        setBorder(new EmptyBorder(4, 7, 4, 4)); setOpaque(true);
                if (value instanceof FileNode fileNode) {
                    String name = fileNode.file.getFileName().toString();
                    setText(name); setIcon(FileIcon.forPath(fileNode.file, fileNode.directory)); setIconTextGap(9);
                    if (fileNode.directory) setForeground(selected ? FORE : new Color(184, 165, 243));
                    else if (name.endsWith(".js") || name.endsWith(".ts")) setForeground(selected ? FORE : new Color(210, 197, 246));
                }
                return this;
            }
        });
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override public void treeWillExpand(TreeExpansionEvent event) {
                if (event.getPath().getLastPathComponent() instanceof FileNode folder) {
                    loadExplorerNode(folder, explorerGeneration.get());
                }
            }
            @Override public void treeWillCollapse(TreeExpansionEvent event) { }
        });
        tree.setFont(Theme.font(13, Font.PLAIN)); tree.setBackground(Theme.SIDEBAR);
        tree.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2 && tree.getLastSelectedPathComponent() instanceof FileNode node && !node.directory) open(node.file);
        }});
        JPanel explorer = new JPanel(new BorderLayout(0, 0)); explorer.setBackground(Theme.SIDEBAR); explorer.setPreferredSize(new Dimension(255, 500));
        JPanel lead = new JPanel(new BorderLayout(8, 10)); lead.setBackground(Theme.SIDEBAR); lead.setBorder(new EmptyBorder(18, 16, 10, 14));
        JLabel title = new JLabel("EXPLORER"); title.setForeground(MUTED); title.setFont(Theme.font(11, Font.BOLD));
        JButton add = Theme.iconAction("", "plus", false); add.setToolTipText("Neues UserApp-Projekt erstellen"); add.addActionListener(e -> createProject());
        lead.add(title, BorderLayout.WEST); lead.add(add, BorderLayout.EAST);
        JTextField fileSearch = new JTextField();
        fileSearch.setToolTipText("Dateien suchen (Eingabe)"); fileSearch.setText("Suchen …"); fileSearch.setForeground(MUTED);
        fileSearch.setBorder(new CompoundBorder(new LineBorder(BORDER, 1, true), new EmptyBorder(9, 12, 9, 10)));
        fileSearch.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) { if (fileSearch.getText().equals("Suchen …")) { fileSearch.setText(""); fileSearch.setForeground(FORE); } }
            @Override public void focusLost(FocusEvent event) { if (fileSearch.getText().isBlank()) { fileSearch.setText("Suchen …"); fileSearch.setForeground(MUTED); } }
        });
        fileSearch.addActionListener(event -> searchProject(fileSearch.getText()));
        JPanel northside = new JPanel(new BorderLayout(0, 6)); northside.setBackground(Theme.SIDEBAR); northside.add(lead, BorderLayout.NORTH);
        JPanel searchRow = new JPanel(new BorderLayout()); searchRow.setBorder(new EmptyBorder(0, 12, 12, 12)); searchRow.setOpaque(false); searchRow.add(fileSearch); northside.add(searchRow, BorderLayout.SOUTH);
        explorer.add(northside, BorderLayout.NORTH);
        treeScroll.setViewportView(tree); treeScroll.setBorder(null); treeScroll.getViewport().setBackground(Theme.SIDEBAR); treeScroll.getVerticalScrollBar().setUnitIncrement(20); explorer.add(treeScroll, BorderLayout.CENTER);
        JLabel outline = new JLabel("   USERAPPS  /  SHARED  /  WWW", SwingConstants.LEFT); outline.setForeground(MUTED); outline.setFont(Theme.font(10, Font.PLAIN)); outline.setBorder(new CompoundBorder(new MatteBorder(1,0,0,0,BORDER), new EmptyBorder(12, 7, 12, 6))); explorer.add(outline, BorderLayout.SOUTH);

        JPanel editorPane = new JPanel(new BorderLayout()); editorPane.setBackground(EDITOR);
        JPanel editBar = new JPanel(new BorderLayout()); editBar.setBackground(PANEL); editBar.setBorder(new EmptyBorder(10, 18, 10, 16));
        JLabel info = new JLabel("CODE EDITOR");
        info.setFont(Theme.font(11, Font.BOLD)); info.setForeground(MUTED);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0)); actions.setOpaque(false);
        JButton find = button("Im Dokument suchen"); find.addActionListener(e -> findBar.showFind(false));
        JButton open = button("Datei öffnen"); open.addActionListener(e -> quickOpen());
        toggleAssistant.addActionListener(e -> toggleAssistantPanel());
        toggleBottom.addActionListener(e -> toggleBottomPanel());
        actions.add(toggleAssistant); actions.add(toggleBottom); actions.add(find); actions.add(open); editBar.add(info, BorderLayout.WEST); editBar.add(actions, BorderLayout.EAST);
        JPanel editHeader = new JPanel(new BorderLayout()); editHeader.add(editBar, BorderLayout.NORTH); editHeader.add(findBar, BorderLayout.CENTER); editorPane.add(editHeader, BorderLayout.NORTH); editorPane.add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(e -> { findBar.documentChanged(); updatePosition(); }); Theme.tabs(tabs);

        assistantPanel = buildAiPanel();
        JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorPane, assistantPanel);
        Theme.split(right);
        assistantSplit = right;
        right.setResizeWeight(0.70); right.setDividerLocation(810); assistantDividerLocation = 810;
        right.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, event -> {
            if (!assistantCollapsed) assistantDividerLocation = right.getDividerLocation();
        });
        right.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                SwingUtilities.invokeLater(() -> {
                    int width = right.getWidth();
                    if (width < 1) return;
                    if (assistantCollapsed) right.setDividerLocation(1.0);
                    else {
                        int minimumAssistantWidth = 312;
                        int maximum = Math.max(360, width - minimumAssistantWidth);
                        if (right.getDividerLocation() > maximum) right.setDividerLocation(maximum);
                    }
                });
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, explorer, right);
        Theme.split(split);
        split.setResizeWeight(0.17); split.setDividerLocation(262);
        JSplitPane workspace = new JSplitPane(JSplitPane.VERTICAL_SPLIT, split, toolWindows);
        Theme.split(workspace);
        workspace.setResizeWeight(0.76); workspace.setDividerLocation(615);
        toolWindows.setPreferredSize(new Dimension(1000, 245));
        toolWindows.setMinimumSize(new Dimension(0, 0));
        workspace.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, event -> {
            if (!bottomCollapsed) bottomDividerLocation = workspace.getDividerLocation();
        });
        workspaceSplit = workspace;
        JPanel workspacePanel = new JPanel(new BorderLayout()); workspacePanel.setBackground(BG);
        workspacePanel.add(createToolbar(), BorderLayout.NORTH); workspacePanel.add(workspace, BorderLayout.CENTER); workspacePanel.add(createStatusBar(), BorderLayout.SOUTH);
        window.add(createActivityRail(), BorderLayout.WEST);
        window.add(workspacePanel, BorderLayout.CENTER);
        tabs.addTab("Start", welcomePanel());

        Theme.scrollbars(window.getContentPane());
        window.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) {
            if (confirmCloseAll()) { chatWindow.shutdown(); toolWindows.shutdown(); workers.shutdownNow(); window.dispose(); }
        }});
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(event -> {
            if (event.getID() != KeyEvent.KEY_PRESSED || (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) return false;
            if (event.getKeyCode() == KeyEvent.VK_N && (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) { createProject(); return true; }
            if (event.getKeyCode() == KeyEvent.VK_S) { if ((event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) saveAll(); else saveActive(); return true; }
            if (event.getKeyCode() == KeyEvent.VK_W) { closeActive(); return true; }
            if (event.getKeyCode() == KeyEvent.VK_O) { chooseProject(); return true; }
            if (event.getKeyCode() == KeyEvent.VK_F) { if ((event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) searchProject(); else findBar.showFind(false); return true; }
            if (event.getKeyCode() == KeyEvent.VK_H) { findBar.showFind(true); return true; }
            if (event.getKeyCode() == KeyEvent.VK_TAB) { cycleEditor((event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 ? -1 : 1); return true; }
            if (event.getKeyCode() == KeyEvent.VK_P) { quickOpen(); return true; }
            if (event.getKeyCode() == KeyEvent.VK_L) { goToLine(); return true; }
            return false;
        });
        try { Workspaces.ensureWorkspace(); } catch (IOException exception) { status.setText("Projektverzeichnis: " + exception.getMessage()); }
        javax.swing.Timer updateCheck = new javax.swing.Timer(10_000,
                event -> Updater.checkQuietly(window, workers, this::prepareForUpdate));
        updateCheck.setRepeats(false);
        updateCheck.start();
        providers.addActionListener(event -> updateModels());
        updateModels();
        GitHubWorkspace.install(this);
    }

    private JPanel createToolbar() {
        JPanel bar = new Theme.GradientPanel(new BorderLayout(22, 0), new Color(20, 23, 36), new Color(16, 18, 28), 20);
        bar.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(42, 45, 61)), new EmptyBorder(14, 18, 14, 18)));

        JPanel brand = new JPanel(new BorderLayout(14, 0));
        brand.setOpaque(false);
        JLabel logo = new JLabel(brandIcon(40), SwingConstants.CENTER);
        logo.setPreferredSize(new Dimension(42, 42)); logo.setOpaque(false);
        JPanel text = new JPanel(new BorderLayout(0, 3));
        text.setOpaque(false);
        JPanel line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        line.setOpaque(false);
        JLabel title = new JLabel("Knuddels Development Tool");
        title.setForeground(FORE); title.setFont(Theme.font(16, Font.BOLD));
        JLabel release = Theme.badge("v5.1.15", true);
        title.setAlignmentY(Component.CENTER_ALIGNMENT);
        release.setAlignmentY(Component.CENTER_ALIGNMENT);
        line.add(title);
        line.add(Box.createHorizontalStrut(8));
        line.add(release);
        JLabel credit = new JLabel("<html>handcrafted with <span style='color:#ff5a71'>\u2764</span> by nightowl</html>");
        credit.setHorizontalAlignment(SwingConstants.LEFT);
        credit.setForeground(new Color(201, 195, 223)); credit.setFont(Theme.font(11, Font.PLAIN));
        text.add(line, BorderLayout.NORTH); text.add(credit, BorderLayout.SOUTH);
        brand.add(logo, BorderLayout.WEST); brand.add(text, BorderLayout.CENTER);

        JPanel current = Theme.centerChip();
        current.setOpaque(false);
        projectLabel.setHorizontalAlignment(SwingConstants.CENTER);
        projectLabel.setForeground(new Color(208, 202, 232));
        projectLabel.setFont(Theme.font(12, Font.BOLD));
        current.add(projectLabel, new GridBagConstraints());

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        actions.setOpaque(false);
        JPanel project = Theme.toolbarGroup();
        JButton newProject = Theme.iconAction("Neues Projekt", "plus", false);
        newProject.addActionListener(e -> createProject());
        JButton open = Theme.iconAction("Öffnen", "projects", false);
        open.addActionListener(e -> chooseProject());
        JButton server = Theme.iconAction("AppServer", "server", false);
        server.addActionListener(e -> toolWindows.setSelectedIndex(0));
        JButton chat = Theme.iconAction("Knuddels-Chat", "chat", true);
        chat.addActionListener(e -> showLocalChat());
        project.add(newProject); project.add(open); project.add(server); project.add(chat);
        JPanel files = Theme.toolbarGroup();
        JButton save = Theme.iconAction("Alle speichern", "save", true); save.addActionListener(e -> saveAll());
        files.add(save);
        actions.add(project); actions.add(files);

        bar.add(brand, BorderLayout.WEST); bar.add(current, BorderLayout.CENTER); bar.add(actions, BorderLayout.EAST); return bar;
    }

    private JPanel createActivityRail() {
        JPanel rail = new JPanel(); rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setBackground(Theme.SIDEBAR); rail.setPreferredSize(new Dimension(62, 600));
        rail.setBorder(new MatteBorder(0, 0, 0, 1, BORDER));
        JLabel brand = new JLabel(brandIcon(25), SwingConstants.CENTER);
        brand.setToolTipText("Knuddels Development Tool");
        brand.setAlignmentX(Component.CENTER_ALIGNMENT); brand.setMaximumSize(new Dimension(62, 62)); brand.setPreferredSize(new Dimension(62, 62));
        rail.add(brand);
        Theme.IconButton projects = railButton(rail, "projects", "Projekte öffnen", this::chooseProject); projects.select(true);
        railButton(rail, "search", "Projekt durchsuchen", this::searchProject);
        railButton(rail, "code", "Datei schnell öffnen", this::quickOpen);
        rail.add(Box.createVerticalStrut(10));
        railButton(rail, "bot", "KI-Konten verwalten", this::showAccounts);
        railButton(rail, "ftp", "FTP-Deployment", () -> toolWindows.setSelectedIndex(3));
        railButton(rail, "logs", "AppServer-Logs", () -> toolWindows.setSelectedIndex(1));
        railButton(rail, "data", "Persistenzen", () -> toolWindows.setSelectedIndex(2));
        railButton(rail, "chat", "Vollständigen Knuddels-Chat öffnen", this::showLocalChat);
        rail.add(Box.createVerticalGlue());
        rail.add(Box.createVerticalStrut(12));
        return rail;
    }

    private Theme.IconButton railButton(JPanel rail, String icon, String tip, Runnable action) {
        Theme.IconButton button = new Theme.IconButton(icon, tip);
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.addActionListener(e -> action.run()); rail.add(button); rail.add(Box.createVerticalStrut(4)); return button;
    }

    private void showLocalChat() {
        if (appId == null || appId.isBlank()) { offerProjectCreation(); return; }
        var registration = projectRegistration;
        String expectedProject = appId;
        status.setText("Knuddels-Chat · Verbindung zum Rhino-AppServer wird geprüft …");
        registration.whenComplete((ignored, error) -> SwingUtilities.invokeLater(() -> {
            if (!java.util.Objects.equals(expectedProject, appId)) return;
            if (error != null) {
                Throwable cause = error instanceof java.util.concurrent.CompletionException
                        && error.getCause() != null ? error.getCause() : error;
                status.setText("Knuddels-Chat · Projektregistrierung fehlgeschlagen");
                Dialogs.message(window, "Knuddels-Chat kann nicht geöffnet werden",
                        new JLabel("<html>Der Rhino-AppServer hat das Projekt noch nicht übernommen.<br>"
                                + escapeHtml(Objects.toString(cause.getMessage())) + "</html>"));
                return;
            }
            openRegisteredChat();
        }));
    }

    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void openRegisteredChat() {
        chatWindow.open(appId);
        status.setText("Knuddels-Chat · separates Chromium-Fenster · " + appId);
    }

    private JPanel createStatusBar() {
        JPanel bar = new JPanel(new BorderLayout()); bar.setBackground(PANEL); bar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, BORDER), new EmptyBorder(7, 16, 7, 16)));
        status.setForeground(MUTED); status.setFont(Theme.font(11, Font.PLAIN)); bar.add(status, BorderLayout.WEST);
        editorPosition.setForeground(MUTED); editorPosition.setFont(Theme.font(11, Font.PLAIN)); editorPosition.setHorizontalAlignment(SwingConstants.RIGHT); editorPosition.setBorder(new EmptyBorder(0, 14, 0, 14)); bar.add(editorPosition, BorderLayout.CENTER);
        JLabel temperature = new JLabel("Knuddels Development Tool"); temperature.setForeground(new Color(133, 170, 158)); temperature.setFont(Theme.font(10, Font.BOLD)); bar.add(temperature, BorderLayout.EAST); return bar;
    }

    private JPanel welcomePanel() {
        JPanel panel = new JPanel(new GridBagLayout()); panel.setBackground(EDITOR);
        JPanel card = new Theme.GradientPanel(new BorderLayout(0, 24), new Color(42, 32, 68), new Color(22, 27, 43), 26); card.setBorder(new EmptyBorder(36, 43, 36, 43)); card.setPreferredSize(new Dimension(645, 356));
        JPanel texts = new JPanel(); texts.setOpaque(false); texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
        JLabel eyebrow = new JLabel("DEVELOPMENT WORKSPACE   /   MADE FOR USERAPPS"); eyebrow.setForeground(new Color(190, 158, 255)); eyebrow.setFont(Theme.font(11, Font.BOLD));
        JLabel header = new JLabel("Build something great."); header.setForeground(FORE); header.setFont(Theme.font(30, Font.BOLD));
        JLabel copy = new JLabel("JAVA IDE    •    RHINO    •    CHAT    •    AI    •    FTP"); copy.setForeground(MUTED); copy.setFont(Theme.font(11, Font.BOLD));
        for (JComponent component : new JComponent[] { eyebrow, header, copy }) component.setAlignmentX(Component.LEFT_ALIGNMENT);
        texts.add(eyebrow); texts.add(Box.createVerticalStrut(20)); texts.add(header); texts.add(Box.createVerticalStrut(22)); texts.add(copy);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 9, 0)); actions.setOpaque(false);
        JButton create = Theme.primaryButton("Neues Projekt erstellen"); create.addActionListener(e -> createProject());
        JButton open = Theme.button("Projekt öffnen"); open.addActionListener(e -> chooseProject());
        JButton accounts = Theme.button("KI-Konten verbinden"); accounts.addActionListener(e -> showAccounts());
        actions.add(create); actions.add(open); actions.add(accounts);
        card.add(texts, BorderLayout.CENTER); card.add(actions, BorderLayout.SOUTH); panel.add(card); return panel;
    }

    private JMenuBar menus() {
        JMenuBar bar = new JMenuBar(); JMenu file = new JMenu("Datei"); JMenu tools = new JMenu("Werkzeuge");
        JMenuItem create = new JMenuItem("Neues UserApp-Projekt …"); create.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)); create.addActionListener(e -> createProject()); file.add(create);
        JMenuItem folder = new JMenuItem("Projekt öffnen …"); folder.addActionListener(e -> chooseProject()); file.add(folder);
        file.addSeparator();
        JMenuItem save = new JMenuItem("Aktuelle Datei speichern"); save.addActionListener(e -> saveActive()); file.add(save);
        JMenuItem saveAll = new JMenuItem("Alle speichern"); saveAll.addActionListener(e -> saveAll()); file.add(saveAll);
        JMenuItem close = new JMenuItem("Tab schließen"); close.addActionListener(e -> closeActive()); file.add(close);
        JMenuItem chat = new JMenuItem("Knuddels-Simulationschat öffnen"); chat.addActionListener(e -> showLocalChat()); tools.add(chat);
        JMenuItem accounts = new JMenuItem("KI-Konten verwalten"); accounts.addActionListener(e -> showAccounts()); tools.add(accounts);
        JMenuItem replace = new JMenuItem("Im Projekt suchen"); replace.addActionListener(e -> searchProject()); tools.add(replace);
        JMenuItem fastOpen = new JMenuItem("Datei schnell öffnen (Ctrl+P)"); fastOpen.addActionListener(e -> quickOpen()); tools.add(fastOpen);
        JMenuItem find = new JMenuItem("Im Dokument suchen (Strg+F)"); find.addActionListener(e -> findBar.showFind(false)); tools.add(find);
        JMenuItem findReplace = new JMenuItem("Suchen und ersetzen (Strg+H)"); findReplace.addActionListener(e -> findBar.showFind(true)); tools.add(findReplace);
        JMenu help = new JMenu("Hilfe");
        JMenuItem helpIndex = new JMenuItem("Hilfe-Katalog öffnen …");
        helpIndex.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpIndex.addActionListener(e -> showHelp());
        help.add(helpIndex);
        JMenuItem updates = new JMenuItem("Auf Updates prüfen …");
        updates.addActionListener(e -> checkForUpdates());
        help.add(updates);
        help.addSeparator();
        JMenuItem about = new JMenuItem("Über Knuddels Development Tool …");
        about.addActionListener(e -> showAbout());
        help.add(about);
        bar.add(file); bar.add(tools); bar.add(help); return bar;
    }

    private JPanel buildAiPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 11)); panel.setBackground(PANEL); panel.setBorder(new EmptyBorder(17, 15, 15, 15));
        panel.setMinimumSize(new Dimension(290, 250)); panel.setPreferredSize(new Dimension(355, 500));
        JPanel header = new JPanel(new BorderLayout(5, 5)); header.setOpaque(false);
        JPanel labels = new JPanel(new GridLayout(2, 1, 0, 2)); labels.setOpaque(false);
        JLabel title = new JLabel("Assistant"); title.setForeground(FORE); title.setFont(Theme.font(15, Font.BOLD));
        JLabel sub = new JLabel("Fragen, Code und schnelle Hilfe"); sub.setForeground(MUTED); sub.setFont(Theme.font(11, Font.PLAIN));
        labels.add(title); labels.add(sub); header.add(labels, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0)); actions.setOpaque(false);
        JButton close = button("Ausblenden");
        close.addActionListener(e -> toggleAssistantPanel());
        manage.setText("Anbieter"); actions.add(close); actions.add(manage); header.add(actions, BorderLayout.EAST);

        JPanel settings = new JPanel(new GridLayout(2, 1, 0, 8)); settings.setOpaque(false); Theme.combo(providers); Theme.combo(models); models.setEditable(true); settings.add(providers);
        JPanel modelRow = new JPanel(new BorderLayout(5, 0)); modelRow.setOpaque(false);
        refreshModels.setToolTipText("Modellliste aktualisieren"); modelRow.add(models, BorderLayout.CENTER); modelRow.add(refreshModels, BorderLayout.EAST); settings.add(modelRow);
        JPanel top = new JPanel(new BorderLayout(0, 13)); top.setOpaque(false); top.add(header, BorderLayout.NORTH); top.add(settings, BorderLayout.CENTER);
        accountLabel.setFont(Theme.font(11, Font.BOLD)); accountLabel.setForeground(MUTED); accountLabel.setOpaque(true); accountLabel.setBackground(new Color(29, 31, 43)); accountLabel.setBorder(new EmptyBorder(4, 10, 4, 10));
        modelNotice.setFont(Theme.font(10, Font.PLAIN)); modelNotice.setForeground(MUTED);
        JPanel modelHelp = new JPanel(new GridLayout(2, 1, 0, 4)); modelHelp.setOpaque(false); modelHelp.add(accountLabel); modelHelp.add(modelNotice);
        top.add(modelHelp, BorderLayout.SOUTH);

        conversation.setContentType("text/html"); conversation.setEditable(false); conversation.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        conversation.addHyperlinkListener(event -> {
            if (event.getEventType() != javax.swing.event.HyperlinkEvent.EventType.ACTIVATED || event.getURL() == null) return;
            String scheme = event.getURL().getProtocol();
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && Desktop.isDesktopSupported()) {
                try { Desktop.getDesktop().browse(event.getURL().toURI()); } catch (Exception ignored) { /* Browser ist optional. */ }
            }
        });
        conversation.setMargin(new Insets(17, 16, 15, 16)); conversation.setBackground(EDITOR); conversation.setFont(Theme.font(13, Font.PLAIN)); renderConversation(); conversation.setToolTipText("Unterhaltung mit dem gewählten Anbieter · Strg+Enter zum Senden"); JScrollPane chatScroll = Theme.scroll(conversation); chatScroll.setBorder(null);
        prompt.setLineWrap(true); prompt.setWrapStyleWord(true); prompt.setMargin(new Insets(12, 14, 12, 14)); prompt.setFont(Theme.font(13, Font.PLAIN)); JScrollPane input = Theme.scroll(prompt); input.setBorder(null);
        JPanel composer = new JPanel(new BorderLayout(0, 10)); composer.setOpaque(false); composer.add(input, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout()); footer.setOpaque(false); optimize.setFont(Theme.font(11, Font.PLAIN)); aiCanEdit.setFont(Theme.font(11, Font.PLAIN)); aiCanEdit.setOpaque(false);
        JPanel options = new JPanel(); options.setOpaque(false); options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS)); options.add(optimize); options.add(aiCanEdit);
        send.setText("Senden"); send.setIcon(new Theme.ToolGlyph("chat", 15, Theme.ACCENT)); send.setIconTextGap(8);
        footer.add(options, BorderLayout.WEST); footer.add(send, BorderLayout.EAST); composer.add(footer, BorderLayout.SOUTH);
        composer.setPreferredSize(new Dimension(250, 186));

        panel.add(top, BorderLayout.NORTH); panel.add(chatScroll, BorderLayout.CENTER); panel.add(composer, BorderLayout.SOUTH);
        manage.addActionListener(e -> showAccounts()); send.addActionListener(e -> sendChat()); refreshModels.addActionListener(e -> updateModels());
        prompt.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), "sendChat"); prompt.getActionMap().put("sendChat", new AbstractAction() { public void actionPerformed(ActionEvent e) { sendChat(); } });
        return EffortControl.install(this, panel);
    }

    private void toggleAssistantPanel() {
        if (assistantSplit == null || assistantPanel == null) return;
        if (!assistantCollapsed) {
            assistantDividerLocation = assistantSplit.getDividerLocation();
            assistantCollapsed = true;
            assistantPanel.setVisible(false);
            assistantSplit.setDividerSize(0);
            assistantSplit.setResizeWeight(1.0);
            SwingUtilities.invokeLater(() -> assistantSplit.setDividerLocation(1.0));
            toggleAssistant.setText("Assistant einblenden");
        } else {
            assistantCollapsed = false;
            assistantPanel.setVisible(true);
            assistantSplit.setDividerSize(5);
            assistantSplit.setResizeWeight(0.70);
            int location = assistantDividerLocation > 0 ? assistantDividerLocation
                    : Math.max(assistantSplit.getWidth() - 355, 680);
            SwingUtilities.invokeLater(() -> assistantSplit.setDividerLocation(location));
            toggleAssistant.setText("Assistant ausblenden");
        }
        assistantSplit.revalidate();
        assistantSplit.repaint();
    }

    private void toggleBottomPanel() {
        if (workspaceSplit == null) return;
        if (!bottomCollapsed) {
            bottomDividerLocation = workspaceSplit.getDividerLocation();
            bottomCollapsed = true;
            toolWindows.setVisible(false);
            workspaceSplit.setDividerSize(0);
            workspaceSplit.setResizeWeight(1.0);
            SwingUtilities.invokeLater(() -> workspaceSplit.setDividerLocation(1.0));
            toggleBottom.setText("Bereiche einblenden");
        } else {
            bottomCollapsed = false;
            toolWindows.setVisible(true);
            workspaceSplit.setDividerSize(5);
            workspaceSplit.setResizeWeight(0.76);
            int location = bottomDividerLocation > 0 ? bottomDividerLocation
                    : Math.max(workspaceSplit.getHeight() - 245, 420);
            SwingUtilities.invokeLater(() -> workspaceSplit.setDividerLocation(location));
            toggleBottom.setText("Bereiche ausblenden");
        }
        workspaceSplit.revalidate();
        workspaceSplit.repaint();
    }

    private void updateModels() {
        Provider provider = (Provider) providers.getSelectedItem();
        if (provider == null) return;
        models.removeAllItems(); models.addItem("default"); models.setSelectedItem("default");
        aiCanEdit.setSelected(provider.cli());
        aiCanEdit.setEnabled(provider.cli());
        aiCanEdit.setToolTipText(provider.cli()
                ? "Der angemeldete Agent kann Projektdateien im Workspace bearbeiten"
                : "Direkte Dateibearbeitung derzeit nur über angemeldete CLI-Agenten");
        modelNotice.setText("Modelle werden geladen …");
        accountLabel.setText(provider.cli() ? "Anmeldung wird geprüft …" : "API-Zugang konfigurieren");
        accountLabel.setForeground(Theme.MUTED);
        accountLabel.setBackground(new Color(29, 31, 43));
        if (provider.cli()) refreshProviderLogin(provider);
        refreshModels.setEnabled(false);
        async(() -> {
            try {
                List<String> available = new ArrayList<>();
                String notice;
                if (provider == Provider.CODEX) {
                    available.addAll(CodexSupport.codexModels());
                    notice = "Modelle verfügbar";
                } else if (provider == Provider.CLAUDE) {
                    available.addAll(List.of("sonnet", "opus", "haiku"));
                    notice = "Modelle verfügbar";
                } else if (provider == Provider.GEMINI) {
                    available.addAll(List.of("auto", "pro", "flash", "flash-lite"));
                    notice = "Modelle verfügbar";
                } else {
                    Map<String, Object> response = api("POST", "/api/ai/models", Map.of("provider", provider.id));
                    if (response.get("models") instanceof List<?> items) {
                        for (Object item : items) {
                            if (item instanceof Map<?, ?> map) available.add(String.valueOf(map.get("id")));
                            else available.add(String.valueOf(item));
                        }
                    }
                    notice = "Modelle verfügbar";
                }
                List<String> resolved = List.copyOf(available);
                later(() -> {
                    if (provider != providers.getSelectedItem()) return;
                    models.removeAllItems();
                    models.addItem("default");
                    for (String model : resolved) if (model != null && !model.isBlank() && !model.equals("default")) models.addItem(model);
                    if (resolved.size() == 1) models.setSelectedItem(resolved.get(0));
                    modelNotice.setText(notice);
                    refreshModels.setEnabled(true);
                });
            } catch (Exception exception) {
                later(() -> {
                    if (provider != providers.getSelectedItem()) return;
                    modelNotice.setText("Modelle derzeit nicht verfügbar: " + readableError(exception));
                    refreshModels.setEnabled(true);
                });
            }
        });
    }

    private void refreshProviderLogin(Provider provider) {
        async(() -> {
            Boolean installed = null;
            String auth = "unknown";
            try {
                Map<String, Object> response = api("GET", "/api/ai/cli/status", null);
                if (response.get("_") instanceof List<?> items) {
                    for (Object item : items) {
                        if (item instanceof Map<?, ?> map && provider.id.equals(map.get("provider"))) {
                            auth = String.valueOf(map.get("auth"));
                            installed = Boolean.TRUE.equals(map.get("available"));
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            final Boolean finalInstalled = installed;
            final String finalAuth = auth;
            later(() -> {
                if (provider != providers.getSelectedItem()) return;
                if (finalInstalled == null) {
                    accountLabel.setText("Anmeldestatus nicht verfügbar");
                    accountLabel.setForeground(Theme.MUTED);
                    accountLabel.setBackground(new Color(29, 31, 43));
                } else if (!finalInstalled) {
                    accountLabel.setText("Nicht installiert");
                    accountLabel.setForeground(new Color(186, 178, 205));
                    accountLabel.setBackground(new Color(33, 32, 47));
                } else if ("connected".equals(finalAuth)) {
                    accountLabel.setText("Angemeldet");
                    accountLabel.setForeground(new Color(111, 217, 167));
                    accountLabel.setBackground(new Color(25, 51, 41));
                } else if ("disconnected".equals(finalAuth)) {
                    accountLabel.setText("Anmeldung erforderlich");
                    accountLabel.setForeground(new Color(241, 177, 141));
                    accountLabel.setBackground(new Color(57, 39, 35));
                } else {
                    accountLabel.setText("Anmeldestatus nicht verfügbar");
                    accountLabel.setForeground(Theme.MUTED);
                    accountLabel.setBackground(new Color(29, 31, 43));
                }
            });
        });
    }

    private static String readableError(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) return exception.getClass().getSimpleName();
        return message.length() > 110 ? message.substring(0, 107) + "…" : message;
    }

    private void showHelp() {
        HelpCatalog.show(window);
    }

    private void checkForUpdates() {
        Updater.show(window, workers, this::prepareForUpdate);
    }

    private boolean prepareForUpdate() {
        if (!confirmCloseAll()) return false;
        status.setText("Update wird vorbereitet · Bitte das Programm nicht erneut starten …");
        return true;
    }

    private void showAbout() {
        AboutDialog.show(window, this::showHelp, this::checkForUpdates);
    }
    private void offerProjectCreation() {
        int selected = Dialogs.choose(window, "Kein Projekt geöffnet",
                "Um den Knuddels-Chat zu starten, öffne oder erstelle zuerst eine UserApp.",
                new String[]{"Neues Projekt", "Projekt öffnen", "Abbrechen"});
        if (selected == 0) createProject(); else if (selected == 1) chooseProject();
    }

    private void createProject() {
        NewProjectDialog.Result result = NewProjectDialog.show(window);
        if (result == null) return;
        try { openProject(ProjectCreator.create(result.location(), result.name(), result.template()), true); }
        catch (Exception exception) { toast(window, "Projekt konnte nicht angelegt werden: " + exception.getMessage()); }
    }

    private void chooseProject() { Path selected = ProjectPicker.show(window, root); if (selected != null) openProject(selected); }
    private void openProject(Path folder) { openProject(folder, false); }

    private void openProject(Path folder, boolean createdProject) {
        try {
            if (!confirmCloseAll()) return;
            long generation = explorerGeneration.incrementAndGet();
            status.setText("Projekt wird geöffnet …");
            new SwingWorker<Path, Void>() {
                @Override protected Path doInBackground() throws Exception {
                    Path canonical = folder.toRealPath();
                    if (!Files.isDirectory(canonical)) throw new IOException("Kein gültiges Projektverzeichnis");
                    return canonical;
                }

                @Override protected void done() {
                    if (generation != explorerGeneration.get()) return;
                    try {
                        Path validated = get();
                        root = validated;
                        appId = validated.getFileName().toString();
                        projectApproved = false;
                        projectEditApproved = false;
                        chatHtml.setLength(0);
                        renderConversation();
                        documents.clear();
                        tabs.removeAll();
                        projectLabel.setText(appId);
                        chatWindow.projectChanged(appId);
                        FileNode rootNode = new FileNode(validated, true);
                        tree.setModel(new DefaultTreeModel(rootNode));
                        loadExplorerNode(rootNode, generation);
                        status.setText("Projekt geöffnet · AppServer noch nicht gestartet");
                        java.util.concurrent.CompletableFuture<Void> registered = new java.util.concurrent.CompletableFuture<>();
                        projectRegistration = registered;
                        String project = appId;
                        async(() -> {
                            try {
                                api("POST", "/api/apps", Map.of("appId", project, "path", validated.toString(), "start", false));
                                registered.complete(null);
                                later(() -> {
                                    if (project.equals(appId)) {
                                        toolWindows.projectChanged(project);
                                        status.setText("Projekt geladen · Zum Ausführen AppServer → Start wählen");
                                        if (createdProject && Files.isRegularFile(validated.resolve("main.js"))) open(validated.resolve("main.js"));
                                    }
                                });
                            } catch (Exception exception) {
                                registered.completeExceptionally(exception);
                                later(() -> {
                                    if (project.equals(appId)) status.setText("Projektregistrierung fehlgeschlagen: " + exception.getMessage());
                                });
                            }
                        });
                    } catch (Exception exception) {
                        Throwable cause = exception instanceof ExecutionException && exception.getCause() != null
                                ? exception.getCause() : exception;
                        status.setText("Projekt konnte nicht geöffnet werden");
                        toast(window, String.valueOf(cause.getMessage()));
                    }
                }
            }.execute();
        } catch (Exception exception) { toast(window, exception.getMessage()); }
    }

    private void loadExplorerNode(FileNode folder, long generation) {
        if (!folder.directory || folder.loaded || folder.loading) return;
        folder.loading = true;
        new SwingWorker<List<ExplorerEntry>, Void>() {
            @Override protected List<ExplorerEntry> doInBackground() throws Exception {
                try (var entries = Files.list(folder.file)) {
                    return entries
                            .filter(path -> !Files.isSymbolicLink(path))
                            .filter(path -> !HIDDEN_PROJECT_FOLDERS.contains(path.getFileName().toString()))
                            .sorted(Comparator.comparing((Path path) -> !Files.isDirectory(path))
                                    .thenComparing(path -> path.getFileName().toString()
                                            .toLowerCase(Locale.ROOT)))
                            .limit(400)
                            .map(path -> new ExplorerEntry(path, Files.isDirectory(path)))
                            .toList();
                }
            }

            @Override protected void done() {
                if (generation != explorerGeneration.get()) return;
                folder.loading = false;
                try {
                    List<ExplorerEntry> children = get();
                    TreePath path = new TreePath(folder.getPath());
                    boolean expanded = tree.isExpanded(path);
                    folder.removeAllChildren();
                    for (ExplorerEntry entry : children) folder.add(new FileNode(entry.file, entry.directory));
                    folder.loaded = true;
                    if (tree.getModel() instanceof DefaultTreeModel model) {
                        model.nodeStructureChanged(folder);
                        if (expanded || folder == model.getRoot()) tree.expandPath(path);
                    }
                } catch (Exception exception) {
                    folder.loaded = false;
                    status.setText("Explorer: Verzeichnis konnte nicht gelesen werden: "
                            + folder.file.getFileName());
                }
            }
        }.execute();
    }

    private boolean belongs(Path path) { return root != null && path.toAbsolutePath().normalize().startsWith(root) && !Files.isSymbolicLink(path); }
    private void open(Path file) {
        try {
            Path resolved = file.toRealPath();
            if (!belongs(resolved) || !Files.isRegularFile(resolved) || Files.size(resolved) > 3_000_000) throw new IOException("Datei nicht innerhalb des Projekts oder größer als 3 MB.");
            DocumentTab existing = documents.get(resolved);
            if (existing != null) { tabs.setSelectedComponent(existing.panel); return; }
            String content = Files.readString(resolved, StandardCharsets.UTF_8);
            if (content.indexOf('\u0000') >= 0) throw new IOException("Binärdateien können nicht als Text geöffnet werden.");
            DocumentTab document = new DocumentTab(resolved, content);
            documents.put(resolved, document);
            tabs.addTab(resolved.getFileName().toString(), FileIcon.forPath(resolved, false), document.panel);
            int index = tabs.indexOfComponent(document.panel);
            tabs.setTabComponentAt(index, tabHeader(document)); tabs.setSelectedIndex(index); updatePosition();
            status.setText("Geöffnet: " + root.relativize(resolved));
        } catch (Exception exception) { toast(window, exception.getMessage()); }
    }

    private Component tabHeader(DocumentTab document) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); panel.setOpaque(false);
        JLabel label = new JLabel(document.path.getFileName().toString(), FileIcon.forPath(document.path, false), SwingConstants.LEFT); label.setIconTextGap(8); label.setForeground(FORE); document.title = label;
        JButton close = button("×"); close.setForeground(MUTED); close.setBorder(new EmptyBorder(3, 5, 3, 5)); close.setFocusable(false);
        close.setToolTipText("Datei schließen · Strg+W"); close.addActionListener(e -> closeTab(document));
        panel.add(label); panel.add(close); return panel;
    }

    private JTextPane activeEditor() {
        Component selected = tabs.getSelectedComponent();
        for (DocumentTab document : documents.values()) if (document.panel == selected) return document.text;
        return null;
    }

    private void updatePosition() {
        JTextPane current = activeEditor();
        if (current == null) { editorPosition.setText(""); return; }
        int caret = current.getCaretPosition();
        Element root = current.getDocument().getDefaultRootElement();
        int line = root.getElementIndex(caret) + 1;
        int column = caret - root.getElement(root.getElementIndex(caret)).getStartOffset() + 1;
        editorPosition.setText("Zeile " + line + ", Spalte " + column + "     ·     UTF-8     ·     4 Spaces");
    }

    private void cycleEditor(int direction) {
        int count = tabs.getTabCount(); if (count <= 1) return;
        tabs.setSelectedIndex((tabs.getSelectedIndex() + direction + count) % count);
    }

    private void saveActive() { Component selected = tabs.getSelectedComponent(); for (DocumentTab document : documents.values()) if (document.panel == selected) { save(document); return; } }
    private void closeActive() { Component selected = tabs.getSelectedComponent(); for (DocumentTab document : new ArrayList<>(documents.values())) if (document.panel == selected) { closeTab(document); return; } }
    private void saveAll() { for (DocumentTab document : new ArrayList<>(documents.values())) if (document.dirty && !save(document)) break; }

    private boolean save(DocumentTab document) {
        try {
            if (!belongs(document.path) || Files.isSymbolicLink(document.path)) throw new IOException("Dateipfad liegt außerhalb des Projekts.");
            long current = Files.getLastModifiedTime(document.path).toMillis();
            if (document.diskModified != current && Dialogs.decision(window, "Dateikonflikt", "Die Datei wurde außerhalb des Editors geändert. Trotzdem überschreiben?", "Überschreiben", "Abbrechen") != 0) return false;
            Path temp = Files.createTempFile(document.path.getParent(), ".localide-", ".tmp");
            try { Files.writeString(temp, document.text.getText(), StandardCharsets.UTF_8); if (temp.getFileSystem().supportedFileAttributeViews().contains("posix")) Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(document.path)); Files.move(temp, document.path, StandardCopyOption.REPLACE_EXISTING); } finally { Files.deleteIfExists(temp); }
            document.diskModified = Files.getLastModifiedTime(document.path).toMillis(); document.setDirty(false);
            status.setText("Gespeichert: " + document.path.getFileName()); return true;
        } catch (Exception exception) { toast(window, "Speichern fehlgeschlagen: " + exception.getMessage()); return false; }
    }

    private boolean closeTab(DocumentTab document) {
        if (document.dirty) {
            int choice = Dialogs.decision(window, "Ungespeicherte Änderungen", "Änderungen an " + document.path.getFileName() + " speichern?", "Speichern", "Verwerfen", "Abbrechen");
            if (choice == 0 && !save(document)) return false;
            if (choice != 0 && choice != 1) return false;
        }
        tabs.remove(document.panel); documents.remove(document.path); return true;
    }

    private boolean confirmCloseAll() { for (DocumentTab document : new ArrayList<>(documents.values())) if (!closeTab(document)) return false; return true; }

    private void quickOpen() {
        if (root == null) { toast(window, "Bitte zuerst ein Projekt öffnen."); return; }
        try (var walk = Files.walk(root, 12)) {
            List<Path> files = walk.filter(Files::isRegularFile).filter(this::belongs)
                    .filter(path -> { for (Path part : root.relativize(path)) if (part.toString().equals("node_modules") || part.toString().equals(".git")) return false; return true; })
                    .limit(3500).toList();
            QuickOpenDialog dialog = new QuickOpenDialog(window, root, files, this::open);
            dialog.setVisible(true);
        } catch (Exception exception) { toast(window, exception.getMessage()); }
    }

    private void goToLine() {
        DocumentTab document = null;
        for (DocumentTab candidate : documents.values()) if (candidate.panel == tabs.getSelectedComponent()) document = candidate;
        if (document == null) return;
        String answer = Dialogs.input(window, "Gehe zu Zeile", "Zeilennummer eingeben", "");
        if (answer == null) return;
        try {
            int line = Integer.parseInt(answer.trim()) - 1;
            Element element = line >= 0 ? document.text.getDocument().getDefaultRootElement().getElement(line) : null;
            if (element != null) { document.text.setCaretPosition(element.getStartOffset()); document.text.requestFocusInWindow(); }
        } catch (NumberFormatException exception) { toast(window, "Ungültige Zeilennummer."); }
    }

    private void searchProject() { searchProject(null); }

    private void searchProject(String initialQuery) {
        if (root == null) { toast(window, "Bitte zuerst ein Projekt öffnen."); return; }
        new ProjectSearchDialog(window, root, (path, line) -> {
            open(path);
            if (line > 0) {
                JTextPane current = activeEditor();
                if (current != null) {
                    Element element = current.getDocument().getDefaultRootElement().getElement(line - 1);
                    if (element != null) { current.setCaretPosition(element.getStartOffset()); current.requestFocusInWindow(); }
                }
            }
        }).start(initialQuery == null || initialQuery.equals("Suchen …") ? "" : initialQuery);
    }

    private void appendChat(String speaker, String message) {
        String safeSpeaker = MarkdownRenderer.escape(speaker);
        chatHtml.append("<div style='margin:0 0 13px 0; padding:10px; background:#1b1d2a; border-radius:8px;'>")
                .append("<div style='color:#b8a1ed;font-weight:bold;margin:0 0 7px 0'>").append(safeSpeaker).append("</div>")
                .append(MarkdownRenderer.render(message)).append("</div>");
        renderConversation();
    }

    private void renderConversation() {
        StringBuilder page = new StringBuilder("<html><body style='font-family:SansSerif;font-size:12px;background-color:#141621;color:#e5e1f2;margin:10px;'>")
                .append(chatHtml);
        if (aiWorking) {
            String dots = ".".repeat((aiWorkTick % 3) + 1);
            page.append("<div style='margin:0 0 12px 0;padding:10px;color:#a99ce0;background:#222236;'>")
                .append("&#9679; KI arbeitet").append(dots).append(" &nbsp; Projekt wird analysiert / bearbeitet</div>");
        }
        page.append("</body></html>");
        conversation.setText(page.toString());
        SwingUtilities.invokeLater(() -> conversation.setCaretPosition(conversation.getDocument().getLength()));
    }

    private void updateAiActivity() {
        if (!aiWorking) return;
        aiWorkTick++;
        renderConversation();
        long seconds = java.util.concurrent.TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - aiStartedAt);
        status.setText("KI arbeitet" + ".".repeat((aiWorkTick % 3) + 1)
                + "  (" + (seconds / 60) + " min " + (seconds % 60) + " s)");
    }

    private void reloadAiChangedFiles() {
        for (DocumentTab document : new ArrayList<>(documents.values())) {
            if (document.dirty) continue;
            try {
                if (!Files.isRegularFile(document.path)) continue;
                long modified = Files.getLastModifiedTime(document.path).toMillis();
                if (modified == document.diskModified) continue;
                String disk = Files.readString(document.path, StandardCharsets.UTF_8);
                document.text.setText(disk);
                document.diskModified = modified;
                document.setDirty(false);
            } catch (Exception ignored) {
            }
        }
    }

    private void sendChat() {
        if (root == null) { toast(window, "Bitte zuerst ein Projekt öffnen."); return; }
        Provider provider = (Provider) providers.getSelectedItem(); if (provider == null) return;
        String rawPrompt = prompt.getText().trim();
        if (rawPrompt.isEmpty()) return;

        boolean editFiles = aiCanEdit.isSelected();
        if (editFiles && !provider.cli()) {
            toast(window, "Automatische Dateibearbeitung benötigt Codex, Claude oder Gemini als angemeldeten CLI-Agenten. API-Modus ist nur für den Chat verfügbar.");
            return;
        }
        if (!projectApproved || (editFiles && !projectEditApproved)) {
            String warning = editFiles
                    ? "Der KI-Agent darf Dateien der ausgewählten UserApp und deren shared/wwwShared-Ressourcen lesen und verändern. Keine Geheimnisse oder anderen Projekte freigeben. Projektzugriff erlauben?"
                    : "Der ausgewählte Anbieter darf Projektdateien lesen, um deine Fragen zu beantworten. Projektzugriff freigeben?";
            int approval = Dialogs.decision(window, "KI-Projektfreigabe", warning,
                    "Freigeben", "Abbrechen");
            if (approval != 0) return;
            projectApproved = true;
            if (editFiles) projectEditApproved = true;
        }
        if (editFiles) {
            saveAll();
            for (DocumentTab document : documents.values()) {
                if (document.dirty) {
                    toast(window, "Bitte ungespeicherte Dateien vor dem KI-Auftrag speichern.");
                    return;
                }
            }
        }
        String model = String.valueOf(models.getSelectedItem()); if (model.isBlank()) model = "default";
        final String selectedModel = model;
        final String project = appId;
        send.setEnabled(false); prompt.setText(""); appendChat("Du", rawPrompt);
        aiWorking = true; aiWorkTick = 0; aiStartedAt = System.nanoTime();
        renderConversation(); aiAnimation.start();
        async(() -> {
            try {
                projectRegistration.get(30, TimeUnit.SECONDS);
                api("POST", "/api/ai/permit", Map.of("appId", project, "enabled", true));
                Map<String, Object> chatPayload = new LinkedHashMap<>();
                chatPayload.put("appId", project);
                chatPayload.put("provider", provider.id);
                chatPayload.put("model", selectedModel);
                chatPayload.put("prompt", rawPrompt);
                chatPayload.put("optimize", optimize.isSelected());
                chatPayload.put("allowEdits", editFiles);
                Map<String, Object> response = api("POST", "/api/ai/chat", EffortControl.attach(chatPayload));
                later(() -> {
                    aiWorking = false; aiAnimation.stop();
                    appendChat(provider.label, String.valueOf(response.getOrDefault("answer", "Keine Antwort")));
                    if (editFiles) {
                        reloadAiChangedFiles();
                        status.setText("KI-Auftrag abgeschlossen – Projektänderungen prüfen");
                    } else {
                        status.setText("Antwort von " + provider.label);
                    }
                });
            } catch (Exception exception) { later(() -> { aiWorking = false; aiAnimation.stop(); appendChat("Fehler", readableError(exception)); status.setText("KI-Verbindung fehlgeschlagen"); }); }
            finally { later(() -> send.setEnabled(true)); }
        });
    }

    private void showAccounts() {
        JDialog dialog = Dialogs.shell(window, "KI-Konten verwalten", new Dimension(660, 465));
        JPanel root = new JPanel(new BorderLayout(0, 14)); root.setBackground(PANEL); root.setBorder(new EmptyBorder(23, 25, 21, 25));
        JLabel heading = new JLabel("KI-Konten & Anbieter"); heading.setForeground(FORE); heading.setFont(Theme.font(23, Font.BOLD));
        JLabel subheading = label("Anbieter verbinden, Installationsstatus prüfen und API-Schlüssel verwalten.");
        JPanel heads = column(heading, Box.createVerticalStrut(7), subheading); heads.setOpaque(false);
        root.add(heads, BorderLayout.NORTH);
        JTabbedPane cards = new JTabbedPane(); Theme.tabs(cards);
        JPanel cli = new JPanel(); cli.setLayout(new BoxLayout(cli, BoxLayout.Y_AXIS)); cli.setBackground(PANEL);
        JPanel api = new JPanel(); api.setLayout(new BoxLayout(api, BoxLayout.Y_AXIS)); api.setBackground(PANEL);
        for (Provider provider : Provider.values()) {
            JPanel card = new JPanel(new BorderLayout(0, 10)); card.setBackground(EDITOR);
            card.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, BORDER), new EmptyBorder(16, 14, 17, 14)));
            JLabel title = new JLabel(provider.label); title.setFont(Theme.font(15, Font.BOLD)); title.setForeground(FORE); card.add(title, BorderLayout.NORTH);
            if (provider.cli()) {
                JLabel status = label("Status wird geprüft …");
                JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
                actions.setOpaque(false);
                JButton check = Theme.iconAction("Prüfen", "server", false), install = Theme.iconAction("Installieren", "plus", false), login = Theme.iconAction("Anmelden", "chat", true), logout = button("Abmelden");
                check.addActionListener(e -> checkCli(provider, status)); install.addActionListener(e -> runCli(provider, "install", status)); login.addActionListener(e -> runCli(provider, "login", status)); logout.addActionListener(e -> runCli(provider, "logout", status));
                for (JButton item : new JButton[]{check, install, login, logout}) actions.add(item);
                JPanel main = new JPanel(new BorderLayout(0, 10));
                main.setOpaque(false);
                main.add(status, BorderLayout.NORTH); main.add(actions, BorderLayout.SOUTH); card.add(main, BorderLayout.CENTER);
                checkCli(provider, status); cli.add(card);
            } else {
                JLabel status = label("API-Zugang für diesen Anbieter separat konfigurieren.");
                JButton set = Theme.iconAction("API-Schlüssel hinterlegen", "plus", false); set.addActionListener(e -> setApiKey(provider));
                JPanel main = new JPanel(new BorderLayout(10, 0)); main.setOpaque(false); main.add(status, BorderLayout.CENTER); main.add(set, BorderLayout.EAST); card.add(main, BorderLayout.CENTER); api.add(card);
            }
        }
        cards.addTab("Anmeldung über CLI", Theme.scroll(cli));
        cards.addTab("API-Zugänge", Theme.scroll(api));
        root.add(cards, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new BorderLayout(8, 0)); buttons.setOpaque(false);
        JLabel notice = label("Offizielle Anbieter-Anmeldung · Passwörter werden nicht in der IDE abgefragt.");
        JButton close = Theme.primaryButton("Schließen");
        close.addActionListener(e -> { dialog.dispose();
            Provider selected = (Provider) providers.getSelectedItem();
            if (selected != null && selected.cli()) refreshProviderLogin(selected); });
        buttons.add(notice, BorderLayout.CENTER); buttons.add(close, BorderLayout.EAST); root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        dialog.setSize(Math.min(850, Math.max(650, screen.width - 80)),
                Math.min(620, Math.max(470, screen.height - 100)));
        dialog.setLocationRelativeTo(window); dialog.setVisible(true);
    }

    private void checkCli(Provider provider, JLabel status) {
        async(() -> {
            try {
                Map<String, Object> response = api("GET", "/api/ai/cli/status", null);
                if (response.get("_") instanceof List<?> items) for (Object item : items) {
                    if (item instanceof Map<?, ?> map && provider.id.equals(map.get("provider"))) {
                        boolean available = Boolean.TRUE.equals(map.get("available")); String auth = String.valueOf(map.get("auth"));
                        later(() -> status.setText((available ? "Installiert" : "Nicht installiert") + " · " + (auth.equals("connected") ? "Angemeldet" : auth.equals("unknown") ? "Login nicht verifizierbar" : "Nicht angemeldet"))); return;
                    }
                }
            } catch (Exception exception) { later(() -> status.setText("Status nicht verfügbar: " + exception.getMessage())); }
        });
    }

    private void setApiKey(Provider provider) { String secret = Dialogs.password(window, provider.label); if (secret == null || secret.isBlank()) return; async(() -> { try { api("POST", "/api/ai/keys", Map.of("provider", provider.id, "apiKey", secret)); later(() -> status.setText("API-Zugang gespeichert: " + provider.label)); } catch (Exception exception) { later(() -> toast(window, exception.getMessage())); } }); }

    private void runCli(Provider provider, String action, JLabel status) {
        if (!provider.cli()) return;
        String title = action.equals("install") ? "Installation in der IDE …"
                : "Anmeldung wird vorbereitet …";
        status.setText(title);
        CliSessionDialog.show(SwingUtilities.getWindowAncestor(status), provider.id, provider.label, action, () -> {
            checkCli(provider, status);
            refreshProviderLogin(provider);
        });
    }

    private static String executable(String name) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String path = System.getenv("PATH");
        for (String folder : (path == null ? "" : path).split(Pattern.quote(File.pathSeparator))) {
            for (String suffix : windows ? List.of(".exe", ".cmd", ".bat", "") : List.of("")) {
                Path candidate = Path.of(folder, name + suffix);
                if (Files.isRegularFile(candidate)) return candidate.toString();
            }
        }
        return null;
    }

    private static void async(Runnable task) { Thread thread = new Thread(task, "ide-operation"); thread.setDaemon(true); thread.start(); }

    @SuppressWarnings("unchecked")
    private Map<String, Object> api(String method, String path, Map<String, Object> payload) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofMinutes(path.equals("/api/ai/chat") ? 65 : 8));
        if ("POST".equals(method)) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json(payload)));
        else request.GET();
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        Object parsed = JsonValue.parse(response.body());
        if (response.statusCode() >= 300) throw new IOException(parsed instanceof Map<?, ?> map
                ? String.valueOf(map.containsKey("error") ? map.get("error") : response.statusCode()) : response.body());
        if (parsed instanceof Map<?, ?> map) return (Map<String, Object>) map;
        if (parsed instanceof List<?> list) return Map.of("_", list);
        return Map.of("value", parsed);
    }

    private static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Map<?, ?> map) {
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            map.forEach((key, item) -> joiner.add(json(String.valueOf(key)) + ":" + json(item)));
            return joiner.toString();
        }
        if (value instanceof Collection<?> collection) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (Object item : collection) joiner.add(json(item));
            return joiner.toString();
        }
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        String raw = String.valueOf(value);
        return "\"" + raw.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }

    private static void awaitServer() {
        for (int attempt = 0; attempt < 80; attempt++) {
            try { HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:32191/api/status")).timeout(Duration.ofMillis(600)).build(), HttpResponse.BodyHandlers.discarding()); return; }
            catch (Exception ignored) { try { Thread.sleep(250); } catch (InterruptedException interrupted) { return; } }
        }
    }

    public static void main(String[] args) {
        System.setProperty("knuddels.local.port", "32191");
        Theme.configure(); uiTheme();
        boolean connectToExisting = Arrays.asList(args).contains("--connect");
        String explicitBase = null;
        for (int index = 0; index + 1 < args.length; index++) if (args[index].equals("--base")) explicitBase = args[index + 1];
        String base = explicitBase;
        if (!connectToExisting) {
            Thread server = new Thread(() -> {
                try {
                    Class<?> main = Class.forName("de.pelvera.knuddelslocal.Main");
                    String[] serverArgs = base == null ? new String[] {"--no-browser"}
                            : new String[] {"--no-browser", "--base", base};
                    main.getMethod("main", String[].class).invoke(null, (Object) serverArgs);
                } catch (Throwable exception) { exception.printStackTrace(); }
            }, "java-appserver"); server.setDaemon(true); server.start();
        }
        SwingUtilities.invokeLater(() -> {
            DevelopmentTool application = new DevelopmentTool(); application.window.setVisible(true);
            application.workers.execute(() -> { awaitServer(); later(() -> { application.status.setText("Java-Backend: " + (application.root == null ? "bereit" : application.appId)); Provider selected = (Provider) application.providers.getSelectedItem(); if (selected != null && selected.cli()) application.refreshProviderLogin(selected); }); });
        });
    }

    private enum Provider {
        CODEX("ChatGPT / Codex", "codex-cli", "", "codex"),
        CLAUDE("Claude Code", "claude-cli", "", "claude"),
        GEMINI("Google Gemini", "gemini-cli", "", "gemini"),
        OPENAI_API("OpenAI API", "openai", "gpt-5", null),
        ANTHROPIC_API("Anthropic API", "anthropic", "claude-sonnet-4-5", null),
        GEMINI_API("Gemini API", "gemini", "gemini-2.5-pro", null);
        final String label, id, defaultModel, command;
        Provider(String label, String id, String defaultModel, String command) {
            this.label = label; this.id = id; this.defaultModel = defaultModel; this.command = command;
        }
        @Override public String toString() { return label; }
        boolean cli() { return command != null; }
    }

    private static class FileNode extends DefaultMutableTreeNode {
        final Path file; final boolean directory; boolean loaded, loading;
        FileNode(Path file, boolean directory) {
            super(file.getFileName() == null ? file.toString() : file.getFileName().toString());
            this.file = file; this.directory = directory; this.loaded = !directory;
            if (directory) add(new DefaultMutableTreeNode("…"));
        }
    }

    private record ExplorerEntry(Path file, boolean directory) {}

    private class DocumentTab {
        final Path path; final JPanel panel = new JPanel(new BorderLayout()); final JTextPane text = new NoWrapTextPane();
        final UndoManager undo = new UndoManager(); final javax.swing.Timer highlightTimer; boolean dirty = false; boolean styling = false;
        boolean initialized = false; boolean fullRecolor = true; int colorFrom = Integer.MAX_VALUE; int colorTo = 0; JLabel title; long diskModified;
        Object lineTag, bracketTagA, bracketTagB;
        long documentRevision = 0, cachedPairRevision = -1;
        javax.swing.undo.CompoundEdit undoGroup;
        BracketMatcher.Pairs cachedPairs;
        private JPopupMenu completionPopup;
        private JList<ApiCompletions.Entry> completionList;
        private int completionFrom;
        private javax.swing.Timer autoComplete;

        DocumentTab(Path path, String initialText) throws IOException {
            this.path = path; diskModified = Files.getLastModifiedTime(path).toMillis();
            text.setFont(Theme.mono(15)); text.setBackground(EDITOR); text.setForeground(FORE);
            text.setCaretColor(ACCENT); text.setSelectionColor(new Color(69, 51, 110)); text.setMargin(new Insets(18, 20, 18, 20));
            text.setText(initialText); text.setCaretPosition(0);
            // Edits of one event (a replace is a removal plus an insertion) form one undo step.
            text.getDocument().addUndoableEditListener(e -> { if (styling) return; if (undoGroup == null || !undoGroup.isInProgress()) { undoGroup = new javax.swing.undo.CompoundEdit(); undo.addEdit(undoGroup); SwingUtilities.invokeLater(undoGroup::end); } undo.addEdit(e.getEdit()); });
            highlightTimer = new javax.swing.Timer(200, event -> highlight()); highlightTimer.setRepeats(false);
            text.getDocument().addDocumentListener(new DocumentListener() {
                void changed(DocumentEvent e, boolean inserted) {
                    if (styling) return;
                    setDirty(true);
                    documentRevision++;
                    int start = e.getOffset();
                    int end = Math.min(text.getDocument().getLength(), start + Math.max(1, e.getLength()));
                    colorFrom = Math.min(colorFrom, start);
                    colorTo = Math.max(colorTo, end);
                    if (!inserted) fullRecolor = true;
                    else try {
                        String inserted2 = text.getDocument().getText(start, end - start);
                        if (inserted2.chars().anyMatch(character -> character == '\n' || character == '\r'
                                || character == '"' || character == '\'' || character == '`'
                                || "/\\*{}()[]".indexOf(character) >= 0)) fullRecolor = true;
                    } catch (BadLocationException ignored) { fullRecolor = true; }
                    highlightTimer.restart();
                    if (autoComplete != null) autoComplete.restart();
                    findBar.documentChanged();
                }
                @Override public void insertUpdate(DocumentEvent e) { changed(e, true); }
                @Override public void removeUpdate(DocumentEvent e) { changed(e, false); }
                @Override public void changedUpdate(DocumentEvent e) { }
            });
            text.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "undo"); text.getActionMap().put("undo", new AbstractAction() { public void actionPerformed(ActionEvent e) { if (undo.canUndo()) undo.undo(); } });
            text.addCaretListener(e -> { updatePosition(); updateCurrentLine(); updateBracketPair(); }); bindAutocomplete();
            text.getInputMap().put(KeyStroke.getKeyStroke("control SPACE"), "complete");
            text.getActionMap().put("complete", new AbstractAction() { public void actionPerformed(ActionEvent e) { complete(); } });
            text.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "redo"); text.getActionMap().put("redo", new AbstractAction() { public void actionPerformed(ActionEvent e) { if (undo.canRedo()) undo.redo(); } });
            text.getInputMap().put(KeyStroke.getKeyStroke("control D"), "duplicate"); text.getActionMap().put("duplicate", new AbstractAction() { public void actionPerformed(ActionEvent e) { duplicateLine(); } });
            text.getInputMap().put(KeyStroke.getKeyStroke("control SLASH"), "toggleComment"); text.getActionMap().put("toggleComment", new AbstractAction() { public void actionPerformed(ActionEvent e) { toggleComment(); } });
            text.getInputMap().put(KeyStroke.getKeyStroke("control shift BACK_SLASH"), "jumpMatchingBracket"); text.getActionMap().put("jumpMatchingBracket", new AbstractAction() { public void actionPerformed(ActionEvent e) { jumpMatchingBracket(); } });
            for (char pair : new char[] { '(', '[', '{', '"', '\'' }) {
                String actionName = "pair" + (int) pair;
                text.getInputMap().put(KeyStroke.getKeyStroke(pair), actionName);
                text.getActionMap().put(actionName, new AbstractAction() { public void actionPerformed(ActionEvent e) { insertPair(pair); } });
            }
            text.getInputMap().put(KeyStroke.getKeyStroke("TAB"), "indent");
            text.getActionMap().put("indent", new AbstractAction() { public void actionPerformed(ActionEvent e) { text.replaceSelection("    "); } });
            text.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "newline");
            text.getActionMap().put("newline", new AbstractAction() { public void actionPerformed(ActionEvent e) {
                try {
                    int caret = text.getCaretPosition();
                    String before = text.getDocument().getText(0, caret);
                    int line = before.lastIndexOf('\n');
                    String indent = before.substring(line + 1).replaceFirst("^(\\s*).*", "$1");
                    if (indent.length() > 60) indent = "";
                    text.replaceSelection("\n" + indent);
                } catch (BadLocationException ignored) { }
            }});
            JScrollPane scroll = Theme.scroll(text);
            boolean stylesheet = this.path.toString().toLowerCase(Locale.ROOT).matches(".*\\.(css|scss|less)");
            scroll.setRowHeaderView(new LineNumbers(text, stylesheet)); scroll.setBorder(null); panel.add(scroll, BorderLayout.CENTER);
            highlight();
            updateCurrentLine();
            undo.discardAllEdits();
        }

        private void updateCurrentLine() {
            if (lineTag != null) text.getHighlighter().removeHighlight(lineTag);
            try {
                var root = text.getDocument().getDefaultRootElement();
                Element line = root.getElement(root.getElementIndex(text.getCaretPosition()));
                int start = line.getStartOffset();
                int end = Math.min(text.getDocument().getLength(), line.getEndOffset());
                lineTag = text.getHighlighter().addHighlight(start, end,
                        new LineBackgroundPainter(new Color(35, 34, 50)));
            } catch (BadLocationException ignored) {
            }
        }

        /** Springt vom Klammerzeichen am Cursor zu seinem Gegenstück. */
        private void jumpMatchingBracket() {
            if (cachedPairs == null || cachedPairRevision != documentRevision) {
                cachedPairs = Brackets.pairs(EditorDocumentText.read(text), path.getFileName().toString());
                cachedPairRevision = documentRevision;
            }
            int source = text.getCaretPosition();
            int anchor = source > 0 && cachedPairs.partner(source - 1) >= 0 ? source - 1 : source;
            int target = cachedPairs.partner(anchor);
            if (target >= 0) { text.setCaretPosition(target); text.requestFocusInWindow(); }
        }

        /** Hebt das Klammerpaar am Cursor dezent hervor. */
        private void updateBracketPair() {
            var highlighter = text.getHighlighter();
            if (bracketTagA != null) { highlighter.removeHighlight(bracketTagA); bracketTagA = null; }
            if (bracketTagB != null) { highlighter.removeHighlight(bracketTagB); bracketTagB = null; }
            String fileName = path.getFileName().toString();
            String source = EditorDocumentText.read(text);
            int caret = text.getCaretPosition();
            if (cachedPairs == null || cachedPairRevision != documentRevision) {
                cachedPairs = Brackets.pairs(source, fileName);
                cachedPairRevision = documentRevision;
            }
            BracketMatcher.Pairs pairs = cachedPairs;
            int anchor = caret > 0 && pairs.partner(caret - 1) >= 0 ? caret - 1 : caret;
            int partner = pairs.partner(anchor);
            if (partner < 0) return;
            try {
                var painter = new DefaultHighlighter.DefaultHighlightPainter(new Color(74, 65, 99));
                bracketTagA = highlighter.addHighlight(anchor, anchor + 1, painter);
                bracketTagB = highlighter.addHighlight(partner, partner + 1, painter);
            } catch (BadLocationException ignored) {
                // Der Cursor kann w\u00e4hrend externer Textwechsel kurz au\u00dferhalb liegen.
            }
        }

        private void duplicateLine() {
            try {
                int caret = text.getCaretPosition();
                var document = text.getDocument();
                var root = document.getDefaultRootElement();
                Element line = root.getElement(root.getElementIndex(caret));
                int start = line.getStartOffset();
                int end = Math.min(document.getLength(), line.getEndOffset());
                String value = document.getText(start, end - start);
                String copy = value.endsWith("\n") ? value : "\n" + value;
                document.insertString(end, copy, null);
                text.setCaretPosition(Math.min(document.getLength(), caret + copy.length()));
            } catch (BadLocationException ignored) { }
        }

        private void toggleComment() {
            String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".js") && !lower.endsWith(".ts") && !lower.endsWith(".jsonc")) return;
            try {
                int caret = text.getCaretPosition();
                var document = text.getDocument();
                var root = document.getDefaultRootElement();
                Element line = root.getElement(root.getElementIndex(caret));
                int start = line.getStartOffset();
                int end = Math.min(document.getLength(), line.getEndOffset());
                String value = document.getText(start, end - start);
                int position = 0;
                for (position = 0; position < value.length() && Character.isWhitespace(value.charAt(position))
                        && value.charAt(position) != '\n'; position++) { }
                if (value.startsWith("//", position)) document.remove(start + position, 2);
                else document.insertString(start + position, "//", null);
            } catch (BadLocationException ignored) { }
        }

        private void insertPair(char opening) {
            char closing = switch (opening) { case '(' -> ')'; case '[' -> ']'; case '{' -> '}'; default -> opening; };
            int caret = text.getSelectionStart();
            String existing = EditorDocumentText.read(text);
            String selected = text.getSelectedText();
            if (selected != null && !selected.isEmpty()) {
                text.replaceSelection(opening + selected + closing); text.select(caret + 1, caret + 1 + selected.length());
            } else if (caret < existing.length() && existing.charAt(caret) == closing && opening == closing) {
                text.setCaretPosition(caret + 1);
            } else { text.replaceSelection(opening + "" + closing); text.setCaretPosition(caret + 1); }
        }

        private void complete() { showCompletions(true); }

        private void showCompletions(boolean forced) {
            if (!text.isShowing()) return;
            int caret = text.getCaretPosition();
            String source = EditorDocumentText.read(text);
            String prefix = source.substring(0, caret);
            int replaceFrom = caret;
            while (replaceFrom > 0 && Character.isJavaIdentifierPart(prefix.charAt(replaceFrom - 1))) replaceFrom--;
            boolean afterMember = replaceFrom > 0 && prefix.charAt(replaceFrom - 1) == '.';
            if (!forced && !afterMember && caret - replaceFrom < 2) return;

            String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
            List<ApiCompletions.Entry> suggestions = ApiCompletions.complete(source, caret, fileName);
            if (suggestions.isEmpty()) { hideCompletions(); return; }

            if (completionPopup != null && completionPopup.isVisible()) completionPopup.setVisible(false);
            completionFrom = replaceFrom;
            completionPopup = new JPopupMenu(); completionPopup.setBorder(new LineBorder(BORDER, 1, true));
            completionPopup.setBackground(PANEL);
            DefaultListModel<ApiCompletions.Entry> model = new DefaultListModel<>();
            for (ApiCompletions.Entry suggestion : suggestions) if (model.size() < 12) model.addElement(suggestion);
            completionList = new JList<>(model);
            completionList.setVisibleRowCount(Math.min(10, model.size()));
            completionList.setFixedCellHeight(29);
            completionList.setBackground(PANEL); completionList.setForeground(FORE);
            completionList.setSelectionBackground(new Color(64, 48, 99)); completionList.setSelectionForeground(FORE);
            completionList.setFont(Theme.mono(12)); completionList.setSelectedIndex(0);
            completionList.setCellRenderer(new DefaultListCellRenderer() {
                @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean selected, boolean cellFocused) {
                    JLabel item = (JLabel) super.getListCellRendererComponent(list, value, index, selected, cellFocused);
                    var entry = (ApiCompletions.Entry) value;
                    item.setText(entry.signature()); item.setBorder(new EmptyBorder(5, 11, 5, 8)); item.setFont(Theme.mono(12));
                    item.setBackground(selected ? new Color(64, 48, 99) : PANEL); item.setForeground(selected ? Color.WHITE : FORE);
                    item.setToolTipText(entry.owner() + " · " + entry.signature());
                    return item;
                }
            });
            completionList.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) { if (event.getClickCount() >= 2) acceptCompletion(); } });
            JScrollPane scroll = Theme.scroll(completionList); scroll.setPreferredSize(new Dimension(360, Math.min(10, model.size()) * 29 + 4));
            completionPopup.add(scroll);
            try {
                Rectangle caretBox = text.modelToView2D(caret).getBounds();
                completionPopup.show(text, Math.max(0, caretBox.x), caretBox.y + caretBox.height + 3);
                text.requestFocusInWindow();
            } catch (BadLocationException | IllegalComponentStateException ignored) { }
        }

        private void hideCompletions() { if (completionPopup != null) completionPopup.setVisible(false); }

        private void acceptCompletion() {
            if (completionList == null || !completionPopup.isVisible()) return;
            var selected = completionList.getSelectedValue();
            if (selected == null) return;
            int caret = text.getCaretPosition();
            if (completionFrom > caret) return;
            text.select(completionFrom, caret);
            text.replaceSelection(selected.insertText());
            if (!selected.constant()) {
                int position = text.getCaretPosition(); text.setCaretPosition(Math.max(0, position - 1));
            }
            hideCompletions(); text.requestFocusInWindow();
        }

        private void bindAutocomplete() {
            autoComplete = new javax.swing.Timer(350, event -> showCompletions(false)); autoComplete.setRepeats(false);
            text.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "hideCompletion");
            text.getActionMap().put("hideCompletion", new AbstractAction() { public void actionPerformed(ActionEvent event) { hideCompletions(); } });
            text.getInputMap().put(KeyStroke.getKeyStroke("control ENTER"), "acceptCompletion");
            text.getActionMap().put("acceptCompletion", new AbstractAction() { public void actionPerformed(ActionEvent event) { acceptCompletion(); } });
            text.addKeyListener(new KeyAdapter() { @Override public void keyPressed(KeyEvent event) {
                if (completionPopup == null || !completionPopup.isVisible()) return;
                if (event.getKeyCode() == KeyEvent.VK_DOWN || event.getKeyCode() == KeyEvent.VK_UP) {
                    int count = completionList.getModel().getSize();
                    if (count > 0) completionList.setSelectedIndex(Math.floorMod(completionList.getSelectedIndex()
                            + (event.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1), count));
                    event.consume();
                } else if (event.getKeyCode() == KeyEvent.VK_ENTER) { acceptCompletion(); event.consume(); }
            } });
        }

        void setDirty(boolean dirty) { this.dirty = dirty; if (title != null) title.setText(path.getFileName().toString() + (this.dirty ? "  ●" : "")); }
        void highlight() {
            int caret = text.getCaretPosition();
            styling = true;
            try {
                cachedPairs = Brackets.color(text, path.getFileName().toString());
                cachedPairRevision = documentRevision;
                initialized = true;
                fullRecolor = false;
                colorFrom = Integer.MAX_VALUE;
                colorTo = 0;
                updateBracketPair();
            }
            finally {
                styling = false;
                if (text.getCaretPosition() != caret) text.setCaretPosition(Math.min(caret, text.getDocument().getLength()));
            }
        }
    }

    /** Malt einen dezenten Zeilenhintergrund hinter dem aktuellen Layout. */
    private static final class LineBackgroundPainter implements Highlighter.HighlightPainter {
        final Color background;

        LineBackgroundPainter(Color background) { this.background = background; }

        @Override
        public void paint(Graphics graphics, int startOffset, int endOffset, Shape bounds,
                JTextComponent component) {
            try {
                Rectangle line = component.modelToView2D(startOffset).getBounds();
                graphics.setColor(background);
                graphics.fillRect(0, line.y, component.getWidth(), Math.max(line.height,
                        component.getFontMetrics(component.getFont()).getHeight()));
            } catch (BadLocationException ignored) {
                // Eine kurzzeitig ungültige Caret-Position braucht keine Hervorhebung.
            }
        }
    }

    private static class LineNumbers extends JComponent implements DocumentListener, CaretListener {
        private final JTextPane editor; private final boolean css; private int gutterWidth;
        private java.util.List<CssColorParser.Token> colors = java.util.List.of(); private boolean tokensDirty = true;
        private final int chipSize = 10;
        private final int chipStride = 14;
        private final int maxChips = 3;

        LineNumbers(JTextPane editor, boolean css) {
            this.editor = editor; this.css = css; setOpaque(true); setBackground(new Color(18, 20, 30));
            setFont(editor.getFont().deriveFont(Font.PLAIN, 12f)); setToolTipText(css ? "Klicke auf ein Farbfeld, um den CSS-Wert zu ändern." : null);
            editor.getDocument().addDocumentListener(this); editor.addCaretListener(this);
            editor.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent event) { revalidate(); repaint(); } });
            if (css) addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) { editColor(event); } });
            updateWidth();
        }

        private void updateColors() { if (css && tokensDirty) { colors = CssColorParser.find(EditorDocumentText.read(editor)); tokensDirty = false; } }

        private java.util.List<CssColorParser.Token> lineColors(Element line) {
            int from = line.getStartOffset(), to = line.getEndOffset(); java.util.List<CssColorParser.Token> result = new ArrayList<>();
            for (CssColorParser.Token token : colors) {
                if (token.to() <= from) continue;
                if (token.from() >= to) break;
                result.add(token);
                if (result.size() == 3) break;
            }
            return result;
        }

        private void editColor(MouseEvent event) {
            if (event.getX() < 8 || event.getX() > 50) return;
            updateColors(); Element root = editor.getDocument().getDefaultRootElement();
            int index = root.getElementIndex(editor.viewToModel2D(new Point(0, event.getY())));
            if (index < 0 || index >= root.getElementCount()) return;
            java.util.List<CssColorParser.Token> lineTokens = lineColors(root.getElement(index));
            int chip = (event.getX() - 8) / 14;
            if (chip < 0 || chip >= lineTokens.size()) return;
            CssColorParser.Token token = lineTokens.get(chip);
            Color selected = ColorEditor.select(SwingUtilities.getWindowAncestor(editor), token.color());
            if (selected == null) return;
            String replacement = CssColorParser.format(token, selected);
            try {
                ((AbstractDocument) editor.getDocument()).replace(token.from(), token.to() - token.from(), replacement, null);
                editor.setCaretPosition(Math.min(editor.getDocument().getLength(), token.from() + replacement.length())); tokensDirty = true; updateColors(); repaint();
            } catch (BadLocationException ignored) { }
        }

        @Override public Dimension getPreferredSize() { return new Dimension(gutterWidth, Math.max(1, Math.max(editor.getPreferredSize().height, editor.getHeight()))); }
        private void updateWidth() {
            int digits = Math.max(3, Integer.toString(editor.getDocument().getDefaultRootElement().getElementCount()).length());
            int next = digits * getFontMetrics(getFont()).charWidth('0') + (css ? 67 : 29);
            if (next != gutterWidth) { gutterWidth = next; revalidate(); } repaint();
        }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setFont(getFont()); FontMetrics metrics = g.getFontMetrics(); g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(new Color(37, 41, 55)); g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
                if (css) updateColors(); Element rootElement = editor.getDocument().getDefaultRootElement();
                Rectangle view = editor.getVisibleRect(); int active = rootElement.getElementIndex(editor.getCaretPosition());
                int firstIndex = Math.max(0, rootElement.getElementIndex(editor.viewToModel2D(new Point(0, Math.max(0, view.y)))));
                for (int index = firstIndex; index < rootElement.getElementCount(); index++) {
                    Rectangle line; try { line = editor.modelToView2D(rootElement.getElement(index).getStartOffset()).getBounds(); }
                    catch (BadLocationException unavailable) { break; }
                    if (line.y > view.y + view.height + 30) break;
                    if (line.y + line.height < view.y) continue; String text = Integer.toString(index + 1);
                    int y = line.y + (line.height - metrics.getHeight()) / 2 + metrics.getAscent();
                    g.setColor(index == active ? Theme.ACCENT_HOVER : new Color(128, 136, 158));
                    g.drawString(text, getWidth() - 13 - metrics.stringWidth(text), y);
                    if (css) {
                        java.util.List<CssColorParser.Token> lineTokens = lineColors(rootElement.getElement(index));
                        for (int chip = 0; chip < lineTokens.size(); chip++) {
                            Color color = lineTokens.get(chip).color(); int x = 8 + chip * 14; int squareY = line.y + (line.height - 10) / 2;
                            g.setColor(new Color(77, 80, 92)); g.fillRoundRect(x - 2, squareY - 2, 14, 14, 3, 3);
                            g.setColor(color); g.fillRect(x, squareY, 10, 10);
                            g.setColor(new Color(12, 14, 22)); g.drawRect(x, squareY, 10, 10);
                        }
                    }
                }
            } finally { g.dispose(); }
        }
        @Override public void caretUpdate(CaretEvent event) { repaint(); }
        @Override public void insertUpdate(DocumentEvent event) { tokensDirty = true; SwingUtilities.invokeLater(this::updateWidth); }
        @Override public void removeUpdate(DocumentEvent event) { tokensDirty = true; SwingUtilities.invokeLater(this::updateWidth); }
        @Override public void changedUpdate(DocumentEvent event) { }
    }

    private static class JsonValue {
        static Object parse(String text) throws Exception {
            Class<?> jsonClass = Class.forName("de.pelvera.knuddelslocal.Json");
            var parse = jsonClass.getDeclaredMethod("parse", String.class);
            parse.setAccessible(true);
            return parse.invoke(null, text);
        }
    }
}
