/*
 * Runs the game's front end on one thread that startGame starts. Each frame it turns key events
 * into held and newly pressed bit masks, advances the screen selected by screenState, then
 * repaints and sleeps. While initStep is -1, a menu screen loads its text, sprites and images. On
 * leaving, it nulls them and sets initStep back to -1 so the next screen initializes itself. paint
 * draws by the same screenState, and screens 10 and 6 hand updating and drawing to MatchScreen and
 * ResultScreen until their update returns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TennisCanvas extends Canvas implements Runnable {

    /**
     * Thread that executes run(); startGame replaces it with a new thread on every call and
     * stopGame drops the reference.
     */
    private Thread gameThread;
    /**
     * Match shown while screenState is 10; built from the menu, the confirm screen or the
     * customize screen, and dropped once its update returns false.
     */
    private MatchScreen matchScreen;
    /**
     * Result screen shown while screenState is 6; the customize screen builds it only when
     * courtIndex is -1.
     */
    private ResultScreen resultScreen;
    public static BitmapFont font;
    /**
     * Set by the intro prompt and toggled in settings; when true, leaving settings restarts menu
     * track 0.
     */
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = true;
    /**
     * Arrow blink flags for the current screen. Index 0 is set to 0 by a left or up press and
     * index 1 by a right or down press, while -1 means idle. Each screen allocates it in its init
     * and nulls it on exit, so it is null between screens.
     */
    static byte[] softKeyState;
    /**
     * Chooses what both run and paint do. For example, 14 is the startup message, 13 the intro
     * prompt, 0 the splash, 1 the main menu, 5 exit, and 10 and 6 delegate to the match and result
     * screens.
     */
    private int screenState = -1;
    /**
     * -1 means the current screen still has to run its init step. The init code raises it to 0,
     * and paint skips most drawing while it is still -1.
     */
    public static int initStep = -1;
    /**
     * Court for the next match: -1 marks the Continue path, which ends in a ResultScreen instead
     * of a MatchScreen.
     */
    private byte courtIndex;
    private byte playerIndex;
    private byte surfaceIndex;
    private boolean paused;
    public static AudioPlayer audio;
    /**
     * Checked once per frame by the run loop, so a stop request takes effect only after the
     * current frame finishes.
     */
    private static boolean stopRequested = false;
    /**
     * Held mask as it stood at the start of the previous frame, kept for edge detection.
     */
    private static int prevKeys;
    /**
     * Written by the key callbacks on the event thread and read by the run loop.
     */
    private static int keysHeld;
    /**
     * Bits held now but not at the previous frame, recomputed at the top of each frame.
     */
    private static int keysPressed;
    /**
     * Counts logo animation frames after the intro prompt; at 32 the intro gives way to the
     * splash.
     */
    private byte introTicks;
    private static String introLine1;
    private static String introLine2;
    private static String introLine3;
    private boolean introActive;
    private Sprite introSprite;
    /**
     * Screens that draw only when something changed (modes, settings, stats) clear this in paint;
     * the run loop sets it again to ask for the next draw.
     */
    public static boolean repaintNeeded = true;
    /**
     * Drives the splash text blink; also counted up during the intro.
     */
    private int frameCounter = 0;
    /**
     * Set by paint after the splash has been drawn once; the run loop accepts the select key only
     * after that.
     */
    private boolean splashReady = false;
    private String splashText;
    private static String footerText;
    private static String[] menuItems;
    private static String[] visibleItems;
    private String menuTitle;
    private String playLabel;
    private String continueLabel;
    private String statsTitle;
    private String settingsLabel;
    private String modesLabel;
    private String creditsLabel;
    private String exitLabel;
    private String matchStartLabel;
    /**
     * Highlighted row inside the three-row visible window of the main menu, 0 to 2.
     */
    private int selectedIndex;
    private Image splashImage;
    private Image titleImage;
    static Image stripeImage;
    private Sprite menuSprite;
    private static Sprite softKeySprite;
    static int stripeHeight;
    static int maxVisibleItems;
    private boolean isResume;
    /**
     * Cursor shared by the main menu, settings, court list, character select, customize and
     * confirm screens; each screen resets it or clamps it to its own list.
     */
    private static byte menuCursor;
    /**
     * Filled with 0, 5 and 6 by the modes screen init.
     */
    private int[] menuIndexes;
    /**
     * x, y, width and height of menuSprite frame 0, read in the modes screen init.
     */
    private int[] menuBounds;
    private String[] modeNames;
    private String[] modeDescriptions;
    private String firstLabel;
    private String racketLabel;
    private String thirdLabel;
    private String fourthLabel;
    private int modeIndex;
    private int modeTextX;
    private int modeTextY;
    private int[] labelPositions;
    private BitmapFont smallFont;
    private String choiceOne;
    private String choiceTwo;
    private int statsPage;
    private SaveData saveStore;
    private Sprite playerSprite;
    private String[][] statRows;
    private String[] settingsRows;
    private String soundRow;
    private String vibrateRow;
    private String soundOnLabel;
    private String soundOffLabel;
    private String vibrateOnLabel;
    private String vibrateOffLabel;
    private String backLabel;
    private String helpText;
    private String versionText;
    private boolean canScrollUp;
    private boolean canScrollDown;
    private int textY = 128;
    private int scrollOffset = 0;
    private String confirmYes;
    private String confirmNo;
    private Sprite selectionSprite;
    private Sprite characterSprite;
    private Image transparentBgDark;
    private Image transparentBg;
    private int[] panelBounds;
    private int[] panelBoundsAlt;
    private String[] rowLabels;
    private String hairLabel;
    private String shirtLabel;
    private String shoesLabel;
    /**
     * Call counter for isKeyTick. Once it reaches 4, the run loop sets the blinking arrow flag
     * back to -1 and this counter to 0.
     */
    static int keyRepeatCount;
    /**
     * Customize row 0 choice; indexes matchOptions[0] when drawn and is stored as surfaceIndex
     * when the match starts.
     */
    private int selectedStyle;
    /**
     * Customize row 2 choice; indexes matchOptions[2], whose value is passed to the match.
     */
    private int selectedSpeed;
    /**
     * Customize row 1 choice; indexes matchOptions[1], whose value is passed to the match.
     */
    private int selectedPower;
    private String playerHeading;
    private String rowLabelOne;
    private String rowLabelTwo;
    private String rowLabelThree;
    private String rowValueOne;
    private String rowValueTwo;
    private String rowValueThree;
    private String loadingText;
    /**
     * Time taken right after the previous frame's sleep; the next frame's sleep is measured from
     * it.
     */
    private static long lastFrameTime;

    static {
        // Seeds the frame timer at class load so the first frame's sleep is measured from a real
        // time; the getDefaultFont result is not kept.
        lastFrameTime = System.currentTimeMillis();
        Font.getDefaultFont();
    }

    public TennisCanvas() {
        // Loads the shared bitmap font, replaces one colour value with another, and logs what
        // remapColors returns.
        font = new BitmapFont("/whitefont.png", "/whitefont.bin", (byte) 3, (byte) 2);
        System.out.println("LoadFont:" + font.remapColors(new int[]{-2}, new int[]{-4924849}));
        // The soft key sprite is loaded here, once, because drawSoftKeys uses it from every
        // screen.
        softKeySprite = new Sprite("/softkey.png", "softkey.bin");
        softKeySprite.load();
        // paint lays everything out on a fixed 128 by 128 area, which full screen mode makes
        // available without a title or soft key bar.
        setFullScreenMode(true);
        audio = new AudioPlayer();
    }

    public final void startGame() {
        // The flag is cleared before the thread starts, so a restart after stopGame does not leave
        // the new loop at once.
        stopRequested = false;
        gameThread = new Thread(this);
        gameThread.start();
        audio.start();
    }

    public final void stopGame() {
        // Only raises the flag; the running loop exits at its next check, after finishing its
        // current frame and sleep.
        stopRequested = true;
        gameThread = null;
    }

    public final void showNotify() {
        // During a match (10) or result screen (6), audio is left to those screens, which
        // hideNotify paused. Anywhere else the player is unpaused and the stored track is replayed
        // with its stored loop value.
        if ((screenState != 10) && (screenState != 6)) {
            audio.setPaused(false);
            audio.play(audio.currentTrack, audio.currentLoop);
        }
        paused = false;
    }

    public final void hideNotify() {
        audio.stopSound();
        // Clearing both masks keeps a key that was down when the canvas was hidden from staying
        // marked as held.
        clearKeys();
        if (screenState == 10) {
            matchScreen.pause();
        } else if (screenState == 6) {
            resultScreen.pause();
        } else {
            // Outside the match and result screens the player is closed; showNotify replays the
            // current track when the canvas returns.
            audio.closePlayer();
        }
        // paint returns at once and the run loop skips state updates while this is set, but
        // repaint and sleep keep running.
        paused = true;
    }

    public final void run() {
        TennisCanvas self = this;
        // State 14 paints loadingText on black, so the message below is what shows while the
        // launch check runs and if it fails.
        screenState = 14;
        self.saveStore = new SaveData();
        String marker = GameText.readResource("/P.bin");

        // The bundled marker must match the JAD attribute; internal builds get a limited number of launches.
        String appProperty = Sync_Tennis.midlet.getAppProperty("Synqua");
        self.loadingText = "Hummmm Piracy";
        // When the bundled marker equals the attribute, the intro starts with initStep at -1 so it
        // initializes on the first frame.
        if (marker.equals(appProperty)) {
            initStep = -1;
            self.screenState = 13;
        } else if (appProperty.equals("Internal")) {
            self.saveStore.open();
            self.saveStore.load();
            byte saveValue;
            if ((saveValue = SaveData.getValue((byte) 2)) < 5) {
                SaveData.setValue((byte) 2, (byte) (saveValue + 1));
                self.saveStore.save();
                initStep = -1;
                self.screenState = 13;
            }
            // Set even when the launch was allowed, but by then screenState is already 13. The
            // message therefore only appears when the count is used up, since no case handles
            // state 14.
            self.loadingText = "Time Up";
            self.saveStore.close();
        }
        // Dropped after the check; initMenu and initStats create their own SaveData when
        // they need it.
        self.saveStore = null;
        while (!stopRequested) {
            int held = keysHeld;
            // Edge detection. With prevKeys 0 and held 4, keysPressed is 4. On the next frame with
            // the key still down, it is 0, so holding a key counts as one press.
            keysPressed = ~prevKeys & held;
            prevKeys = held;
            // While hidden, screen logic is frozen but the frame keeps its repaint and sleep, so
            // the loop keeps its pace.
            if (!this.paused) {
                switch (self.screenState) {
                    case 0:
                        if (initStep == -1) {
                            self.loadSplash();
                        }
                        // Mask 16 is the select key. Requiring splashReady means the splash has
                        // been painted at least once before it can be skipped.
                        if (TennisCanvas.isKeyPressed(16) && self.splashReady) {
                            // Frees the splash resources that only this screen uses. splashImage
                            // is kept as the menu background; initMenu reloads it only when it is
                            // null.
                            self.splashText = null;
                            self.titleImage = null;
                            initStep = -1;
                            self.transparentBgDark = null;
                            self.screenState = 1;
                        }
                        self.frameCounter++;
                        break;
                    case 1:
                        if (initStep == -1) {
                            self.initMenu();
                        }
                        // Mask 4 moves up and mask 8 moves down. Here the cursor clamps at the
                        // ends instead of wrapping; with seven items its range is 0 to 6. Writing
                        // 0 to a flag starts that arrow's blink.
                        if (TennisCanvas.isKeyPressed(4)) {
                            softKeyState[0] = 0;
                            if (--menuCursor < 0) {
                                menuCursor = 0;
                            }
                        } else if (TennisCanvas.isKeyPressed(8)) {
                            softKeyState[1] = 0;
                            if (++menuCursor > menuItems.length - 1) {
                                menuCursor = (byte) (menuItems.length - 1);
                            }
                        }
                        // Three-row window. Once the cursor passes row 2, the window ends at the
                        // cursor and highlights its last row. For example, cursor 5 shows items 3,
                        // 4 and 5 with row 2 highlighted. Otherwise the first three items show and
                        // the highlight equals the cursor.
                        if (menuCursor >= visibleItems.length) {

                            for (int i = 0; i < visibleItems.length; i++) {
                                int itemIndex = (menuCursor - (visibleItems.length - 1)) + i;
                                System.out.println("iIndex:" + itemIndex);
                                visibleItems[i] = menuItems[itemIndex];
                            }
                            self.selectedIndex = visibleItems.length - 1;
                        } else {
                            for (int i = 0; i < visibleItems.length; i++) {
                                visibleItems[i] = menuItems[i];
                            }
                            self.selectedIndex = menuCursor;
                        }
                        // Masks 32 and 16 both confirm. Items are compared by reference with the
                        // label fields, which works because visibleItems holds the same String
                        // objects initMenu put in menuItems.
                        if (TennisCanvas.isKeyPressed(32) || TennisCanvas.isKeyPressed(16)) {
                            if (visibleItems[self.selectedIndex] == self.playLabel) {
                                // A stored resume marker routes Play through the yes/no confirm
                                // screen 15; without it, Play goes to the court list, state 7.
                                if (self.isResume)
                                {
                                    self.screenState = 15;
                                } else {
                                    self.screenState = 7;
                                    repaintNeeded = true;
                                }
                            } else if (visibleItems[self.selectedIndex] == self.continueLabel) {
                                // Continue skips the court choice. courtIndex -1 is what later
                                // makes the customize screen build a ResultScreen instead of a
                                // match.
                                self.courtIndex = -1;
                                self.screenState = 8;
                                repaintNeeded = true;
                            } else if (visibleItems[self.selectedIndex] == self.modesLabel) {
                                self.screenState = 2;
                            } else if (visibleItems[self.selectedIndex] == self.settingsLabel) {
                                self.screenState = 3;
                            } else if (visibleItems[self.selectedIndex] == self.creditsLabel) {
                                self.screenState = 4;
                            } else if (visibleItems[self.selectedIndex] == self.exitLabel) {
                                self.screenState = 5;
                            } else if (visibleItems[self.selectedIndex] == self.statsTitle) {
                                self.screenState = 12;
                            } else if (visibleItems[self.selectedIndex] == self.matchStartLabel) {
                                // Menu images are released before the match allocates its own;
                                // initMenu reloads the splash when the menu comes back.
                                self.releaseMenuImages();
                                self.matchScreen = new MatchScreen(self.courtIndex, self.playerIndex, self.surfaceIndex, GameData.matchOptions[1][self.selectedPower], GameData.matchOptions[2][self.selectedSpeed], true);
                                self.screenState = 10;
                            }
                            // Any transition frees the menu labels and the shared list and resets
                            // initStep, so the next screen initializes itself. continueLabel is
                            // not cleared.
                            if (self.screenState != 1) {
                                self.playLabel = null;
                                self.settingsLabel = null;
                                self.modesLabel = null;
                                self.creditsLabel = null;
                                self.exitLabel = null;
                                self.statsTitle = null;
                                menuItems = null;
                                initStep = -1;
                                self.matchStartLabel = null;
                                self.menuTitle = null;
                                softKeyState = null;
                                keyRepeatCount = 0;
                            }
                        }
                        // The screenState test is needed because leaving the menu just nulled
                        // softKeyState. After isKeyTick has been called four times, the blinking
                        // arrow goes back to idle and the counter restarts for the next press.
                        if (keyRepeatCount >= 4 && self.screenState == 1) {

                            if (softKeyState[0] == 0) {
                                softKeyState[0] = -1;
                                keyRepeatCount = 0;
                            }
                            if (softKeyState[1] == 0) {
                                keyRepeatCount = 0;
                                softKeyState[1] = -1;
                            }
                        }
                        break;
                    case 2:
                        if (initStep == -1) {
                            // The descriptions are drawn with the same shared font; smallFont is
                            // only another reference to it.
                            self.smallFont = TennisCanvas.font;
                            self.modeIndex = 0;
                            self.menuIndexes = new int[3];
                            self.menuIndexes[0] = 0;
                            self.menuIndexes[1] = 5;
                            self.menuIndexes[2] = 6;
                            self.menuBounds = new int[4];
                            self.menuBounds[0] = self.menuSprite.getFrameX(0);
                            self.menuBounds[1] = self.menuSprite.getFrameY(0);
                            self.menuBounds[2] = self.menuSprite.getFrameWidth(0);
                            self.menuBounds[3] = self.menuSprite.getFrameHeight(0);
                            self.firstLabel = GameText.getText(47);
                            self.racketLabel = GameText.getText(48);
                            self.thirdLabel = GameText.getText(49);
                            self.fourthLabel = GameText.getText(50);
                            // The four label fields act as temporaries. They first collect the
                            // mode names from texts 47 to 50, are cleared, then reloaded with
                            // texts 29 to 32 to build the matching descriptions.
                            self.modeNames = new String[]{self.firstLabel, self.racketLabel, self.thirdLabel, self.fourthLabel};
                            self.fourthLabel = null;
                            self.thirdLabel = null;
                            self.racketLabel = null;
                            self.firstLabel = null;
                            self.firstLabel = GameText.getText(29);
                            self.racketLabel = GameText.getText(30);
                            self.thirdLabel = GameText.getText(31);
                            self.fourthLabel = GameText.getText(32);
                            self.modeDescriptions = new String[]{self.firstLabel, self.racketLabel, self.thirdLabel, self.fourthLabel};
                            self.modeTextX = 64;
                            self.modeTextY = 8;
                            self.labelPositions = new int[self.modeNames.length];
                            self.labelPositions[0] = 64;
                            self.labelPositions[1] = self.menuBounds[1] + self.menuBounds[3] + 10;
                            self.labelPositions[2] = self.menuBounds[2];
                            self.labelPositions[3] = 95;
                            // Both arrows start idle; the modes screen uses left and right presses
                            // (masks 1 and 2).
                            softKeyState = new byte[2];
                            softKeyState[0] = -1;
                            softKeyState[1] = -1;
                            if (initStep == -1) {
                                initStep++;
                            }
                        }
                        // Mask 64 goes back to the menu and drops this screen's temporaries; the
                        // menu reinitializes because initStep is -1.
                        if (TennisCanvas.isKeyPressed(64)) {
                            initStep = -1;
                            self.screenState = 1;
                            repaintNeeded = true;
                            self.smallFont = null;
                            self.fourthLabel = null;
                            self.thirdLabel = null;
                            self.racketLabel = null;
                            self.firstLabel = null;
                            self.labelPositions = null;
                            softKeyState = null;
                        } else if (TennisCanvas.isKeyPressed(1)) {
                            softKeyState[0] = 0;
                            if (self.modeIndex <= 0) {
                                self.modeIndex = self.modeNames.length - 1;
                            } else {
                                self.modeIndex--;
                            }
                        } else if (TennisCanvas.isKeyPressed(2)) {
                            softKeyState[1] = 0;
                            if (self.modeIndex >= self.modeNames.length - 1) {
                                self.modeIndex = 0;
                            } else {
                                self.modeIndex++;
                            }
                        }
                        // The null check matters because the back branch above may have nulled
                        // softKeyState in this same frame.
                        if (softKeyState != null) {

                            if (keyRepeatCount >= 4) {

                                if (softKeyState[0] == 0) {
                                    softKeyState[0] = -1;
                                    keyRepeatCount = 0;
                                }
                                if (softKeyState[1] == 0) {
                                    keyRepeatCount = 0;
                                    softKeyState[1] = -1;
                                }
                            }
                        }
                        // The modes and settings paint code draws only when this flag is set and
                        // clears it, so it is raised every frame to redraw every frame.
                        repaintNeeded = true;
                        break;
                    case 3:
                        if (initStep == -1) {
                            // Row labels are chosen from the current flags, so each row shows the
                            // state it would toggle from.
                            menuCursor = 0;
                            self.soundOnLabel = GameText.getText(33);
                            self.soundOffLabel = GameText.getText(34);
                            self.vibrateOnLabel = GameText.getText(35);
                            self.vibrateOffLabel = GameText.getText(36);
                            self.backLabel = GameText.getText(37);
                            self.settingsLabel = GameText.getText(16);
                            if (soundEnabled) {
                                self.soundRow = self.soundOnLabel;
                            } else {
                                self.soundRow = self.soundOffLabel;
                            }
                            if (vibrateEnabled) {
                                self.vibrateRow = self.vibrateOnLabel;
                            } else {
                                self.vibrateRow = self.vibrateOffLabel;
                            }
                            self.settingsRows = new String[]{self.soundRow, self.vibrateRow, self.backLabel};
                            softKeyState = new byte[2];
                            softKeyState[0] = -1;
                            softKeyState[1] = -1;
                            if (initStep == -1) {
                                initStep++;
                            }
                        }
                        // Back restarts menu track 0 if sound is on, because turning sound on here
                        // only plays track 1 once.
                        if (TennisCanvas.isKeyPressed(64)) {
                            initStep = -1;
                            self.screenState = 1;
                            repaintNeeded = true;
                            self.settingsRows = null;
                            self.soundRow = null;
                            self.vibrateRow = null;
                            self.soundOnLabel = null;
                            self.soundOffLabel = null;
                            self.vibrateOnLabel = null;
                            self.vibrateOffLabel = null;
                            self.backLabel = null;
                            self.settingsLabel = null;
                            softKeyState = null;
                            keyRepeatCount = 0;
                            if (soundEnabled) {
                                audio.play(0, -1);
                            }
                        } else if (TennisCanvas.isKeyPressed(4)) {
                            softKeyState[0] = 0;
                            if (--menuCursor < 0) {
                                menuCursor = (byte) (self.settingsRows.length - 1);
                            }
                        } else if (TennisCanvas.isKeyPressed(8)) {
                            softKeyState[1] = 0;
                            if (++menuCursor > self.settingsRows.length - 1) {
                                menuCursor = 0;
                            }
                        } else if (TennisCanvas.isKeyPressed(32) || TennisCanvas.isKeyPressed(16)) {
                            // Rows are matched by reference to soundRow and vibrateRow. After a
                            // toggle, the new label is written back into the row slot so the next
                            // comparison still matches. For example, with sound off, row 0 holds
                            // soundOffLabel; selecting it stores soundOnLabel in both places.
                            if (self.settingsRows[menuCursor] == self.soundRow) {
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    self.soundRow = self.soundOnLabel;
                                    // Plays track 1 once as an audible confirmation; turning
                                    // vibration on likewise gives a 100 ms vibration.
                                    audio.play(1, 1);
                                } else {
                                    soundEnabled = false;
                                    self.soundRow = self.soundOffLabel;
                                    audio.stopSound();
                                }
                                self.settingsRows[menuCursor] = self.soundRow;
                            } else if (self.settingsRows[menuCursor] == self.vibrateRow) {
                                if (!vibrateEnabled) {
                                    vibrateEnabled = true;
                                    self.vibrateRow = self.vibrateOnLabel;
                                    vibrate(100);
                                } else {
                                    vibrateEnabled = false;
                                    self.vibrateRow = self.vibrateOffLabel;
                                }
                                self.settingsRows[menuCursor] = self.vibrateRow;
                            }
                        }
                        if (softKeyState != null) {

                            if (keyRepeatCount >= 4) {

                                if (softKeyState[0] == 0) {
                                    softKeyState[0] = -1;
                                    keyRepeatCount = 0;
                                }
                                if (softKeyState[1] == 0) {
                                    keyRepeatCount = 0;
                                    softKeyState[1] = -1;
                                }
                            }
                        }
                        repaintNeeded = true;
                        break;
                    case 4:
                        if (initStep == -1) {
                            self.initHelp();
                        }
                        // Held keys scroll 5 pixels per frame for as long as they stay down. The
                        // limits come from canScrollUp and canScrollDown, which drawWrappedText
                        // set during the last paint.
                        if (TennisCanvas.isKeyHeld(4)) {

                            if (self.canScrollUp) {
                                self.scrollOffset -= 5;
                            }
                        } else if (TennisCanvas.isKeyHeld(8)) {
                            if (self.canScrollDown) {
                                self.scrollOffset += 5;
                            }
                        } else if (TennisCanvas.isKeyPressed(64)) {
                            initStep = -1;
                            self.helpText = null;
                            self.versionText = null;
                            self.screenState = 1;
                            repaintNeeded = true;
                            self.creditsLabel = null;
                        }
                        break;
                    case 5:
                        // Asks the MIDlet to destroy itself; the loop keeps running until the
                        // platform ends it.
                        Sync_Tennis.midlet.destroyApp(true);
                        break;
                    case 6:
                        // ResultScreen runs its own logic each frame; when update returns false it
                        // is dropped and the main menu takes over.
                        if (!self.resultScreen.update()) {
                            resultScreen = null;
                            self.screenState = 1;
                        }
                        break;
                    case 7:
                        if (initStep == -1) {
                            // On entry the court is fixed at 0 and the loop moves straight on to
                            // character selection; resetToMenu clears the list state and sets
                            // initStep back to -1 for it.
                            self.courtIndex = 0;
                            self.screenState = 8;
                            self.resetToMenu();
                        }
                        // Court list keys: up and down wrap over menuItems, back returns to the
                        // main menu, and confirm stores the cursor as the court index.
                        if (TennisCanvas.isKeyPressed(4)) {
                            if (--menuCursor < 0) {
                                menuCursor = (byte) (menuItems.length - 1);
                            }
                        } else if (TennisCanvas.isKeyPressed(8)) {
                            if (++menuCursor > menuItems.length - 1) {
                                menuCursor = 0;
                            }
                        } else if (TennisCanvas.isKeyPressed(64)) {
                            self.screenState = 1;
                            self.resetToMenu();
                        } else if (TennisCanvas.isKeyPressed(32) || TennisCanvas.isKeyPressed(16)) {
                            self.courtIndex = menuCursor;
                            self.screenState = 8;
                            self.resetToMenu();
                        }
                        repaintNeeded = true;
                        break;
                    case 8:
                        if (initStep == -1) {
                            self.initCharacterSelect();
                        }
                        // Up and down presses are ignored on this screen; only left and right
                        // (masks 1 and 2) change the player.
                        if (TennisCanvas.isKeyPressed(4) || TennisCanvas.isKeyPressed(8)) {
                        } else {
                            // Cycles through the four player names with wrap-around. The same
                            // cursor also selects the attribute bars drawCharacterSelect shows.
                            if (TennisCanvas.isKeyPressed(1)) {
                                softKeyState[0] = 0;
                                if (--menuCursor < 0) {
                                    menuCursor = (byte) (menuItems.length - 1);
                                }
                            } else if (TennisCanvas.isKeyPressed(2)) {
                                softKeyState[1] = 0;
                                if (++menuCursor > menuItems.length - 1) {
                                    menuCursor = 0;
                                }
                            } else if (TennisCanvas.isKeyPressed(64)) {
                                self.screenState = 1;
                                self.releaseCharacterSelect();
                            } else if (TennisCanvas.isKeyPressed(32) || TennisCanvas.isKeyPressed(16)) {
                                // Stores the chosen player. releaseCharacterSelect leaves
                                // selectionSprite and transparentBg alone because the customize
                                // screen draws with them.
                                self.playerIndex = menuCursor;
                                self.screenState = 9;
                                self.releaseCharacterSelect();
                            }
                        }
                        if (softKeyState != null) {

                            if (keyRepeatCount >= 4) {

                                if (softKeyState[0] == 0) {
                                    softKeyState[0] = -1;
                                    keyRepeatCount = 0;
                                }
                                if (softKeyState[1] == 0) {
                                    keyRepeatCount = 0;
                                    softKeyState[1] = -1;
                                }
                            }
                        }
                        repaintNeeded = true;
                        break;
                    case 9:
                        if (initStep == -1) {
                            if (initStep == -1) {
                                initStep++;
                            }
                            // Row labels come from texts 77 to 79. The style names from texts 80
                            // to 82 go into menuItems for row 0 to display.
                            self.rowLabelOne = GameText.getText(77);
                            self.rowLabelTwo = GameText.getText(78);
                            self.rowLabelThree = GameText.getText(79);
                            self.rowValueOne = GameText.getText(80);
                            self.rowValueTwo = GameText.getText(81);
                            self.rowValueThree = GameText.getText(82);
                            self.rowLabels = new String[3];
                            self.rowLabels[0] = self.rowLabelOne;
                            self.rowLabels[1] = self.rowLabelTwo;
                            self.rowLabels[2] = self.rowLabelThree;
                            menuItems = new String[3];
                            menuItems[0] = self.rowValueOne;
                            menuItems[1] = self.rowValueTwo;
                            menuItems[2] = self.rowValueThree;
                            self.panelBoundsAlt = new int[4];
                            // Panel is frame 7 inset by one pixel on each side: x and y plus 1,
                            // width and height minus 2.
                            self.panelBoundsAlt[0] = self.selectionSprite.getFrameX(7) + 1;
                            self.panelBoundsAlt[1] = self.selectionSprite.getFrameY(7) + 1;
                            self.panelBoundsAlt[2] = self.selectionSprite.getFrameWidth(7) - 2;
                            self.panelBoundsAlt[3] = self.selectionSprite.getFrameHeight(7) - 2;
                            self.playerHeading = GameText.getText(41);
                            menuCursor = 0;
                            self.selectedStyle = 0;
                            self.selectedSpeed = 0;
                            self.selectedPower = 0;
                            softKeyState = new byte[2];
                            softKeyState[0] = -1;
                            softKeyState[1] = -1;
                        }
                        // Up and down clamp the row cursor to 0 to 2 without wrapping.
                        if (TennisCanvas.isKeyPressed(4)) {
                            if (--menuCursor < 0) {
                                menuCursor = 0;
                            }
                        } else if (TennisCanvas.isKeyPressed(8)) {
                            if (++menuCursor > self.rowLabels.length - 1) {
                                menuCursor = (byte) (self.rowLabels.length - 1);
                            }
                        } else if (TennisCanvas.isKeyPressed(1)) {
                            softKeyState[0] = 0;
                            if (menuCursor == 0) {
                                self.selectedStyle--;
                                if (self.selectedStyle < 0) {
                                    self.selectedStyle = menuItems.length - 1;
                                }
                            } else if (menuCursor == 1) {
                                self.selectedPower--;
                                if (self.selectedPower < 0) {
                                    self.selectedPower = GameData.matchOptions[menuCursor].length - 1;
                                }
                            } else if (menuCursor == 2) {
                                self.selectedSpeed--;
                                if (self.selectedSpeed < 0) {
                                    self.selectedSpeed = GameData.matchOptions[menuCursor].length - 1;
                                }
                            }
                        } else if (TennisCanvas.isKeyPressed(2)) {
                            softKeyState[1] = 0;
                            if (menuCursor == 0) {
                                self.selectedStyle++;
                                if (self.selectedStyle > menuItems.length - 1) {
                                    self.selectedStyle = 0;
                                }
                            } else if (menuCursor == 1) {
                                self.selectedPower++;
                                if (self.selectedPower > GameData.matchOptions[menuCursor].length - 1) {
                                    self.selectedPower = 0;
                                }
                            } else if (menuCursor == 2) {
                                self.selectedSpeed++;
                                if (self.selectedSpeed > GameData.matchOptions[menuCursor].length - 1) {
                                    self.selectedSpeed = 0;
                                }
                            }
                        } else if (TennisCanvas.isKeyPressed(64)) {
                            // Back returns to character select, which reinitializes because
                            // releaseCustomize sets initStep to -1.
                            self.releaseCustomize();
                            self.screenState = 8;
                        } else if (TennisCanvas.isKeyPressed(32) || TennisCanvas.isKeyPressed(16)) {
                            // The surface passed on is the raw style index, not the
                            // matchOptions[0] entry used to pick its label.
                            self.surfaceIndex = (byte) self.selectedStyle;

                            // Sound is stopped and the player closed before the match or result
                            // screen is built.
                            audio.stopSound();

                            audio.closePlayer();
                            // A court of -1 (the Continue path) leads to a ResultScreen with flag
                            // false and a final -1; otherwise a MatchScreen is built with flag
                            // false.
                            if (self.courtIndex == -1) {
                                self.resultScreen = new ResultScreen(self.courtIndex, self.playerIndex, self.surfaceIndex, GameData.matchOptions[1][self.selectedPower], GameData.matchOptions[2][self.selectedSpeed], false, (byte) -1);
                                self.releaseMenuImages();
                                self.screenState = 6;
                            } else {
                                self.releaseMenuImages();
                                self.matchScreen = new MatchScreen(self.courtIndex, self.playerIndex, self.surfaceIndex, GameData.matchOptions[1][self.selectedPower], GameData.matchOptions[2][self.selectedSpeed], false);
                                self.screenState = 10;
                            }
                            // Runs after the new screen exists; it also unloads selectionSprite,
                            // which character select creates afresh if it is shown again.
                            self.releaseCustomize();
                        }
                        if (softKeyState != null) {

                            if (keyRepeatCount >= 4) {
                                if (softKeyState[0] == 0) {
                                    softKeyState[0] = -1;
                                    keyRepeatCount = 0;
                                }
                                if (softKeyState[1] == 0) {
                                    keyRepeatCount = 0;
                                    softKeyState[1] = -1;
                                }
                            }
                        }
                        repaintNeeded = true;
                        break;
                    case 10:
                        // The match drives itself each frame; when update returns false it is
                        // dropped and the main menu takes over.
                        if (!self.matchScreen.update()) {
                            matchScreen = null;
                            self.screenState = 1;
                        }
                        break;
                    case 12:
                        if (initStep == -1) {
                            self.initStats();
                        }
                        // Back frees the stats resources; saveStore stays assigned.
                        if (TennisCanvas.isKeyPressed(64)) {
                            initStep = -1;
                            self.screenState = 1;
                            repaintNeeded = true;
                            menuItems = null;
                            self.choiceOne = null;
                            self.choiceTwo = null;
                            self.panelBounds = null;
                            self.transparentBg = null;
                            self.statsTitle = null;
                            softKeyState = null;
                            keyRepeatCount = 0;
                        } else if (TennisCanvas.isKeyPressed(1)) {
                            softKeyState[0] = 0;
                            if (self.statsPage <= 0) {
                                self.statsPage = menuItems.length - 1;
                            } else {
                                self.statsPage--;
                            }
                            self.loadStats();
                        } else if (TennisCanvas.isKeyPressed(2)) {
                            softKeyState[1] = 0;
                            if (self.statsPage >= menuItems.length - 1) {
                                self.statsPage = 0;
                            } else {
                                self.statsPage++;
                            }
                            self.loadStats();
                        }
                        if (softKeyState != null) {

                            if (keyRepeatCount >= 4) {
                                if (softKeyState[0] == 0) {
                                    softKeyState[0] = -1;
                                    keyRepeatCount = 0;
                                }
                                if (softKeyState[1] == 0) {
                                    keyRepeatCount = 0;
                                    softKeyState[1] = -1;
                                }
                            }
                        }
                        repaintNeeded = true;
                        break;
                    case 13:
                        if (initStep == -1) {
                            self.initIntro();
                        }
                        // Mask 32 answers the prompt with sound on and mask 64 with sound off;
                        // neither acts once the prompt is gone.
                        if (TennisCanvas.isKeyPressed(32)) {
                            if (self.introActive) {
                                soundEnabled = true;
                                self.introActive = false;
                            }
                        } else if (TennisCanvas.isKeyPressed(64) && self.introActive) {
                            soundEnabled = false;
                            self.introActive = false;
                        }
                        // After the prompt, the logo animates for 32 frames (about 4 seconds at
                        // 125 ms per frame) before the splash.
                        if (!self.introActive) {
                            self.frameCounter++;
                            if (self.introTicks >= 32) {
                                // Frees the intro text, panel and logo. Setting initStep to -1
                                // lets the splash load on the next frame.
                                introLine1 = null;
                                introLine2 = null;
                                introLine3 = null;
                                self.panelBounds = null;
                                initStep = -1;
                                self.introSprite = null;
                                self.screenState = 0;
                            } else {
                                self.introTicks++;
                                self.introSprite.updateAnimation(0);
                            }
                        }
                        break;
                    case 15:
                        if (initStep == -1) {
                            // Texts 44 and 90 are the two choices; the run loop compares menuItems
                            // entries with these exact references.
                            self.confirmYes = GameText.getText(44);
                            self.confirmNo = GameText.getText(90);
                            menuItems = new String[]{self.confirmYes, self.confirmNo};
                            menuCursor = 0;
                            softKeyState = new byte[2];
                            softKeyState[0] = -1;
                            softKeyState[1] = -1;
                            initStep++;
                        }
                        // Back leaves for the main menu; clearConfirm nulls the shared list and
                        // flags and sets initStep to -1.
                        if (TennisCanvas.isKeyPressed(64)) {
                            self.clearConfirm();
                            self.screenState = 1;
                        }
                        // The cursor clamps to the two rows, 0 and 1.
                        if (TennisCanvas.isKeyPressed(4)) {
                            softKeyState[0] = 0;
                            if (--menuCursor <= 0) {
                                menuCursor = 0;
                            }
                        } else if (TennisCanvas.isKeyPressed(8)) {
                            softKeyState[1] = 0;
                            if (++menuCursor >= menuItems.length - 1) {
                                menuCursor = (byte) (menuItems.length - 1);
                            }
                        } else if (TennisCanvas.isKeyPressed(32) || TennisCanvas.isKeyPressed(16)) {
                            // Yes starts a match at once with flag true, as the menu's match start
                            // entry does, using the current court, player, surface, power and
                            // speed fields. No goes to the court list, state 7.
                            if (menuItems[menuCursor] == self.confirmYes) {
                                self.clearConfirm();
                                self.releaseMenuImages();
                                self.matchScreen = new MatchScreen(self.courtIndex, self.playerIndex, self.surfaceIndex, GameData.matchOptions[1][self.selectedPower], GameData.matchOptions[2][self.selectedSpeed], true);
                                self.screenState = 10;
                            } else if (menuItems[menuCursor] == self.confirmNo) {
                                self.clearConfirm();
                                self.screenState = 7;
                                repaintNeeded = true;
                            }
                        }
                        // The screenState test is needed because clearConfirm nulls softKeyState
                        // on either choice.
                        if (keyRepeatCount >= 4 && self.screenState == 15) {
                            if (softKeyState[0] == 0) {
                                softKeyState[0] = -1;
                                keyRepeatCount = 0;
                            }
                            if (softKeyState[1] == 0) {
                                keyRepeatCount = 0;
                                softKeyState[1] = -1;
                            }
                        }
                }

            }
            // serviceRepaints blocks until the pending paint has run, so drawing time falls inside
            // this frame's measured time.
            repaint();
            serviceRepaints();
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Sleep is 125 ms minus the time since the timestamp taken after the previous
                // sleep. 40 ms elapsed gives 85 ms of sleep; 200 ms elapsed gives -75, which the
                // floor raises to 10.
                long sleepMillis = 125 - (currentTimeMillis - lastFrameTime);
                if (sleepMillis < 10) {
                    sleepMillis = 10;
                }
                Thread.sleep(sleepMillis);
                // The timestamp is taken after the sleep, so the next frame's elapsed time covers
                // its update and paint.
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ex) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Called on the event thread; the mask is OR-ed into keysHeld, and the run loop reads it
        // at the start of each frame.
        keysHeld |= keyMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        // Repeats only set the bit again; since run counts a press only when a bit becomes set, an
        // auto-repeat does not create a new press while the key stays down.
        keysHeld |= keyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Clears only this key's bit, so other keys held at the same time stay set.
        keysHeld &= ~keyMask(keyCode);
    }

    private static int keyMask(int keyCode) {
        int mask;
        // Each negative code shares a bit with a number key: -1 and KEY_NUM2 give 4, -2 and
        // KEY_NUM8 give 8, -3 and KEY_NUM4 give 1, -4 and KEY_NUM6 give 2, and -5 and KEY_NUM5
        // give 16. -6 and -7 give 32 and 64, which the screens use as confirm and back. Unmapped
        // codes give 0 and leave keysHeld unchanged.
        switch (keyCode) {
            case -7:
                mask = 64;
                break;
            case -6:
                mask = 32;
                break;
            case -5:
            case KEY_NUM5:
                mask = 16;
                break;
            case -4:
            case KEY_NUM6:
                mask = 2;
                break;
            case -3:
            case KEY_NUM4:
                mask = 1;
                break;
            case -2:
            case KEY_NUM8:
                mask = 8;
                break;
            case -1:
            case KEY_NUM2:
                mask = 4;
                break;
            case KEY_POUND:
                mask = 8192;
                break;
            case KEY_STAR:
                mask = 4096;
                break;
            case KEY_NUM0:
                mask = 2048;
                break;
            case KEY_NUM1:
                mask = 128;
                break;
            case KEY_NUM3:
                mask = 256;
                break;
            case KEY_NUM7:
                mask = 512;
                break;
            case KEY_NUM9:
                mask = 1024;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;

    }

    public static boolean isKeyPressed(int mask) {
        // Every bit of the mask must be set, so a mask with two bits needs both keys; a mask of 0
        // always returns true.
        if ((keysPressed & mask) == mask) {
            return true;
        }
        return false;
    }

    public static boolean isKeyHeld(int mask) {
        // Same test as isKeyPressed but on the held state, so it stays true every frame while the
        // key is down.
        if ((keysHeld & mask) == mask) {
            return true;
        }
        return false;
    }

    public static void clearKeys() {
        // prevKeys is left as it was.
        keysPressed = 0;
        keysHeld = 0;
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn while the canvas is hidden.
        if (paused) {
            return;
        }
        // Shared background for every screen except the intro and the splash, once that screen has
        // initialized. It is the splash image overlaid with stripeImage tiled every stripeHeight
        // rows: 128 / 2 gives 64 strips covering the full height. stripeImage is created in
        // initMenu.
        if (screenState != 13 && screenState != 0 && initStep != -1) {
            graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 128 / TennisCanvas.stripeHeight; i++) {
                graphics.drawImage(stripeImage, 64, i * TennisCanvas.stripeHeight, Graphics.HCENTER | Graphics.TOP);
            }
            // Every screen but modes and help gets a top bar: a black band from y 2 to 17, edged
            // by 2-pixel lines at y 0 and y 18.
            if (screenState != 2 && screenState != 4) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 2, 128, 16);
                graphics.setColor(180, 218, 79);
                graphics.fillRect(0, 0, 128, 2);
                graphics.setColor(180, 218, 79);
                graphics.fillRect(0, 18, 128, 2);
                // The main menu uses menuSprite frame 15 for the bar; other screens use frame 1,
                // shifted 10 pixels left.
                if (this.screenState == 1) {
                    this.menuSprite.drawFrame(graphics, 15, 0, 0);
                } else {
                    this.menuSprite.drawFrame(graphics, 1, -10, 0);
                }
            }
        }
        switch (screenState) {
            case 0:
                if (initStep != -1) {
                    GameText.drawBackground(graphics);
                    graphics.drawImage(this.splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.titleImage, 64, 128 - (TennisCanvas.font.getHeight() >> 1), Graphics.HCENTER | Graphics.BOTTOM);
                    // Setting this here, after the splash is first drawn, is what lets the run
                    // loop accept the skip key.
                    this.splashReady = true;
                    // The prompt is visible when frameCounter % 12 is below 6: frames 0 to 5 show
                    // it and 6 to 11 hide it, about 0.75 seconds each at 125 ms per frame.
                    if (this.splashReady && this.frameCounter % 12 < 6) {
                        int textWidth = TennisCanvas.font.stringWidth(this.splashText);
                        int[] box = new int[4];
                        // The box is centred on the text at the bottom, then padded by 5 pixels on
                        // every side for the panel. For example, text width 60 gives x (128 - 60)
                        // >> 1 = 34, so the panel starts at x 29 with width 70. The later
                        // adjustments leave box[1] at 128 - height - 3 and box[3] at the font
                        // height, which centre the text.
                        box[0] = (128 - textWidth) >> 1;
                        box[1] = 128 - TennisCanvas.font.getHeight();
                        box[2] = textWidth;
                        box[3] = TennisCanvas.font.getHeight();
                        box[0] -= 5;
                        box[1] -= 5;
                        box[2] += 10;
                        box[3] += 10;
                        GameText.drawPanel(graphics, box, this.transparentBgDark);
                        box[0] += 5;
                        box[1] += 2;
                        box[2] -= 10;
                        box[3] -= 10;
                        TennisCanvas.font.setPalette(0);
                        TennisCanvas.font.drawString(graphics, this.splashText, 64, box[1] + (box[3] >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 1:
                if (initStep != -1) {
                    TennisCanvas.font.setPalette(0);
                    TennisCanvas.font.drawString(graphics, this.menuTitle, 64, 10, Graphics.HCENTER | Graphics.VCENTER);
                    // An arrow is drawn unless isKeyTick returns true, so a just-pressed arrow
                    // disappears on alternate calls, which makes it blink.
                    if (!isKeyTick(softKeyState[0])) {
                        this.menuSprite.drawFrame(graphics, 17, 0, 0);
                    }
                    if (!isKeyTick(softKeyState[1])) {
                        this.menuSprite.drawFrame(graphics, 18, 0, 0);
                    }
                    drawMenuList(graphics, visibleItems, this.selectedIndex, 51);
                }
                break;
            case 2:
                // Drawn only when the run loop asked for it, and the flag is cleared at the end.
                if (repaintNeeded && initStep != -1) {
                    graphics.setColor(87, 87, 87);
                    graphics.fillRoundRect(0, 0, 128, 128, 20, 20);
                    if (!isKeyTick(softKeyState[0])) {
                        this.menuSprite.drawFrame(graphics, 9, 0, 0);
                    }
                    if (!isKeyTick(softKeyState[1])) {
                        this.menuSprite.drawFrame(graphics, 10, 0, 0);
                    }
                    TennisCanvas.font.setPalette(0);
                    TennisCanvas.font.drawString(graphics, this.modeNames[this.modeIndex] + " (" + (this.modeIndex + 1) + "/" + this.modeNames.length + ")", this.modeTextX, this.modeTextY, Graphics.HCENTER | Graphics.VCENTER);
                    this.smallFont.setPalette(0);
                    // All modes but the last get width-limited wrapping at 95 pixels. The last is
                    // drawn with drawWrappedText, which understands the backslash line and heading
                    // escapes.
                    if (this.modeIndex != this.modeNames.length - 1) {
                        this.smallFont.drawWrappedString(graphics, this.modeDescriptions[this.modeIndex], 64, 64, Graphics.HCENTER | Graphics.VCENTER, 95);
                    } else {
                        this.drawWrappedText(graphics, this.modeDescriptions[this.modeIndex], TennisCanvas.font);
                    }
                    drawSoftKeys(graphics, "", footerText);
                    repaintNeeded = false;
                }
                break;
            case 3:
                if (repaintNeeded && initStep != -1) {
                    TennisCanvas.font.setPalette(0);
                    TennisCanvas.font.drawString(graphics, this.settingsLabel, 64, 10, Graphics.HCENTER | Graphics.VCENTER);
                    if (!isKeyTick(softKeyState[0])) {
                        this.menuSprite.drawFrame(graphics, 17, 0, 0);
                    }
                    if (!isKeyTick(softKeyState[1])) {
                        this.menuSprite.drawFrame(graphics, 18, 0, 0);
                    }
                    drawMenuList(graphics, this.settingsRows, menuCursor, 51);
                    drawSoftKeys(graphics, "", footerText);
                    repaintNeeded = false;
                }
                break;
            case 4:
                if (initStep != -1) {
                    TennisCanvas.font.setPalette(0);
                    graphics.setColor(87, 87, 87);
                    graphics.fillRoundRect(0, 0, 128, 128, 20, 20);
                    // The help text starts with three centred heading segments (a heading then a
                    // line break each) and then the version and help strings. drawWrappedText
                    // turns the escapes into lines and headings.
                    drawWrappedText(graphics, "\\h2010\\n\\h Ultimate Tennis\\n\\h Centre Court\\n" + this.versionText + this.helpText, TennisCanvas.font);
                }
                break;
            case 5:
                break;
            case 6:
                resultScreen.paint(graphics);
                break;
            case 7:
                if (initStep != -1) {
                    TennisCanvas.font.setPalette(0);
                    TennisCanvas.font.drawString(graphics, this.playLabel, 64, 10, Graphics.HCENTER | Graphics.VCENTER);
                    drawMenuList(graphics, menuItems, menuCursor, 51);
                    drawSoftKeys(graphics, "Select", "Back");
                }
                break;
            case 8:
                drawCharacterSelect(graphics);
                break;
            case 9:
                drawCustomizeScreen(graphics);
                break;
            case 10:
                matchScreen.paint(graphics);
                break;
            case 12:
                drawStats(graphics);
                break;
            case 13:
                if (initStep != -1) {
                    // While the prompt is up, it shows the intro text in a panel with the two soft
                    // key labels. Afterwards, the logo animation plays on a white screen.
                    if (introActive) {
                        GameText.drawBackground(graphics);
                        TennisCanvas.font.setPalette(1);
                        GameText.drawPanel(graphics, panelBounds, transparentBgDark);
                        TennisCanvas.font.drawString(graphics, introLine1, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                        drawSoftKeys(graphics, introLine2, introLine3);
                    } else {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 128, 128);
                        introSprite.drawAnimation(graphics, 0, 0, 0);
                    }
                }
                break;
            case 14:
                // The startup message uses the platform font through Graphics.drawString, not the
                // bitmap font, since it shows before any screen init.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(255, 255, 255);
                graphics.drawString(loadingText, 64, 64, Graphics.HCENTER | Graphics.TOP);
                break;
            case 15:
                if (initStep != -1) {
                    if (!isKeyTick(softKeyState[0])) {
                        menuSprite.drawFrame(graphics, 17, 0, 0);
                    }
                    if (!isKeyTick(softKeyState[1])) {
                        menuSprite.drawFrame(graphics, 18, 0, 0);
                    }
                    // The confirm list sits lower, at y 61, than the other lists at y 51.
                    drawMenuList(graphics, menuItems, menuCursor, 61);
                    drawSoftKeys(graphics, "Select", "Back");
                }
                break;
            default:
                break;
        }
    }

    private void initIntro() {
        introActive = true;
        introLine1 = GameText.getText(6);
        introLine2 = GameText.getText(2);
        introLine3 = GameText.getText(3);
        panelBounds = new int[4];
        panelBounds[0] = 0;
        // The panel is centred at y 64 and four font heights tall. For example, font height 10
        // gives y 44 and height 40.
        panelBounds[1] = 64 - (TennisCanvas.font.getHeight() << 1);
        panelBounds[2] = 128;
        panelBounds[3] = TennisCanvas.font.getHeight() << 2;
        try {
            // A failed load is only logged, and setup continues.
            transparentBgDark = ImageLoader.load("/Trans_BG.png");
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING TRANS IMAGE " + ex);
        }
        audio.setPaused(false);
        // The logo sprite is created here and released when the intro ends.
        introSprite = new Sprite("/logo.png", "/logo.bin");
        introSprite.load();
        introTicks = 0;
        // Raised last, after every field is ready, so the next frame's handling and paint see a
        // complete screen.
        initStep++;
    }

    public static void vibrate(int ms) {
        // Vibrates through the MIDlet's Display for the given number of milliseconds.
        Sync_Tennis.display.vibrate(ms);
    }

    private void loadSplash() {
        try {
            // A failed load is only logged; the splash text and footer are still prepared.
            splashImage = ImageLoader.load("/splash.png");
            titleImage = ImageLoader.load("/tittle.png");
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING SPLASH IMAGE " + ex);
        }
        splashText = GameText.getText(4);
        // footerText is static and stays loaded, because the modes, settings, stats and help
        // screens all pass it as the right soft key label.
        footerText = GameText.getText(20);
        initStep++;
    }

    private void initMenu() {
        audio.setPaused(false);
        menuSprite = new Sprite("/menu.png", "/menu.bin");
        menuSprite.load();
        try {
            // The splash normally survives from the splash screen; it is reloaded only after
            // releaseMenuImages dropped it for a match.
            if (splashImage == null) {
                splashImage = ImageLoader.load("/splash.png");
            }
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING SPLASH IMAGE " + ex);
        }
        TennisCanvas.stripeHeight = 2;
        // The stripe is 128 by 2 pixels, every pixel the same ARGB value, created with alpha
        // processing so paint can lay it over the background.
        int[] pixels = new int[128 * TennisCanvas.stripeHeight];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = -1073741825;
        }
        TennisCanvas.stripeImage = Image.createRGBImage(pixels, 128, TennisCanvas.stripeHeight, true);
        this.saveStore = new SaveData();
        this.saveStore.open();
        this.saveStore.load();
        // Save slot 10 holds the resume marker; -1 means there is nothing to resume.
        byte resumeMarker = SaveData.getValue((byte) 10);
        this.saveStore.close();
        this.saveStore = null;
        this.playLabel = GameText.getText(13);
        this.settingsLabel = GameText.getText(16);
        this.modesLabel = GameText.getText(15);
        this.creditsLabel = GameText.getText(17);
        this.exitLabel = GameText.getText(18);
        this.continueLabel = GameText.getText(14);
        this.matchStartLabel = GameText.getText(72);
        this.menuTitle = GameText.getText(22);
        this.statsTitle = GameText.getText(38);
        // Each return to the menu resets court, player and surface to -1 before a new selection.
        this.courtIndex = -1;
        this.playerIndex = -1;
        this.surfaceIndex = -1;
        // Both branches build the same seven entries; only isResume differs, and it decides
        // whether Play passes through the confirm screen.
        if (resumeMarker == -1) {
            isResume = false;
            System.out.println(" 111111111 isResume " + isResume);
            menuItems = new String[]{continueLabel, playLabel, statsTitle, settingsLabel, modesLabel, creditsLabel, exitLabel};
        } else {
            isResume = true;
            System.out.println(" 2222222222 isResume " + isResume);
            menuItems = new String[]{continueLabel, playLabel, statsTitle, settingsLabel, modesLabel, creditsLabel, exitLabel};
        }
        // Three visible rows; the run loop fills them from menuItems according to the cursor.
        visibleItems = new String[3];
        softKeyState = new byte[2];
        softKeyState[0] = -1;
        softKeyState[1] = -1;
        TennisCanvas.maxVisibleItems = 15;
        initStep++;
        // Starts menu track 0 with loop value -1; settings restarts the same call when sound is
        // on.
        audio.play(0, -1);
    }

    private void releaseMenuImages() {
        // Called right before a match or result screen is built; initMenu recreates the sprite and
        // reloads the splash when needed.
        splashImage = null;
        menuSprite = null;
    }

    public static void drawMenuList(Graphics graphics, String[] items, int selected, int startY) {
        // Rows are 17 pixels apart and 15 tall. startY 51 gives rows at 51, 68 and 85 with text
        // centred at 58, 75 and 92. The palette is reset to 1 for each row; the selected row
        // switches to palette 0 on a black rounded bar, and the others use a fixed colour.
        for (int i = 0; i < items.length; i++) {
            TennisCanvas.font.setPalette(1);
            if (i == selected) {
                TennisCanvas.font.setPalette(0);
                graphics.setColor(0);
                graphics.fillRoundRect(-5, startY + (i * 17), 110, 15, 10, 10);
            } else {
                graphics.setColor(5395027);
                graphics.fillRoundRect(-5, startY + (i * 17), 110, 15, 10, 10);
            }
            TennisCanvas.font.drawString(graphics, items[i], 10, startY + 7 + (i * 17), Graphics.LEFT | Graphics.VCENTER);
        }
    }

    public static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
        // The left label picks frame 3 for Yes or Select and frame 1 for Next, drawn at (3, 125).
        // The right label picks frame 4 for No, 0 for Back and 2 for IGM, drawn at (125, 125).
        // Matching ignores case, and any other text, including "", draws nothing.
        if (leftLabel.equalsIgnoreCase("Yes") || leftLabel.equalsIgnoreCase("Select")) {
            TennisCanvas.softKeySprite.drawFrame(graphics, 3, 3, 125);
        } else if (leftLabel.equalsIgnoreCase("Next")) {
            TennisCanvas.softKeySprite.drawFrame(graphics, 1, 3, 125);
        }
        if (rightLabel.equalsIgnoreCase("No")) {
            TennisCanvas.softKeySprite.drawFrame(graphics, 4, 125, 125);
        } else if (rightLabel.equalsIgnoreCase("Back")) {
            TennisCanvas.softKeySprite.drawFrame(graphics, 0, 125, 125);
        } else if (rightLabel.equalsIgnoreCase("IGM")) {
            TennisCanvas.softKeySprite.drawFrame(graphics, 2, 125, 125);
        }
    }

    private void initStats() {
        statsPage = 0;
        // A SaveData instance is kept in the field because loadStats uses it again on every page
        // change.
        saveStore = new SaveData();
        loadStats();
        choiceOne = GameText.getText(39);
        choiceTwo = GameText.getText(40);
        statsTitle = GameText.getText(38);
        // The two page titles; statsPage indexes this array, and its length bounds the page wrap
        // in the run loop.
        menuItems = new String[]{choiceOne, choiceTwo};
        playerSprite = new Sprite("/playerselection_sprite.png", "/playerSel.bin");
        playerSprite.load();
        try {
            transparentBg = ImageLoader.load("/Trans_BG.png");
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING TRANS IMAGE " + ex);
        }
        panelBounds = new int[4];
        // The stats panel is frame 10 of the player selection sprite, and drawStats positions its
        // columns from these bounds.
        panelBounds[0] = playerSprite.getFrameX(10);
        panelBounds[1] = playerSprite.getFrameY(10);
        panelBounds[2] = playerSprite.getFrameWidth(10);
        panelBounds[3] = playerSprite.getFrameHeight(10);
        softKeyState = new byte[2];
        softKeyState[0] = -1;
        softKeyState[1] = -1;
        initStep++;
    }

    private void loadStats() {
        // Page 0 shows three rows from save slots 7 to 9. The other page shows four rows from
        // slots 3 to 6.
        if (statsPage == 0) {
            statRows = new String[3][2];
            // The store is opened, loaded and closed for each call, so every page change reads the
            // current saved values.
            saveStore.open();
            saveStore.load();
            for (int i = 0; i < statRows.length; i++) {
                if (i == 0) {
                    statRows[i][0] = "Total Aces";
                } else if (i == 1) {
                    statRows[i][0] = "Match Won";
                } else if (i == 2) {
                    statRows[i][0] = "Match Lost";
                }
                // Each value is turned into text by string concatenation, so a stored 12 shows as
                // "12".
                statRows[i][1] = "" + SaveData.getValue((byte) (i + 7));
            }
            saveStore.close();
        } else {
            statRows = new String[4][2];
            saveStore.open();
            saveStore.load();
            for (int i = 0; i < statRows.length; i++) {
                if (i == 0) {
                    statRows[i][0] = "Ace Serve";
                } else if (i == 1) {
                    statRows[i][0] = "Love Game";
                } else if (i == 2) {
                    statRows[i][0] = "Love Set";
                } else if (i == 3) {
                    statRows[i][0] = "Love Match";
                }
                statRows[i][1] = "" + SaveData.getValue((byte) (i + 3));
            }
            saveStore.close();
        }
    }

    private void drawStats(Graphics graphics) {
        // Redrawn only when the run loop flags it, so the whole stats screen is painted on those
        // frames only.
        if (!repaintNeeded) {
            return;
        }
        if (initStep == -1) {
            return;
        }
        TennisCanvas.font.setPalette(0);
        TennisCanvas.font.drawString(graphics, statsTitle, 64, 10, Graphics.HCENTER | Graphics.VCENTER);
        // The translucent panel goes under sprite frame 10, and both use the same frame bounds.
        GameText.drawPanel(graphics, playerSprite.getFrameBounds(10), transparentBg);
        playerSprite.drawFrame(graphics, 10, 0, 0);
        TennisCanvas.font.setPalette(1);
        TennisCanvas.font.drawString(graphics, menuItems[statsPage], 64, 36, Graphics.HCENTER | Graphics.VCENTER);

        // Blinking arrows sit on either side of the page title at y 33 while a page change is
        // shown.
        if (!isKeyTick(softKeyState[0])) {
            menuSprite.drawFrame(graphics, 8, 29, 33);
        }
        if (!isKeyTick(softKeyState[1])) {
            menuSprite.drawFrame(graphics, 7, 99, 33);
        }
        int[] xs = new int[2];
        // Label and value columns are centred at one quarter and three quarters of the panel
        // width. For example, a panel at x 10 with width 100 gives 35 and 85.
        xs[0] = panelBounds[0] + (panelBounds[2] >> 2);
        xs[1] = panelBounds[0] + ((panelBounds[2] >> 1) + (panelBounds[2] >> 2));
        for (int row = 0; row < statRows.length; row++) {
            for (int j = 0; j < xs.length; j++) {
                // Rows start 4 pixels below the panel top and are 9 pixels apart.
                int rowY = panelBounds[1] + 4 + (row * 9);
                TennisCanvas.font.setPalette(0);
                TennisCanvas.font.drawString(graphics, statRows[row][j], xs[j], rowY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        drawSoftKeys(graphics, "", footerText);
        repaintNeeded = false;
    }

    private void initHelp() {
        helpText = GameText.getText(28);
        creditsLabel = GameText.getText(17);
        try {
            // If reading the attribute throws, the version shown becomes "100".
            versionText = Sync_Tennis.midlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
            versionText = "100";
        }
        // Help always opens at the top of the text.
        scrollOffset = 0;
        initStep++;
    }

    // Draws text where "\n" starts a new line and "\h" switches to the heading palette.
    private void drawWrappedText(Graphics graphics, String text, BitmapFont font) {
        // The first line starts two font heights above y 32, moved up by scrollOffset. For
        // example, font height 10 and offset 0 give y 12.
        drawSoftKeys(graphics, "", footerText);
        textY = 32 - (2 * font.getHeight()) - scrollOffset;
        // The up limit is set from the starting position; run only lets scrollOffset shrink while
        // this is true.
        if (textY < 32 + font.getHeight()) {
            canScrollUp = true;
        } else {
            canScrollUp = false;
        }
        int newlines = 0;
        int heads = 0;
        // A backslash raises both counters. An 'n' after it brings newlines to 2 and moves textY
        // down by a font height plus 2. An 'h' brings heads to 2, switches to palette 1 and skips
        // the 'h'. Any other character starts a segment read up to the next backslash and drawn
        // centred at x 64. idx-- lets the loop's increment land on that backslash.
        for (int idx = 0; idx < text.length(); idx++) {
            // The palette is reset for every character, so the heading colour applies only to the
            // one segment drawn after a heading escape.
            font.setPalette(0);
            String line = "";
            if (text.charAt(idx) == '\\') {
                newlines++;
                heads++;
            } else {
                if (text.charAt(idx) == 'n') {
                    newlines++;
                }
                if (text.charAt(idx) == 'h') {
                    heads++;
                }
                if (newlines == 2) {
                    newlines = 0;
                    heads = 0;
                    textY += font.getHeight() + 2;
                } else {
                    if (heads == 2) {
                        newlines = 0;
                        heads = 0;
                        font.setPalette(1);
                        idx++;
                    }
                    while (idx < text.length()) {
                        if (text.charAt(idx) != '\\') {
                            line += text.charAt(idx);
                            idx++;
                        } else {
                            break;
                        }
                    }
                    font.drawString(graphics, line, 64, textY, Graphics.HCENTER | Graphics.VCENTER);
                    idx--;
                }
            }
        }
        // If the text ends above y 32 after all lines are placed, scrollOffset returns to 0 for
        // the next paint.
        if (textY < 32) {
            scrollOffset = 0;
        }
        // Down scrolling stays allowed while the end of the text is still below y 96.
        if (textY > 96) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }
    }

    private void clearConfirm() {
        // Frees the confirm screen's strings and shared list. initStep -1 and repaintNeeded make
        // the next screen initialize and draw.
        confirmYes = null;
        confirmNo = null;
        initStep = -1;
        repaintNeeded = true;
        menuItems = null;
        softKeyState = null;
        keyRepeatCount = 0;
    }

    private void resetToMenu() {
        // Clears the shared list and cursor and resets initStep, so whichever screen comes next
        // rebuilds its own state.
        initStep = -1;
        menuItems = null;
        menuCursor = 0;
        repaintNeeded = true;
        playLabel = null;
    }

    private void initCharacterSelect() {
        // initStep is raised first, so the screen counts as initialized for the rest of this
        // frame.
        if (initStep == -1) {
            initStep++;
        }
        playerHeading = GameText.getText(42);
        menuItems = new String[4];
        // Four player names; the cursor that picks a name also indexes GameData.playerAttributes
        // when the bars are drawn.
        menuItems[0] = GameData.playerNames[0];
        menuItems[1] = GameData.playerNames[1];
        menuItems[2] = GameData.playerNames[2];
        menuItems[3] = GameData.playerNames[3];
        hairLabel = GameText.getText(73);
        shirtLabel = GameText.getText(74);
        shoesLabel = GameText.getText(75);
        // racketLabel is reused here as the fourth attribute label; the modes screen uses the same
        // field for its own temporaries.
        racketLabel = GameText.getText(76);
        rowLabels = new String[4];
        rowLabels[0] = hairLabel;
        rowLabels[1] = shirtLabel;
        rowLabels[2] = shoesLabel;
        rowLabels[3] = racketLabel;
        menuCursor = 0;
        keyRepeatCount = 0;
        selectionSprite = new Sprite("/playerselection_sprite.png", "/playerSel.bin");
        selectionSprite.load();
        characterSprite = new Sprite("/character.png", "/character.bin");
        characterSprite.load();
        try {
            transparentBgDark = ImageLoader.load("/Trans_BG_Dark.png");
            transparentBg = ImageLoader.load("/Trans_BG.png");
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING TRANS IMAGE " + ex);
        }
        panelBounds = new int[4];
        // Both panels are sprite frames inset by one pixel per side. Frame 6 goes to panelBounds
        // and frame 7 to panelBoundsAlt, which is the one drawn here and on the customize screen.
        panelBounds[0] = selectionSprite.getFrameX(6) + 1;
        panelBounds[1] = selectionSprite.getFrameY(6) + 1;
        panelBounds[2] = selectionSprite.getFrameWidth(6) - 2;
        panelBounds[3] = selectionSprite.getFrameHeight(6) - 2;
        panelBoundsAlt = new int[4];
        panelBoundsAlt[0] = selectionSprite.getFrameX(7) + 1;
        panelBoundsAlt[1] = selectionSprite.getFrameY(7) + 1;
        panelBoundsAlt[2] = selectionSprite.getFrameWidth(7) - 2;
        panelBoundsAlt[3] = selectionSprite.getFrameHeight(7) - 2;
        softKeyState = new byte[2];
        softKeyState[0] = -1;
        softKeyState[1] = -1;
    }

    private void releaseCharacterSelect() {
        // Frees character select resources but keeps selectionSprite and transparentBg, which the
        // customize screen reads.
        initStep = -1;
        menuItems = null;
        menuCursor = 0;
        repaintNeeded = true;
        transparentBgDark = null;
        panelBoundsAlt = null;
        panelBounds = null;
        playerHeading = null;
        characterSprite = null;
        softKeyState = null;
        hairLabel = null;
        shirtLabel = null;
        shoesLabel = null;
        racketLabel = null;
        keyRepeatCount = 0;
    }

    private void drawCharacterSelect(Graphics graphics) {
        if (initStep == -1) {
            return;
        }
        // Nothing is drawn until the init step has run.
        font.setPalette(0);
        font.drawString(graphics, playerHeading, 64, 10, Graphics.HCENTER | Graphics.VCENTER);
        GameText.drawPanel(graphics, panelBoundsAlt, transparentBg);
        // Shows the name under the current cursor, with blinking arrows on both sides at y 36.
        font.drawString(graphics, menuItems[menuCursor], 64, 36, Graphics.HCENTER | Graphics.TOP);
        if (!isKeyTick(softKeyState[0])) {
            menuSprite.drawFrame(graphics, 8, 29, 36);
        }
        if (!isKeyTick(softKeyState[1])) {
            menuSprite.drawFrame(graphics, 7, 99, 36);
        }
        font.setPalette(1);
        // Four attribute rows 10 pixels apart from y 70. Each has an outline 61 pixels wide at x
        // 55 and a red fill from x 56 whose width is the attribute times 15. For example, 3 gives
        // 45 pixels and 4 gives 60, which exactly fills the outline.
        for (int i = 0; i < rowLabels.length; i++) {
            font.drawString(graphics, rowLabels[i], 10, (i * 10) + 70, Graphics.LEFT | Graphics.VCENTER);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(55, (i * 10) + 68, 61, 6);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(56, (i * 10) + 68 + 1, GameData.playerAttributes[menuCursor][i] * 15, 5);
        }
        drawSoftKeys(graphics, "Select", "Back");
    }

    // Makes a pressed arrow blink for a few frames: returns true on every second call until the count reaches 4.
    public static boolean isKeyTick(byte key) {
        // Only a flag of 0 (a recent press) counts. Every call increments the shared counter,
        // including both arrow checks in one paint. From 0, the calls return false, true, false
        // and true, and from 4 on they return false.
        if (key == 0) {
            if (keyRepeatCount >= 4) {
                return false;
            }
            if ((++keyRepeatCount) % 2 == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void releaseCustomize() {
        // Sets initStep to -1 and clears the cursor and shared list so the next screen initializes
        // itself.
        initStep = -1;
        menuItems = null;
        rowLabels = null;
        menuCursor = 0;
        repaintNeeded = true;
        // Unloads the selection sprite; character select creates a new one if it is shown again.
        selectionSprite.unload();
        transparentBg = null;
        panelBoundsAlt = null;
        playerHeading = null;
        softKeyState = null;
        rowLabelOne = null;
        rowLabelTwo = null;
        rowLabelThree = null;
        rowValueOne = null;
        rowValueTwo = null;
        rowValueThree = null;
        keyRepeatCount = 0;
    }

    private void drawCustomizeScreen(Graphics graphics) {
        if (initStep == -1) {
            return;
        }
        font.setPalette(0);
        int i;
        font.drawString(graphics, playerHeading, 64, 10, Graphics.HCENTER | Graphics.VCENTER);
        GameText.drawPanel(graphics, panelBoundsAlt, transparentBg);
        // Row labels are centred at y 37, 62 and 87, each above its value line at y 49, 74 and 99.
        for (i = 0; i < rowLabels.length; i++) {
            font.setPalette(1);
            font.drawString(graphics, rowLabels[i], 64, 32 + (i * 25) + 5, Graphics.HCENTER | Graphics.TOP);
        }
        // One pass per matchOptions row; the arrows blink only on the row under the cursor.
        for (i = 0; i < GameData.matchOptions.length; i++) {
            font.setPalette(0);
            if (i == menuCursor) {
                if (!isKeyTick(softKeyState[0])) {
                    menuSprite.drawFrame(graphics, 8, 29, 49 + (i * 25));
                }
                if (!isKeyTick(softKeyState[1])) {
                    menuSprite.drawFrame(graphics, 7, 99, 49 + (i * 25));
                }
            }
            if (i == 0) {
                // Row 0 shows a style name picked through matchOptions[0][selectedStyle] into
                // menuItems. Rows 1 and 2 show the numeric power and speed values themselves.
                font.drawString(graphics, menuItems[GameData.matchOptions[0][selectedStyle]], 64, 49 + (i * 25), Graphics.HCENTER | Graphics.TOP);
            } else if (i == 1) {
                font.drawString(graphics, "" + GameData.matchOptions[1][selectedPower], 64, 49 + (i * 25), Graphics.HCENTER | Graphics.TOP);
            } else if (i == 2) {
                font.drawString(graphics, "" + GameData.matchOptions[2][selectedSpeed], 64, 49 + (i * 25), Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawSoftKeys(graphics, "Select", "Back");
    }
}
