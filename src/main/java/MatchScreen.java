/*
 * Plays one set of tennis frame by frame: update moves through the phases READY, TOSS, FLIGHT and
 * DEAD, and ends in OVER, while an open pause menu takes all input. shoot computes the velocities
 * that land the ball on a target, and stepBall moves it, applies gravity and judges net, bounce
 * and in or out. A finished point passes through pointOver, pointWon and gameWon to endMatch. The
 * saved-data slots are shared: the constructor reads slots 10-19 when resuming, save writes them,
 * and endMatch updates slots 3-9 and clears slot 10.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * One set of tennis between the chosen player (side 0, near the bottom) and a computer opponent
 * (side 1, at the top). Positions and speeds are in 1/16 px; the ball's height is z.
 */
public final class MatchScreen {

    /**
     * Fixed-point scale: paint divides by F to get pixels, so LEFT 384 draws at x 24.
     */
    private static final int F = 16;
    private static final int LEFT = 24 * F;
    private static final int RIGHT = 104 * F;
    private static final int TOP = 26 * F;
    private static final int BOTTOM = 106 * F;
    private static final int NET = 66 * F;
    private static final int SERVICE_DEPTH = 22 * F;
    private static final int NET_HEIGHT = 3 * F;
    /**
     * Subtracted from vz every frame, in 1/16 px per frame.
     */
    private static final int GRAVITY = 5;
    private static final int REACH = 10 * F;
    /** The top of the toss: a serve hit up to two frames before or after it goes in. */
    private static final int APEX = 4;
    /**
     * READY waits for the serve, TOSS is the user's toss, FLIGHT is live play, DEAD holds a
     * message until timer runs out, and OVER shows the result.
     */
    static final int READY = 0;
    static final int TOSS = 1;
    static final int FLIGHT = 2;
    static final int DEAD = 3;
    static final int OVER = 4;
    private static final int[] COURT_COLOURS = {0x2E8B3C, 0xC0642E, 0x3460A8};
    private static final int[] OUTER_COLOURS = {0x1E6B2C, 0x9A4E22, 0x264A84};
    /** Per surface: height kept by a bounce and pace kept after it, in percent. */
    private static final int[] BOUNCE_HEIGHT = {45, 75, 60};
    private static final int[] BOUNCE_PACE = {95, 70, 85};

    private int court;
    private int player;
    private int opponent;
    private int surface;
    private int power;
    private int speed;
    final byte[] games = new byte[2];
    final byte[] points = new byte[2];
    int server;
    /** 0 when the user won the match, 1 when the opponent did, -1 while it is not over. */
    int winner = -1;
    int phase;
    /**
     * Faults on the current point; pointOver clears it, but a fault's newPoint keeps it so the
     * second serve knows.
     */
    int faults;
    /**
     * True from a serve until the first return or the end of the point; it picks landedIn's rules.
     */
    boolean serving;
    int lastHitter;
    /**
     * Bounces since the last shot; a second bounce ends the point for the last hitter.
     */
    int bounces;
    /**
     * Counts only user serves that bounce twice unreturned.
     */
    int aces;
    /**
     * Games the user won while the opponent had no points.
     */
    private int loveGames;
    int bx;
    int by;
    int bz;
    int vx;
    int vy;
    int vz;
    /**
     * The landing spot of the last shot, which moveOpponent runs toward.
     */
    private int targetX;
    private int targetY;
    final int[] px = new int[2];
    final int[] py = new int[2];
    /**
     * Frames left in the user's swing window: fire sets 3 and FLIGHT counts it down after the hit
     * check.
     */
    private int swing;
    /**
     * Counts up in READY until the computer serves, and down in DEAD until the next point.
     */
    private int timer;
    private int tossFrame;
    private String message;
    boolean menuOpen;
    private int menuCursor;
    private final String[] menuItems = {GameText.getText(61), GameText.getText(62)};
    private final Random random = new Random();

