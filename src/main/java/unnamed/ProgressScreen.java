package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The "more games" screen. It is offered only where the MIDlet's properties name a link
 * (MoreGames-URL); the link opens in the phone's browser through MIDlet.platformRequest.
 */
public final class ProgressScreen {

    public boolean available;

    private final MIDlet midlet;

    private final String link;

    private String url;

    private boolean done;

    public ProgressScreen(MIDlet midlet, String language) {
        this.midlet = midlet;
        link = midlet.getAppProperty("MoreGames-URL");
        available = link != null && link.length() > 0;
        process(language);
    }

    // points the link at the chosen language's page
    public final void process(String language) {
        if (available) {
            url = link + (link.indexOf('?') < 0 ? "?" : "&") + "lang=" + language;
        }
    }

    public final void draw(Graphics g) {
        BaseCanvas canvas = PacmanCanvas.instance;
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
        canvas.drawText(g, canvas.getText(116), 120, 100, Graphics.TOP | Graphics.HCENTER);
        PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
        canvas.drawText(g, url, 120, 140, Graphics.TOP | Graphics.HCENTER);
        canvas.drawText(g, canvas.getText(48), 4, 316, Graphics.BOTTOM | Graphics.LEFT);
        canvas.drawText(g, canvas.getText(47), 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void handleKey(int key) {
        switch (key) {
            case 8:
            case 27:
                try {
                    midlet.platformRequest(url);
                } catch (Exception ignored) {
                }
                done = true;
                break;
            case 29:
                done = true;
                break;
        }
    }

    // true once the screen has done its work and the menu comes back
    public final boolean isDue(int millis) {
        if (done) {
            done = false;
            return true;
        }
        return false;
    }
}
