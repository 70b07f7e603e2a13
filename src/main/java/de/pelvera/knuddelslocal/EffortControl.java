/*
 * Adds a reasoning-depth ("Denktiefe") selector to the IDE's AI panel and carries the chosen level
 * into requests. install reads the app's provider and model combo boxes by reflection, and refresh
 * rebuilds the selector from levels whenever either changes, remembering one choice per
 * provider/model pair in CHOICES. attach copies the stored level into a request map. prepare
 * validates a request's level and parks it in a thread-local, which enrichApi (HTTP body fields)
 * or startProcess (CLI flags) then consumes on the same thread. Levels are handled internally as
 * "auto", "low", "medium", "high", "xhigh" and "max", with German labels only in the selector.
 */
package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Model-aware reasoning control for the local IDE. */
public final class EffortControl {
	private static final String AUTO = "Automatisch";
	/**
	 * Remembered effort per "provider/model" key, e.g. "claude-cli/opus" -> "high"; pairs never
	 * chosen fall back to "auto".
	 */
	private static final Map<String, String> CHOICES = Collections.synchronizedMap(new HashMap<>());

	private static JComboBox<String> selector;
	private static JLabel notice;
	private static JComboBox<?> providers;
	private static JComboBox<?> models;
	/**
	 * Set while refresh repopulates the selector, so the selector's own action events do not
	 * overwrite the stored choice.
	 */
	private static boolean updating;
	/**
	 * Holds the request validated by prepare until enrichApi or startProcess reads and clears it;
	 * only the first of those calls on the thread sees it.
	 */
	private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();

	private EffortControl() {
	}

	/**
	 * Reads a possibly private field by reflection; a missing field becomes an
	 * IllegalStateException naming it.
	 */
	private static Object field(Object owner, String name) {
		try {
			var field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("AI-Modellauswahl nicht verf\u00fcgbar: " + name, failure);
		}
	}

	private static String provider() {
		Object selected = providers == null ? null : providers.getSelectedItem();
		// The provider's identity is the selected item's "id" field, read reflectively; with
		// nothing selected it is the empty string.
		return selected == null ? "" : String.valueOf(field(selected, "id"));
	}

	private static String model() {
		Object selected = models == null ? null : models.getSelectedItem();
		// The model key is the selected item's text, trimmed and lower-cased, or "default" when
		// nothing is selected.
		return selected == null ? "default" : selected.toString().strip().toLowerCase(Locale.ROOT);
	}

	private static String key(String provider, String model) {
		return provider + "/" + model;
	}

	public static JPanel install(Object app, JPanel panel) {
		// Runs only once: later calls return the panel untouched.
		if (selector != null) return panel;
		providers = (JComboBox<?>) field(app, "providers");
		models = (JComboBox<?>) field(app, "models");
		selector = new JComboBox<>();
		selector.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		selector.setBackground(new Color(33, 34, 48));
		selector.setForeground(new Color(225, 220, 245));
		selector.setFocusable(false);
		selector.setPreferredSize(new Dimension(160, 30));
		var label = new JLabel("Denktiefe");
		label.setForeground(new Color(191, 185, 215));
		label.setFont(new Font("Segoe UI", Font.BOLD, 11));
		notice = new JLabel(" ");
		notice.setForeground(new Color(153, 149, 174));
		notice.setFont(new Font("Segoe UI", Font.PLAIN, 10));
		var row = new JPanel(new BorderLayout(8, 0));
		row.setOpaque(false);
		row.add(label, BorderLayout.WEST);
		row.add(selector, BorderLayout.CENTER);
		var card = new JPanel(new BorderLayout(0, 5));
		card.setOpaque(false);
		card.setBorder(BorderFactory.createEmptyBorder(8, 0, 9, 0));
		card.add(row, BorderLayout.NORTH);
		card.add(notice, BorderLayout.SOUTH);
		// With a BorderLayout panel, the existing SOUTH component is moved below the new card so
		// both share the south slot; otherwise the card is just appended.
		if (panel.getLayout() instanceof BorderLayout layout) {
			var rulerPanel = layout.getLayoutComponent(BorderLayout.SOUTH);
			if (rulerPanel != null) panel.remove(rulerPanel);
			var south = new JPanel(new BorderLayout(0, 2));
			south.setOpaque(false);
			south.add(card, BorderLayout.NORTH);
			if (rulerPanel != null) south.add(rulerPanel, BorderLayout.CENTER);
			panel.add(south, BorderLayout.SOUTH);
		} else panel.add(card);
		// Stores the chosen level for the current provider/model pair, except while refresh is
		// rebuilding the list.
		selector.addActionListener(event -> { if (!updating) CHOICES.put(key(provider(), model()), value()); });
		// Refresh is deferred with invokeLater until the current combo event has finished.
		providers.addActionListener(event -> SwingUtilities.invokeLater(EffortControl::refresh));
		models.addActionListener(event -> SwingUtilities.invokeLater(EffortControl::refresh));
		refresh();
		return panel;
	}

