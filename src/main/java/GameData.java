/** Fixed game data: the customize tables and the four players. */
public final class GameData {

    /**
     * Style (indexes of the three surface names, texts 80-82), power and speed: the customize
     * screen shows these values and the match receives the power and speed ones.
     */
    public static final byte[][] matchOptions = {
        {0, 1, 2},
        {1, 2, 3, 4, 5},
        {1, 2, 3, 4, 5}
    };

    public static final String[] playerNames = {"Alex", "Boris", "Carla", "Dana"};

    /** Four values 0-4 a player, in the order of texts 73-76: power, speed, serve, control. */
    public static final byte[][] playerAttributes = {
        {4, 2, 3, 2},
        {2, 4, 2, 3},
        {3, 3, 2, 3},
        {2, 2, 4, 4}
    };
}
