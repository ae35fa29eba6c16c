/*
 * Implements the switches and buttons a kart can touch on a track: onTouch reacts to a hit and
 * render draws the piece, with the behaviour picked by SubtitleBar.getMode() and by the group (0
 * for toggling switches, 1 for latching buttons). The constructor turns the piece's name into an
 * action code. Most of the state is static and shared by every instance: lit colors, multiplier
 * phase, hit counters, cooldown times and bit flags. initSprites must run before placeSprites,
 * which registers the sprite ids that paintSwitch later draws. Mode 2 routes touches to
 * handleMultiply and drawing to paintMultiply, and other modes use handleColorSwitch and
 * paintSwitch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ControlSprite extends TrackPiece {
    
    /**
     * 0 makes the piece a switch that toggles pressed, and 1 makes it a button that latches
     * released. In modes other than 2, any other group gets no action.
     */
    private int group;
    /**
     * Used only by group 0, and cleared by resetState or reset.
     */
    public boolean pressed;
    /**
     * Used by non-zero groups: once true, the button ignores further touches until resetState
     * clears it.
     */
    public boolean released;
    /**
     * Action code set from the name: 0-2 multiply buttons, 3 cherry, 4 pacdot, 5-8
     * red/pink/cyan/orange switches, 9/10 pac/man switches, 11 cherry extra. It stays -1 when no
     * name matches. In mode 2 the code can also be a digit parsed from the name.
     */
    private int action;
    /**
     * Per-instance debounce time: 100 ms in handleMultiply and 200 ms in handleColorSwitch.
     */
    private long lastTime; 
    /**
     * Sprite ids for the x2/x4/x8 indicators, allocated in placeSprites and drawn by paintSwitch
     * according to multiplyPhase.
     */
    private static int times2Anim; 
    private static int times4Anim;
    private static int times8Anim;
    
    private PacmanCanvas screen;
    private int buttonIndex;
    private SubtitleBar game;
    /**
     * Sheet frame indices of the x8/x4/x2 indicator animations, passed to setupSprite in
     * placeSprites.
     */
    private static int times8Index;
    private static int times4Index;
    private static int times2Index;
    private static int sheetId;
    /**
     * One id per spriteLayout entry; paintSwitch indexes it with buttonIndex.
     */
    private static int[] spriteIds;
    private static int[] spriteLayout;
    private static int cherrySprite;
    private static int cherryExtraSprite;
    private static int pacdotSprite; 
    private static int manSprite; 
    private static int pacSprite; 
    private static int pinkSprite; 
    private static int orangeSprite; 
    private static int cyanSprite; 
    public static int redSprite; 
    /**
     * -1 means no multiplier, and 0, 1, 2 select the x2, x4, x8 indicator. It is static, so every
     * piece shows the same phase. placeSprites and reset() return it to -1.
     */
    public static int multiplyPhase;
    /**
     * Indexed by action - 5: 0 red, 1 pink, 2 cyan, 3 orange.
     */
    public static boolean[] colorLit;
    /**
     * Ids of the color switches in construction order, with colorCount as the next free slot. Only
     * four slots exist, so at most four color switches may be built between calls to initSprites,
     * which zeroes colorCount.
     */
    public static int[] colorSwitches;
    public static int[] pacManSwitches;
    public static int colorCount;
    /**
     * Static per-color cooldown times: with minInterval at 1000 ms, a touch on any switch of that
     * color within a second of the last accepted one is ignored.
     */
    public static long lastRedTime;
    public static long lastCyanTime;
    public static long lastOrangeTime;
    public static long lastPinkTime;
    public static long minInterval;
    public boolean buttonsRecord;
    /**
     * Record buttons react and draw only while this is true.
     */
    public static boolean recordsOpen; 
    /**
     * Counts first touches of mode-2 multiply buttons, and the second one starts the multiplier.
     * recordHits counts record buttons hit, and the eighth resets the stage.
     */
    public static int multiplyHits;
    public static int recordHits;
    /**
     * Id of the first instance built since resetCounters, and instanceCount counts those built
     * since then.
     */
    public static int firstIndex;
    public static int instanceCount;
    /**
     * Recomputed from colorLit by checkAnyLit and checkAllLit.
     */
    public static boolean anyColorLit;
    public static boolean allColorsLit; 
    /**
     * Read by paintSwitch: an unpressed switch is drawn lit only while its lit flag and blinkOn
     * are both true, which makes it blink.
     */
    public static boolean blinkOn; 
    public static boolean pacManLit; 
    public static boolean pacManComplete; 

    /**
     * Per-instance sprite ids used only by paintMultiply: spriteId for multiply buttons and
     * multiplySpriteId for record buttons.
     */
    private int spriteId;
    private int multiplySpriteId; 
    // bit 1: "pac" switch down, bit 2: "man" switch down
    public static int pressedFlags; 
    /**
     * Bit 1 is set when a mode-2 multiply button with action 1 is hit, and bit 2 for any other
     * action.
     */
    public static int resultFlags; 

    static {
        times8Index = 7; 
        times4Index = 6; 
        times2Index = 5; 
        spriteIds = null;
        spriteLayout = null;
        multiplyPhase = -1; 
        colorLit = new boolean[4];
        colorSwitches = new int[]{-1, -1, -1, -1};
        pacManSwitches = new int[]{-1, -1};
        colorCount = 0;
        minInterval = 1000; 
        recordsOpen = false;
        multiplyHits = 0;
        recordHits = 0;
        firstIndex = -1;
        instanceCount = 0;
        anyColorLit = false;
        allColorsLit = false;
        blinkOn = false;
        pacManLit = false;
        pacManComplete = false;
    }

    /**
     * Defaults to group 0 with no buttonIndex, so the piece is built as a switch.
     */
    public ControlSprite(SubtitleBar game, int id, int cx, int cy, int[] bbox, String name, PacmanCanvas screen) {
        this(game, id, cx, cy, bbox, name, screen, 0, -1); 
    }

    public ControlSprite(SubtitleBar game, int id, int cx, int cy, int[] bbox, String name, PacmanCanvas screen, int group, int buttonIndex) {
        // Kind 7 marks this piece type for TrackPiece.
        super(id, 7, cx, cy, bbox);
        this.pressed = false;
        this.released = false;
        this.action = -1;
        this.lastTime = 0; 
        this.spriteId = GameUtils.nextId();
        this.multiplySpriteId = GameUtils.nextId();
        this.screen = null;
        this.buttonsRecord = false;
        this.buttonIndex = -1;
        this.screen = screen;
        this.kind = 7;
        this.game = game;
        // Each construction wipes the shared colorLit, so building a track starts with no colors
        // lit.
        clearColorLit();
        if (firstIndex == -1) {
            firstIndex = id;
        }
        instanceCount++;
        this.group = group;
        // Mode 2 recognises only the pac/man switches and the record and multiply buttons.
        if (SubtitleBar.getMode() == 2) { 
            if (group == 0) { 
                if (name.equals("switch_pac")) {
                    this.action = 9;
                    pacManSwitches[0] = id;
                    return;
                } else if (name.equals("switch_man")) {
                    this.action = 10;
                    pacManSwitches[1] = id;
                    return;
                } else {
                    return;
                }
            } else { 
                String prefix;
                // Names in non-zero groups must have at least 10 characters. A "buttons_re" name
                // needs a digit at index 15, or Integer.valueOf throws.
                if ((prefix = name.substring(0, 10)).equals("buttons_re")) {
                    this.buttonsRecord = true;
                    this.action = Integer.valueOf(name.substring(15, 16)).intValue();
                    return;
                } else if (prefix.equals("button_mul")) {
                    // Reads the digit at index 17: "button_multiply_02" gives action 2, which
                    // paintMultiply later shows as sheet frame 1.
                    this.action = Integer.valueOf(name.substring(17, 18)).intValue();
                    return;
                } else {
                    return;
                }
            }
        }
        if (group == 0) { 
            if (name.equals("switch_red")) {
                this.action = 5;
                // A fifth color switch before colorCount is zeroed would index past the four slots
                // and throw.
                colorSwitches[colorCount] = id;
                colorCount++;
                return;
            } else if (name.equals("switch_pink")) {
                this.action = 6;
                colorSwitches[colorCount] = id;
                colorCount++;
                return;
            } else if (name.equals("switch_cyan")) {
                this.action = 7;
                colorSwitches[colorCount] = id;
                colorCount++;
                return;
            } else if (name.equals("switch_orange")) {
                this.action = 8;
                colorSwitches[colorCount] = id;
                colorCount++;
                return;
            } else if (name.equals("switch_pac")) {
                this.action = 9;
                pacManSwitches[0] = id;
                return;
            } else if (name.equals("switch_man")) {
                this.action = 10;
                pacManSwitches[1] = id;
                return;
            } else {
                return;
            }
        } else if (group == 1) { 
            if (name.equals("button_cherry")) {
                this.action = 3;
            } else if (name.equals("button_pacdot")) {
                this.action = 4;
            } else if (name.equals("button_multiply_01")) {
                // Registers this piece's id in stage slot 0, 1 or 2, matching its multiply action.
                this.screen.stage.setSlot(0, id);
                this.action = 0;
            } else if (name.equals("button_multiply_02")) {
                this.screen.stage.setSlot(1, id);
                this.action = 1;
            } else if (name.equals("button_multiply_03")) {
                this.screen.stage.setSlot(2, id);
                this.action = 2;
            } else if (name.equals("button_cherry_extra")) {
                this.action = 11;
            }
            // buttonIndex is stored only for group 1, and it must be a valid index into spriteIds
            // for paintSwitch.
            this.buttonIndex = buttonIndex;
            return;
        } else {
            return;
        }
    }

    /**
     * Zeroes the per-track counters and closes record buttons. The lit colors, multiplier phase
     * and flags are left as they are.
     */
    public static void resetCounters() {
        firstIndex = -1;
        instanceCount = 0;
        recordsOpen = false;
        multiplyHits = 0;
        recordHits = 0;
    }

    /**
     * Re-arms the piece: a switch is shown unpressed, and a button can be hit again.
     */
    public final void resetState() {
        if (group == 0) { 
            pressed = false;
            return;
        } else {
            released = false;
            return;
        }
    }

    /**
     * Stops at the first unlit color; allColorsLit stays true only if all four are lit.
     */
    public static void checkAllLit() {
        allColorsLit = true;
        for (int i = 0; i < 4; i++) {
            if (!colorLit[i]) {
                allColorsLit = false;
                return;
            }
        }
    }

    /**
     * Stops at the first lit color found.
     */
    public static void checkAnyLit() {
        anyColorLit = false;
        for (int i = 0; i < 4; i++) {
            if (colorLit[i]) {
                anyColorLit = true;
                return;
            }
        }
    }

    public static void initSprites() {
        // Zeroed so that color switches built afterwards fill colorSwitches from slot 0.
        colorCount = 0; 
        if (SubtitleBar.getMode() == 2) { 
            sheetId = 5121; 
            return;
        } else {
            if (SubtitleBar.getMode() == 0) {
                sheetId = 7169;
                // Sheet frame indices, one per button sprite. Modes 0 and 1 differ only in the
                // order of frames 3 and 4.
                spriteLayout = new int[]{1, 0, 4, 3, 2};
            }
            if (SubtitleBar.getMode() == 1) {
                sheetId = 6145;
                spriteLayout = new int[]{1, 0, 3, 4, 2};
                // Set only in mode 1; in other modes it keeps its earlier value, which is 0 at
                // first.
                cherryExtraSprite = 11; 
            }
            redSprite = 0; 
            cyanSprite = 1; 
            orangeSprite = 2; 
            pinkSprite = 3; 
            pacSprite = 5; 
            manSprite = 6; 
            pacdotSprite = 11; 
            cherrySprite = 4; 
            redSprite = 0; 
            cyanSprite = 1; 
            orangeSprite = 2; 
            pinkSprite = 3; 
            pacSprite = 5; 
            manSprite = 6; 
            cherrySprite = 4; 
            // Fresh ids are taken on every call, so earlier ids are no longer referenced here.
            spriteIds = new int[spriteLayout.length];
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = GameUtils.nextId();
            }
            return;
        }
    }

    /**
     * Needs an earlier initSprites call in a mode other than 2, since it reads spriteLayout,
     * spriteIds and sheetId. The mode comes in as an argument rather than from SubtitleBar.
     */
    public static void placeSprites(int mode) {
        multiplyPhase = -1; 
        if (mode == 2) { 
            return;
        } else {
            for (int i = 0; i < spriteLayout.length; i++) {
                ((BaseCanvas) PacmanCanvas.instance).setupSprite(spriteIds[i], sheetId, spriteLayout[i]);
            }
            // Each call allocates new indicator ids before binding them to frames 5, 6 and 7 of
            // the sheet.
            times2Anim = GameUtils.nextId(); 
            times4Anim = GameUtils.nextId(); 
            times8Anim = GameUtils.nextId(); 
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(times2Anim, sheetId, times2Index); 
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(times4Anim, sheetId, times4Index); 
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(times8Anim, sheetId, times8Index); 
            return;
        }
    }

    /**
     * Touch handling for mode 2, with three separate paths: record buttons, multiply buttons
     * (group 1) and pac/man switches (group 0).
     */
    private void handleMultiply() { 
        if (this.buttonsRecord) {
            if (recordsOpen && !this.released) {
                this.screen.playSound(9); 
                this.released = true;
                recordHits++;
                // Shows how many remain: after the third hit the message is "5 " plus text 89 and
                // a period. The eighth shows text 88 and calls stage.resetAll().
                if (recordHits == 8) {
                    this.game.enqueue(Messages.createTimed(((BaseCanvas) this.screen).getText(88), 1500));
                    this.screen.stage.resetAll();
                    return;
                } else {
                    this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(String.valueOf(8 - recordHits))).append(" ").append(((BaseCanvas) this.screen).getText(89)).append(".").toString(), 2000));
                    return;
                }
            } else {
                return;
            }
        } else if (!this.released && group == 1) {
            this.released = true;
            this.screen.playSound(9); 
            multiplyHits++;
            // Only the second hit exactly starts the multiplier; later hits only count up.
            if (multiplyHits == 2) {
                this.screen.stage.startMultiplier();
                multiplyPhase = 0;
                this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(85))).append("2").toString(), 1500));
            }
            if (this.action == 1) {
                resultFlags |= 1;
            } else {
                resultFlags |= 2;
            }
        } else if (group == 0 && GameUtils.getElapsedTime() - lastTime > 100) {
            lastTime = GameUtils.getElapsedTime();
            if (pressed) {
                pressed = false;
                // keep only the other switch's bit
                pressedFlags &= action == 10 ? 1 : 2;
            } else {
                pressed = true;
                // Action 9 sets bit 1, and any other action sets bit 2.
                pressedFlags |= action == 9 ? 1 : 2;
            }
        }
    }

    public final void onTouch(Kart kart) { 
        if (SubtitleBar.getMode() == 2) { 
            handleMultiply();
        } else {
            // All modes other than 2 come here.
            handleColorSwitch(kart);
        }
    }
    
    private void handleColorSwitch(Kart kart) { 
        long now = GameUtils.getElapsedTime();
        GameUtils.getElapsedTime();
        if (group == 0) { 
            // The cooldown check runs before the 200 ms debounce and stores the time on success,
            // even if the debounce then rejects the touch.
            if (action == 5) { 
                if (now - lastRedTime < minInterval) {
                    return;
                }
                lastRedTime = now;
            }
            if (action == 7) { 
                if (now - lastCyanTime < minInterval) {
                    return;
                }
                lastCyanTime = now;
            }
            if (action == 8) { 
                if (now - lastOrangeTime < minInterval) {
                    return;
                }
                lastOrangeTime = now;
            }
            if (action == 6) { 
                if (now - lastPinkTime < minInterval) {
                    return;
                }
                lastPinkTime = now;
            }
            // The per-instance 200 ms debounce keeps one contact from toggling the switch twice.
            if (now - lastTime > 200) {
                lastTime = GameUtils.getElapsedTime();
                pressed = !pressed;
                if (pressed) {
                    this.screen.playSound(9); 
                }
                switch (action) {
                    case 5: 
                    case 6: 
                    case 7: 
                    case 8: 
                        // Stored before counting, so litCount includes this switch.
                        colorLit[action - 5] = pressed;
                        int litCount = 0;
                        for (int j = 0; j < 4; j++) {
                            if (colorLit[j]) {
                                litCount++;
                            }
                        }
                        // Every toggle, on or off, pays this base bonus scaled by applyMultiplier.
                        int bonus2 = SubtitleBar.applyMultiplier(25250);
                        kart.addBonus(bonus2);
                        this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(72))).append(" +").append(GameUtils.formatWithCommas(bonus2)).toString(), 1000));
                        if (pressed) {
                            // Example: lighting a third color adds 25250 and then 200000, each
                            // scaled separately. A first or fourth lit color gets only the base
                            // bonus.
                            switch (litCount) {
                                case 2: 
                                    int scaled2 = SubtitleBar.applyMultiplier(120000);
                                    kart.addBonus(scaled2);
                                    this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(80))).append(" +").append(GameUtils.formatWithCommas(scaled2)).toString(), 2000));
                                    this.screen.playSound(3); 
                                    return;
                                case 3: 
                                    int scaled = SubtitleBar.applyMultiplier(200000);
                                    kart.addBonus(scaled);
                                    this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(79))).append(" +").append(GameUtils.formatWithCommas(scaled)).toString(), 2000));
                                    this.screen.playSound(3); 
                                    return;
                            }
                        }
                        return;
                    case 9: 
                        // Pac and man switches give no bonus, only a message when the stage
                        // reports completion.
                        if (this.screen.stage.pacManComplete()) {
                            this.game.enqueue(Messages.createTimed(((BaseCanvas) this.screen).getText(86), 2000));
                            return;
                        }
                        return;
                    case 10: 
                        if (this.screen.stage.pacManComplete()) {
                            this.game.enqueue(Messages.createTimed(((BaseCanvas) this.screen).getText(86), 2000));
                            return;
                        }
                        return;
                    // Reached by group-0 switches whose name matched no switch, since their action
                    // stays -1. The message is created with Messages.create, not createTimed.
                    default:
                        int scaled3 = SubtitleBar.applyMultiplier(85000);
                        kart.addBonus(scaled3);
                        this.game.enqueue(Messages.create(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(84))).append(" +").append(GameUtils.formatWithCommas(scaled3)).toString()));
                        this.screen.playSound(3); 
                        return;
                }
            } else {
                return;
            }
        } else if (!this.released) {
            this.screen.playSound(5); 
            switch (action) {
                case 0: 
                case 1: 
                case 2: 
                    // each multiply button advances the multiplier x2 -> x4 -> x8
                    if (multiplyPhase == -1) {
                        this.screen.stage.startMultiplier();
                        multiplyPhase = 0;
                        this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(85))).append(" 2").toString(), 2000));
                        this.screen.playSound(3); 
                        break;
                    } else if (multiplyPhase == 0) {
                        this.screen.stage.startMultiplier();
                        multiplyPhase = 1;
                        this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(85))).append(" 4").toString(), 2000));
                        this.screen.playSound(3); 
                        break;
                    } else if (multiplyPhase == 1) {
                        this.screen.stage.startMultiplier();
                        multiplyPhase = 2;
                        this.game.enqueue(Messages.createTimed(new StringBuffer(String.valueOf(((BaseCanvas) this.screen).getText(85))).append(" 8").toString(), 2000));
                        this.screen.playSound(3); 
                        break;
                    } else {
                        break;
                    }
                default: 
                    break;
            }
            // Latched for every action, including cherry and pacdot buttons that have no effect
            // here.
            this.released = true;
        } else {
            return;
        }
    }

    /**
     * multiplyPhase is static, so resetting any single piece clears the multiplier indicator on
     * all of them.
     */
    public final void reset() { super.reset();
        multiplyPhase = -1;
        pressed = false;
    }

    public final void render(Graphics g, int sx, int sy) {
        super.render(g, sx, sy);
        if (SubtitleBar.getMode() == 2) { 
            paintMultiply(g, sx, sy);
        } else {
            paintSwitch(g, sx, sy);
        }
    }
    
    /**
     * Only group 1 is drawn. setupSprite runs on every frame, binding the id to a sheet frame
     * chosen by action before setFrame picks the frame.
     */
    private void paintMultiply(Graphics g, int sx, int sy) { 
        if (group == 1) {
            if (this.buttonsRecord) {
                // Record buttons use sheet frame 4 with animation frame action - 1, and disappear
                // once hit or when records are closed.
                if (recordsOpen && !this.released && this.action != -1) {
                    ((BaseCanvas) this.screen).setupSprite(multiplySpriteId, sheetId, 4);
                    ((BaseCanvas) this.screen).setFrame(multiplySpriteId, this.action - 1);
                    ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, multiplySpriteId, -sx, -sy, 0);
                }
            } else if (this.action != -1) {
                ((BaseCanvas) this.screen).setupSprite(this.spriteId, sheetId, this.action - 1);
                ((BaseCanvas) this.screen).setFrame(this.spriteId, this.released ? 1 : 0);
                ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, this.spriteId, -sx, -sy, 0);
            }
        }
    }

    /**
     * Switches map their action to a frame of SubtitleBar.switchFrames. For an action outside
     * 5-10, spriteIndex stays 0, the red frame.
     */
    private void paintSwitch(Graphics g, int sx, int sy) {
        if (group == 0) {
            int spriteIndex = 0;
            switch (action) {
                case 5: 
                    spriteIndex = redSprite;
                    break;
                case 6: 
                    spriteIndex = pinkSprite;
                    break;
                case 7: 
                    spriteIndex = cyanSprite;
                    break;
                case 8: 
                    spriteIndex = orangeSprite;
                    break;
                case 9: 
                    spriteIndex = pacSprite;
                    break;
                case 10: 
                    spriteIndex = manSprite;
                    break;
            }
            // A pressed switch is always drawn. An unpressed one draws only during the blink-on
            // phase of its color or pac/man lit flag, and otherwise shows nothing.
            if (pressed) {
                SubtitleBar.switchFrames[spriteIndex].draw(g, -sx, -sy, 0);
            } else {
                if (action >= 5 && action < 9 && anyColorLit && blinkOn) {
                    SubtitleBar.switchFrames[spriteIndex].draw(g, -sx, -sy, 0);
                }
                if ((action == 9 || action == 10) && pacManLit && blinkOn) {
                    SubtitleBar.switchFrames[spriteIndex].draw(g, -sx, -sy, 0);
                }
            }
        } else {
            // Every non-switch piece draws the shared indicator at its own position; phase -1
            // draws none.
            switch (multiplyPhase) {
                case 0: 
                    ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, times2Anim, -sx, -sy, 0);
                    break;
                case 1: 
                    ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, times4Anim, -sx, -sy, 0);
                    break;
                case 2: 
                    ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, times8Anim, -sx, -sy, 0);
                    break;
            }
            // spriteIds[buttonIndex] must exist, which holds only for pieces built in group 1 with
            // a valid index.
            if (this.released) {
                ((BaseCanvas) this.screen).setAnimationTime(spriteIds[this.buttonIndex], ((BaseCanvas) this.screen).animationTime);
                ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, spriteIds[this.buttonIndex], -sx, -sy, 0);
                // After a hit, the icon for cherry, pacdot or cherry extra is drawn over the
                // button sprite; other actions get no icon.
                switch (this.action) {
                    case 3: 
                        SubtitleBar.switchFrames[cherrySprite].draw(g, -sx, -sy, 0);
                        return;
                    case 4: 
                        SubtitleBar.switchFrames[pacdotSprite].draw(g, -sx, -sy, 0);
                        return;
                    case 11: 
                        SubtitleBar.switchFrames[cherryExtraSprite].draw(g, -sx, -sy, 0);
                        return;
                    default:
                        return;
                }
            } else {
                ((BaseCanvas) this.screen).drawSprite(g, SubtitleBar.switchFrames, spriteIds[this.buttonIndex], -sx, -sy, 0);
            }
        }
    }

    /**
     * Called by every constructor, so it also runs once per piece built.
     */
    public static void clearColorLit() {
        for (int i = 0; i < 4; i++) {
            colorLit[i] = false;
        }
    }

    public static int getPressedFlags() {
        return pressedFlags;
    }

    public static int getResultFlags() {
        return resultFlags;
    }
}