    /** resume true continues the match saved in slot 10 on; the other arguments are then unused. */
    public MatchScreen(int courtIndex, int playerIndex, int surfaceIndex, int power, int speed, boolean resume) {
        SaveData store = new SaveData();
        store.open();
        store.load();
        if (resume) {
            courtIndex = SaveData.getValue((byte) 10);
            playerIndex = SaveData.getValue((byte) 11);
            surfaceIndex = SaveData.getValue((byte) 12);
            power = SaveData.getValue((byte) 13);
            speed = SaveData.getValue((byte) 14);
            for (int side = 0; side < 2; side++) {
                games[side] = SaveData.getValue((byte) (15 + side));
                points[side] = SaveData.getValue((byte) (17 + side));
            }
            server = SaveData.getValue((byte) 19);
        } else {
            // A new match writes -1 into slot 10, the saved court index, and saves at once;
            // endMatch does the same.
            SaveData.setValue((byte) 10, (byte) -1);
            store.save();
        }
        store.close();
        court = courtIndex;
        player = playerIndex;
        // The opponent is the court index's place among the three other players, in order.
        opponent = courtIndex < playerIndex ? courtIndex : courtIndex + 1;
        surface = surfaceIndex;
        this.power = power;
        this.speed = speed;
        newPoint();
    }

    /**
     * Side 0 reads the user's row and side 1 the opponent's; the index follows GameData: 0 power,
     * 1 speed, 2 serve, 3 control.
     */
    private int attribute(int side, int index) {
        return GameData.playerAttributes[side == 0 ? player : opponent][index];
    }

    private static boolean firePressed() {
        return TennisCanvas.isKeyPressed(16) || TennisCanvas.isKeyPressed(32);
    }

    /** Runs one frame; false once the match is over and its result was dismissed, or after Quit. */
    public boolean update() {
        // While the menu is open nothing else runs, so the match stays frozen.
        if (menuOpen) {
            return updateMenu();
        }
        if (phase == OVER) {
            return !firePressed();
        }
        if (TennisCanvas.isKeyPressed(64)) {
            pause();
            return true;
        }
        if (phase == READY) {
            // Re-placing the ball each frame also resets it after a toss that fell untouched.
            placeBallAtServer();
            // The user serves on fire; the computer serves once timer passes 10, eleven frames
            // after newPoint.
            if (server == 0 ? firePressed() : ++timer > 10) {
                if (server == 0) {
                    phase = TOSS;
                    tossFrame = 0;
                    // Starting at 20 and losing 5 a frame, the toss rises 20+15+10+5 = 50 and
                    // peaks after frame 4.
                    vz = GRAVITY * APEX;
                } else {
                    // The computer faults with error 3 at 18% on a first serve and 6% on a second;
                    // otherwise it serves perfectly, aimed up to 12 px off.
                    serve(random.nextInt(100) < (faults == 0 ? 18 : 6) ? 3 : 0, random.nextInt(25) - 12);
                }
            }
        } else if (phase == TOSS) {
            tossFrame++;
            bz += vz;
            vz -= GRAVITY;
            if (firePressed()) {
                // Fire on toss frame 6 gives error 2, still in; frame 1 or 7 gives error 3, a
                // fault.
                serve(Math.abs(tossFrame - APEX), aim());
            } else if (bz <= 0) {
                // A toss that lands unhit counts as no fault; READY simply starts again.
                phase = READY;
            }
        } else if (phase == FLIGHT) {
            moveUser();
            moveOpponent();
            if (firePressed()) {
                swing = 3;
            }
            // The ball moves after the players, and hit runs only when stepBall left the point
            // live.
            stepBall();
            if (phase == FLIGHT) {
                hit();
            }
            if (swing > 0) {
                swing--;
            }
        } else if (--timer <= 0) {
            if (winner >= 0) {
                phase = OVER;
            } else {
                newPoint();
            }
        }
        return true;
    }

    private int aim() {
        // Key bits 1 and 2 aim 12 px one way or the other; hit scales this to 30 px.
        if (TennisCanvas.isKeyHeld(1)) {
            return -12;
        }
        return TennisCanvas.isKeyHeld(2) ? 12 : 0;
    }

    private boolean deuceSide() {
        // An even total of points is the deuce side; the tie-break count uses the same rule.
        return (points[0] + points[1]) % 2 == 0;
    }

