package de.pelvera.knuddelslocal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public final class CliManagedNode {
    private CliManagedNode() {
    }

	public static boolean isUnix() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return os.contains("linux") || os.contains("mac") || os.contains("darwin");
	}

	public static Path existingNode(Path managedNode) {
		if (managedNode != null) return managedNode;
		Path root = LocalRuntime.base().resolve("node");
		if (!Files.isDirectory(root)) return null;
		try (Stream<Path> stream = Files.list(root)) {
			return stream.filter(Files::isDirectory).map(path -> path.resolve("node"))
				.filter(path -> Files.isRegularFile(path) && Files.isExecutable(path)
					&& Files.isRegularFile(path.getParent().resolve("node_modules/npm/bin/npm-cli.js")))
				.findFirst().orElse(null);
		} catch (IOException ignored) {
			return null;
		}
	}

	public static synchronized Path ensure(Consumer<String> log) throws Exception {
		Path local = LocalRuntime.existingNode();
		if (local != null && LocalRuntime.npmCli(local) != null)
			return local;
		Path managed = existingNode(null);
		if (managed != null) return managed;

		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String platform = os.contains("mac") || os.contains("darwin") ? "darwin"
			: os.contains("linux") ? "linux" : null;
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		String cpu = arch.equals("aarch64") || arch.equals("arm64") ? "arm64"
			: arch.equals("amd64") || arch.equals("x86_64") ? "x64" : null;
		if (platform == null || cpu == null)
			throw new IOException("Die lokale Node.js-Laufzeit unterstuetzt diese Betriebssystem-/Prozessorarchitektur nicht ("
				+ os + ", " + arch + ").");
		String target = platform + "-" + cpu;
		if (log != null) log.accept("Node.js nicht installiert. Lade offizielle LTS-Runtime fuer " + target + " automatisch herunter ...\n");

		HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
			.connectTimeout(Duration.ofSeconds(15)).build();
		Object metadata = Json.parse(getString(client, "https://nodejs.org/dist/index.json", 3_000_000));
		String version = null;
		if (metadata instanceof List<?> releases)
			for (Object release : releases)
				if (release instanceof Map<?, ?> map && map.get("version") instanceof String candidate
					&& candidate.matches("v[0-9]+\\.[0-9]+\\.[0-9]+") && map.get("lts") instanceof String) {
					version = candidate;
					break;
				}
		if (version == null) throw new IOException("Keine offizielle Node.js-LTS-Version gefunden.");
		String archive = "node-" + version + "-" + target + ".tar.gz";
		String base = "https://nodejs.org/dist/" + version + "/";
		String hashes = getString(client, base + "SHASUMS256.txt", 300_000);
		String expected = null;
		for (String line : hashes.split("\\R")) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2 && parts[1].trim().equals(archive) && parts[0].matches("[a-f0-9]{64}")) {
				expected = parts[0];
				break;
			}
		}
		if (expected == null) throw new IOException("Die offizielle SHA-256-Pruefsumme der Node.js-Datei fehlt.");

		Path root = LocalRuntime.base().resolve("node");
		Files.createDirectories(root);
		Path download = Files.createTempFile(root, "node-", ".tar.gz");
		try {
			HttpResponse<Path> response = client.send(HttpRequest.newBuilder(URI.create(base + archive))
				.timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofFile(download));
			if (response.statusCode() != 200 || Files.size(download) > 160_000_000L || Files.size(download) < 100_000L)
				throw new IOException("Node.js-Download fehlgeschlagen: HTTP " + response.statusCode());
			if (!sha256(download).equals(expected))
				throw new IOException("Node.js SHA-256 stimmt nicht mit nodejs.org ueberein; Archiv verworfen.");
			if (log != null) log.accept("Node.js-Archiv per SHA-256 verifiziert. Runtime wird eingerichtet ...\n");

			Path target_dir = root.resolve(version + "-" + target);
			Files.createDirectories(target_dir);
			unpackNodeTar(download, target_dir);
			Path node = target_dir.resolve("node");
			if (!Files.isRegularFile(node) || !Files.isRegularFile(target_dir.resolve("node_modules/npm/bin/npm-cli.js")))
				throw new IOException("Node.js-Archiv enthaelt nicht alle benoetigten Dateien.");
			node.toFile().setExecutable(true, true);
			if (!Files.isExecutable(node)) throw new IOException("Node.js ist in diesem Verzeichnis nicht ausfuehrbar.");
			if (log != null) log.accept("Node.js lokal installiert: " + node + "\n");
			return node;
		} finally {
			Files.deleteIfExists(download);
		}
	}

	private static String getString(HttpClient client, String url, int maxBytes) throws Exception {
		HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(60)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200 || response.body().length > maxBytes)
			throw new IOException("Fehler beim offiziellen Node.js-Metadatenabruf: HTTP " + response.statusCode());
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	private static String sha256(Path file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = Files.newInputStream(file)) {
			byte[] buffer = new byte[65_536];
			for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	public static void unpackNodeTar(Path archive, Path target) throws IOException {
		long total = 0;
		long entries = 0;
		try (InputStream input = new BufferedInputStream(new GZIPInputStream(Files.newInputStream(archive)))) {
			byte[] header = new byte[512];
			String longName = null;
			while (true) {
				int first = input.readNBytes(header, 0, 512);
				if (first == 0) break;
				if (first != 512) throw new IOException("Unvollstaendiger tar-Header");
				boolean empty = true;
				for (byte value : header)
					if (value != 0) {
						empty = false;
						break;
					}
				if (empty) break;
				String name = ascii(header, 0, 100);
				String prefix = ascii(header, 345, 155);
				if (!prefix.isEmpty()) name = prefix + "/" + name;
				long size = octal(header, 124, 12);
				byte type = header[156];
				if (size < 0 || size > 160_000_000L) throw new IOException("Ungueltige tar-Dateigroesse");
				// GNU long name ('L') or PAX ('x') header: its path applies to the next entry
				if (type == 'L' || type == 'x') {
					if (size > 1_048_576L) throw new IOException("Ungewoehnlich lange tar-Metadaten");
					byte[] data = input.readNBytes((int) size);
					if (data.length != size) throw new IOException("Unvollstaendige tar-Metadaten");
					String value = new String(data, StandardCharsets.UTF_8);
					if (type == 'L') longName = value.replace("\u0000", "").trim();
					else {
						int marker = value.indexOf(" path=");
						if (marker >= 0) {
							int end = value.indexOf('\n', marker);
							longName = value.substring(marker + 6, end < 0 ? value.length() : end).trim();
						}
					}
					skipPadding(input, size);
					continue;
				}
				if (longName != null) {
					name = longName;
					longName = null;
				}
				int slash = name.indexOf('/');
				String logical = slash < 0 ? "" : name.substring(slash + 1);
				String output = null;
				if (logical.equals("bin/node")) output = "node";
				else if (logical.startsWith("lib/node_modules/")) output = logical.substring(4);
				else if (logical.startsWith("include/")) output = logical;
				if (output != null && (type == '0' || type == 0)) {
					Path destination = target.resolve(output).normalize();
					if (!destination.startsWith(target.normalize())) throw new IOException("Ungueltiger Pfad im tar-Archiv");
					Files.createDirectories(destination.getParent());
					try (OutputStream file = Files.newOutputStream(destination)) {
						byte[] buffer = new byte[65_536];
						long remaining = size;
						while (remaining > 0) {
							int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length));
							if (read < 0) throw new IOException("Unerwartetes Dateiende");
							file.write(buffer, 0, read);
							remaining -= read;
						}
					}
					total += size;
					entries++;
					if (total > 400_000_000L || entries > 50_000) throw new IOException("Entpackungslimit ueberschritten");
				} else {
					long remaining = size;
					while (remaining > 0) {
						long skipped = input.skip(remaining);
						if (skipped == 0) {
							if (input.read() < 0) throw new IOException("Dateiende im tar-Archiv");
							skipped = 1;
						}
						remaining -= skipped;
					}
				}
				skipPadding(input, size);
			}
		}
	}

	private static void skipPadding(InputStream input, long size) throws IOException {
		long padding = (512 - size % 512) % 512;
		while (padding > 0) {
			long skipped = input.skip(padding);
			if (skipped == 0) {
				if (input.read() < 0) throw new IOException("Unerwartetes Dateiende");
				skipped = 1;
			}
			padding -= skipped;
		}
	}

	private static String ascii(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0) end++;
		return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
	}

	private static long octal(byte[] data, int offset, int length) throws IOException {
		String raw = ascii(data, offset, length).trim();
		if (raw.isEmpty()) return 0;
		try {
			return Long.parseLong(raw, 8);
		} catch (NumberFormatException exception) {
			throw new IOException("Ungueltiger tar-Length", exception);
		}
	}

}
