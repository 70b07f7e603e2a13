/*
 * Shows a modal color picker and returns the chosen color, or null when the dialog is left without
 * confirming. One shared State holds hue, saturation, brightness and alpha. The gradient square,
 * the hue and alpha sliders, the hex field and the four numeric fields all write into that State.
 * One refresh routine then rewrites every text field from it and repaints the square and the
 * preview. select blocks until the dialog is disposed, because the shell dialog is
 * application-modal, and only then reads the result.
 */
package de.pelvera.knuddelslocal;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** Color editor with an HSV square, sliders and numeric fields. */
final class ColorEditor {
  private ColorEditor() {}

  /**
   * Requires a non-null initial color, since its components are read at once. Returns null on
   * Abbrechen, on Escape or on closing the window, because only the confirm button sets result[0];
   * the one-element array lets the listener lambdas write it.
   */
  static Color select(Window owner, Color initial) {
    JDialog dialog = Dialogs.shell(owner, "CSS-Farbe bearbeiten", new Dimension(440, 520));
    Color[] result = {null};
    JPanel root = new JPanel(new BorderLayout(0, 14));
    root.setBackground(Theme.PANEL);
    root.setBorder(new EmptyBorder(22, 24, 20, 24));
    JLabel title = new JLabel("Farbwert bearbeiten");
    title.setFont(Theme.font(20, Font.BOLD));
    title.setForeground(Theme.TEXT);
    JLabel description =
        new JLabel("Der gewählte Farbwert ersetzt nur dieses CSS-Vorkommen.");
    description.setFont(Theme.font(12, Font.PLAIN));
    description.setForeground(Theme.MUTED);
    JPanel header = new JPanel(new GridLayout(2, 1, 0, 5));
    header.setOpaque(false);
    header.add(title);
    header.add(description);
    root.add(header, BorderLayout.NORTH);
    // Splits the initial color into HSB fractions from 0 to 1 and keeps alpha apart as 0 to 255,
    // because the square edits saturation and brightness for a fixed hue.
    float[] hsb = Color.RGBtoHSB(initial.getRed(), initial.getGreen(), initial.getBlue(), null);
    State state = new State(hsb[0], hsb[1], hsb[2], initial.getAlpha());
    GradientSquare square = new GradientSquare(state);
    // The hue slider works in whole steps from 0 to 359 and maps to state.h by multiplying or
    // dividing by 359; a hue of 0.5 becomes Math.round(179.5) = 180, and 180 read back gives
    // 180/359 ≈ 0.5014.
    JSlider hue = new JSlider(0, 359, Math.round(hsb[0] * 359));
    JSlider alpha = new JSlider(0, 255, initial.getAlpha());
    styleSlider(hue);
    styleSlider(alpha);
    JPanel preview = new JPanel() {
      @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);
          // Draws a checkerboard of 12-pixel cells so that transparency shows. Because x and y are
          // multiples of 12, (x + y) / 12 is column plus row, and only cells with an even sum are
          // filled; for example, the cell at x = 12, y = 0 stays empty.
          g2.setColor(new Color(85, 89, 103));
          for (int x = 0; x < getWidth(); x += 12)
            for (int y = 0; y < getHeight(); y += 12)
              if (((x + y) / 12) % 2 == 0) g2.fillRect(x, y, 12, 12);
          g2.setColor(state.color());
          g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 11, 11);
          g2.setColor(Theme.BORDER);
          g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 11, 11);
        } finally { g2.dispose(); }
      }
    };
    preview.setPreferredSize(new Dimension(55, 40));
    preview.setOpaque(false);
    JTextField hex = new JTextField(10);
    JTextField red = new JTextField(3);
    JTextField green = new JTextField(3);
    JTextField blue = new JTextField(3);
    JTextField alphaField = new JTextField(3);
    for (JTextField field : new JTextField[] {hex, red, green, blue, alphaField}) {
      field.setFont(Theme.mono(12));
      field.setForeground(Theme.TEXT);
      field.setBackground(Theme.EDITOR);
      field.setCaretColor(Theme.ACCENT);
      field.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Theme.BORDER), new EmptyBorder(8, 9, 8, 9)));
    }
    // Rewrites the fields from the state, not from what was typed. The hex text carries alpha as
    // the last two digits, so opaque red reads #FF0000FF.
    Runnable refresh = () -> {
      Color color = state.color();
      hex.setText(String.format("#%02X%02X%02X%02X", color.getRed(), color.getGreen(),
          color.getBlue(), color.getAlpha()));
      red.setText("" + color.getRed());
      green.setText("" + color.getGreen());
      blue.setText("" + color.getBlue());
      alphaField.setText("" + color.getAlpha());
      square.repaint();
      preview.repaint();
    };
    // A click or drag in the square changes only saturation and brightness; setting the slider can
    // run its change listener, which stores the slider's rounded value back into state.h.
    square.changed = () -> { hue.setValue(Math.round(state.h * 359)); refresh.run(); };
    hue.addChangeListener(event -> { state.h = hue.getValue() / 359f; refresh.run(); });
    alpha.addChangeListener(event -> { state.alpha = alpha.getValue(); refresh.run(); });
    // Loads a whole color, typed as hex or as numbers, into the state and moves both sliders to
    // match before refreshing.
    java.util.function.Consumer<Color> apply = color -> {
      float[] next = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
      state.h = next[0]; state.s = next[1]; state.v = next[2];
      state.alpha = color.getAlpha(); hue.setValue(Math.round(state.h * 359));
      alpha.setValue(state.alpha); refresh.run();
    };
    // Enter parses the hex text; a null result leaves the state as it was and only beeps.
    hex.addActionListener(event -> {
      Color color = CssColorParser.parse(hex.getText());
      if (color != null) apply.accept(color);
      else Toolkit.getDefaultToolkit().beep();
    });
    // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, and the Color
    // constructor throws IllegalArgumentException outside 0 to 255, so one catch beeps for both;
    // an empty field or a red of 300 each ends here.
    Runnable applyFields = () -> {
      try {
        Color color = new Color(Integer.parseInt(red.getText()),
            Integer.parseInt(green.getText()), Integer.parseInt(blue.getText()),
            Integer.parseInt(alphaField.getText()));
        apply.accept(color);
      } catch (IllegalArgumentException ignored) { Toolkit.getDefaultToolkit().beep(); }
    };
    // Enter in any one field reads all four fields, so the other three must still hold valid
    // numbers.
    for (JTextField field : new JTextField[] {red, green, blue, alphaField})
      field.addActionListener(event -> applyFields.run());
    JPanel controls = new JPanel(new GridLayout(4, 1, 0, 3));
    controls.setOpaque(false);
    controls.add(label("Farbton")); controls.add(hue);
    controls.add(label("Deckkraft")); controls.add(alpha);
    JPanel preview0 = new JPanel(new BorderLayout(12, 0));
    preview0.setOpaque(false); preview0.add(preview, BorderLayout.WEST);
    preview0.add(hex, BorderLayout.CENTER);
    JPanel rgb = new JPanel(new GridLayout(1, 4, 8, 0));
    rgb.setOpaque(false);
    // Pairs caption i with field i from two parallel arrays, which must keep the same order.
    for (int i = 0; i < 4; i++) {
      JPanel cell = new JPanel(new BorderLayout(0, 4));
      cell.setOpaque(false);
      String caption = new String[] {"R", "G", "B", "Alpha"}[i];
      cell.add(label(caption), BorderLayout.NORTH);
      cell.add(new JTextField[] {red, green, blue, alphaField}[i], BorderLayout.CENTER);
      rgb.add(cell);
    }
    JPanel body = new JPanel(new BorderLayout(0, 14));
    body.setOpaque(false);
    body.add(square, BorderLayout.CENTER);
    JPanel footerTools = new JPanel(new BorderLayout(0, 12));
    footerTools.setOpaque(false);
    footerTools.add(controls, BorderLayout.NORTH);
    footerTools.add(preview0, BorderLayout.CENTER);
    footerTools.add(rgb, BorderLayout.SOUTH);
    body.add(footerTools, BorderLayout.SOUTH);
    root.add(body, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    buttons.setOpaque(false);
    JButton cancel = Theme.button("Abbrechen");
    JButton ok = Theme.primaryButton("Farbe übernehmen");
    buttons.add(cancel); buttons.add(ok);
    cancel.addActionListener(event -> dialog.dispose());
    ok.addActionListener(event -> {
      // Parses the hex text again so that a typed but unentered value still counts; if it doesn't
      // parse, the state color is used.
      Color color = CssColorParser.parse(hex.getText().trim());
      result[0] = color != null ? color : state.color();
      dialog.dispose();
    });
    root.add(buttons, BorderLayout.SOUTH);
    // Making ok the default button lets Enter confirm the dialog from components that don't
    // consume Enter themselves.
    dialog.setContentPane(root); dialog.getRootPane().setDefaultButton(ok);
    // Fills the fields once before showing, since no listener has fired yet.
    refresh.run();
    dialog.setSize(465, 600); dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
    return result[0];
  }

  private static JLabel label(String text) {
    JLabel label = new JLabel(text);
    label.setForeground(Theme.MUTED);
    label.setFont(Theme.font(12, Font.PLAIN));
    return label;
  }

  private static void styleSlider(JSlider slider) {
    slider.setOpaque(false); slider.setFocusable(false);
    slider.setPreferredSize(new Dimension(320, 30));
    slider.setForeground(Theme.ACCENT);
  }

  /**
   * Shared mutable model in which h, s and v are fractions from 0 to 1 and alpha runs from 0 to
   * 255. color() builds the opaque HSB color and copies its RGB together with the stored alpha.
   */
  private static final class State {
    float h, s, v; int alpha;
    State(float h, float s, float v, int alpha) {
      this.h = h; this.s = s; this.v = v; this.alpha = alpha;
    }
    Color color() {
      Color rgb = Color.getHSBColor(h, s, v);
      return new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), alpha);
    }
  }

  /** Saturation (x) / brightness (y) square for the current hue. */
  private static final class GradientSquare extends JComponent {
    /**
     * changed starts as a no-op, so mouse input before a callback is assigned does nothing
     * further.
     */
    private final State state; Runnable changed = () -> {};
    GradientSquare(State state) {
      this.state = state; setPreferredSize(new Dimension(360, 215));
      setMinimumSize(new Dimension(200, 130));
      MouseAdapter pointer = new MouseAdapter() {
        @Override public void mousePressed(MouseEvent event) { change(event); }
        @Override public void mouseDragged(MouseEvent event) { change(event); }
        // Maps the pointer to saturation from left to right and brightness from top to bottom,
        // clamped to 0..1 because a drag can leave the component. In a 360 by 215 square, x = 179
        // gives s ≈ 0.499 and y = 107 gives v = 1 - 107/214 = 0.5.
        private void change(MouseEvent event) {
          GradientSquare.this.state.s = Math.max(0, Math.min(1,
              (float) event.getX() / Math.max(1, getWidth() - 1)));
          GradientSquare.this.state.v = 1 - Math.max(0, Math.min(1,
              (float) event.getY() / Math.max(1, getHeight() - 1)));
          changed.run();
        }
      };
      addMouseListener(pointer); addMouseMotionListener(pointer);
    }
    @Override protected void paintComponent(Graphics graphics) {
      Graphics2D g2 = (Graphics2D) graphics.create();
      try {
        int w = getWidth(), h = getHeight();
        // Paints nothing while the component has no size, because BufferedImage rejects a width or
        // height of zero.
        if (w <= 0 || h <= 0) return;
        // Rebuilds the gradient pixel by pixel on each paint, using the same x/(w-1) and 1-y/(h-1)
        // mapping as the mouse handler so that the marker matches the picked color.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
          for (int x = 0; x < w; x++)
            image.setRGB(x, y, Color.HSBtoRGB(state.h,
                (float) x / Math.max(1, w - 1), 1 - (float) y / Math.max(1, h - 1)));
        g2.drawImage(image, 0, 0, null);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Places the marker by reversing that mapping; a black ring and a white ring keep it
        // visible on both light and dark areas.
        int px = Math.round(state.s * (w - 1));
        int py = Math.round((1 - state.v) * (h - 1));
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(Color.BLACK); g2.drawOval(px - 7, py - 7, 14, 14);
        g2.setColor(Color.WHITE); g2.drawOval(px - 6, py - 6, 12, 12);
      } finally { g2.dispose(); }
    }
  }
}