    /** -1 or 1: the side of the centre line that the server stands on. */
    private int serverSide() {
        // At 0-0 a user serve gives 1 (server at 80 px, receiver at 44 px); an opponent serve
        // gives -1 (opponent at 48 px, user at 84 px).
        return (server == 0) == deuceSide() ? 1 : -1;
    }

    private void newPoint() {
        phase = READY;
        timer = 0;
        swing = 0;
        message = null;
        int receiver = 1 - server;
        px[server] = (64 + 16 * serverSide()) * F;
        px[receiver] = (64 - 20 * serverSide()) * F;
        py[0] = 110 * F;
        py[1] = 22 * F;
        placeBallAtServer();
    }

    private void placeBallAtServer() {
        bx = px[server] + 3 * F;
        by = py[server];
        bz = 8 * F;
        vx = 0;
        vy = 0;
        vz = 0;
    }

    /**
     * Serves into the diagonal box; aimX moves the target across the box in px, and a timing error
     * of three frames or more sends the ball long, a fault.
     */
    private void serve(int error, int aimX) {
        int direction = server == 0 ? -1 : 1;
        // Error 0-2 lands 17 px past the net inside the 22 px box; error 3 lands 22+12 = 34 px
        // past it, long.
        int depth = error <= 2 ? SERVICE_DEPTH - 5 * F : SERVICE_DEPTH + error * 4 * F;
        serving = true;
        // With serverSide 1 the target is 44 px, the middle of the 24-64 px box; power 5 and serve
        // 3 give 12-2-1 = 9 frames.
        shoot(server, (64 - 20 * serverSide() + aimX) * F, NET + direction * depth, 12 - power / 2 - attribute(server, 2) / 2);
    }

    /** Sends the ball from where it is to land on (x, y), slowed until it clears the net. */
    private void shoot(int side, int x, int y, int frames) {
        lastHitter = side;
        bounces = 0;
        targetX = x;
        targetY = y;
        phase = FLIGHT;
        // After n frames the height is bz + n*vz - GRAVITY*n(n-1)/2, so vz makes it about 0: bz
        // 128 and n 9 give vz (180-128)/9 = 5, landing near -7. Truncation makes the landing
        // approximate.
        do {
            vx = (x - bx) / frames;
            vy = (y - by) / frames;
            vz = (GRAVITY * frames * (frames - 1) / 2 - bz) / frames;
            frames++;
        } while (!clearsNet() && (y - NET) * (by - NET) < 0);
    }

    /** Follows the flight frame by frame: true when the ball is above the net as it crosses. */
    private boolean clearsNet() {
        // Copies the live state and steps it in stepBall's order while the ball stays on its
        // starting side and above the ground; a ball that lands first returns false.
        int y = by;
        int z = bz;
        int v = vz;
        while ((y - NET) * (by - NET) > 0 && z > 0) {
            y += vy;
            z += v;
            v -= GRAVITY;
        }
        return z >= NET_HEIGHT;
    }

    private void stepBall() {
        int previousY = by;
        bx += vx;
        by += vy;
        bz += vz;
        vz -= GRAVITY;
        // The ball crossed or met the net line this frame below net height; a ball starting on the
        // line is excluded because its product is already 0.
        if ((previousY - NET) * (by - NET) <= 0 && previousY != NET && bz < NET_HEIGHT) {
            pointOver(1 - lastHitter, 57);
            return;
        }
        if (bz > 0) {
            return;
        }
        bz = 0;
        bounces++;
        if (bounces == 1) {
            // True when the ball landed on the hitter's own half; the user's half is y above NET.
            boolean hitterSide = lastHitter == 0 ? by > NET : by < NET;
            if (!landedIn()) {
                // faults goes 0 to 1 on a first fault and replays the serve; 1 to 2 ends the point
                // with text 54.
                if (serving && ++faults < 2) {
                    message = GameText.getText(53);
                    phase = DEAD;
                    timer = 8;
                    vx = 0;
                    vy = 0;
                } else {
                    pointOver(1 - lastHitter, serving ? 54 : hitterSide ? 57 : 56);
                }
                return;
            }
            // Surface 0 turns a landing vz of -40 into 18 and keeps 95% of the pace.
            vz = -vz * BOUNCE_HEIGHT[surface] / 100;
            vx = vx * BOUNCE_PACE[surface] / 100;
            vy = vy * BOUNCE_PACE[surface] / 100;
        } else {
            if (serving && lastHitter == 0) {
                aces++;
            }
            // A first bounce was always in, so a second bounce means the shot went unreturned.
            pointOver(lastHitter, serving ? 55 : 58);
        }
    }

