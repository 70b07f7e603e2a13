/*
 * Builds a tabbed Swing panel of developer tools for one app project at a time: server status with
 * start, stop and restart, a colored runtime log, stored app data, FTP deployment, a chat and
 * command simulator, and a sessions view. Backend calls go through Endpoint on one daemon worker
 * thread via background(), and results return to the Swing event thread through invokeLater, where
 * state and log updates are dropped if the active project changed meanwhile. Switching tabs runs
 * refreshSelected, which picks a fetch by tab index, while a timer polls only the log tab.
 * projectChanged resets the log cursor and clears panes before refetching, and shutdown stops the
 * timer and worker.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Tab indices are fixed by the constructor's addTab order: 0 overview, 1 logs, 2 data, 3 FTP, 4
 * simulator, 5 sessions.
 */
final class ToolWindows extends JTabbedPane
{
 private static final Color BASE=Theme.EDITOR;
 private static final Color PANEL=Theme.PANEL;
 private static final Color TEXT=Theme.TEXT;
 private static final Color SOFT=Theme.MUTED;
 private static final Color PURPLE=Theme.ACCENT;
 private final Endpoint backend;
 /**
  * Read fresh on each action rather than cached, so every request targets whatever project is
  * active at that moment.
  */
 private final Supplier<String> activeProject;
 /**
  * A single worker runs requests one at a time in submission order, so a refreshState queued
  * inside an operation always runs after that operation's POST; the daemon flag keeps it from
  * holding the JVM open.
  */
 private final ExecutorService tasks=Executors.newSingleThreadExecutor(task->{Thread thread=new Thread(task,"ide-tool-windows");thread.setDaemon(true);return thread;});
 private final JTextPane logs=richLogs();
 /**
  * These areas are only ever replaced wholesale by refreshState or FTP results; simOutput is
  * overwritten by every state refresh.
  */
 private final JTextArea persistent=area(),inspector=area(),jobs=area(),simOutput=area();
 private final JCheckBox directToggle=new JCheckBox("DirectConnection testen");
 private final JLabel directStatus=new JLabel("Verbindung wird geprüft …");
 private final JComboBox<Profile> profiles=new JComboBox<>();
 private final JComboBox<String> source=new JComboBox<>(new String[]{"App-Projekt","shared","wwwShared"});
 private final JTextField remote=new JTextField(),nick=new JTextField("TestUser"),command=new JTextField("/test"),message=new JTextField();
 private final JLabel runtimeStatus=new JLabel("Kein Projekt ausgewählt"),profilesStatus=new JLabel("FTP-Profile noch nicht geladen");
 /**
  * latestLog is the highest log id already shown and is only written on the event thread; zero
  * means the next fetch asks for everything.
  */
 private final Timer refreshTimer;private long latestLog=0L;private String loadedProject="";

 /**
  * GET calls pass a null body; list-shaped responses are read from the "_" key by the log, profile
  * and job code.
  */
 interface Endpoint{Map<String,Object>request(String method,String path,Map<String,Object>body)throws Exception;}
 /**
  * Delegates with a no-op Runnable as the callback.
  */
 ToolWindows(Endpoint endpoint,Supplier<String> projectSupplier){this(endpoint,projectSupplier,()->{});}

 /**
  * The timer fires on the event thread every 4200 ms but fetches only while the panel is showing
  * and the log tab is selected, and then only incrementally.
  */
 ToolWindows(Endpoint endpoint,Supplier<String> projectSupplier,Runnable callback)
 {backend=endpoint;activeProject=projectSupplier;setTabLayoutPolicy(SCROLL_TAB_LAYOUT);Theme.tabs(this);setFont(Theme.font(12,Font.BOLD));Theme.combo(profiles);Theme.combo(source);
  // Tab order matters: refreshSelected() and the log timer dispatch on these indices
  addTab("Übersicht",overview());addTab("Logs",textPane(logs,"Runtime-Protokoll",()->refreshLogs(true)));addTab("Daten",textPane(persistent,"Gespeicherte App-Daten",this::refreshState));addTab("FTP-Deployment",ftpPanel());addTab("Simulator",simulationPanel());addTab("Sessions",textPane(inspector,"Benutzer und Sessions",this::refreshState));addChangeListener(event->refreshSelected());refreshTimer=new Timer(4200,event->{if(isShowing()&&getSelectedIndex()==1)refreshLogs(false);});refreshTimer.start();}

