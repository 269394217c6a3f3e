import javax.microedition.lcdui.Graphics;

/**
 * The tour that Continue opens: the chosen player meets the other three players in order, one
 * match each, and this screen lists them with the score of each match played. A loss ends the
 * tour; winning all three wins it.
 */
public final class ResultScreen {

    private final int player;
    private final int surface;
    private final int power;
    private final int speed;
    private final boolean resume;
    /** The index of the last match played, -1 before the first. */
    int lastMatch;
    final String[] scores = {"", "", ""};
    boolean lost;
    MatchScreen match;

    public ResultScreen(int courtIndex, int playerIndex, int surfaceIndex, int power, int speed, boolean resume, byte lastMatch) {
        player = playerIndex;
        surface = surfaceIndex;
        this.power = power;
        this.speed = speed;
        this.resume = resume;
        this.lastMatch = lastMatch;
    }

    boolean finished() {
        return lost || lastMatch == 2;
    }

    /** Runs one frame; false to go back to the main menu. */
    public boolean update() {
        if (match != null) {
            if (match.update()) {
                return true;
            }
            if (match.winner < 0) {
                // Quit in the match's in-game menu.
                return false;
            }
            matchPlayed(match.winner, match.games);
            match = null;
            return true;
        }
        if (TennisCanvas.isKeyPressed(64)) {
            return false;
        }
        if (TennisCanvas.isKeyPressed(16) || TennisCanvas.isKeyPressed(32)) {
            if (finished()) {
                return false;
            }
            match = new MatchScreen(lastMatch + 1, player, surface, power, speed, resume);
        }
        return true;
    }

    void matchPlayed(int winner, byte[] games) {
        lastMatch++;
        scores[lastMatch] = games[0] + "-" + games[1];
        lost = winner == 1;
    }

    public void pause() {
        if (match != null) {
            match.pause();
        }
    }

    public void paint(Graphics g) {
        if (match != null) {
            match.paint(g);
            return;
        }
        BitmapFont font = TennisCanvas.font;
        g.setColor(0x1E6B2C);
        g.fillRect(0, 0, 128, 128);
        font.setPalette(0);
        font.drawString(g, GameText.getText(83), 64, 10, Graphics.HCENTER | Graphics.VCENTER);
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = GameData.playerNames[i < player ? i : i + 1] + " " + scores[i];
        }
        // The next opponent's row is highlighted; none once the tour is over.
        TennisCanvas.drawMenuList(g, rows, finished() ? -1 : lastMatch + 1, 24);
        font.setPalette(1);
        font.drawString(g, GameText.getText(finished() ? (lost ? 86 : 85) : 84), 64, 90, Graphics.HCENTER | Graphics.VCENTER);
        TennisCanvas.drawSoftKeys(g, "Select", "Back");
    }
}
