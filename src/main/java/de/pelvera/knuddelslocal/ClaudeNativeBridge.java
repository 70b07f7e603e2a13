package de.pelvera.knuddelslocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ClaudeNativeBridge {
    private ClaudeNativeBridge() {}

	static boolean handles(Map<String, Object> body) {
		return "claude-cli".equals(String.valueOf(body.get("provider")));
	}

	static Object manage(Map<String, Object> body) throws Exception {
		String action = String.valueOf(body.getOrDefault("action", ""));
		if (!Set.of("install", "login", "logout", "terminal").contains(action))
			throw new IllegalArgumentException("Unzulaessige Claude Code-Aktion.");
		Path project = projectDir(body.get("projectPath"));
		launchNativeTerminal(action, project);
		String message = switch (action) {
		case "install" ->
			"Offizielle native Claude Code-Installation in einem Terminal gestartet. CLI wird danach geprueft.";
		case "login" -> "Claude Code-Anmeldung im echten Terminal gestartet.";
		case "logout" -> "Claude Code-Abmeldung im echten Terminal gestartet.";
		default ->
			"Vollstaendige interaktive Claude Code-Terminalsitzung im Projektordner gestartet. Agenten und Subagenten sind dort nutzbar.";
		};
		return Map.of("message", message);
	}

	static Path nativeBinary() {
		Path home = Path.of(System.getProperty("user.home"));
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		Path binary = home.resolve(".local").resolve("bin").resolve(os.contains("win") ? "claude.exe" : "claude");
		return Files.isRegularFile(binary) ? binary : null;
	}

	private static Path projectDir(Object selected) throws IOException {
		if (selected == null || String.valueOf(selected).isBlank())
			return Path.of(System.getProperty("user.home")).toRealPath();
		String path = String.valueOf(selected);
		if (path.length() > 2048 || path.indexOf('\u0000') >= 0)
			throw new IOException("Ungueltiger Projektpfad.");
		Path dir = Path.of(path).toRealPath();
		if (!Files.isDirectory(dir))
			throw new IOException("Der ausgewaehlte Projektordner existiert nicht.");
		return dir;
	}

	static void launchNativeTerminal(String action, Path project) throws Exception {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.contains("win")) {
			Path script = Files.createTempFile("kdt-claude-native-", ".ps1");
			Files.writeString(script, windowsScript(action, project), StandardCharsets.UTF_8);
			String command = "Start-Process -FilePath 'powershell.exe' -ArgumentList @('-NoProfile','-ExecutionPolicy','Bypass','-NoExit','-File','"
					+ escapePowerShell(script.toString()) + "')";
			Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command)
					.start();
			if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0)
				throw new IOException("Claude Code-Terminal konnte nicht geoeffnet werden (PowerShell Start-Process).");
			return;
		}
		Path script = Files.createTempFile("kdt-claude-native-", os.contains("mac") ? ".command" : ".sh");
		Files.writeString(script, unixScript(action, project), StandardCharsets.UTF_8);
		try {
			Files.setPosixFilePermissions(script,
					Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
							PosixFilePermission.OWNER_EXECUTE));
		} catch (UnsupportedOperationException ignored) {
			script.toFile().setExecutable(true, true);
		}
		if (os.contains("mac")) {
			Process process = new ProcessBuilder("open", "-a", "Terminal", script.toString()).start();
			if (!process.waitFor(12, TimeUnit.SECONDS) || process.exitValue() != 0)
				throw new IOException("macOS Terminal konnte nicht gestartet werden.");
			return;
		}
		List<List<String>> candidates = List.of(List.of("gnome-terminal", "--", "bash", script.toString()),
				List.of("konsole", "-e", "bash", script.toString()),
				List.of("xfce4-terminal", "-x", "bash", script.toString()),
				List.of("x-terminal-emulator", "-e", "bash", script.toString()),
				List.of("xterm", "-e", "bash", script.toString()));
		// A terminal still running after the wait counts as started; only a quick non-zero exit tries the next one.
		for (List<String> command : candidates)
			try {
				Process process = new ProcessBuilder(command).start();
				if (!process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() == 0)
					return;
			} catch (IOException ignored) {
			}
		throw new IOException(
				"Kein Desktop-Terminal gefunden (gnome-terminal, konsole, xfce4-terminal, x-terminal-emulator oder xterm).");
	}

	private static String windowsScript(String action, Path project) {
		String projectPath = escapePowerShell(project.toString());
		String actionScript = switch (action) {
		case "install" ->
			"Write-Host 'Claude Code bereit. Zum Anmelden in der IDE auf Anmelden klicken.'\r\n";
		case "login" -> "& $claude auth login\r\n";
		case "logout" -> "& $claude auth logout\r\n";
		default -> "Write-Host ('Claude Code im Projekt: '+(Get-Location).Path)\r\n& $claude\r\n";
		};
		return "$ErrorActionPreference='Stop'\r\n"
				+ "$Host.UI.RawUI.WindowTitle='Knuddels Development Tool | Claude Code'\r\n"
				+ "[Net.ServicePointManager]::SecurityProtocol=[Net.SecurityProtocolType]::Tls12\r\n"
				+ "Set-Location -LiteralPath '" + projectPath + "'\r\n"
				+ "$claude=Join-Path $env:USERPROFILE '.local\\bin\\claude.exe'\r\n" + "if ('" + action
				+ "' -eq 'install' -or !(Test-Path -LiteralPath $claude)) {\r\n"
				+ " Write-Host 'Installiere Claude Code ueber Anthropic (native, ohne Node.js)...'\r\n"
				+ " $installer=Join-Path $env:TEMP 'kdt-official-claude-install.ps1'\r\n"
				+ " Invoke-WebRequest -UseBasicParsing -Uri 'https://claude.ai/install.ps1' -OutFile $installer\r\n"
				+ " & $installer\r\n" + " if ($LASTEXITCODE -and $LASTEXITCODE -ne 0) { throw 'Anthropic-Installation fehlgeschlagen.' }\r\n"
				+ "}\r\n" + "if (!(Test-Path -LiteralPath $claude)) { throw 'Claude Code nach Installation nicht gefunden: '+$claude }\r\n"
				+ "& $claude --version\r\n" + "if ($LASTEXITCODE -ne 0) { throw 'Claude Code Versionspruefung fehlgeschlagen.' }\r\n"
				+ actionScript
				+ "if ($LASTEXITCODE -and $LASTEXITCODE -ne 0) { Write-Host ('Claude Code Exitcode: '+$LASTEXITCODE) -ForegroundColor Red }\r\n";
	}

	private static String unixScript(String action, Path project) {
		String projectPath = escapeSingle(project.toString());
		String actionScript = switch (action) {
		case "install" -> "echo 'Claude Code bereit. Zum Anmelden in der IDE auf Anmelden klicken.'\n";
		case "login" -> "\"$CLAUDE\" auth login\n";
		case "logout" -> "\"$CLAUDE\" auth logout\n";
		default -> "echo 'Claude Code im Projekt: ' \"$PWD\"\n\"$CLAUDE\"\n";
		};
		return "#!/usr/bin/env bash\n" + "set -euo pipefail\n" + "cd -- '" + projectPath + "'\n"
				+ "CLAUDE=\"$HOME/.local/bin/claude\"\n" + "if [ '" + action + "' = 'install' ] || [ ! -x \"$CLAUDE\" ]; then\n"
				+ " echo 'Installiere Claude Code ueber Anthropic (native, ohne Node.js)...'\n"
				+ " command -v curl >/dev/null || { echo 'curl fehlt'; exit 1; }\n"
				+ " TMPFILE=\"$(mktemp)\"\n" + " trap 'rm -f \"$TMPFILE\"' EXIT\n"
				+ " curl -fsSL --proto '=https' --tlsv1.2 'https://claude.ai/install.sh' -o \"$TMPFILE\"\n"
				+ " bash \"$TMPFILE\"\n" + "fi\n" + "[ -x \"$CLAUDE\" ] || { echo 'Claude Code nach Installation nicht gefunden'; exit 1; }\n"
				+ "\"$CLAUDE\" --version\n" + actionScript + "echo 'Claude Code Terminal beendet.'\n"
				+ "read -r -p 'Enter zum Schliessen...' _ || true\n";
	}

	private static String escapePowerShell(String value) {
		return value.replace("'", "''");
	}

	private static String escapeSingle(String value) {
		return value.replace("'", "'\\''");
	}
}