 /**
  * Resetting latestLog to 0 makes the next log fetch start from the beginning for the new project,
  * and clearing the panes keeps stale data out until the refetch arrives.
  */
 void projectChanged(String id){loadedProject=id==null?"":id;latestLog=0L;logs.setText("");persistent.setText("");inspector.setText("");refreshSelected();}
 /**
  * shutdownNow also interrupts a request already running; stopping the timer first prevents new
  * log polls from being queued.
  */
 void shutdown(){refreshTimer.stop();tasks.shutdownNow();}

 /**
  * Like Runnable but may throw checked exceptions, so background can catch every failure and route
  * it to error.
  */
 private interface Operation{void run()throws Exception;}
 private static JButton button(String text){return Theme.button(text);}
 private static JLabel label(String text){JLabel out=new JLabel(text);out.setForeground(SOFT);out.setFont(new Font("Dialog",Font.PLAIN,12));return out;}

 /**
  * Read-only monospace area with tab size 2, matching the two-space indent that format produces.
  */
 private static JTextArea area()
 {JTextArea area=new JTextArea();area.setEditable(false);area.setForeground(TEXT);area.setCaretColor(PURPLE);area.setBackground(BASE);area.setFont(new Font("Consolas",Font.PLAIN,13));area.setMargin(new Insets(12,15,12,15));area.setTabSize(2);return area;}
 /**
  * A JTextPane rather than a text area, because appendLog inserts each segment of a line with its
  * own color and weight.
  */
 private static JTextPane richLogs()
 {JTextPane area=new JTextPane();area.setEditable(false);area.setBackground(BASE);area.setForeground(TEXT);area.setCaretColor(PURPLE);area.setFont(Theme.mono(13));area.setBorder(new EmptyBorder(10,12,10,12));return area;}
 private static JPanel panel(){JPanel out=new JPanel(new BorderLayout(14,12));out.setBackground(PANEL);out.setBorder(new EmptyBorder(16,19,15,19));return out;}
 /**
  * Transparent so the surrounding panel's background shows behind the buttons.
  */
 private static JPanel buttons(Component...cs){JPanel out=new JPanel(new FlowLayout(FlowLayout.LEFT,8,4));out.setOpaque(false);for(Component c:cs)out.add(c);return out;}
 private static JScrollPane scrolling(Component c){JScrollPane out=Theme.scroll(c);out.setBorder(null);out.getViewport().setBackground(Theme.EDITOR);return out;}

 /**
  * The title selects how error reports a failure; because the executor is single-threaded, a
  * failing task does not block later ones.
  */
 private void background(String title,Operation operation){tasks.execute(()->{try{operation.run();}catch(Exception exc){error(title,exc);}});}
 // Status, log and FTP failures are shown inline; everything else opens a dialog
 private void error(String title,Exception exc){SwingUtilities.invokeLater(()->{String message=exc.getMessage()==null?exc.getClass().getSimpleName():exc.getMessage();if("Status".equals(title))runtimeStatus.setText("AppServer momentan nicht erreichbar · "+message);else if("Logs".equals(title))logs.setText("Logs derzeit nicht abrufbar: "+message);else if("FTP".equals(title))profilesStatus.setText("FTP-Profile nicht abrufbar: "+message);else Dialogs.alert(this,title,message);});}

 private static String readable(Object value){return format(value,0);}
 // Pretty-prints nested maps and lists, falling back to compact JSON beyond depth 14
 private static String format(Object value,int depth)
 {if(depth>14)return Json.stringify(value);String indent="  ".repeat(depth),inner="  ".repeat(depth+1);
  // Keys become strings via String.valueOf and are quoted by Json.stringify; each entry sits one
  // indent deeper than the closing brace, so {a:[x]} at depth 0 prints "{", then two-space "\"a\":
  // [", then four-space x, then two-space "]", then "}".
  if(value instanceof Map<?,?> map){if(map.isEmpty())return "{}";StringJoiner join=new StringJoiner(",\n","{\n","\n"+indent+"}");for(Map.Entry<?,?> entry:map.entrySet())join.add(inner+Json.stringify(String.valueOf(entry.getKey()))+": "+format(entry.getValue(),depth+1));return join.toString();}
  // Lists follow the same layout as maps; empty collections collapse to "[]" or "{}" on one line.
  if(value instanceof List<?> list){if(list.isEmpty())return "[]";StringJoiner join=new StringJoiner(",\n","[\n","\n"+indent+"]");for(Object item:list)join.add(inner+format(item,depth+1));return join.toString();}
  // Scalars, including null, are left to Json.stringify.
  return Json.stringify(value);}

