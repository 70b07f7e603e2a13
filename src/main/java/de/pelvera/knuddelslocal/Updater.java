/*
 * Fetches a JSON release manifest, checks its fields and Ed25519 signature, and shows a non-modal
 * Swing dialog that can start an external updater executable. check runs on the supplied
 * ExecutorService, and each result goes back to the Swing event thread through invokeLater, where
 * present fills the labels and sets the buttons. The field available passes the chosen release
 * from present to install, and it is set only while a newer version is shown. install asks for
 * confirmation, lets the caller stop it through beforeInstall, then starts the updater process and
 * disposes the dialog and the owning frame.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

final class Updater {
	private static final String VERSION = "5.1.9";
	/**
	 * The system property kdt.update.manifest can override this address; check and the process
	 * started by install both read it, so both use the same manifest source.
	 */
	private static String manifest() { return System.getProperty("kdt.update.manifest", "https://updates.example/update.json"); }
	/**
	 * parseAndVerify decodes this Base64 X.509 public key to verify the manifest signature.
	 */
	private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAFU6uJXltSgIBImmuXo2ZGvJS2a2GV0cC7fbNFYU7RCg=";
	/**
	 * The manifest's keyId must match this exactly, case included, or parseAndVerify rejects the
	 * manifest before checking the signature.
	 */
	private static final String KEY_ID = "crlty-update-ed25519-2026-01";

	private final Window owner;
	private final ExecutorService workers;
	/**
	 * Called after the user confirms installation; returning false stops install before the
	 * updater process starts.
	 */
	private final BooleanSupplier beforeInstall;
	private final JDialog dialog;
	private final JLabel state = new JLabel("Bereit zur Prüfung");
	private final JLabel detail = new JLabel("Signiertes Release-Manifest von updates.example");
	private final JTextArea notes = new JTextArea();
	private final JButton check = Theme.button("Erneut prüfen");
	private final JButton install = Theme.primaryButton("Update installieren");
	/**
	 * Only present sets this, and only for a version newer than the installed one; refresh and the
	 * up-to-date branch of present clear it, and install does nothing while it is null.
	 */
	private Release available;

	static void show(Window owner, ExecutorService workers, BooleanSupplier beforeInstall) {
		new Updater(owner, workers, beforeInstall).show();
	}

	/**
	 * Any exception is swallowed, and a dialog opens only if the manifest offers a version above
	 * 5.1.15 and the owner window is still displayable when the event thread runs the callback.
	 */
	static void checkQuietly(Window owner, ExecutorService workers, BooleanSupplier beforeInstall) {
		workers.submit(() -> {
			try {
				Release release = check();
				if (compareVersions(release.version(), "5.1.15") > 0) {
					SwingUtilities.invokeLater(() -> {
						// The dialog is built on the event thread as Swing requires; the
						// displayable check skips a window that was closed during the request.
						if (owner.isDisplayable()) new Updater(owner, workers, beforeInstall).showAvailable(release);
					});
				}
			} catch (Exception ignored) {
				// Fehler der stillen Prüfung werden ignoriert.
			}
		});
	}

	/**
	 * Builds the whole layout once; the install button starts disabled, so nothing can be
	 * installed until present has accepted a newer release.
	 */
	private Updater(Window owner, ExecutorService workers, BooleanSupplier beforeInstall) {
		this.owner = owner;
		this.workers = workers;
		this.beforeInstall = beforeInstall;
		dialog = Dialogs.shell(owner, "Updates · Knuddels Development Tool", new Dimension(580, 430));
		dialog.setSize(665, 530);
		// Non-modal, so setVisible returns at once and show can go on to call refresh.
		dialog.setModal(false);

		JPanel root = new JPanel(new BorderLayout(0, 24));
		root.setBackground(Theme.PANEL);
		root.setBorder(new EmptyBorder(29, 32, 26, 32));
		JLabel eyebrow = new JLabel("SICHERE AKTUALISIERUNGEN");
		eyebrow.setForeground(Theme.ACCENT_HOVER);
		eyebrow.setFont(Theme.font(11, Font.BOLD));
		JLabel title = new JLabel("Immer auf dem neuesten Stand.");
		title.setForeground(Theme.TEXT);
		title.setFont(Theme.font(24, Font.BOLD));
		JLabel subtitle = new JLabel("Installiert: 5.1.15    ·    Automatische Updates verfügbar");
		subtitle.setFont(Theme.font(12, Font.PLAIN));
		subtitle.setForeground(Theme.MUTED);
		JPanel head = new JPanel();
		head.setOpaque(false);
		head.setLayout(new BoxLayout(head, javax.swing.BoxLayout.Y_AXIS));
		for (JLabel label : new JLabel[] { eyebrow, title, subtitle }) {
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			head.add(label);
			head.add(Box.createVerticalStrut(10));
		}
		root.add(head, BorderLayout.NORTH);

		JPanel card = new JPanel(new BorderLayout(0, 12));
		card.setBackground(Theme.CANVAS);
		card.setBorder(new CompoundBorder(new LineBorder(Theme.BORDER, 1, true), new EmptyBorder(19, 19, 19, 19)));
		state.setFont(Theme.font(17, Font.BOLD));
		state.setForeground(Theme.TEXT);
		detail.setFont(Theme.font(12, Font.PLAIN));
		detail.setForeground(Theme.MUTED);
		JPanel head2 = new JPanel(new BorderLayout(0, 8));
		head2.setOpaque(false);
		head2.add(state, BorderLayout.NORTH);
		head2.add(detail, BorderLayout.SOUTH);
		card.add(head2, BorderLayout.NORTH);
		notes.setEditable(false);
		notes.setLineWrap(true);
		notes.setWrapStyleWord(true);
		notes.setForeground(Theme.TEXT);
		notes.setBackground(Theme.CANVAS);
		notes.setFont(Theme.font(13, Font.PLAIN));
		notes.setText("Wenn eine neue Version verfügbar ist, kannst du sie direkt installieren. Bitte speichere vorher alle offenen Dateien. Deine Projekte bleiben erhalten." );
		card.add(Theme.scroll(notes), BorderLayout.CENTER);
		root.add(card, BorderLayout.CENTER);

		JPanel action = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0));
		action.setOpaque(false);
		JButton close = Theme.button("Schließen");
		close.addActionListener(event -> dialog.dispose());
		check.addActionListener(event -> refresh());
		install.addActionListener(event -> install());
		install.setEnabled(false);
		action.add(close); action.add(check); action.add(install);
		root.add(action, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.setLocationRelativeTo(owner);
	}

	/**
	 * The dialog opens first so the user sees the checking state while the request runs.
	 */
	private void show() {
		dialog.setVisible(true);
		refresh();
	}

	/**
	 * checkQuietly has already fetched the release, so this path sends no second request.
	 */
	private void showAvailable(Release release) {
		dialog.setVisible(true);
		present(release);
	}

	/**
	 * Both buttons are disabled and available is cleared before the request is submitted, so a
	 * repeated click or an install of an old result cannot happen during the check; present or the
	 * failure handler re-enables check.
	 */
	private void refresh() {
		install.setEnabled(false);
		available = null;
		check.setEnabled(false);
		state.setText("Update wird geprüft …");
		detail.setText("Signatur und Version werden kontrolliert");
		workers.submit(() -> {
			try {
				Release release = check();
				SwingUtilities.invokeLater(() -> {
					// The dialog may have been closed during the request, and in that case no
					// update is made.
					if (dialog.isDisplayable()) present(release);
				});
			} catch (Exception ex) {
				SwingUtilities.invokeLater(() -> {
					if (!dialog.isDisplayable()) return;
					check.setEnabled(true);
					state.setText("Prüfung nicht möglich");
					detail.setText("Deine vorhandene Version bleibt unverändert.");
					// Shows the message from check or parseAndVerify, such as the HTTP status or
					// the signature error.
					notes.setText(ex.getMessage());
				});
			}
		});
	}

	private void present(Release release) {
		check.setEnabled(true);
		// Strictly greater: 5.1.15 itself, or 5.1.15-beta (a suffix ranks lower), counts as up to
		// date.
		if (compareVersions(release.version(), "5.1.15") > 0) {
			available = release;
			state.setText("Version " + release.version() + " ist verfügbar");
			detail.setText("Signatur gültig · Update kann installiert werden");
			// Notes are separated by a blank line, and an empty list gets a default text.
			notes.setText(release.notes().isEmpty() ? "Das Update steht zum Herunterladen bereit." : String.join("\n\n", release.notes()));
			install.setEnabled(true);
		} else {
			available = null;
			state.setText("Du bist auf dem neuesten Stand");
			detail.setText("Aktuelle Version: 5.1.15 · Signatur geprüft");
			notes.setText("Auf dem Updateserver ist derzeit keine neuere Version veröffentlicht.");
			install.setEnabled(false);
		}
	}

	private void install() {
		Release release = available;
		// Null whenever no newer release is presented.
		if (release == null) return;
		// The updater is looked up before the confirmation prompt, so a missing file is reported
		// without asking first.
		Path updater = findUpdater();
		if (updater == null) {
			Dialogs.alert(dialog, "Updater nicht gefunden", "Die Installation enthält keinen KnuddelsDevelopmentToolUpdater.exe. Starte das installierte Programm, nicht den Quellcode-Build.");
			return;
		}
		// Any result other than 0, the "Jetzt installieren" option, cancels.
		if (Dialogs.choose(dialog, "Update " + release.version() + " installieren?", "Bitte speichere vor der Installation offene Dateien. Das Programm wird anschließend aktualisiert und neu gestartet.", new String[] { "Jetzt installieren", "Abbrechen" }) != 0) return;
		if (!beforeInstall.getAsBoolean()) return;
		try {
			// The updater's own folder is both the install directory argument and the process
			// working directory.
			Path install = updater.getParent();
			// Passes the manifest address rather than the verified release, and does not wait for
			// the process to finish.
			new ProcessBuilder(updater.toString(), "--install-dir", install.toString(), "--manifest-url", manifest(), "--restart").directory(install.toFile()).start();
			dialog.dispose();
			// This runs only after a successful start; if start throws, both windows stay open and
			// the error is shown.
			if (owner instanceof JFrame frame) frame.dispose();
		} catch (IOException ex) {
			Dialogs.alert(dialog, "Update konnte nicht gestartet werden", ex.getMessage());
		}
	}

	/**
	 * Tries the folder named by kdt.install.dir first, then the parent of every class-path JAR
	 * whose folder is named server, ignoring case. Returns null if no candidate is a regular file.
	 */
	private static Path findUpdater() {
		String configured = System.getProperty("kdt.install.dir", "");
		if (!configured.isBlank()) {
			Path updater = Path.of(configured, "KnuddelsDevelopmentToolUpdater.exe");
			if (Files.isRegularFile(updater)) return updater;
		}
		// Updater liegt neben dem "server"-Ordner, der das Programm-JAR enthält
		for (String entry : System.getProperty("java.class.path", "").split(Pattern.quote(File.pathSeparator))) {
			if (!entry.endsWith(".jar")) continue;
			Path jar = Path.of(entry).toAbsolutePath().normalize();
			Path serverDir = jar.getParent();
			if (serverDir != null && serverDir.getFileName().toString().equalsIgnoreCase("server")) {
				Path updater = serverDir.getParent().resolve("KnuddelsDevelopmentToolUpdater.exe");
				if (Files.isRegularFile(updater)) return updater;
			}
		}
		return null;
	}

	/**
	 * Uses a 5 second connect timeout and a 12 second request timeout; redirects are not followed,
	 * so a 3xx answer fails the status check.
	 */
	static Release check() throws Exception {
		HttpResponse<byte[]> response;
		try { response = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(5))
				.followRedirects(HttpClient.Redirect.NEVER)
				.build()
				.send(HttpRequest.newBuilder(URI.create(manifest())).timeout(Duration.ofSeconds(12)).header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException ex) {throw new IOException("Der Updateserver ist nicht erreichbar.", ex);}
		if (response.statusCode() != 200) throw new IOException("Updateserver: HTTP " + response.statusCode());
		// The limit is 1 MiB (1,048,576 bytes), checked after the body has been fully received and
		// before it is decoded.
		if (response.body().length > 1_048_576) throw new SecurityException("Manifest ist zu groß.");
		return parseAndVerify(new String(response.body(), StandardCharsets.UTF_8));
	}

	/**
	 * Checks plain fields first: product if present, version format, algorithm and key id, a
	 * 64-hex-digit digest, and an HTTPS download address on the fixed host with no user info. It
	 * then verifies the signature over the rebuilt text, and checks minVersion only after that.
	 * Each failure throws with a message that the dialog shows.
	 */
	static Release parseAndVerify(String json) throws Exception {
		// Anything other than a JSON object at the top level is rejected.
		if (!(Json.parse(json) instanceof Map<?, ?> root)) throw new IOException("Manifest hat ein ungültiges Format.");
		String product = value(root, "product");
		String version = value(root, "version");
		String minimum = value(root, "minVersion");
		String url = value(root, "url");
		// download is the fallback when url is missing or blank.
		if (url.isBlank()) url = value(root, "download");
		String digest = value(root, "sha256");
		String signatureType = value(root, "signatureAlgorithm");
		String keyId = value(root, "keyId");
		String signature = value(root, "signature");
		// Only a JSON boolean true counts; the string "true" gives false, which changes the signed
		// text.
		boolean mandatory = Boolean.TRUE.equals(root.get("mandatory"));
		// An absent or blank product is accepted and is then signed as an empty value.
		if (!product.isBlank() && !product.equals("Knuddels Development Tool")) throw new SecurityException("Update ist für ein anderes Produkt.");
		// Accepts 5.2.0 or 5.2.0-rc.1, and rejects 5.2 or v5.2.0.
		if (version.isBlank() || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?")) throw new SecurityException("Ungültige Versionsnummer.");
		if (!"Ed25519".equalsIgnoreCase(signatureType) || !KEY_ID.equals(keyId)) throw new SecurityException("Dieses Update konnte nicht auf Echtheit geprüft werden.");
		if (!digest.matches("[A-Fa-f0-9]{64}")) throw new SecurityException("Die Updateinformationen sind beschädigt.");
		URI artifact = URI.create(url);
		// The host must match exactly apart from case, so a subdomain fails; an address with user
		// info such as user@host is refused.
		if (!"https".equalsIgnoreCase(artifact.getScheme()) || !"updates.example".equalsIgnoreCase(artifact.getHost()) || artifact.getUserInfo() != null) {
			throw new SecurityException("Nicht zugelassene Downloadadresse.");
		}
		// Signierter Inhalt in fester Reihenfolge
		String canonical = "product=" + product + "\n"
				+ "version=" + version.trim() + "\n"
				+ "minVersion=" + minimum.trim() + "\n"
				+ "url=" + url.trim() + "\n"
				+ "sha256=" + digest.trim().toLowerCase(Locale.ROOT) + "\n"
				+ "mandatory=" + mandatory + "\n";
		byte[] publicKey = Base64.getDecoder().decode(PUBLIC_KEY);
		PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey));
		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(key);
		// The signed text is six key=value lines in fixed order, each ending in a newline, with
		// the digest in lower case; notes, keyId and the algorithm name are not part of it.
		verifier.update(canonical.getBytes(StandardCharsets.UTF_8));
		// A malformed Base64 signature throws IllegalArgumentException, which the callers catch as
		// Exception.
		if (!verifier.verify(Base64.getDecoder().decode(signature))) throw new SecurityException("Update-Signatur ungültig. Es wird nichts installiert.");
		// Example: minVersion 5.2.0 against the installed 5.1.15 gives 1 < 2 at the second part,
		// so the release is refused.
		if (!minimum.isBlank() && compareVersions("5.1.15", minimum) < 0) throw new SecurityException("Updater benötigt mindestens " + minimum + ".");
		List<String> notes = new ArrayList<>();
		// A notes value that is not a list is ignored, and each entry is turned into text with
		// String.valueOf.
		if (root.get("notes") instanceof List<?> values) for (Object note : values) notes.add(String.valueOf(note));
		// The digest is returned as received, not in the lower case used for signing.
		return new Release(version, url, digest, minimum, mandatory, List.copyOf(notes));
	}

	/**
	 * A missing key or JSON null gives an empty string; any other value is turned into text and
	 * trimmed.
	 */
	private static String value(Map<?, ?> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : String.valueOf(value).trim();
	}

	/**
	 * Compares the dot-separated numbers first and pads the shorter list with zeros, so 5.1 equals
	 * 5.1.0 and 5.1.15 beats 5.1.9 (15 > 9). Text after the first hyphen is compared only when all
	 * numbers are equal.
	 */
	static int compareVersions(String left, String right) {
		String[] leftParts = left.split("-", 2);
		String[] rightParts = right.split("-", 2);
		String[] leftNumbers = leftParts[0].split("\\.");
		String[] rightNumbers = rightParts[0].split("\\.");
		for (int i = 0; i < Math.max(leftNumbers.length, rightNumbers.length); i++) {
			// A part that is not numeric throws NumberFormatException.
			int leftValue = i < leftNumbers.length ? Integer.parseInt(leftNumbers[i]) : 0;
			int rightValue = i < rightNumbers.length ? Integer.parseInt(rightNumbers[i]) : 0;
			if (leftValue != rightValue) return Integer.compare(leftValue, rightValue);
		}
		// Eine Version ohne Suffix gilt als neuer als eine mit Suffix
		if (leftParts.length != rightParts.length) return leftParts.length > rightParts.length ? -1 : 1;
		// Two suffixes compare as text ignoring case, so rc.10 sorts before rc.9.
		return leftParts.length == 1 ? 0 : leftParts[1].compareToIgnoreCase(rightParts[1]);
	}

	/**
	 * Holds the verified manifest data from parseAndVerify; notes is an unmodifiable copy made
	 * with List.copyOf.
	 */
	record Release(String version, String url, String sha256, String minVersion, boolean mandatory, List<String> notes) {}

}