    /** Whether the first bounce is in: the diagonal service box for a serve, else the far half. */
    boolean landedIn() {
        if (serving) {
            // A positive serverSide serves into the 24-64 px box, a negative one into 64-104 px; a
            // user serve lands 44-66 px down, an opponent serve 66-88 px.
            int boxLeft = serverSide() > 0 ? LEFT : 64 * F;
            int near = lastHitter == 0 ? NET - SERVICE_DEPTH : NET;
            return bx >= boxLeft && bx <= boxLeft + 40 * F && by >= near && by <= near + SERVICE_DEPTH;
        }
        // In a rally the user must land in TOP..NET and the opponent in NET..BOTTOM, edges
        // included.
        return bx >= LEFT && bx <= RIGHT && (lastHitter == 0 ? by >= TOP && by <= NET : by >= NET && by <= BOTTOM);
    }

    private boolean inReach(int side) {
        // A square ±10 px box on the ground that ignores the ball's height.
        return Math.abs(bx - px[side]) <= REACH && Math.abs(by - py[side]) <= REACH;
    }

    private void hit() {
        // The user may hit the opponent's ball after one bounce, or volley it before any bounce
        // once it is on the user's half, but never volley a serve.
        if (lastHitter == 1 && swing > 0 && inReach(0) && (bounces == 1 || !serving && by > NET)) {
            serving = false;
            swing = 0;
            // Power 5 aims 32 px past the net (y 34 px, inside TOP); power 5 and attribute 4 take
            // max(6, 14-5-2) = 7 frames.
            shoot(0, (64 + 30 * aim() / 12) * F, NET - (12 + 4 * power) * F, Math.max(6, 14 - power - attribute(0, 0) / 2));
        } else if (lastHitter == 0 && bounces == 1 && inReach(1)) {
            int pace = Math.abs(vy) / F;
            serving = false;
            // Miss chance in percent: control 3 against a ball of 8 px/frame or more after the
            // bounce gives 8+3+10 = 21.
            if (random.nextInt(100) < 8 + (4 - attribute(1, 3)) * 3 + (pace >= 8 ? 10 : 0)) {
                // A miss: long, wide, or short of the net.
                int kind = random.nextInt(3);
                // Kind 0 lands 10 px past the user's baseline, kind 1 8 px outside a sideline, and
                // kind 2 6 px short on the opponent's own half.
                shoot(1, kind == 1 ? (random.nextInt(2) == 0 ? LEFT - 8 * F : RIGHT + 8 * F) : bx, kind == 0 ? BOTTOM + 10 * F : kind == 1 ? NET + 30 * F : NET - 6 * F, 9);
            } else {
                // Lands 30-98 px across and 12-37 px past the net, inside the 106 px baseline.
                shoot(1, (30 + random.nextInt(69)) * F, NET + (12 + random.nextInt(26)) * F, 13 - attribute(1, 0) / 2 - random.nextInt(3));
            }
        }
    }

    private void moveUser() {
        // Speed 5 and attribute 4 give 2+3 = 5 px a frame; x stays 4-124 px and y 74-114 px.
        int step = (2 + (speed + attribute(0, 1)) / 3) * F;
        if (TennisCanvas.isKeyHeld(1)) {
            px[0] = Math.max(4 * F, px[0] - step);
        } else if (TennisCanvas.isKeyHeld(2)) {
            px[0] = Math.min(124 * F, px[0] + step);
        }
        if (TennisCanvas.isKeyHeld(4)) {
            py[0] = Math.max(NET + 8 * F, py[0] - step);
        } else if (TennisCanvas.isKeyHeld(8)) {
            py[0] = Math.min(114 * F, py[0] + step);
        }
    }

