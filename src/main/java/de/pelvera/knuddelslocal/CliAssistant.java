/*
 * Finds three AI command-line tools, reports whether each is installed and logged in, opens a
 * Windows terminal script to install them or log in or out, and runs one of them non-interactively
 * on a prompt. locate is the shared lookup used by status, manage and run: it asks LocalRuntime
 * first, then searches PATH and common Windows Node folders. status runs each tool's status
 * subcommand with a five-second limit. manage writes a self-deleting .cmd script and passes it to
 * a launcher executable. run builds provider-specific arguments, sends the prompt, collects
 * bounded output, parses it into a Result and deletes its temporary working directory in a finally
 * block.
 */
package de.pelvera.knuddelslocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class CliAssistant {
    /**
     * Maps each provider key to its executable base name. The key set is the allow-list that
     * manage and run check, and locate iterates it to map a command name back to a provider.
     */
    static final Map<String,String> COMMANDS = Map.of("codex-cli","codex","claude-cli","claude","gemini-cli","gemini");
    /**
     * Reads the system property knuddels.ai.cli.maxSeconds (default 3600) and clamps it to
     * 10..7200, so 5 becomes 10 and 10000 becomes 7200. run uses it as its wait limit and reports
     * it in whole minutes, so 3600 is shown as 60.
     */
    private static final int CLI_MAX_SECONDS = Math.max(10, Math.min(7200, Integer.getInteger("knuddels.ai.cli.maxSeconds", 3600)));
    /**
     * Package names passed to "npm install --global" in the install script that manage builds.
     */
    static final Map<String,String> NPM_PACKAGES = Map.of(
        "codex-cli", "@openai/codex",
        "claude-cli", "@anthropic-ai/claude-code",
        "gemini-cli", "@google/gemini-cli");
    /**
     * Display labels used in status output and in the batch script. In the script each "/" is
     * replaced by "-" before the label is written into the title and echo lines.
     */
    private static final Map<String,String> NAMES = Map.of("codex-cli","Codex / ChatGPT","claude-cli","Claude Code","gemini-cli","Gemini / Google");
    /**
     * Per-stream capture cap of 16 MiB, applied by bounded to both stdout and stderr in run.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Treats any os.name containing "win", compared in lower case, as Windows. locate and run
     * repeat the same test inline.
     */
    private static boolean windows(){return System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win");}

    /**
     * Returns one map per provider in the fixed order codex-cli, claude-cli, gemini-cli. A
     * provider counts as installed if locate finds an executable or LocalRuntime reports it
     * installed. gemini-cli is marked "unknown" without starting a process. The other two run
     * "login status" or "auth status": exit 0 gives "connected", another exit code gives
     * "disconnected", and a timeout or any exception gives "unknown".
     */
    static List<Object> status(){
        List<Object> out = new ArrayList<>();
        for(String provider:List.of("codex-cli","claude-cli","gemini-cli")){
            Path exe = locate(COMMANDS.get(provider));
            boolean installed = exe != null || LocalRuntime.installed(provider);
            String auth = "missing";
            String detail = installed ? "Anmeldung prüfen" : "Offizielle CLI noch nicht installiert";
            if(installed && provider.equals("gemini-cli")){
                // Gemini CLI has no reliable non-interactive logged-in/logged-out query.
                auth = "unknown";
                detail = "Gemini bietet hier keinen verlässlichen nicht-interaktiven Login-Status. Im Google-Login-Fenster anmelden.";
            } else if(installed){
                try{
                    // locate can return null while LocalRuntime still reports an install, so the
                    // executable is taken from LocalRuntime here.
                    if(exe == null) exe = LocalRuntime.localExecutable(provider);
                    ProcessBuilder pb = cliCommand(exe,provider,provider.equals("codex-cli")?List.of("login","status"):List.of("auth","status"));
                    pb.redirectErrorStream(true); Process p = CliNativeFix.start(pb);
                    ExecutorService pool = Executors.newSingleThreadExecutor();
                    try{
                        // Drains the merged output in the background and discards it. Without
                        // this, a child that fills its pipe buffer could block and turn into a
                        // false timeout. Only the exit code is used.
                        Future<?> read = pool.submit(()->{try(InputStream in=p.getInputStream()){in.transferTo(OutputStream.nullOutputStream());}catch(Exception ignored){}});
                        if(!p.waitFor(5,TimeUnit.SECONDS)){p.destroyForcibly(); auth="unknown";detail="Statusprüfung hat das Zeitlimit erreicht";}
                        else{int code=p.exitValue(); auth=code==0?"connected":"disconnected"; detail=auth.equals("connected")?"Anmeldung vom offiziellen CLI bestätigt":"Noch nicht angemeldet (oder Statusprüfung nicht unterstützt)";}
                        // Gives the drain one more second after exit and ignores any failure. The
                        // finally clause then stops the pool and kills the process if it is still
                        // alive.
                        try{read.get(1,TimeUnit.SECONDS);}catch(Exception ignored){}
                    }finally{pool.shutdownNow(); if(p.isAlive()) p.destroyForcibly();}
                }catch(Exception ignored){auth="unknown";detail="Statusprüfung nicht verfügbar; CLI über Login öffnen";}
            }
            // "executable" holds the found file's name, or LocalRuntime's installed script path
            // when locate returned null, and is empty when the tool is not installed.
            out.add(Map.of("provider",provider,"label",NAMES.get(provider),"available",installed,"executable",installed?(exe!=null?exe.getFileName().toString():LocalRuntime.installedScript(provider).toString()):"","auth",auth,"hint",detail));
        }
        return out;
    }

    /**
     * ClaudeNativeBridge gets the first chance to handle the request. After that the checks run in
     * order: provider and action must be on the allow-lists, the OS must be Windows, and any
     * action other than install needs an existing executable. The result is a CRLF batch script
     * run in a separate terminal, so this method returns as soon as the launcher confirms the
     * window opened.
     */
    static Object manage(Map<String,Object> request) throws Exception {
        if(ClaudeNativeBridge.handles(request)) return ClaudeNativeBridge.manage(request);
        String provider=String.valueOf(request.getOrDefault("provider","")), action=String.valueOf(request.getOrDefault("action",""));
        if(!COMMANDS.containsKey(provider)||!Set.of("install","login","logout").contains(action)) throw new IllegalArgumentException("Unzulässige CLI-Aktion.");
        if(!windows()) throw new IllegalArgumentException("Der grafische CLI-Assistent wird derzeit nur unter Windows unterstützt.");
        Path exe=locate(COMMANDS.get(provider));
        if(!action.equals("install")&&exe==null) throw new IllegalArgumentException("Die CLI ist nicht installiert. Bitte zuerst auf Installieren klicken.");
        StringBuilder b=new StringBuilder();
        // With delayed expansion disabled, "!" in paths stays literal. quoteCmd separately rejects
        // quotes, percent signs and line breaks in the executable path.
        b.append("@echo off\r\nsetlocal EnableExtensions DisableDelayedExpansion\r\n");
        b.append("title Knuddels Development Tool - ").append(NAMES.get(provider).replace("/","-")).append("\r\n");
        b.append("echo ================================================\r\n");
        b.append("echo ").append(NAMES.get(provider).replace("/","-")).append(" - ").append(action).append("\r\n");
        b.append("echo ================================================\r\necho.\r\n");
        if(action.equals("install")){
            // Puts the usual Node.js install folders in front of PATH. This lets node and npm be
            // found right after an install, even though this process's environment was captured
            // earlier.
            b.append("set \"PATH=%ProgramFiles%\\nodejs;%LOCALAPPDATA%\\Programs\\nodejs;%PATH%\"\r\n");
            b.append("where node >nul 2>nul\r\nif errorlevel 1 goto node_missing\r\n");
            b.append("where npm.cmd >nul 2>nul\r\nif errorlevel 1 goto node_missing\r\n");
            // This label is also where the script jumps back to after winget has installed Node.js
            // and npm is then found.
            b.append(":install_cli\r\n");
            b.append("echo Installiere offizielles npm-Paket...\r\n");
            b.append("call npm.cmd install --global ").append(NPM_PACKAGES.get(provider)).append("\r\n");
            b.append("if errorlevel 1 goto failed\r\n");
            b.append("echo.\r\necho Installation abgeschlossen.\r\ngoto done\r\n");
            b.append(":node_missing\r\n");
            b.append("echo Node.js und npm sind noch nicht verfuegbar.\r\n");
            // Trace when Node is missing: use winget if present, put the Node folders in front of
            // PATH again, check npm.cmd, then go to install_cli. Any failure along the way goes to
            // node_manual, which opens the download page in the browser and ends at done.
            b.append("where winget >nul 2>nul\r\nif errorlevel 1 goto node_manual\r\n");
            b.append("echo Installiere Node.js LTS ueber Windows-Paketverwaltung...\r\n");
            b.append("winget install --id OpenJS.NodeJS.LTS --exact --source winget --accept-package-agreements --accept-source-agreements\r\n");
            b.append("if errorlevel 1 goto node_manual\r\n");
            b.append("set \"PATH=%ProgramFiles%\\nodejs;%LOCALAPPDATA%\\Programs\\nodejs;%PATH%\"\r\n");
            b.append("where npm.cmd >nul 2>nul\r\nif errorlevel 1 goto node_manual\r\n");
            b.append("goto install_cli\r\n");
            b.append(":node_manual\r\n");
            b.append("echo Automatische Node.js-Installation nicht moeglich.\r\n");
            b.append("echo Bitte Node.js LTS installieren und danach erneut klicken.\r\n");
            b.append("start \"\" \"https://nodejs.org/en/download\"\r\n");
            b.append("goto done\r\n");
        } else {
            // This case has no logout subcommand, so the script starts the interactive CLI and
            // tells the user to choose /auth. Its exit code is not checked.
            if(provider.equals("gemini-cli") && action.equals("logout")){
                b.append("echo Im Gemini-CLI mit /auth den Abmeldevorgang auswaehlen.\r\n");
                b.append("call ").append(quoteCmd(exe)).append("\r\n");
                b.append("goto done\r\n");
            } else {
                // codex-cli uses "login"/"logout" and claude-cli uses "auth login"/"auth logout".
                // The empty default is reached only for gemini-cli login, which starts the CLI
                // without arguments.
                String arg=switch(provider){case "codex-cli"->action.equals("login")?" login":" logout"; case "claude-cli"->action.equals("login")?" auth login":" auth logout"; default->"";};
                b.append("call ").append(quoteCmd(exe)).append(arg).append("\r\n");
                b.append("if errorlevel 1 goto failed\r\ngoto done\r\n");
            }
        }
        // The failed block has no goto, so it falls through into done. Both paths end at pause so
        // the window stays open, and the last line deletes the script itself through %~f0.
        b.append(":failed\r\necho.\r\necho Der Befehl wurde mit einem Fehler beendet.\r\n");
        b.append(":done\r\necho.\r\necho Zurueck zum Development Tool: Status pruefen.\r\n");
        b.append("pause\r\nendlocal\r\ndel \"%~f0\" >nul 2>nul\r\n");
        // The script is deleted here if the launcher is missing or fails to start it. On success
        // it is left for the script's own final del line.
        Path script=Files.createTempFile("localapp-cli-",".cmd");
        Files.writeString(script,b.toString(),StandardCharsets.UTF_8);
        // The launcher is resolved against the working directory (user.dir) and must be a regular
        // file before anything is started.
        Path launcher=Path.of(System.getProperty("user.dir"),"server","cli-terminal.exe").toAbsolutePath().normalize();
        if(!Files.isRegularFile(launcher)){Files.deleteIfExists(script); throw new IOException("Der Windows-Terminalstarter fehlt (server/cli-terminal.exe). Bitte Knuddels Development Tool reparieren oder aktualisieren.");}
        try{
            Process opened=CliNativeFix.start(new ProcessBuilder(launcher.toString(),script.toString()).redirectErrorStream(true));
            // Reads at most 1000 bytes of launcher output before waiting, for use in the error
            // message. The launcher must exit within 8 seconds with code 0.
            byte[] output;try(InputStream in=opened.getInputStream()){output=in.readNBytes(1000);}
            if(!opened.waitFor(8,TimeUnit.SECONDS)){opened.destroyForcibly();throw new IOException("Der Terminalstarter reagiert nicht.");}
            if(opened.exitValue()!=0) throw new IOException("Windows konnte das Installations-/Login-Fenster nicht öffnen: "+new String(output,StandardCharsets.UTF_8).trim());
        }catch(Exception e){Files.deleteIfExists(script); throw e;}
        String message=switch(action){case "install"->"Windows-Terminal geöffnet. Dort wird die Installation ausgeführt.";case "login"->"Windows-Terminal geöffnet. Anmeldung beim Anbieter durchführen.";default->"Windows-Terminal geöffnet. Abmeldung durchführen.";};
        return Map.of("ok",true,"started",true,"provider",provider,"action",action,"message",message);
    }
    /**
     * Makes the path absolute and normalized, rejects any double quote, percent sign, CR or LF,
     * and wraps the rest in double quotes. For example, C:\Tools\x.cmd becomes "C:\Tools\x.cmd".
     */
    private static String quoteCmd(Path p){String s=p.toAbsolutePath().normalize().toString(); if(s.matches(".*[\"%\r\n].*")) throw new IllegalArgumentException("Ungültiger CLI-Pfad."); return "\""+s+"\"";}
    /**
     * For a .cmd or .bat file on Windows, node is run directly on LocalRuntime's installed script
     * when both exist. Otherwise the file goes through ComSpec with /d /c, which skips cmd AutoRun
     * commands. Any other executable is started directly.
     */
    private static ProcessBuilder cliCommand(Path executable,String provider,List<String> args){
        List<String> cmd=new ArrayList<>();
        if(windows() && (executable.toString().endsWith(".cmd")||executable.toString().endsWith(".bat")) && LocalRuntime.existingNode()!=null && Files.isRegularFile(LocalRuntime.installedScript(provider))){ cmd.add(LocalRuntime.existingNode().toString()); cmd.add(LocalRuntime.installedScript(provider).toString()); }
        else if(windows() && (executable.toString().endsWith(".cmd")||executable.toString().endsWith(".bat"))){cmd.add(System.getenv().getOrDefault("ComSpec","C:\\Windows\\System32\\cmd.exe"));cmd.add("/d");cmd.add("/c");cmd.add(executable.toString());}
        else cmd.add(executable.toString());
        cmd.addAll(args); return new ProcessBuilder(cmd);
    }

    /**
     * Search order: a LocalRuntime install of the matching provider returns first. After that come
     * the PATH entries in order, then ProgramFiles\nodejs, APPDATA\npm and
     * LOCALAPPDATA\Programs\<command>. Every result, including null when nothing matches, passes
     * through CliNativeFix.located. For "node" no provider matches, so only the directory search
     * applies.
     */
    static Path locate(String command){
        boolean win=System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win");
        List<Path> candidates=new ArrayList<>();
        String path=System.getenv("PATH");
        // Blank PATH entries, and entries that Path.of rejects, are skipped instead of failing the
        // whole lookup.
        if(path!=null) for(String dir:path.split(Pattern.quote(File.pathSeparator))){ if(dir.isBlank()) continue; try{candidates.add(Path.of(dir));}catch(Exception ignored){} }
        if(win){
            String pf=System.getenv("ProgramFiles");
            if(pf!=null){ candidates.add(Path.of(pf,"nodejs")); }
            String ad=System.getenv("APPDATA");
            if(ad!=null){ candidates.add(Path.of(ad,"npm")); }
            String la=System.getenv("LOCALAPPDATA");
            if(la!=null){ candidates.add(Path.of(la,"Programs",command)); }
        }
        String[] suffixes=win?new String[]{".exe",".cmd",".bat"}:new String[]{""};
        for(String provider:COMMANDS.keySet()) if(COMMANDS.get(provider).equals(command) && LocalRuntime.installed(provider)) return CliNativeFix.located(LocalRuntime.localExecutable(provider),command);
        // Within one directory .exe wins over .cmd and .bat, but an earlier directory always wins
        // over a later one. Symbolic links are not accepted as matches.
        for(Path dir:candidates) for(String s:suffixes){Path candidate=dir.resolve(command+s).toAbsolutePath().normalize(); if(Files.isRegularFile(candidate)&&!Files.isSymbolicLink(candidate)) return CliNativeFix.located(candidate,command);}
        return CliNativeFix.located(null,command);
    }

    /**
     * truncated is set once a read chunk is larger than the space left. For example, with 100
     * bytes free and 8192 read, 100 bytes are kept and truncated becomes true, while reading
     * continues to EOF so the child never blocks.
     */
    private record Capture(byte[] bytes,boolean truncated){}
    // Drains the stream completely but keeps at most MAX_BYTES of it.
    private static Capture bounded(InputStream in)throws IOException{try(InputStream input=in;ByteArrayOutputStream sink=new ByteArrayOutputStream()){byte[] b=new byte[8192];boolean truncated=false;int read;while((read=in.read(b))!=-1){int allowed=MAX_BYTES-sink.size();if(allowed>0)sink.write(b,0,Math.min(read,allowed));if(read>allowed)truncated=true;}return new Capture(sink.toByteArray(),truncated);}}
    /**
     * First asks the descendants and then the process to exit, and waits 2 seconds. If the process
     * is still alive, it force-kills the descendants and the process. If interrupted, it restores
     * the interrupt flag and force-kills the process.
     */
    private static void terminateProcessTree(Process process){if(process==null||!process.isAlive())return;try{process.descendants().forEach(child->{try{child.destroy();}catch(Exception ignored){}});}catch(Exception ignored){}process.destroy();try{if(!process.waitFor(2,TimeUnit.SECONDS)){try{process.descendants().forEach(child->{try{child.destroyForcibly();}catch(Exception ignored){}});}catch(Exception ignored){}process.destroyForcibly();}}catch(InterruptedException e){Thread.currentThread().interrupt();process.destroyForcibly();}}

    /**
     * Runs with no workspace, so the prompt is marked text-only and tools are disabled or
     * read-only.
     */
    static Result run(String provider,String model,String systemInstruction,String userPrompt)throws Exception{return run(provider,model,systemInstruction,userPrompt,null,false,List.of());}
    static Result run(String provider,String model,String systemInstruction,String userPrompt,Path projectDir,boolean editMode)throws Exception{return run(provider,model,systemInstruction,userPrompt,projectDir,editMode,List.of());}
    /**
     * Flow: validate the provider and find the executable, check the prompt size and project
     * folder, build the full prompt, choose the launch form, add provider flags, then run with a
     * timeout and extract the answer and token counts.
     */
    static Result run(String provider,String model,String systemInstruction,String userPrompt,Path projectDir,boolean editMode,List<Path> extraReadableDirs)throws Exception{
        String command=COMMANDS.get(provider); if(command==null)throw new IllegalArgumentException("CLI-Anbieter ungültig."); Path exe=locate(command); if(exe==null)throw new IOException(command+" ist nicht installiert oder nicht im PATH. Offizielles CLI installieren, dort anmelden und Knuddels Development Tool erneut starten.");
        if(userPrompt.length()>200_000)throw new IllegalArgumentException("Auftrag zu groß. Bitte konkrete Aufgabe formulieren; die KI kann Projektdateien selbst lesen.");
        // The project folder must be a real directory and not a link. It is replaced by its real
        // path so that the comparisons with the extra folders' real paths below match.
        if(projectDir!=null){if(Files.isSymbolicLink(projectDir)||!Files.isDirectory(projectDir,LinkOption.NOFOLLOW_LINKS))throw new IOException("Projektordner ist nicht verfügbar."); projectDir=projectDir.toRealPath();}
        // The full prompt is the instruction, a blank line, the user prompt, and a note on the
        // mode. The temp folder is the working directory when there is no project and always holds
        // the codex answer.txt.
        Path workDir=Files.createTempDirectory("localapp-ai-"); String base=systemInstruction+"\n\n"+userPrompt; String full; if(projectDir==null)full=base+"\n\nOnly use supplied text; tools are disabled for this operation."; else full=base+"\n\nWORKSPACE: "+projectDir+". Inspect any relevant project files using the agent's own file tools, including modules, www, and sibling shared/wwwShared when provided. Do not rely on excerpts. "+(editMode?"You may edit project code directly; describe the actual changes and tests. Do not change unrelated files.":"READ-ONLY: Do not modify any file.");
        List<String> cmd=new ArrayList<>();
        // For a Windows .cmd or .bat, node is run directly on a script when one can be found:
        // first LocalRuntime's, then the npm node_modules path next to the executable. Otherwise
        // gemini-cli is refused because its prompt travels as an argument, while the others fall
        // back to cmd.exe because their prompt is sent on stdin.
        if(System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win") && (exe.toString().endsWith(".cmd")||exe.toString().endsWith(".bat"))){
            if(LocalRuntime.installed(provider) && Files.isRegularFile(LocalRuntime.installedScript(provider)) && LocalRuntime.existingNode()!=null){cmd.add(LocalRuntime.existingNode().toString()); cmd.add(LocalRuntime.installedScript(provider).toString());}
            else {
                String relative=LocalRuntime.SCRIPTS.get(provider);
                Path script=exe.getParent().resolve("node_modules").resolve(relative).normalize(); Path nodeExe=locate("node");
                if(Files.isRegularFile(script) && nodeExe!=null){cmd.add(nodeExe.toString()); cmd.add(script.toString());}
                else {if(provider.equals("gemini-cli")) throw new IOException("Gemini CLI muss über eine sichere native Node-Installation aufrufbar sein (globales npm-Paket mit Node.js). Kein Prompt wird an cmd.exe übergeben."); cmd.add(System.getenv().getOrDefault("ComSpec","C:\\Windows\\System32\\cmd.exe")); cmd.add("/d"); cmd.add("/c"); cmd.add(exe.toString());}
            }
        }else cmd.add(exe.toString());
        List<Path> extraDirs=new ArrayList<>();
        // Candidate folders are the caller's plus sibling "shared" and "wwwShared". Only real
        // non-link directories are kept, deduplicated by real path, and the project folder itself
        // is excluded.
        if(projectDir!=null){List<Path> candidates=new ArrayList<>(extraReadableDirs); if(projectDir.getParent()!=null)for(String name:List.of("shared","wwwShared")) candidates.add(projectDir.getParent().resolve(name)); for(Path candidate:candidates) if(Files.isDirectory(candidate,LinkOption.NOFOLLOW_LINKS)&&!Files.isSymbolicLink(candidate)){Path real=candidate.toRealPath(); if(!real.equals(projectDir)&&!extraDirs.contains(real))extraDirs.add(real);}}
        switch(provider){
            // The sandbox is workspace-write only with a project in edit mode. The final message
            // goes to answer.txt, "-" makes the CLI read the prompt from stdin, and the model
            // "default" adds no --model flag.
            case "codex-cli"->{cmd.addAll(List.of("exec","--sandbox",(projectDir!=null&&editMode)?"workspace-write":"read-only","--skip-git-repo-check","--ephemeral","--output-last-message",workDir.resolve("answer.txt").toString()));for(Path extraDir:extraDirs){cmd.add("--add-dir");cmd.add(extraDir.toString());}if(!model.equals("default")){cmd.add("--model");cmd.add(model);} cmd.add("-");}
            // Edit mode with a project uses acceptEdits and adds Edit and Write to the read-only
            // tool list. Without a project, "--tools" is passed an empty value.
            case "claude-cli"->{cmd.addAll(List.of("--print","--output-format","json","--permission-mode",(projectDir!=null&&editMode)?"acceptEdits":"plan","--max-turns","35")); if(projectDir!=null){cmd.add("--allowedTools"); cmd.addAll(editMode?List.of("Read","Glob","Grep","Edit","Write"):List.of("Read","Glob","Grep")); for(Path extraDir:extraDirs){cmd.add("--add-dir");cmd.add(extraDir.toString());}}else{cmd.add("--tools");cmd.add("");} if(!model.equals("default")){cmd.add("--model");cmd.add(model);}}
            // The prompt is passed as a --prompt argument, and extra folders are joined with
            // commas. A full prompt over 15,000 characters is rejected before any process starts.
            case "gemini-cli"->{cmd.addAll(List.of("--approval-mode",(projectDir!=null&&editMode)?"auto_edit":"plan","--output-format","json","--prompt",full));if(!extraDirs.isEmpty()){cmd.add("--include-directories");cmd.add(String.join(",",extraDirs.stream().map(Path::toString).toList()));}if(!model.equals("default")){cmd.add("--model");cmd.add(model);} if(full.length()>15_000)throw new IllegalArgumentException("Gemini CLI auf Windows: Kontextbudget für diesen Aufruf bitte unter 15.000 Zeichen halten.");}
            default -> {}
        }
        // The child runs in the project folder or the temp folder, with NO_COLOR and CI set in its
        // environment.
        ProcessBuilder pb=new ProcessBuilder(cmd).directory(projectDir==null?workDir.toFile():projectDir.toFile()); pb.environment().put("NO_COLOR","1"); pb.environment().put("CI","1");
        // One thread each for stdout, stderr and the stdin writer, so none of the pipes can stall
        // the child.
        ExecutorService readers=Executors.newFixedThreadPool(3); Process p=null;
        try{
            p=EffortControl.startProcess(pb); Process process=p;
            Future<Capture> stdout=readers.submit(() -> bounded(process.getInputStream()));
            Future<Capture> stderr=readers.submit(() -> bounded(process.getErrorStream()));
            // For gemini-cli nothing is written and stdin is just closed, so the CLI sees end of
            // input at once.
            readers.submit(() -> {try(OutputStream os=process.getOutputStream()){if(!provider.equals("gemini-cli"))os.write(full.getBytes(StandardCharsets.UTF_8));}catch(IOException ignored){}});
            if(!process.waitFor(CLI_MAX_SECONDS,TimeUnit.SECONDS)){terminateProcessTree(process);throw new IOException("Der KI-Agent hat den Auftrag nach "+(CLI_MAX_SECONDS/60)+" Minuten noch nicht abgeschlossen. Der CLI-Prozess wurde beendet; bereits gespeicherte Projektänderungen bitte prüfen.");}
            // After exit, each reader gets up to 30 seconds to reach EOF.
            Capture out=stdout.get(30,TimeUnit.SECONDS), errOut=stderr.get(30,TimeUnit.SECONDS);
            // Truncation is tolerated for codex-cli only, because its answer comes from answer.txt
            // and not from stdout.
            if(out.truncated()&&!provider.equals("codex-cli"))throw new IOException("Die CLI-Antwort überschreitet 16 MiB. Bitte den Auftrag eingrenzen oder die Agent-Ausgabe reduzieren.");
            String stdoutText=new String(out.bytes(),StandardCharsets.UTF_8).strip(); String stderrText=new String(errOut.bytes(),StandardCharsets.UTF_8).strip();
            // The error message includes at most the first 240 characters of stderr.
            if(p.exitValue()!=0)throw new IOException(command+" meldet einen Fehler (Exit "+p.exitValue()+"). Bitte CLI-Anmeldung/Version prüfen. "+(stderrText.isBlank()?"":stderrText.substring(0,Math.min(240,stderrText.length()))));
            String text=stdoutText; int in=0,outTokens=0;
            // codex-cli reads answer.txt when it exists and otherwise keeps stdout. The others
            // take a string "result" (claude-cli) or "response" (gemini-cli) from the JSON object,
            // plus numeric usage.input_tokens and usage.output_tokens. If these are missing, the
            // raw stdout and zero tokens stay.
            if(provider.equals("codex-cli")){Path answer=workDir.resolve("answer.txt"); if(Files.isRegularFile(answer))text=Files.readString(answer,StandardCharsets.UTF_8);} else {Object parsed=Json.parse(stdoutText); if(parsed instanceof Map<?,?> map){Object resp=provider.equals("claude-cli")?map.get("result"):map.get("response"); if(resp instanceof String s)text=s; if(map.get("usage") instanceof Map<?,?> u){if(u.get("input_tokens") instanceof Number a)in=a.intValue();if(u.get("output_tokens") instanceof Number b)outTokens=b.intValue();}}}
            // Answers longer than 750,000 characters, and blank answers, are rejected.
            if(text.length()>750_000)throw new IOException("CLI-Antwort zu groß.");
            if(text.isBlank())throw new IOException("CLI hat keine Antwort geliefert.");
            return new Result(text.strip(),in,outTokens);
        }finally{if(p!=null&&p.isAlive())terminateProcessTree(p); readers.shutdownNow(); try(Stream<Path>stream=Files.walk(workDir)){for(Path x:stream.sorted(Comparator.reverseOrder()).toList())Files.deleteIfExists(x);}catch(Exception ignored){}}
    }
    /**
     * The text is the stripped answer. The token counts are 0 whenever the provider reported no
     * usage.
     */
    record Result(String text,int inputTokens,int outputTokens){}
}
