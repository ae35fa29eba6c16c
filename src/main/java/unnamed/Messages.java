package unnamed;

/**
 * A line for the top bar (SubtitleBar): its text, how long it is shown and whether it
 * interrupts the lines waiting before it.
 */
public final class Messages {

    private String text;

    public long duration;

    public boolean interrupts;

    private Messages(String text, long duration, boolean interrupts) {
        this.text = text;
        this.duration = duration;
        this.interrupts = interrupts;
    }

    public static Messages create(String text) {
        return new Messages(text, 2500L, false);
    }

    public static Messages createTimed(String text, long duration) {
        return new Messages(text, duration, false);
    }

    // shown at once in place of whatever the bar shows or waits to show
    public static Messages createFlash(String text, long duration) {
        return new Messages(text, duration, true);
    }

    public final void addLine(String line) {
        text = text + "   " + line;
    }

    public final String getText() {
        return text;
    }
}
