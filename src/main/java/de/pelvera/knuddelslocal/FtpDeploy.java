/*
 * Uploads a local app or shared folder to one of two fixed FTP hosts, with saved connection
 * profiles whose passwords are stored encrypted. Profiles live in memory, are loaded once at
 * construction and are rewritten to a JSON file after each change. An upload is a two-step
 * protocol: preview builds a plan and returns a SHA-256 fingerprint of it, and upload rebuilds the
 * plan and runs it only if the fingerprint still matches and overwriting was confirmed. Accepted
 * uploads become Job objects that a single daemon worker thread runs in order over a minimal
 * FTP/FTPS client. Callers poll the jobs for progress and may set a cancel flag that the worker
 * checks between directories, files and 64 KiB chunks.
 */
package de.pelvera.knuddelslocal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Instance state is split: profile methods synchronize on this object, while jobs are shared
 * through a concurrent map with the worker thread.
 */
final class FtpDeploy {
    /**
     * Allow-list checked both when profiles are loaded or saved and again inside the FTP
     * constructor, so no connection to any other host is opened.
     */
    static final Set<String> HOSTS = Set.of("devappupload.knuddels.de", "appupload.knuddels.de");
    /**
     * Directory names skipped anywhere below the source root, though not the root itself.
     */
    private static final Set<String> EXCLUDED_DIRS = Set.of(".git", ".svn", ".idea", ".vscode", "node_modules");
    private final AppManager manager; private final Path config; private final CredentialVault vault;
    /**
     * Insertion-ordered so listProfiles returns profiles in file order, with new ones appended at
     * the end.
     */
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    /**
     * Keyed by job id and never pruned; jobs() shows only the newest 20.
     */
    private final ConcurrentMap<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * One thread means queued jobs run strictly one after another, and the daemon flag lets the
     * JVM exit while an upload is still running.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> { Thread t=new Thread(r,"ftp-deploy"); t.setDaemon(true); return t; });
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Looks for the helper executable beside the running jar, or inside it when the code source is
     * a directory. If that location can't be resolved it falls back to server/ftp-credentials.exe
     * under the base directory. Profiles are loaded last, after config and vault are set.
     */
    FtpDeploy(AppManager manager){this.manager=manager; Path root=manager.dataDir(); Path helper; try{ Path code=Path.of(FtpDeploy.class.getProtectionDomain().getCodeSource().getLocation().toURI()); helper=(Files.isDirectory(code)?code:code.getParent()).resolve("ftp-credentials.exe"); } catch(Exception e){ helper=manager.baseDir().resolve("server").resolve("ftp-credentials.exe"); } config=root.resolve("ftp-profiles.json"); vault=new CredentialVault(root,helper); load(); }

    /**
     * field turns a missing key into "" and trims the value. req also rejects blank values and
     * names the key in the error. mode accepts only the lowercase strings "ftps" and "ftp".
     */
    @SuppressWarnings("unchecked") private static String field(Map<String,Object>m,String k){Object v=m.get(k); return v==null?"":String.valueOf(v).trim();} private static String req(Map<String,Object>m,String k){String v=field(m,k); if(v.isBlank()) throw new IllegalArgumentException(k+" fehlt."); return v;} private static String mode(String m){if(!m.equals("ftps")&&!m.equals("ftp"))throw new IllegalArgumentException("Verbindung muss FTPS oder FTP sein."); return m;} private static void checkHost(String h){if(!HOSTS.contains(h))throw new IllegalArgumentException("Nur die beiden festgelegten Knuddels-Uploadserver sind zulässig.");}
    /**
     * Entries whose host is not in HOSTS or whose mode is invalid are dropped silently. Any parse
     * or read error leaves the profiles loaded so far in place and prints only the exception class
     * name, not its message.
     */
    private synchronized void load(){ if(!Files.exists(config))return; try{ Object r=Json.parse(Files.readString(config)); if(r instanceof List<?>l)for(Object o:l)if(o instanceof Map<?,?>m){String id=String.valueOf(m.get("id")),n=String.valueOf(m.get("name")),h=String.valueOf(m.get("host")),md=String.valueOf(m.get("mode")),u=String.valueOf(m.get("username")),p=String.valueOf(m.get("protectedPassword")); if(HOSTS.contains(h)&&(md.equals("ftps")||md.equals("ftp")))profiles.put(id,new Profile(id,n,h,md,u,p));}}catch(Exception e){System.err.println("FTP-Profile konnten nicht geladen werden: "+e.getClass().getSimpleName());}}
    /**
     * Writes to a .tmp sibling, limits it to owner read/write where POSIX permissions exist, then
     * renames it over the config. If an atomic move is unsupported it falls back to a plain
     * replacing move, so readers see either the old file or the new one.
     */
    private synchronized void persist()throws IOException{Files.createDirectories(config.getParent()); Path t=config.resolveSibling(config.getFileName()+".tmp"); Files.writeString(t,Json.stringify(profiles.values().stream().map(Profile::storedJson).toList()),StandardCharsets.UTF_8); try{Files.setPosixFilePermissions(t,Set.of(PosixFilePermission.OWNER_READ,PosixFilePermission.OWNER_WRITE));}catch(UnsupportedOperationException ignored){} try{Files.move(t,config,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(t,config,StandardCopyOption.REPLACE_EXISTING);}}
    /**
     * Returns publicJson views, which never include the encrypted password.
     */
    synchronized List<Object> listProfiles(){return profiles.values().stream().<Object>map(Profile::publicJson).toList();}
    /**
     * A blank id creates a profile and a non-blank id must match an existing one. The host is
     * lowercased before the allow-list check. An empty password keeps the old protected value, so
     * an edit need not resend it. A new profile with an empty password fails with "Passwort
     * fehlt.". A new id is a random UUID, and the file is persisted before the public view is
     * returned.
     */
    synchronized Map<String,Object> saveProfile(@SuppressWarnings("unchecked") Map<String,Object>b) throws Exception{String id=field(b,"id"); Profile old=id.isBlank()?null:profiles.get(id); if(!id.isBlank()&&old==null)throw new IllegalArgumentException("Profil nicht gefunden."); String host=req(b,"host").toLowerCase(Locale.ROOT); checkHost(host); String mode=mode(req(b,"mode")); String name=req(b,"name"),user=req(b,"username"); if(name.length()>80||user.length()>160||name.contains("\n")||user.contains("\n"))throw new IllegalArgumentException("Ungültiger Profilname oder Benutzername."); String pw=String.valueOf(b.getOrDefault("password","")); String encrypted=pw.isEmpty()?(old==null?"":old.protectedPassword):vault.protect(pw); if(encrypted.isBlank())throw new IllegalArgumentException("Passwort fehlt."); if(id.isBlank())id=UUID.randomUUID().toString(); Profile p=new Profile(id,name,host,mode,user,encrypted); profiles.put(id,p); persist(); return p.publicJson();}
    synchronized void deleteProfile(String id)throws IOException{if(profiles.remove(id)==null)throw new IllegalArgumentException("Profil nicht gefunden."); persist();}
    /**
     * Throws IllegalArgumentException instead of returning null, so callers can dereference the
     * result directly.
     */
    private synchronized Profile profile(String id){Profile p=profiles.get(id); if(p==null)throw new IllegalArgumentException("FTP-Profil nicht gefunden."); return p;}
    /**
     * Decrypts the password only when connecting. The FTP constructor completes login, so the
     * returned client is already authenticated.
     */
    private FTP connect(String id)throws Exception{Profile p=profile(id); return new FTP(p.host,p.mode,p.username,vault.unprotect(p.protectedPassword));}
    Map<String,Object> test(String id)throws Exception{try(FTP ftp=connect(id)){return Map.of("ok",true,"workingDirectory",ftp.pwd(),"encrypted",ftp.secure,"message","FTP-Verbindung und Anmeldung erfolgreich.");}}
    /**
     * Throws if any component of path is missing on the server, because create is false. The path
     * returned is normalized, e.g. "/web/" becomes "web".
     */
    Map<String,Object> browse(String id,String path)throws Exception{try(FTP ftp=connect(id)){ftp.cdRelative(path,false); List<String> dirs=ftp.listFolders(); return Map.of("path",normalizeRemote(path),"directories",dirs,"encrypted",ftp.secure);}}

    /**
     * Produces a slash-free-at-the-ends relative path, or "" for null, blank, "." or "/". Example:
     * "\\web\\app/" becomes "web/app". Empty inner components such as in "a//b" reach
     * safeComponent as "" and are rejected.
     */
    static String normalizeRemote(String p){if(p==null||p.isBlank()||p.equals(".")||p.equals("/"))return ""; String n=p.replace('\\','/'); while(n.startsWith("/"))n=n.substring(1); while(n.endsWith("/"))n=n.substring(0,n.length()-1); if(n.length()>700)throw new IllegalArgumentException("Zielpfad ist zu lang."); for(String s:n.split("/",-1))safeComponent(s); return n;}
    /**
     * Rejects blank, ".", "..", any separator, and CR, LF, NUL or ESC characters, so a component
     * can't change directory or inject a second FTP command.
     */
    private static void safeComponent(String s){if(s.isBlank()||s.equals(".")||s.equals("..")||s.contains("\r")||s.contains("\n")||s.contains("\0")||s.contains("/")||s.contains("\\")||s.indexOf(27)>=0)throw new IllegalArgumentException("Unsicherer Datei- oder Zielordnername.");}
    /**
     * Resolves the source root from source, then derives the remote destination. In "folder" mode
     * the root's own name is appended, e.g. remote "web" and root "myapp" give "web/myapp". In
     * "contents" mode with an empty remote the destination is ".". The walk does not follow links
     * and stops at depth 32. Directories at that depth reach visitFile and are skipped as
     * non-regular, so nothing below them is planned.
     */
    private Plan plan(@SuppressWarnings("unchecked") Map<String,Object>b)throws Exception{String source=req(b,"source"),appId=field(b,"appId"),mode=req(b,"uploadMode"); String remote=normalizeRemote(field(b,"remote")); Path root; switch(source){case"app"->{if(appId.isBlank())throw new IllegalArgumentException("App auswählen."); root=manager.require(appId).path;} case"shared"->root=manager.sharedDir(); case"wwwShared"->root=manager.wwwSharedDir(); default->throw new IllegalArgumentException("Unbekannte Quelle.");} if(!mode.equals("folder")&&!mode.equals("contents"))throw new IllegalArgumentException("Upload-Modus ungültig."); if(!Files.isDirectory(root,LinkOption.NOFOLLOW_LINKS))throw new IllegalArgumentException("Quellordner ist nicht vorhanden."); String folder=root.getFileName().toString(); safeComponent(folder); String dest=remote+(mode.equals("folder")?(remote.isEmpty()?"":"/")+folder:""); if(dest.isEmpty())dest="."; List<Entry> files=new ArrayList<>(); List<String> dirs=new ArrayList<>(); long[] total={0}; Path srcRoot=root.toRealPath(); Files.walkFileTree(srcRoot,EnumSet.noneOf(FileVisitOption.class),32,new SimpleFileVisitor<Path>(){
// Directories are recorded in pre-order, so each parent appears before its children, relative to
// the real source root and with forward slashes. The count check runs after the add.
@Override public FileVisitResult preVisitDirectory(Path dir,BasicFileAttributes a)throws IOException{ if(!dir.equals(srcRoot)&&EXCLUDED_DIRS.contains(dir.getFileName().toString()))return FileVisitResult.SKIP_SUBTREE; if(!dir.equals(srcRoot)){String rel=srcRoot.relativize(dir).toString().replace('\\','/'); for(String s:rel.split("/"))safeComponent(s); dirs.add(rel);} if(dirs.size()>20000)throw new IOException("Zu viele Unterordner."); return FileVisitResult.CONTINUE;}
// Skips symlinks, non-regular files, .env and .env.* files, *.pem and *.key files, and the id_rsa
// and id_ed25519 names, matched case-insensitively. The 20,000 file limit is checked before
// adding. Math.addExact throws instead of wrapping if the byte total overflows a long.
@Override public FileVisitResult visitFile(Path f,BasicFileAttributes a)throws IOException{String n=f.getFileName().toString().toLowerCase(Locale.ROOT); if(a.isSymbolicLink()||!a.isRegularFile()||n.equals(".env")||n.startsWith(".env.")||n.endsWith(".pem")||n.endsWith(".key")||n.equals("id_rsa")||n.equals("id_ed25519"))return FileVisitResult.CONTINUE; String rel=srcRoot.relativize(f).toString().replace('\\','/'); for(String s:rel.split("/"))safeComponent(s); if(files.size()>=20000)throw new IOException("Mehr als 20.000 Dateien – Upload aus Sicherheitsgründen abgebrochen."); long size=a.size(); total[0]=Math.addExact(total[0],size); files.add(new Entry(f,rel,size)); return FileVisitResult.CONTINUE;}}); if(files.isEmpty()&&dirs.isEmpty())throw new IllegalArgumentException("Keine übertragbaren Dateien gefunden."); return new Plan(source,appId,mode,remote,srcRoot,List.copyOf(files),List.copyOf(dirs),total[0],dest);}
    /**
     * Validates that the profile exists before walking the source, although the plan itself does
     * not depend on the profile.
     */
    Map<String,Object> preview(@SuppressWarnings("unchecked") Map<String,Object>b)throws Exception{profile(req(b,"profileId")); return plan(b).preview();}
    /**
     * Hashes the destination, then "D:<dir>\n" for each directory and "F:<path>:<size>:<mtime>\n"
     * for each file in walk order. Any change to names, sizes, modification times or order changes
     * the hex digest. Any failure, such as a file deleted since the walk, becomes the "changed
     * during preview" error.
     */
    private static String fingerprint(List<Entry> files,List<String> dirs,String destination){try{MessageDigest d=MessageDigest.getInstance("SHA-256"); d.update(destination.getBytes(StandardCharsets.UTF_8)); for(String dir:dirs)d.update(("D:"+dir+"\n").getBytes(StandardCharsets.UTF_8)); for(Entry e:files)d.update(("F:"+e.relative+":"+e.size+":"+Files.getLastModifiedTime(e.file,LinkOption.NOFOLLOW_LINKS).toMillis()+"\n").getBytes(StandardCharsets.UTF_8)); return HexFormat.of().formatHex(d.digest());}catch(Exception e){throw new IllegalArgumentException("Quellordner hat sich während der Vorschau verändert.");}}
    /**
     * Rebuilds the plan from the request instead of trusting the preview. The client must echo the
     * preview fingerprint and set confirmOverwrite to true. Only one queued or running job is
     * allowed, and because the method is synchronized that check and the put can't interleave with
     * another upload call. The returned view is a snapshot taken before the worker starts.
     */
    synchronized Map<String,Object> upload(@SuppressWarnings("unchecked") Map<String,Object>b)throws Exception{Profile p=profile(req(b,"profileId")); Plan plan=plan(b); if(!fingerprint(plan.files,plan.dirs,plan.destination).equals(req(b,"fingerprint")))throw new IllegalArgumentException("Die Quelldateien oder das Ziel wurden seit der Vorschau geändert. Bitte erneut prüfen."); if(!Boolean.TRUE.equals(b.get("confirmOverwrite")))throw new IllegalArgumentException("Vor dem Upload muss das mögliche Überschreiben ausdrücklich bestätigt werden."); if(jobs.values().stream().anyMatch(j->j.state.equals("queued")||j.state.equals("running")))throw new IllegalArgumentException("Es läuft bereits ein FTP-Upload. Bitte warten oder abbrechen."); Job job=new Job(); job.total=plan.files.size(); job.totalBytes=plan.bytes; job.destination=plan.destination; jobs.put(job.id,job); queue.execute(()->perform(job,p,plan)); return job.view();}
    /**
     * Runs on the worker thread. It first creates the destination, then every planned directory so
     * that empty directories exist too. Before each file it changes into that file's directory
     * from the login home. Example: destination "web/app" and file "css/a.css" change into
     * "web/app/css" and store "a.css". With destination "." and file "x.txt" the path is "", so
     * the file lands in home. A cancellation keeps the files already sent. Other errors have their
     * message scrubbed before being stored.
     */
    private void perform(Job job,Profile p,Plan plan){job.state="running"; job.message="Verbinde mit "+p.host; try(FTP ftp=new FTP(p.host,p.mode,p.username,vault.unprotect(p.protectedPassword))){ ftp.cdRelative(plan.destination,true); for(String d:plan.dirs){if(job.cancelled.get())throw new CancellationException(); ftp.cdRelative((plan.destination.equals(".")?"":plan.destination+"/")+d,true);} for(Entry e:plan.files){if(job.cancelled.get())throw new CancellationException(); String rel=e.relative; int slash=rel.lastIndexOf('/'); String dir=slash<0?"":rel.substring(0,slash), name=slash<0?rel:rel.substring(slash+1); ftp.cdRelative((plan.destination.equals(".")?"":plan.destination)+(dir.isEmpty()?"":(plan.destination.equals(".")?"":"/")+dir),true); job.message="Übertrage: "+rel; ftp.put(e.file,name,job); job.done++;} job.state="finished"; job.message=job.done+" Dateien erfolgreich übertragen."; }catch(CancellationException e){job.state="cancelled"; job.message="Upload abgebrochen. Bereits übertragene Dateien bleiben auf dem FTP.";}catch(Exception e){job.state="failed"; job.message="Upload fehlgeschlagen: "+scrub(e.getMessage(),p); job.errors.add(job.message);}}
    /**
     * Masks the profile's username and the literal "PASS " prefix in error text. A null message
     * becomes a fixed German fallback.
     */
    private String scrub(String s,Profile p){if(s==null)return "Unbekannter FTP-Fehler"; return s.replace(p.username,"[Benutzer]").replace("PASS ","PASS [geschützt] ");}
    /**
     * Newest first by creation time, limited to 20 entries.
     */
    List<Object> jobs(){return jobs.values().stream().sorted(Comparator.comparingLong((Job j)->j.created).reversed()).limit(20).<Object>map(Job::view).toList();}
    Map<String,Object> job(String id){Job j=jobs.get(id); if(j==null)throw new IllegalArgumentException("Upload nicht gefunden."); return j.view();}
    /**
     * Only sets the flag. The worker notices it at its next check, so a chunk already being
     * written still finishes.
     */
    void cancel(String id){Job j=jobs.get(id); if(j==null)throw new IllegalArgumentException("Upload nicht gefunden."); j.cancelled.set(true);}

    /**
     * publicJson reports a fixed port 21 and a hasPassword flag instead of the secret. storedJson
     * is the only form that contains protectedPassword, and it is written only by persist.
     */
    record Profile(String id,String name,String host,String mode,String username,String protectedPassword){Map<String,Object>publicJson(){return Map.of("id",id,"name",name,"host",host,"port",21,"mode",mode,"username",username,"hasPassword",!protectedPassword.isBlank());} Map<String,Object>storedJson(){return Map.of("id",id,"name",name,"host",host,"mode",mode,"username",username,"protectedPassword",protectedPassword);}}
    record Entry(Path file,String relative,long size){}
    /**
     * The preview lists at most 200 files and sets truncated when there are more. Its fingerprint
     * is computed from the same files, dirs and destination that upload recomputes.
     */
    record Plan(String source,String appId,String mode,String remote,Path root,List<Entry>files,List<String>dirs,long bytes,String destination){Map<String,Object>preview(){return Map.ofEntries(Map.entry("source",source),Map.entry("appId",appId),Map.entry("mode",mode),Map.entry("remote",remote),Map.entry("destination",destination),Map.entry("files",files.size()),Map.entry("directories",dirs.size()),Map.entry("bytes",bytes),Map.entry("entries",files.stream().limit(200).map(e->Map.of("path",e.relative,"size",e.size)).toList()),Map.entry("truncated",files.size()>200),Map.entry("excluded",".git, .svn, .idea, .vscode, node_modules, .env und private Schlüssel"),Map.entry("fingerprint",FtpDeploy.fingerprint(files,dirs,destination)));}} 
    /**
     * Fields are volatile because the worker thread writes them while request threads read them
     * through view(). view copies errors so the caller gets a fixed snapshot.
     */
    static final class Job{final String id=UUID.randomUUID().toString(); final AtomicBoolean cancelled=new AtomicBoolean(); final long created=System.currentTimeMillis(); volatile String state="queued",message="Wartet auf Upload",destination=""; volatile int total=0,done=0; volatile long totalBytes=0,uploadedBytes=0; final List<String> errors=Collections.synchronizedList(new ArrayList<>()); Map<String,Object>view(){return Map.ofEntries(Map.entry("id",id),Map.entry("state",state),Map.entry("message",message),Map.entry("destination",destination),Map.entry("total",total),Map.entry("done",done),Map.entry("totalBytes",totalBytes),Map.entry("uploadedBytes",uploadedBytes),Map.entry("created",created),Map.entry("errors",List.copyOf(errors)));}}

    private static final class FTP implements AutoCloseable{final String host; final boolean secure; Socket control; BufferedReader in; BufferedWriter out; String home; FTP(String host,String mode,String user,String pass)throws Exception{checkHost(host); this.host=host; secure=mode.equals("ftps"); control=new Socket(); control.connect(new InetSocketAddress(host,21),10000); control.setSoTimeout(20000); bind(); expect(read(),220); if(secure){expect(command("AUTH TLS"),234); SSLSocket s=(SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(control,host,21,true); s.setUseClientMode(true); SSLParameters sp=s.getSSLParameters(); sp.setEndpointIdentificationAlgorithm("HTTPS"); s.setSSLParameters(sp); s.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2"}); s.startHandshake(); control=s; bind();} Reply u=command("USER "+arg(user)); if(u.code==331)expect(command("PASS "+arg(pass)),230); else expect(u,230); if(secure){expect(command("PBSZ 0"),200); expect(command("PROT P"),200);} command("OPTS UTF8 ON"); expect(command("TYPE I"),200); home=pwd();}
        /**
         * arg rejects CR, LF and NUL, so no caller-supplied text can end a command line early and
         * start another.
         */
        void bind() throws IOException{in=new BufferedReader(new InputStreamReader(control.getInputStream(),StandardCharsets.UTF_8)); out=new BufferedWriter(new OutputStreamWriter(control.getOutputStream(),StandardCharsets.UTF_8));} static String arg(String s){if(s==null||s.contains("\r")||s.contains("\n")||s.contains("\0"))throw new IllegalArgumentException("Ungültiges FTP-Argument."); return s;} record Reply(int code,String message){}
        /**
         * Reads one reply. A line like "230-Welcome" starts a multi-line reply that ends at the
         * line beginning "230 ". At most 100 continuation lines are read, after which it throws
         * instead of reading forever.
         */
        Reply read()throws IOException{String first=in.readLine(); if(first==null||first.length()<3||!first.substring(0,3).matches("\\d{3}"))throw new IOException("Ungültige FTP-Antwort."); int code=Integer.parseInt(first.substring(0,3)); StringBuilder b=new StringBuilder(first); if(first.length()>3&&first.charAt(3)=='-')for(int i=0;i<100;i++){String l=in.readLine(); if(l==null)throw new EOFException("FTP-Verbindung getrennt."); b.append('\n').append(l); if(l.startsWith(first.substring(0,3)+" "))break; if(i==99)throw new IOException("Zu lange FTP-Antwort.");} return new Reply(code,b.toString());}
        /**
         * Error messages from expect mask anything after "PASS " in the server text before it
         * reaches job messages.
         */
        Reply command(String c)throws IOException{out.write(arg(c)); out.write("\r\n"); out.flush(); return read();} static void expect(Reply r,int... ok)throws IOException{for(int o:ok)if(r.code==o)return; throw new IOException("FTP "+r.code+": "+r.message.replaceAll("(?i)PASS [^\\s]+","PASS [geschützt]"));}
        /**
         * Takes the text between the first two double quotes of the 257 reply, e.g. 257 "/htdocs"
         * is current gives "/htdocs".
         */
        String pwd()throws IOException{Reply r=command("PWD"); expect(r,257); int a=r.message.indexOf('"'), b=r.message.indexOf('"',a+1); if(a<0||b<0)throw new IOException("FTP-PWD nicht lesbar."); return r.message.substring(a+1,b);}  
        /**
         * Returning to home before every path change keeps all remote paths relative to the login
         * directory and not to wherever the previous command left off.
         */
        void home()throws IOException{expect(command("CWD "+arg(home)),250);}
        /**
         * Walks one component at a time with CWD. When create is true, a missing component is made
         * with MKD and then entered.
         */
        void cdRelative(String path,boolean create)throws IOException{home(); String p=normalizeRemote(path); if(p.isEmpty())return; for(String part:p.split("/")){Reply r=command("CWD "+part); if(r.code!=250){if(!create)throw new IOException("Zielordner fehlt oder kein Zugriff: "+part+" ("+r.code+")"); Reply m=command("MKD "+part); // MKD 257 erzeugt den Ordner. 250/550 werden nur hier als Race
            // nach bereits existierendem Ordner behandelt und dann erneut
            // per CWD verifiziert; ein fehlender/nicht erreichbarer Ordner
            // darf daher nicht stillschweigend als gelungen gelten.
            if(m.code!=257&&m.code!=250&&m.code!=550)expect(m,257,250); expect(command("CWD "+part),250);}}}
        /**
         * Tries EPSV first. A 229 reply such as "(|||50000|)" is split on its own first character,
         * and field 3 is the port. Otherwise it falls back to PASV, where "(10,0,0,1,195,80)"
         * gives 195*256+80 = 50000. The address in the PASV reply is ignored, and the data socket
         * always connects to the control host. For FTPS the socket is wrapped but not yet
         * handshaken, because the server expects the handshake only after the transfer command.
         */
        private Socket dataSocket()throws Exception{int port=-1; Reply r=command("EPSV"); if(r.code==229){int a=r.message.indexOf('('), b=r.message.indexOf(')',a+1); if(a>=0&&b>a){String seq=r.message.substring(a+1,b), delim=String.valueOf(seq.charAt(0)); String[] p=seq.split(Pattern.quote(delim),-1); if(p.length>=4){try{port=Integer.parseInt(p[3]);}catch(NumberFormatException ignored){}}}} if(port<1||port>65535){r=command("PASV"); expect(r,227); int a=r.message.indexOf('('), b=r.message.indexOf(')',a+1); if(a<0||b<0)throw new IOException("PASV-Antwort ungültig."); String[] n=r.message.substring(a+1,b).split(","); if(n.length!=6)throw new IOException("PASV-Antwort ungültig."); port=Integer.parseInt(n[4].trim())*256+Integer.parseInt(n[5].trim());} if(port<1||port>65535)throw new IOException("Ungültiger FTP-Datenport."); Socket s=new Socket(); s.connect(new InetSocketAddress(host,port),10000); s.setSoTimeout(40000); if(secure){SSLSocket ssl=(SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(s,host,port,true); ssl.setUseClientMode(true); SSLParameters sp=ssl.getSSLParameters(); sp.setEndpointIdentificationAlgorithm("HTTPS"); ssl.setSSLParameters(sp); ssl.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2"}); return ssl;} return s;}
        /**
         * An MLSD line is "facts name", split at the first space. Only entries whose lowercased
         * facts contain "type=dir;" and whose name passes validFolder are kept. The 226 or 250
         * completion reply is read after the data stream ends.
         */
        List<String> listFolders()throws Exception{try(Socket data=dataSocket()){Reply r=command("MLSD"); if(r.code==125||r.code==150){List<String>out=new ArrayList<>(); if(data instanceof SSLSocket ssl)ssl.startHandshake(); try(BufferedReader br=new BufferedReader(new InputStreamReader(data.getInputStream(),StandardCharsets.UTF_8))){String l; while((l=br.readLine())!=null){int sp=l.indexOf(' '); if(sp<0)continue; String facts=l.substring(0,sp).toLowerCase(Locale.ROOT), name=l.substring(sp+1); if(facts.contains("type=dir;")&&validFolder(name))out.add(name);}} expect(read(),226,250); out.sort(String.CASE_INSENSITIVE_ORDER); return out;}} // Rückfall auf LIST, wenn MLSD abgelehnt wird.
            // The LIST output is decoded as ISO-8859-1 and read as a Unix-style listing. Lines
            // starting with "d" are directories, and a split into at most 9 fields keeps a name
            // containing spaces whole as the last field. The 55-character minimum skips short
            // lines.
            try(Socket data=dataSocket()){expect(command("LIST"),125,150); List<String>out=new ArrayList<>(); if(data instanceof SSLSocket ssl)ssl.startHandshake(); try(BufferedReader br=new BufferedReader(new InputStreamReader(data.getInputStream(),StandardCharsets.ISO_8859_1))){String l; while((l=br.readLine())!=null)if(l.startsWith("d")&&l.length()>55){String[] p=l.split("\\s+",9); if(p.length==9&&validFolder(p[8]))out.add(p[8]);}} expect(read(),226,250); out.sort(String.CASE_INSENSITIVE_ORDER); return out;}}
        /**
         * Turns safeComponent's exception into false, so unsafe server names are left out instead
         * of aborting the listing.
         */
        private static boolean validFolder(String n){try{safeComponent(n); return !n.equals(".")&&!n.equals("..");}catch(Exception e){return false;}}
        /**
         * The name is checked again before STOR, so a name containing a separator can't store
         * outside the current directory. If cancellation or an I/O error leaves put, the data
         * socket is closed and the completion reply is never read. perform then discards the whole
         * connection.
         */
        void put(Path file,String name,Job job)throws Exception{safeComponent(name); try(Socket data=dataSocket()){Reply r=command("STOR "+name); if(r.code!=125&&r.code!=150){expect(r,125,150);}
            // After the last chunk the data connection is half-closed and read to its end, so the
            // server has read the whole file before the socket closes; closing at once could reset
            // the connection over unread TLS messages and cut the file short (426). The server sends
            // 226/250 only after the data connection ends. Cancellation is checked
            // between 64 KiB chunks and skips that final read. uploadedBytes is written only by
            // the single worker thread.
            if(data instanceof SSLSocket ssl)ssl.startHandshake(); try(InputStream in=Files.newInputStream(file);OutputStream outStream=data.getOutputStream()){byte[]b=new byte[65536]; int n; while((n=in.read(b))>=0){if(job.cancelled.get())throw new CancellationException(); outStream.write(b,0,n); job.uploadedBytes+=n;}outStream.flush(); data.shutdownOutput(); data.getInputStream().readAllBytes();}} expect(read(),226,250);} 
        /**
         * Sends QUIT without waiting for a reply and swallows every error, so closing can never
         * hide the exception that ended the try block.
         */
        @Override public void close(){try{if(out!=null){out.write("QUIT\r\n");out.flush();}}catch(Exception ignored){} try{if(control!=null)control.close();}catch(Exception ignored){}}
    }

    /**
     * protect picks its format by platform. On Windows it stores "dpapi:" plus the helper's
     * output. Elsewhere it stores "aesgcm:" plus Base64 of a fresh random 12-byte IV followed by
     * the ciphertext and its 128-bit tag, under the local key file.
     */
    private static final class CredentialVault{final Path folder,helper; final boolean win=System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win"); CredentialVault(Path folder,Path helper){this.folder=folder;this.helper=helper;} String protect(String value)throws Exception{if(win)return "dpapi:"+callHelper("protect",value); byte[] key=portableKey(),iv=new byte[12]; new SecureRandom().nextBytes(iv); Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv)); byte[] enc=c.doFinal(value.getBytes(StandardCharsets.UTF_8)), all=new byte[iv.length+enc.length]; System.arraycopy(iv,0,all,0,iv.length); System.arraycopy(enc,0,all,iv.length,enc.length); return "aesgcm:"+Base64.getEncoder().encodeToString(all);}  
        /**
         * A value is decrypted only on the platform whose prefix it carries. Everything else,
         * including an aesgcm value on Windows or a dpapi value elsewhere, gets the "save the
         * profile again" error. GCM rejects a tampered value or a different key with an exception
         * instead of returning wrong text.
         */
        String unprotect(String stored)throws Exception{if(stored.startsWith("dpapi:")&&win)return callHelper("unprotect",stored.substring(6)); if(stored.startsWith("aesgcm:")&&!win){byte[] raw=Base64.getDecoder().decode(stored.substring(7)),key=portableKey(),iv=Arrays.copyOfRange(raw,0,12); Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv)); return new String(c.doFinal(raw,12,raw.length-12),StandardCharsets.UTF_8);} throw new IOException("Gespeichertes Passwort kann unter diesem Windows-Benutzer nicht entschlüsselt werden. Profil erneut speichern.");}  
        /**
         * Passes the input on the helper's stdin and closes it so the helper sees end of input. It
         * reads up to 128 KiB of stdout and 4 KiB of stderr before waiting. A run longer than 12
         * seconds is killed, a non-zero exit fails, and the output is trimmed.
         */
        String callHelper(String action,String input)throws Exception{if(!Files.isRegularFile(helper))throw new IOException("Windows-Passwortschutz fehlt (server/ftp-credentials.exe). Installation reparieren."); ProcessBuilder pb=new ProcessBuilder(helper.toString(),action); Process p=pb.redirectErrorStream(false).start(); try(OutputStream o=p.getOutputStream()){o.write(input.getBytes(StandardCharsets.UTF_8));} byte[] out=p.getInputStream().readNBytes(131072); p.getErrorStream().readNBytes(4096); if(!p.waitFor(12,TimeUnit.SECONDS)){p.destroyForcibly(); throw new IOException("Zeitüberschreitung beim Windows-Passwortschutz.");} if(p.exitValue()!=0)throw new IOException("Windows-Passwortschutz fehlgeschlagen ("+p.exitValue()+").");return new String(out,StandardCharsets.UTF_8).trim();}
        /**
         * The key file is created once with 32 random bytes, using CREATE_NEW so an existing key
         * is never overwritten, and limited to owner read/write where POSIX permissions exist. A
         * file of any other length is reported as damaged instead of being used.
         */
        byte[] portableKey()throws Exception{Files.createDirectories(folder); Path key=folder.resolve("ftp-key.local"); if(!Files.exists(key)){byte[]k=new byte[32]; new SecureRandom().nextBytes(k); Files.write(key,k,StandardOpenOption.CREATE_NEW); try{Files.setPosixFilePermissions(key,Set.of(PosixFilePermission.OWNER_READ,PosixFilePermission.OWNER_WRITE));}catch(UnsupportedOperationException ignored){}} byte[] k=Files.readAllBytes(key); if(k.length!=32)throw new IOException("Lokaler FTP-Schlüssel beschädigt."); return k;}}
}