	private static String value() {
		// Maps the German label back to its level; an empty selection or an unknown label means
		// "auto".
		String label = selector == null || selector.getSelectedItem() == null ? AUTO : selector.getSelectedItem().toString();
		return switch (label) {
			case "Niedrig" -> "low";
			case "Mittel" -> "medium";
			case "Hoch" -> "high";
			case "Sehr hoch" -> "xhigh";
			case "Maximal" -> "max";
			default -> "auto";
		};
	}

	private static String label(String value) {
		return switch (value) {
			case "low" -> "Niedrig";
			case "medium" -> "Mittel";
			case "high" -> "Hoch";
			case "xhigh" -> "Sehr hoch";
			case "max" -> "Maximal";
			default -> AUTO;
		};
	}

	static List<String> levels(String provider, String model) {
		// A null model counts as "default"; the result always starts with "auto", so a list of
		// size one means the model offers no depth choice.
		String value = model == null ? "default" : model.toLowerCase(Locale.ROOT);
		var levels = new ArrayList<String>();
		levels.add("auto");
		// Bare aliases and newer Claude names count as modern; e.g. "claude-opus-4-6" matches
		// opus-4-6, while "claude-sonnet-4-5" does not and gets only "auto".
		boolean modernAnthropic = value.equals("default") || Set.of("opus", "sonnet", "haiku", "fable").contains(value)
				|| value.matches(".*(opus-(4[-.]?[5-9]|[5-9])|sonnet-(4[-.]?[6-9]|[5-9])|haiku-5|fable-5).*");
		if ((provider.equals("codex-cli") || provider.equals("openai")) && (value.startsWith("gpt-5") || value.startsWith("gpt-6")
				|| value.startsWith("codex") || value.startsWith("o1") || value.startsWith("o3") || value.startsWith("o4") || value.equals("default"))) {
			levels.addAll(List.of("low", "medium", "high"));
			// The dot in these patterns matches any character: "gpt-5.4" adds xhigh but not max,
			// "gpt-6" gets both, and any name containing "codex" gets xhigh.
			if (value.matches(".*(gpt-6|gpt-5.[2-9]|codex-max|codex).*")) levels.add("xhigh");
			if (value.matches(".*(gpt-6|gpt-5.[6-9]).*")) levels.add("max");
		} else if ((provider.equals("claude-cli") || provider.equals("anthropic")) && (modernAnthropic || value.equals("default"))) {
			levels.addAll(List.of("low", "medium", "high"));
			// Tracing "claude-opus-4-6": "4-6" matches for xhigh and "opus...4-6" for max, giving
			// all six levels; "default" and the bare aliases also get all six.
			if (value.equals("default") || value.equals("opus") || value.equals("sonnet") || value.equals("haiku")
					|| value.matches(".*([45].[5-9]|opus-5|sonnet-5|haiku-5|opus-4.[78]).*")) levels.add("xhigh");
			if (value.equals("default") || value.equals("opus") || value.equals("sonnet") || value.equals("haiku")
					|| value.matches(".*(opus|sonnet|haiku).*(4.[6-9]|-5).*")) levels.add("max");
		} else if (provider.equals("gemini") && value.startsWith("gemini-")) {
			levels.add("low");
			// Gemini 3 Pro and flash-lite-image models skip "medium"; e.g. "gemini-3-pro-preview"
			// yields auto, low, high.
			if (!value.startsWith("gemini-3-pro") && !value.contains("flash-lite-image")) levels.add("medium");
			levels.add("high");
		}
		return levels;
	}

	private static void refresh() {
		if (selector == null) return;
		String provider = provider(), model = model();
		var choices = levels(provider, model);
		String effort = CHOICES.getOrDefault(key(provider, model), "auto");
		// A stored level that the current model does not offer is shown as "auto" but stays
		// stored, so switching back restores it.
		if (!choices.contains(effort)) effort = "auto";
		updating = true;
		try {
			selector.removeAllItems();
			for (String choice : choices) selector.addItem(label(choice));
			selector.setSelectedItem(label(effort));
			// The selector is disabled when only "auto" is available; the notice then says why,
			// with a separate hint for the Gemini CLI.
			selector.setEnabled(choices.size() > 1);
			notice.setText(choices.size() == 1
					? provider.equals("gemini-cli") ? "Gemini CLI: Denktiefe \u00fcber CLI-Konfiguration" : "F\u00fcr dieses Modell nicht verf\u00fcgbar"
					: "Gilt f\u00fcr neue KI-Anfragen");
		} finally {
			updating = false;
		}
	}