 /**
  * Throws when no project is open; inside background that exception reaches error, which shows a
  * dialog unless the title is Status, Logs or FTP. The id is form-encoded, so "my app" becomes
  * "my+app", while the action is appended raw, which lets refreshLogs pass a query string.
  */
 private String appRoute(String action)
 {String id=activeProject.get();if(id==null||id.isBlank())throw new IllegalStateException("Bitte zuerst ein UserApp-Projekt öffnen.");return "/api/apps/"+URLEncoder.encode(id,StandardCharsets.UTF_8)+"/"+action;}
 /**
  * The simulator tab and index -1 (no tab) fall to the default branch and fetch nothing.
  */
 private void refreshSelected(){switch(getSelectedIndex()){case 0,2,5->refreshState();case 1->refreshLogs(false);case 3->refreshProfiles();default->{}}}

 /**
  * Each lifecycle button passes its own label to operate, which maps it to a route.
  */
 private JPanel overview()
 {JPanel out=panel();JPanel controls=buttons();for(String item:new String[]{"Start","Stop","Neustart"}){JButton b=button(item);b.addActionListener(event->operate(item));controls.add(b);}JButton refresh=button("Status aktualisieren");refresh.addActionListener(event->refreshState());controls.add(refresh);
  JPanel box=new JPanel(new BorderLayout(8,12));box.setOpaque(false);JLabel title=new JLabel("AppServer");title.setForeground(PURPLE);title.setFont(new Font("Dialog",Font.BOLD,13));box.add(title,BorderLayout.NORTH);runtimeStatus.setForeground(TEXT);runtimeStatus.setFont(new Font("Dialog",Font.PLAIN,14));box.add(runtimeStatus,BorderLayout.CENTER);box.add(controls,BorderLayout.SOUTH);out.add(box,BorderLayout.CENTER);return out;}
 /**
  * Any label other than Start or Stop maps to restart; the follow-up refreshState is queued behind
  * the POST on the same worker.
  */
 private void operate(String action)
 {String route=switch(action){case "Start"->"start";case "Stop"->"stop";default->"restart";};background("AppServer",()->{backend.request("POST",appRoute(route),Map.of());refreshState();});}

 /**
  * The refresh button's runnable runs on the event thread; the runnables passed here hand their
  * work to background themselves.
  */
 private JPanel textPane(JComponent component,String title,Runnable action)
 {JPanel out=panel();JButton refresh=button("Aktualisieren");refresh.addActionListener(event->action.run());JPanel top=new JPanel(new BorderLayout());top.setOpaque(false);top.add(label(title),BorderLayout.CENTER);top.add(refresh,BorderLayout.EAST);out.add(top,BorderLayout.NORTH);out.add(scrolling(component),BorderLayout.CENTER);return out;}

 /**
  * The id is captured before submitting so the result can later be checked against the then-active
  * project; without a project it returns silently, with no error shown.
  */
 private void refreshState()
 {String id=activeProject.get();if(id==null||id.isBlank())return;background("Status",()->{Map<String,Object> state=backend.request("GET",appRoute("state"),null);Object data=state.get("persistence");String header="Projekt: "+state.getOrDefault("appId",id)+"     ·     "+(Boolean.TRUE.equals(state.get("running"))?"Läuft":"Gestoppt");
  // Skips the toggle while it has focus, so a refresh does not overwrite it while the user is
  // interacting with it; the checkbox follows directConnectionAvailable, whereas the status label
  // follows directConnectionConfigured.
  SwingUtilities.invokeLater(()->{if(!id.equals(activeProject.get()))return;runtimeStatus.setText(header);persistent.setText(readable(data));if(!directToggle.hasFocus())directToggle.setSelected(Boolean.TRUE.equals(state.get("directConnectionAvailable")));directStatus.setText(Boolean.TRUE.equals(state.get("directConnectionConfigured"))?"DirectConnection verfügbar":"DirectConnection nicht aktiv");inspector.setText("BENUTZER\n"+readable(state.get("users"))+"\n\nSESSIONS\n"+readable(state.get("sessions"))+"\n\nCHANNELS\n"+readable(state.get("channels"))+"\n\nBEFEHLE\n"+readable(state.get("commands")));simOutput.setText("CHAT\n"+readable(state.get("users")));});});}