    /** The opponent runs to where the ball will come, and back to the middle of its baseline. */
    private void moveOpponent() {
        int x = 64 * F;
        int y = 22 * F;
        if (lastHitter == 0) {
            // Runs toward the landing x plus two frames of drift, 14 px behind the landing y but
            // kept within 18-22 px.
            x = targetX + vx * 2;
            y = Math.max(18 * F, Math.min(y, targetY - 14 * F));
        }
        int step = (3 + attribute(1, 1) / 2) * F;
        // Each axis moves at most step a frame and stops exactly on the target.
        px[1] += Math.max(-step, Math.min(step, x - px[1]));
        py[1] += Math.max(-step, Math.min(step, y - py[1]));
    }

    /** Ends the point for the winning side, with the text to show. */
    private void pointOver(int side, int text) {
        message = GameText.getText(text);
        phase = DEAD;
        timer = 10;
        faults = 0;
        serving = false;
        vx = 0;
        vy = 0;
        if (side == 0) {
            // The user's point plays track 1 once; the opponent's point vibrates 200 when
            // vibration is on.
            TennisCanvas.audio.play(1, 1);
        } else if (TennisCanvas.vibrateEnabled) {
            TennisCanvas.vibrate(200);
        }
        pointWon(side);
    }

    /** Scores a point: games to four by two, the tie-break at 6-6 to seven by two. */
    void pointWon(int side) {
        int other = 1 - side;
        points[side]++;
        // Normal games need 4 points with a 2-point lead; at 6-6 games it takes 7 with a 2-point
        // lead.
        if (points[side] >= (tieBreak() ? 7 : 4) && points[side] - points[other] >= 2) {
            gameWon(side);
        } else if (tieBreak() && (points[0] + points[1]) % 2 == 1) {
            server = 1 - server;
        }
    }

    private boolean tieBreak() {
        return games[0] == 6 && games[1] == 6;
    }

    private void gameWon(int side) {
        if (side == 0 && points[1] == 0) {
            loveGames++;
        }
        games[side]++;
        points[0] = 0;
        points[1] = 0;
        server = 1 - server;
        // 6-4 and 7-5 win the set, 6-5 does not, and 6-6 goes to a tie-break that ends 7-6.
        if (games[side] == 7 || games[side] >= 6 && games[side] - games[1 - side] >= 2) {
            winner = side;
            endMatch();
        }
    }

    /** Adds the match to the statistics (slots 3-9, each at most 127) and clears the saved match. */
    private void endMatch() {
        SaveData store = new SaveData();
        store.open();
        store.load();
        // Slot 3 keeps the best aces in one match; slots 4-9 accumulate.
        if (aces > SaveData.getValue((byte) 3)) {
            SaveData.setValue((byte) 3, (byte) Math.min(127, aces));
        }
        addStat(4, loveGames);
        // Only a user win at 6-0 adds to slots 5 and 6.
        boolean loveSet = winner == 0 && games[1] == 0;
        addStat(5, loveSet ? 1 : 0);
        addStat(6, loveSet ? 1 : 0);
        addStat(7, aces);
        addStat(8, winner == 0 ? 1 : 0);
        addStat(9, winner == 1 ? 1 : 0);
        SaveData.setValue((byte) 10, (byte) -1);
        store.save();
        store.close();
    }

    private static void addStat(int slot, int amount) {
        // The sum is capped at 127 before the byte cast, so it cannot wrap negative.
        SaveData.setValue((byte) slot, (byte) Math.min(127, SaveData.getValue((byte) slot) + amount));
    }

    /** Stops the match and opens the in-game menu. */
    public void pause() {
        menuOpen = true;
        menuCursor = 0;
        // While paused, play calls are ignored, so point sounds stay silent until the menu closes.
        TennisCanvas.audio.setPaused(true);
        TennisCanvas.audio.stopSound();
    }

    private boolean updateMenu() {
        if (TennisCanvas.isKeyPressed(4)) {
            menuCursor = 0;
        } else if (TennisCanvas.isKeyPressed(8)) {
            menuCursor = 1;
        } else if (firePressed()) {
            menuOpen = false;
            TennisCanvas.audio.setPaused(false);
            // Item 1 saves and returns false; ResultScreen sees winner still -1 and leaves for the
            // main menu.
            if (menuCursor == 1) {
                save();
                return false;
            }
        }
        return true;
    }