	public static Map<String, Object> attach(Map<String, Object> request) {
		String provider = String.valueOf(request.getOrDefault("provider", ""));
		// The model is lower-cased the same way as in model(), so the CHOICES key matches what the
		// selector stored.
		String model = String.valueOf(request.getOrDefault("model", "default")).toLowerCase(Locale.ROOT);
		String effort = CHOICES.getOrDefault(key(provider, model), "auto");
		// A stored level that is invalid for this model is sent as "auto" instead of failing later
		// in prepare.
		if (!levels(provider, model).contains(effort)) effort = "auto";
		request.put("effort", effort);
		return request;
	}

	public static void prepare(Map<String, Object> rawRequest) {
		String provider = String.valueOf(rawRequest.getOrDefault("provider", ""));
		String model = String.valueOf(rawRequest.getOrDefault("model", "default"));
		String effort = String.valueOf(rawRequest.getOrDefault("effort", "auto")).toLowerCase(Locale.ROOT);
		// Unlike attach, an unsupported effort here is an error: e.g. "max" for "gpt-5" throws
		// IllegalArgumentException and stores nothing.
		if (!levels(provider, model).contains(effort)) throw new IllegalArgumentException("Denktiefe " + effort + " wird von " + model + " nicht unterst\u00fctzt.");
		REQUEST.set(new Request(provider, model, effort));
	}

	private record Request(String provider, String model, String effort) {
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> enrichApi(Map<String, Object> body, String provider, String model) {
		Request request = REQUEST.get();
		// Removed before use, so a second call on the same thread returns the body unchanged.
		REQUEST.remove();
		if (request == null || request.effort().equals("auto")) return body;
		String effort = request.effort();
		// The caller's map is copied, not changed; with "auto" the original body is returned.
		var copy = new LinkedHashMap<>(body);
		if (provider.equals("openai")) copy.put("reasoning", Map.of("effort", effort));
		else if (provider.equals("anthropic")) copy.put("output_config", Map.of("effort", effort));
		else if (provider.equals("gemini")) {
			// Merges into any existing generationConfig instead of replacing it; a non-map value
			// there fails the cast.
			Map<String, Object> generation = new LinkedHashMap<>((Map<String, Object>) copy.getOrDefault("generationConfig", Map.of()));
			if (model.toLowerCase(Locale.ROOT).startsWith("gemini-2.5")) {
				// Gemini 2.5 takes a token budget instead of a level name (low 1024, medium 8192,
				// anything else 24576); other models get the level upper-cased, e.g. "HIGH".
				int budget = switch (effort) {
					case "low" -> 1024;
					case "medium" -> 8192;
					default -> 24576;
				};
				generation.put("thinkingConfig", Map.of("thinkingBudget", budget));
			} else generation.put("thinkingConfig", Map.of("thinkingLevel", effort.toUpperCase(Locale.ROOT)));
			copy.put("generationConfig", generation);
		}
		return copy;
	}

	public static Process startProcess(ProcessBuilder builder) throws IOException {
		Request request = REQUEST.get();
		// Consumes the thread's pending request just as enrichApi does, so only one of the two
		// sees a given prepare.
		REQUEST.remove();
		if (request != null && !request.effort().equals("auto")) {
			List<String> command = builder.command();
			if (request.provider().equals("codex-cli")) {
				// Flags go into the builder's own command list right after the subcommand, e.g.
				// [codex, exec, prompt] becomes [codex, exec, -c, model_reasoning_effort=high,
				// prompt].
				int index = command.indexOf("exec");
				if (index < 0) {
					throw new IOException("Codex-Kommando kann nicht konfiguriert werden.");
				}
				command.add(index + 1, "-c");
				command.add(index + 2, "model_reasoning_effort=" + request.effort());
			} else if (request.provider().equals("claude-cli")) {
				int index = command.indexOf("--print");
				// Without a "--print" argument the level has no place to go, and the launch fails
				// instead of running without it.
				if (index < 0) {
					throw new IOException("Claude-Kommando kann nicht konfiguriert werden.");
				}
				command.add(index + 1, "--effort");
				command.add(index + 2, request.effort());
			}
		}
		return builder.start();
	}

}
