package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's display-less runner and drives it as a player does. */
final class Game {

    /**
     * The canvas of the latest start, used by every helper.
     */
    static PacmanCanvas canvas;

    // where the record stores live: "memory", or "file" under user.home
    static String rms = "memory";

    // the screens the canvas went through since the start
    static final java.util.Vector<Integer> states = new java.util.Vector<>();

    private Game() {
    }

    // starts the game from a JAD holding the build's properties and the extra lines given
    static PacmanCanvas start(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        // Needs the built JAD under target, relative to the working directory.
        String base = new String(java.nio.file.Files.readAllBytes(new File("target/pacman-pinball.jad").toPath()), "UTF-8");
        for (String line : base.split("\n")) {
            // A base line is dropped when any given line has its key (text before the first
            // colon), so "MIDlet-Version: 2.7.1" replaces the build's version.
            if (!String.join("\n", jadLines).contains(line.split(":")[0] + ":")) {
                out.write(line + "\n");
            }
        }
        out.close();
        // Polls every 5 ms and records each change of state, so shorter stays are missed; stops
        // after 200 entries.
        Thread watcher = new Thread(() -> {
            while (states.size() < 200) {
                PacmanCanvas game = PacmanCanvas.instance;
                if (game != null && (states.isEmpty() || states.lastElement().intValue() != game.state)) {
                    states.addElement(Integer.valueOf(game.state));
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so it never keeps the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        // A 240x320 screen; rms picks memory or file record stores.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", rms,
                "--quiet", "--propertiesjad", jad.getPath(), "com.gamelion.framework.PacmanMIDlet"});
        // Up to 20 s for the MIDlet to reach state 0 with a scene.
        waitFor(() -> PacmanCanvas.instance != null && PacmanCanvas.instance.scene != null && PacmanCanvas.instance.state == 0, 20000);
        canvas = PacmanCanvas.instance;
        return canvas;
    }

    // starts the game and answers the first questions: English, sound on; ends on the main menu
    static PacmanCanvas startToMenu(String... jadLines) throws Exception {
        start(jadLines);
        tapAction(FIRE);
        // State 7 is the sound question that follows the language choice.
        waitFor(() -> canvas.scene.state == 7, 5000);
        soft(SOFT_LEFT);
        waitFor(() -> canvas.scene.state == 0 && canvas.scene.menuId == 0, 5000);
        return canvas;
    }

    // moves the menu cursor to the item showing the text
    static void point(int textId) throws InterruptedException {
        MenuScreen menu = canvas.scene;
        String text = canvas.getText(textId);
        int row = -1;
        // No break: the last matching item wins; startsWith lets items with a value after the text
        // match.
        for (int i = 0; i < menu.items.length; i++) {
            if (menu.items[i].startsWith(text)) {
                row = i;
            }
        }
        if (row < 0) {
            throw new AssertionError("no item " + text);
        }
        // Gives up after 21 DOWN taps, naming the menu's state in the message.
        for (int tries = 0; menu.selected != row; tries++) {
            if (tries > 20) {
                throw new AssertionError("cannot reach " + text + " in " + java.util.Arrays.asList(menu.items)
                        + " selected " + menu.selected + " state " + menu.state + " mode " + GameScene.mode);
            }
            tapAction(DOWN);
        }
    }

    // moves the menu cursor to the item showing the text and selects it
    static void choose(int textId) throws InterruptedException {
        MenuScreen menu = canvas.scene;
        point(textId);
        tapAction(FIRE);
        // Returns only when no key is held and no selection runs, so the next key reaches the new
        // screen.
        waitFor(() -> (int) field(menu, "keyDown") == -1 && !(boolean) field(menu, "selecting"), 5000);
        sleep(100);
    }

    // the value of a field that the game keeps to itself
    static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field, with a null receiver.
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            // Finds only fields declared on that class, not inherited ones.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // chooses Play and starts the table shown first, from the main menu
    static GameScene play(int table) throws Exception {
        choose(7);
        // Taps RIGHT with no limit until the table index matches.
        while (canvas.scene.modeIndex != table) {
            tapAction(RIGHT);
        }
        soft(SOFT_LEFT);
        waitFor(() -> canvas.state == 12 && GameScene.mode == 1, 15000);
        return canvas.stage;
    }

    static Kart ball() {
        return (Kart) ((java.util.Vector) field(canvas.stage, "balls")).elementAt(0);
    }

    // puts the ball somewhere on the table with a speed in pixels per frame * 1024
    static Kart place(int x, int y, int velX, int velY) throws Exception {
        Kart ball = ball();
        // Positions carry 10 fraction bits: 227 becomes 227 << 10 = 232448, and a speed of 3000 is
        // about 2.9 pixels per frame.
        ball.setPosition(x << 10, y << 10);
        ball.velX = velX;
        ball.velY = velY;
        return ball;
    }

    // leaves the ball resting in the plunger lane
    static void park() throws Exception {
        // The plunger lane; the sleep lets the ball come to rest.
        place(227, 390, 0, 0);
        sleep(200);
    }

    // what the top bar shows and has waiting
    static String topBar() {
        SubtitleBar bar = canvas.stage.stage;
        // Shown, pending and queued texts are joined with '|', so contains finds a message at any
        // stage.
        StringBuffer text = new StringBuffer(String.valueOf(field(bar, "currentText")));
        Object pending = field(bar, "pendingSubtitle");
        if (pending != null) {
            text.append('|').append(((Messages) pending).getText());
        }
        java.util.Vector queue = (java.util.Vector) field(bar, "queue");
        for (int i = 0; i < queue.size(); i++) {
            text.append('|').append(((Messages) queue.elementAt(i)).getText());
        }
        return text.toString();
    }

    static TrackPiece piece(int kind, int nth) {
        TrackPiece[] pieces = canvas.stage.stage.layers;
        for (int i = 0; i < pieces.length; i++) {
            // nth counts down only on pieces of the kind asked for; 0 is the first.
            if (pieces[i].kind == kind && nth-- == 0) {
                return pieces[i];
            }
        }
        throw new AssertionError("no piece of kind " + kind);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        // Wall-clock deadline, polled every 20 ms; a condition holding at the last poll still
        // passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    static int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    /**
     * Raw key codes for the left and right soft keys and clear.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    // presses and releases a phone key code, a frame of the game apart
    static void tap(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        sleep(80);
        canvas.keyReleased(keyCode);
        sleep(80);
    }

    static void tapAction(int gameAction) throws InterruptedException {
        tap(action(gameAction));
    }

    // a soft key command fires a moment after the press
    static void soft(int keyCode) throws InterruptedException {
        tap(keyCode);
        // 450 ms lets the soft key command run before the next step.
        sleep(450);
    }

    // the texts that one frame of the menus draws, in drawing order
    static java.util.Vector<String> texts() {
        java.util.Vector<String> texts = new java.util.Vector<>();
        // Records only drawString calls, in the order render makes them.
        canvas.scene.render(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.addElement(text);
            }
        });
        return texts;
    }
}