    /** Saves the match in slots 10-19 for Play's resume question. */
    private void save() {
        SaveData store = new SaveData();
        store.open();
        store.load();
        // Same order the constructor reads back from slots 10-19.
        int[] values = {court, player, surface, power, speed, games[0], games[1], points[0], points[1], server};
        for (int i = 0; i < values.length; i++) {
            SaveData.setValue((byte) (10 + i), (byte) values[i]);
        }
        store.save();
        store.close();
    }

    /** The point score of one side: 0 15 30 40, Deuce and Adv, or the tie-break count. */
    private String pointLabel(int side) {
        int own = points[side];
        int other = points[1 - side];
        if (tieBreak()) {
            return "" + own;
        }
        if (own >= 3 && other >= 3) {
            // From 3-3 the level side shows text 51, the leader 52 and the trailer nothing.
            return own == other ? GameText.getText(51) : own > other ? GameText.getText(52) : "";
        }
        return new String[]{"0", "15", "30", "40"}[own];
    }

    public void paint(Graphics g) {
        BitmapFont font = TennisCanvas.font;
        g.setColor(OUTER_COLOURS[surface]);
        g.fillRect(0, 0, 128, 128);
        g.setColor(COURT_COLOURS[surface]);
        g.fillRect(LEFT / F, TOP / F, (RIGHT - LEFT) / F, (BOTTOM - TOP) / F);
        g.setColor(0xFFFFFF);
        g.drawRect(LEFT / F, TOP / F, (RIGHT - LEFT) / F, (BOTTOM - TOP) / F);
        int near = (NET - SERVICE_DEPTH) / F;
        int far = (NET + SERVICE_DEPTH) / F;
        g.drawLine(LEFT / F, near, RIGHT / F, near);
        g.drawLine(LEFT / F, far, RIGHT / F, far);
        g.drawLine(64, near, 64, far);
        // Side 1 is drawn, then the net, then side 0, so the near player stands in front of the
        // net.
        for (int side = 1; side >= 0; side--) {
            g.setColor(side == 0 ? 0x2050E0 : 0xE03030);
            g.fillRect(px[side] / F - 3, py[side] / F - 9, 6, 9);
            g.setColor(0xF0C8A0);
            g.fillRect(px[side] / F - 2, py[side] / F - 12, 4, 3);
            if (side == 1) {
                g.setColor(0xDDDDDD);
                g.fillRect(18, NET / F - 1, 92, 2);
            }
        }
        g.setColor(0x202020);
        // The shadow stays at ground y while the ball is drawn bz higher.
        g.fillRect(bx / F - 1, by / F, 3, 2);
        g.setColor(0xF0F040);
        g.fillArc(bx / F - 1, (by - bz) / F - 2, 4, 4, 0, 360);
        g.setColor(0);
        g.fillRect(0, 0, 128, 11);
        g.fillRect(0, 117, 128, 11);
        // Palette 1 marks the row of whoever serves.
        font.setPalette(server == 1 ? 1 : 0);
        font.drawString(g, GameData.playerNames[opponent] + " " + games[1], 2, 1, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, pointLabel(1), 126, 1, Graphics.TOP | Graphics.RIGHT);
        font.setPalette(server == 0 ? 1 : 0);
        font.drawString(g, GameData.playerNames[player] + " " + games[0], 14, 118, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, pointLabel(0), 112, 118, Graphics.TOP | Graphics.RIGHT);
        font.setPalette(0);
        // OVER shows the result text and games; otherwise the point's message, null when none.
        String text = phase == OVER ? GameText.getText(winner == 0 ? 59 : 60) + " " + games[0] + "-" + games[1] : message;
        if (text != null) {
            int width = font.stringWidth(text) + 8;
            g.setColor(0);
            g.fillRect(64 - width / 2, 57, width, 14);
            font.drawString(g, text, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (menuOpen) {
            font.drawString(g, GameText.getText(63), 64, 40, Graphics.HCENTER | Graphics.VCENTER);
            TennisCanvas.drawMenuList(g, menuItems, menuCursor, 51);
            TennisCanvas.drawSoftKeys(g, "Select", "");
        } else {
            TennisCanvas.drawSoftKeys(g, phase == OVER ? "Select" : "", "IGM");
        }
    }
}
