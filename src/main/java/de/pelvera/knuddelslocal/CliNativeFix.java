/*
 * Rewrites and launches CLI process commands. start first passes the command through fixedCommand,
 * which drops a node launcher placed in front of a native Claude Code binary after checking that
 * binary's size and header. It then puts the local node executable in front of a .js script found
 * under the runtime's node_modules. For an executable under the runtime base directory it also
 * puts the managed node directory at the front of PATH before starting. located resolves a CLI
 * script path, preferring a saved override over the managed install.
 */
package de.pelvera.knuddelslocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Structural defenses for CLI launch. */
public final class CliNativeFix {
	private CliNativeFix() {
	}

	public static Process start(ProcessBuilder builder) throws IOException {
		builder.command(fixedCommand(builder.command()));
		List<String> command = builder.command();
		// Only a script under LocalRuntime.prefix()/node_modules gets node prepended, e.g.
		// [".../node_modules/x/cli.js", "-v"] becomes [node, ".../node_modules/x/cli.js", "-v"];
		// other .js paths run as given.
		if (!command.isEmpty() && command.get(0).toLowerCase(Locale.ROOT).endsWith(".js")
				&& Path.of(command.get(0)).toAbsolutePath().normalize().startsWith(LocalRuntime.prefix().resolve("node_modules").toAbsolutePath().normalize())) {
			Path node = LocalRuntime.existingNode();
			if (node == null) throw new IOException("Die lokale Node.js-Laufzeit fehlt. CLI bitte in der IDE installieren oder reparieren.");
			List<String> launch = new ArrayList<>();
			launch.add(node.toString());
			launch.addAll(command);
			builder.command(launch);
		}
		var base = LocalRuntime.base().toAbsolutePath().normalize();
		// The PATH change is best-effort: a bad path or an empty command raises a RuntimeException
		// that is swallowed, leaving the environment as it was.
		try {
			var executable = Path.of(builder.command().get(0)).toAbsolutePath().normalize();
			if (executable.startsWith(base)) {
				var node = CliManagedNode.existingNode(null);
				if (node != null) {
					// On Windows the key is written as "Path"; the current value comes from the
					// builder's environment, falling back to this process's PATH.
					String pathKey = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "Path" : "PATH";
					String current = builder.environment().getOrDefault(pathKey, System.getenv().getOrDefault("PATH", ""));
					builder.environment().put(pathKey, node.getParent() + File.pathSeparator + current);
				}
			}
		} catch (RuntimeException ignored) {
		}
		return builder.start();
	}

	static List<String> fixedCommand(List<String> command) throws IOException {
		// Commands with fewer than two elements, and launcher paths that cannot be parsed, are
		// returned unchanged.
		if (command == null || command.size() < 2) return command;
		Path launcher;
		try {
			launcher = Path.of(command.get(0));
		} catch (RuntimeException ignored) {
			return command;
		}
		String launcherName = launcher.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!launcherName.equals("node.exe") && !launcherName.equals("node")) return command;
		String script = command.get(1);
		// Only the pair of node and Claude Code's bin/claude.exe is rewritten; the match ignores
		// case and slash direction.
		if (!script.replace('\\', '/').toLowerCase(Locale.ROOT).endsWith("/@anthropic-ai/claude-code/bin/claude.exe")) return command;
		Path actualBinary = Path.of(script);
		// Files under 8192 bytes are rejected as the stub named in the message.
		if (!Files.isRegularFile(actualBinary) || Files.size(actualBinary) < 8192) {
			throw new IOException("Claude Code ist unvollstaendig installiert (native cli-Datei fehlt oder ist nur ein Stub). Bitte in der IDE erneut installieren.");
		}
		try (InputStream input = Files.newInputStream(actualBinary)) {
			if (!isNativeBinary(input.readNBytes(4))) {
				throw new IOException("Claude Code: Kein gueltiges natives Programm. Bitte Claude CLI in der IDE erneut installieren.");
			}
		}
		if (!isWindows() && !Files.isExecutable(actualBinary)) actualBinary.toFile().setExecutable(true, true);
		// Example: [node.exe, .../bin/claude.exe, --print] becomes [.../bin/claude.exe, --print];
		// a fresh list is built because subList is only a view.
		return new ArrayList<>(command.subList(1, command.size()));
	}

	private static boolean isNativeBinary(byte[] header) {
		if (header.length < 4) return false;
		// Accepts an MZ header or an ELF header; the remaining four patterns are two further
		// four-byte values, each in both byte orders.
		if (header[0] == 'M' && header[1] == 'Z') return true;
		if ((header[0] & 255) == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F') return true;
		int one = header[0] & 255, two = header[1] & 255, three = header[2] & 255, four = header[3] & 255;
		return one == 0xcf && two == 0xfa && three == 0xed && four == 0xfe
				|| one == 0xfe && two == 0xed && three == 0xfa && four == 0xcf
				|| one == 0xce && two == 0xfa && three == 0xed && four == 0xfe
				|| one == 0xfe && two == 0xed && three == 0xfa && four == 0xce;
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/** One authority for manual overrides plus managed-install discovery. */
	public static Path located(Path saved, String type) {
		// A saved override is returned without checking that it exists; unknown types yield null,
		// as does a managed script that is not a regular file.
		if (saved != null) return saved;
		String name = switch (type) {
			case "claude" -> "claude-cli";
			case "codex" -> "codex-cli";
			case "gemini" -> "gemini-cli";
			default -> null;
		};
		if (name == null) return null;
		Path script = LocalRuntime.installedScript(name);
		return script != null && Files.isRegularFile(script) ? script : null;
	}

}