 // Fetches log entries newer than the last seen id (or all of them when initial)
 private void refreshLogs(boolean initial)
 {String id=activeProject.get();if(id==null||id.isBlank())return;background("Logs",()->{String route=appRoute("logs?after="+(initial?0:latestLog));if(!(backend.request("GET",route,null).get("_")instanceof List<?>values))return;long highest=initial?0:latestLog;for(Object value:values)if(value instanceof Map<?,?>map&&map.get("id")instanceof Number n)highest=Math.max(highest,n.longValue());final long newest=highest;SwingUtilities.invokeLater(()->{if(!id.equals(activeProject.get()))return;if(initial)logs.setText("");for(Object value:values)if(value instanceof Map<?,?>map)appendLog(map);latestLog=newest;});});}
 /**
  * German 24-hour clock pattern, so an instant renders like 14:05:09 in the system time zone.
  */
 private static final DateTimeFormatter DE_LOG_TIME=DateTimeFormatter.ofPattern("HH:mm:ss",Locale.GERMANY);
 /**
  * Runs on the event thread because refreshLogs calls it from invokeLater; a missing time becomes
  * an empty string.
  */
 private void appendLog(Map<?,?> entry)
 {String raw=String.valueOf(entry.containsKey("time")?entry.get("time"):"");
  // Anything Instant.parse rejects, including the empty string, is shown unchanged.
  String time=raw;try{time=Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DE_LOG_TIME);}catch(Exception ignored){}
  // Falls back to "type" when "level" is absent; if both are missing, String.valueOf(null) yields
  // "null", which gets the default color and the label "NULL".
  String levelRaw=String.valueOf(entry.containsKey("level")?entry.get("level"):entry.get("type")).toLowerCase(Locale.ROOT);
  // For example, "warning" and "warn" share the amber color; an unlisted level such as "info" gets
  // the default purple.
  Color level=switch(levelRaw){case "error","fatal"->new Color(255,117,133);case "warn","warning"->new Color(255,195,104);case "client"->new Color(100,210,228);case "debug"->new Color(153,165,193);default->new Color(172,151,248);};
  // Known levels map to German labels; any other level is shown upper-cased, so "info" becomes
  // "INFO".
  String label=switch(levelRaw){case "error","fatal"->"FEHLER";case "warn","warning"->"WARNUNG";case "client"->"CLIENT";case "debug"->"DEBUG";default->levelRaw.toUpperCase(Locale.GERMANY);};
  // Line breaks become spaces so each entry stays on one line; with neither "text" nor "message"
  // present the message reads "null".
  String message=String.valueOf(entry.containsKey("text")?entry.get("text"):entry.get("message")).replace('\r',' ').replace('\n',' ');
  // The label is padded to nine characters so messages line up, e.g. "WARNUNG" gets two trailing
  // spaces; moving the caret to the end scrolls the newest entry into view.
  StyledDocument document=logs.getStyledDocument();try{insert(document,time+"  ",new Color(135,149,173),false);insert(document,String.format("%-9s",label),level,true);insert(document,"  "+message+"\n",TEXT,false);logs.setCaretPosition(document.getLength());}catch(BadLocationException ignored){}}
 /**
  * Each segment gets a fresh attribute set and is appended at the current document end.
  */
 private static void insert(StyledDocument document,String text,Color color,boolean bold)throws BadLocationException{SimpleAttributeSet set=new SimpleAttributeSet();StyleConstants.setForeground(set,color);StyleConstants.setBold(set,bold);StyleConstants.setFontFamily(set,"Consolas");StyleConstants.setFontSize(set,12);document.insertString(document.getLength(),text,set);}

 private JPanel simulationPanel()
 {JPanel out=panel();JPanel form=new JPanel(new GridLayout(2,2,9,9));form.setOpaque(false);form.add(label("Test-Nickname"));form.add(nick);form.add(label("Befehl mit /"));form.add(command);JPanel actions=buttons();JButton addUser=button("Testuser hinzufügen"),sendCommand=button("Befehl senden"),sendMessage=button("Chat senden"),refreshSessions=button("Sessions aktualisieren");actions.add(addUser);actions.add(sendCommand);actions.add(sendMessage);actions.add(refreshSessions);JPanel input=new JPanel(new BorderLayout(7,6));input.setOpaque(false);input.add(form,BorderLayout.NORTH);input.add(message,BorderLayout.CENTER);input.add(actions,BorderLayout.SOUTH);out.add(input,BorderLayout.NORTH);out.add(scrolling(simOutput),BorderLayout.CENTER);
  // The direct-connection row sits below the simulator output; its state is set by refreshState,
  // not here.
  directToggle.setOpaque(false);directToggle.setForeground(TEXT);directToggle.setFont(Theme.font(12,Font.BOLD));directStatus.setForeground(SOFT);directStatus.setFont(Theme.font(11,Font.PLAIN));JPanel direct=new JPanel(new BorderLayout(12,2));direct.setOpaque(false);direct.setBorder(new EmptyBorder(8,0,0,0));direct.add(directToggle,BorderLayout.WEST);direct.add(directStatus,BorderLayout.CENTER);out.add(direct,BorderLayout.SOUTH);
  // The toggle value is read on the event thread before submitting, because the worker may run
  // later. Test users always get the same fixed profile values, and a blank nickname is sent as an
  // empty string.
  directToggle.addActionListener(event->{boolean enabled=directToggle.isSelected();background("DirectConnection",()->{backend.request("POST",appRoute("direct-connection"),Map.of("enabled",enabled));refreshState();});});addUser.addActionListener(event->{String name=nick.getText().trim();background("Testuser",()->{backend.request("POST",appRoute("users"),Map.of("nick",name,"age",18,"gender","Unknown","status","Newbie","clientType","Web"));refreshState();});});
  // "/test foo bar" splits into command "test" with params "foo bar", while "/" alone yields a
  // blank command and sends nothing. Commands and chat messages both go out as user 1; chat text
  // is not trimmed and does not trigger a state refresh.
  sendCommand.addActionListener(event->{String raw=command.getText().trim();String[]parts=raw.startsWith("/")?raw.substring(1).split(" ",2):raw.split(" ",2);if(parts.length==0||parts[0].isBlank())return;background("Befehl",()->{backend.request("POST",appRoute("command"),Map.of("userId",1,"command",parts[0],"params",parts.length>1?parts[1]:""));refreshState();});});sendMessage.addActionListener(event->{String text=message.getText();if(text.isBlank())return;background("Chat",()->backend.request("POST",appRoute("message"),Map.of("userId",1,"kind","public","text",text)));});refreshSessions.addActionListener(event->refreshState());return out;}

 /**
  * The source selector sits beside the profile form and decides what ftpRequest deploys; each
  * button except "Profile" and "Neues Profil" goes through ftpAction.
  */
 private JPanel ftpPanel()
 {JPanel out=panel();JPanel controls=new JPanel(new BorderLayout(8,6));controls.setOpaque(false);JPanel top=buttons();JButton profileRefresh=button("Profile"),create=button("Neues Profil"),test=button("Verbinden"),preview=button("Vorschau"),upload=button("Upload starten"),jobRefresh=button("Jobs");top.add(profileRefresh);top.add(create);top.add(test);top.add(preview);top.add(upload);top.add(jobRefresh);controls.add(top,BorderLayout.NORTH);JPanel form=new JPanel(new GridLayout(2,2,8,5));form.setOpaque(false);form.add(label("Zielprofil"));form.add(profiles);form.add(label("Remote-Unterverzeichnis"));form.add(remote);controls.add(form,BorderLayout.CENTER);controls.add(source,BorderLayout.EAST);out.add(controls,BorderLayout.NORTH);out.add(scrolling(jobs),BorderLayout.CENTER);profileRefresh.addActionListener(event->refreshProfiles());create.addActionListener(event->createProfile());test.addActionListener(event->ftpAction("test"));preview.addActionListener(event->ftpAction("preview"));upload.addActionListener(event->ftpAction("upload"));jobRefresh.addActionListener(event->ftpAction("jobs"));return out;}
 /**
  * Not tied to a project, so no project check is made. The combo is cleared and refilled, which
  * resets the selection, and a profile missing name or host shows "null" in its title.
  */
 private void refreshProfiles()
 {background("FTP",()->{if(!(backend.request("GET","/api/ftp/profiles",null).get("_")instanceof List<?>values))return;List<Profile>loaded=new ArrayList<>();for(Object value:values)if(value instanceof Map<?,?>map)loaded.add(new Profile(String.valueOf(map.get("id")),map.get("name")+" · "+map.get("host")));SwingUtilities.invokeLater(()->{profiles.removeAllItems();for(Profile profile:loaded)profiles.addItem(profile);profilesStatus.setText(loaded.size()+" FTP-Profile");});});}
 /**
  * Returns without a request if the dialog is cancelled. The password array is zeroed after being
  * copied into a String for the request body, and "ftps" is preselected as the mode.
  */
 private void createProfile(){JTextField name=new JTextField(),host=new JTextField(),user=new JTextField();JPasswordField password=new JPasswordField();JComboBox<String>mode=new JComboBox<>(new String[]{"ftps","ftp"});JPanel form=new JPanel(new GridLayout(0,2,9,8));for(Component c:new Component[]{new JLabel("Name"),name,new JLabel("Host"),host,new JLabel("Benutzer"),user,new JLabel("Passwort"),password,new JLabel("Protokoll"),mode})form.add(c);for(Component c:form.getComponents())if(c instanceof JLabel l){l.setForeground(SOFT);l.setFont(Theme.font(12,Font.BOLD));}if(!Dialogs.form(SwingUtilities.getWindowAncestor(this),"FTP-Profil erstellen","Lege einen verschlüsselten FTP- oder FTPS-Zugang an.",form))return;char[]secret=password.getPassword();String value=new String(secret);Arrays.fill(secret,'\0');background("FTP-Profil",()->{backend.request("POST","/api/ftp/profiles",Map.of("name",name.getText(),"host",host.getText(),"username",user.getText(),"password",value,"mode",mode.getSelectedItem()));refreshProfiles();});}
 /**
  * Selector index 0, or -1 with nothing selected, means "app", and only then is appId filled; with
  * no project open it becomes "null". ftpAction sends this body to the preview, and for an upload
  * sends a copy with the preview's fingerprint and confirmOverwrite added.
  */
 private Map<String,Object> ftpRequest(Profile profile){String selectedSource=switch(source.getSelectedIndex()){case 1->"shared";case 2->"wwwShared";default->"app";};return Map.of("profileId",profile.id(),"source",selectedSource,"appId",selectedSource.equals("app")?String.valueOf(activeProject.get()):"","uploadMode","contents","remote",remote.getText().trim());}
 // Uploads always run a preview first and need explicit confirmation with the preview's fingerprint
 private void ftpAction(String action){Profile profile=(Profile)profiles.getSelectedItem();if(action.equals("jobs")){background("FTP-Jobs",()->{Map<String,Object>response=backend.request("GET","/api/ftp/jobs",null);SwingUtilities.invokeLater(()->jobs.setText(readable(response.getOrDefault("_",response))));});return;}if(profile==null){Dialogs.alert(this,"FTP-Deployment","Bitte zuerst ein FTP-Profil auswählen.");return;}background("FTP-Deployment",()->{Map<String,Object>body=ftpRequest(profile);if(action.equals("test")){Map<String,Object>response=backend.request("POST","/api/ftp/test",Map.of("profileId",profile.id()));SwingUtilities.invokeLater(()->jobs.setText("Verbindung erfolgreich\n"+readable(response)));return;}Map<String,Object>preview=backend.request("POST","/api/ftp/preview",body);if(action.equals("preview")){SwingUtilities.invokeLater(()->jobs.setText("UPLOAD-VORSCHAU\n"+readable(preview)));return;}int choice=confirm("FTP-Upload starten?\n\nZiel: "+preview.get("destination")+"\nDateien: "+preview.get("files")+"\nBytes: "+preview.get("bytes")+"\n\nBestehende Dateien am Ziel können überschrieben werden.");if(choice!=0)return;Map<String,Object>confirmed=new LinkedHashMap<>(body);confirmed.put("fingerprint",preview.get("fingerprint"));confirmed.put("confirmOverwrite",true);Map<String,Object>result=backend.request("POST","/api/ftp/upload",confirmed);SwingUtilities.invokeLater(()->jobs.setText("Upload eingeplant\n"+readable(result)));});}
 // Asks on the EDT from a worker thread; 0 means confirmed, anything else (or failure) cancels
 private int confirm(String text){int[]out={1};try{SwingUtilities.invokeAndWait(()->out[0]=Dialogs.decision(this,"FTP – Uploadfreigabe",text,"Upload bestätigen","Abbrechen"));}catch(Exception ignored){}return out[0];}
 /**
  * toString returns the title so the combo box shows it, while the id is what gets sent to the
  * backend.
  */
 record Profile(String id,String title){@Override public String toString(){return title;}}
}
