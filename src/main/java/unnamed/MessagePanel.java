/*
 * Holds text lines for a box, either given as a Vector or built by wrap from a '$'-separated text
 * fitted to a pixel width with the canvas's font. draw shows the lines that fit from the scroll
 * position, inside a vertically centred dark box when framed. It draws up and down arrows from
 * MenuScreen.patternFrames when lines lie above or below the shown ones. handleKey moves scroll by
 * one line within range.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text lines in a box of width x height, scrolled with up and down, or (framed) the
 * question box of a yes/no question. A line starting with <Y> is drawn highlighted.
 */
public final class MessagePanel {

    public int width;

    private final int height;

    private final int margin;

    private final int arrowPad;

    private final boolean framed;

    private final PacmanCanvas canvas;

    private String[] lines;

    private int scroll;

    // a text whose lines are split at '$' and wrapped to the width less the side padding
    public MessagePanel(PacmanCanvas canvas, String text, int width, int height, int margin, int sidePad, int arrowPad, int framed) {
        // Both side paddings are taken off: width 200 with sidePad 10 wraps to 180.
        this(canvas, wrap(canvas, text, width - (sidePad << 1)), width, height, margin, arrowPad, framed);
    }

    public MessagePanel(PacmanCanvas canvas, Vector lines, int width, int height, int margin, int arrowPad, int framed) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.arrowPad = arrowPad;
        this.framed = framed != 0;
        this.lines = new String[lines.size()];
        lines.copyInto(this.lines);
    }

    private static Vector wrap(PacmanCanvas canvas, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The loop runs to text.length() so the part after the last '$' is added too; an empty
        // text gives one empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '$') {
                String part = text.substring(start, i);
                start = i + 1;
                while (canvas.stringWidth(part) > width) {
                    int cut = part.length();
                    // Steps back to the rightmost space whose prefix fits; that space, at cut - 1,
                    // is dropped from both halves.
                    while (cut > 0 && (part.charAt(cut - 1) != ' ' || canvas.stringWidth(part.substring(0, cut - 1)) > width)) {
                        cut--;
                    }
                    // No fitting space, as with one overlong word: the rest stays as a single line
                    // wider than the box.
                    if (cut == 0) {
                        break;
                    }
                    lines.addElement(part.substring(0, cut - 1));
                    part = part.substring(cut);
                }
                lines.addElement(part);
            }
        }
        return lines;
    }

    private int lineHeight() {
        return canvas.fontHeight() + margin;
    }

    private int visibleLines() {
        // Space of arrowPad is kept at the top and bottom, and at least one line shows: height
        // 100, arrowPad 10 and line height 16 give 80 / 16 = 5.
        return Math.max(1, (height - (arrowPad << 1)) / lineHeight());
    }

    public final void draw(Graphics g, int x, int y) {
        int visible = Math.min(visibleLines(), lines.length);
        int top = y + arrowPad;
        if (framed) {
            // Centres the shown lines: height 100 and 3 lines of 16 give top = y + (100 - 48) / 2
            // = y + 26.
            top = y + (height - visible * lineHeight() >> 1);
            g.setColor(0x000033);
            g.fillRect(x + 4, top - 8, width - 8, visible * lineHeight() + 16);
            g.setColor(0xFFFFFF);
            g.drawRect(x + 4, top - 8, width - 9, visible * lineHeight() + 15);
        }
        for (int i = 0; i < visible; i++) {
            String line = lines[scroll + i];
            boolean highlight = line.startsWith("<Y>");
            // Highlighted lines use sprite set 2 with their three-character "<Y>" prefix cut off;
            // set 3 is loaded again after the loop.
            PacmanCanvas.loadSpriteSet(canvas, highlight ? 2 : 3);
            canvas.drawText(g, highlight ? line.substring(3) : line, x + (width >> 1), top + i * lineHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        PacmanCanvas.loadSpriteSet(canvas, 3);
        int arrowX = x + (width >> 1) - (MenuScreen.patternFrames[0].width >> 1);
        if (scroll > 0) {
            MenuScreen.patternFrames[0].drawAt(g, arrowX, y, 0);
        }
        if (scroll + visible < lines.length) {
            MenuScreen.patternFrames[1].drawAt(g, arrowX, y + height - MenuScreen.patternFrames[1].height, 0);
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case 1:
            case 18:
            case 30:
                if (scroll > 0) {
                    scroll--;
                }
                break;
            case 6:
            case 24:
            case 31:
                // Stops once the last line is shown, so draw never reads past the array.
                if (scroll + visibleLines() < lines.length) {
                    scroll++;
                }
                break;
        }
    }
}
