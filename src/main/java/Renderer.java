/*
 * Turns the level strings into a row-major byte grid of tiles plus fixed-size parallel arrays of
 * things, then advances and paints one level. loadTiles should run before setLevel, because
 * setLevel places the player and things at cell centres computed from tileSize. newGame resets the
 * player's carried-over stats, and startLevel builds the current level and starts its clock. Once
 * a tick, step reads the MIDlet's key state, moves the player, fires shots, updates every thing
 * slot, and hands over to the menus on death or at the exit. draw reads the same fields to paint
 * the view around the player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs play: builds each level's map and what stands on it, moves the player, the enemies and
 * the shots once a tick, and draws the part of the map around the player.
 */
public class Renderer {

    // Level maps, one string a row: '#' wall, '.' floor, 'P' the player's start, 'X' the exit,
    // 'E' an enemy, 'H' health, 'A' ammunition, 'W' a weapon.
    public static final String[][] maps = {
        {"############",
         "#P..E....H.#",
         "#..........#",
         "########...#",
         "#X.........#",
         "############"},
        {"##############",
         "#P....#......#",
         "#.....#..E...#",
         "#..A..#......#",
         "#............#",
         "######..######",
         "#X.....E....H#",
         "##############"},
        {"##############",
         "#P...........#",
         "#.####.####..#",
         "#.#E.....W#..#",
         "#.#.......#..#",
         "#.####.####..#",
         "#......E....X#",
         "##############"},
        {"################",
         "#P.....#......X#",
         "#......#.......#",
         "#..E...#...E...#",
         "#......#.......#",
         "#..............#",
         "#...H......A...#",
         "################"},
        {"##############",
         "#P..#....E...#",
         "#...#........#",
         "#...#..####..#",
         "#......#..#..#",
         "####...#W.#E.#",
         "#X.....#..#..#",
         "#......E.....#",
         "##############"},
        {"################",
         "#P.............#",
         "#.##########...#",
         "#.#H.....E.#...#",
         "#.#........#...#",
         "#.####.#####.E.#",
         "#..............#",
         "#.E..####....A.#",
         "#.......X#.....#",
         "################"},
        {"################",
         "#P......#.....E#",
         "#.......#......#",
         "#..E....#..##..#",
         "#.......W..##..#",
         "#####.######...#",
         "#H..........E..#",
         "#..E.......#####",
         "#..........#..X#",
         "#..............#",
         "################"},
        {"################",
         "#P.....E.......#",
         "#.###########..#",
         "#.#A.....E..#..#",
         "#.#.........#.E#",
         "#.#..E..H...#..#",
         "#.#####.#####..#",
         "#......E.......#",
         "#####.###.######",
         "#X.....E......W#",
         "################"}
    };

    // Tiles, in the order of the tile strip; 0 is floor.
    private static final int TILE_WALL = 1;
    /**
     * Tile values are also the column of the tile strip that draw cuts from, so walls are the
     * strip's second square and the exit its third.
     */
    private static final int TILE_EXIT = 2;

    // Kinds of thing on the map, and the image each is drawn with (indexes into fnames).
    private static final int THING_NONE = 0;
    private static final int THING_ENEMY = 1;
    private static final int THING_HEALTH = 2;
    private static final int THING_AMMO = 3;
    private static final int THING_WEAPON = 4;
    private static final int THING_SHOT = 5;
    private static final int THING_EXPLOSION = 6;
    /**
     * Indexed by thing type. The -1 for no thing is never read, since draw skips empty slots.
     * Images 21 and 23 also serve as the health and ammunition icons of the status line.
     */
    private static final int[] thingImage = {-1, 14, 21, 23, 22, 10, 11};

    // Steps of the directions 0 to 7, clockwise from up, as GameCanvas's digit maps give them.
    private static final int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * Index 2 is (1, 0), a step right, which is why facing starts at 2 and setLevel resets it to
     * 2.
     */
    private static final int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

    // Health lost per enemy hit for each difficulty of mode 9 (settings[1]).
    private static final int[] damage = {5, 10, 15};

    /**
     * Fixed pool of thing slots. A slot is free when its type is THING_NONE, and new shots find
     * one through addThing.
     */
    private static final int MAX_THINGS = 48;
    /**
     * Pixels per tick on each axis, so a diagonal move covers 2 across and 2 down.
     */
    private static final int PLAYER_SPEED = 2;
    private static final int SHOT_SPEED = 6;
    /**
     * Measured as the sum of the x and y distances, so an enemy 100 px across and 30 px down (130)
     * stays put.
     */
    private static final int ENEMY_RANGE = 128;   // Enemies closer than this come at the player.
    private static final int HURT_DELAY = 20;     // Steps between two hits on the player.

    public RedFaction app;
    /**
     * Must be set before draw, which paints only through this context.
     */
    public Graphics graphics;
    public int eventCode;

    public Image tiles;
    /**
     * 16 until loadTiles replaces it with the strip's height.
     */
    public int tileSize = 16;
    /**
     * Row-major: cell (x, y) is at y * mapWidth + x and holds 0 for floor, TILE_WALL or TILE_EXIT.
     */
    public byte[] map;
    public int mapWidth;
    public int mapHeight;

    /**
     * Parallel arrays indexed by slot; thingType says whether the slot is in use.
     */
    public int[] thingType = new int[MAX_THINGS];
    public int[] thingX = new int[MAX_THINGS];
    public int[] thingY = new int[MAX_THINGS];
    /**
     * setLevel gives every placed thing 2, which for an enemy means two plain shots, or one after
     * a weapon pickup.
     */
    public int[] thingValue = new int[MAX_THINGS];   // Health of an enemy, direction of a shot,
                                                      // steps left of an explosion.

    public int playerX;
    public int playerY;
    /**
     * Direction index 0 to 7 into dirX and dirY; a new shot flies this way.
     */
    public int facing = 2;
    public int health;
    public int ammo;
    public int weapon;
    public int hurtDelay;

    public int level;
    /**
     * 0 after newGame, 1 once a level other than the last is left by its exit, and 2 once the last
     * one is.
     */
    public int completionState;
    /**
     * When set, the next step rebuilds the level before moving anything and counts the restart in
     * restartStep.
     */
    public boolean restartLevel;
    public int restartStep;
    public boolean resumed;

    /**
     * Wall-clock start of the level. At the exit, the level's time is now minus this minus
     * pausedTime.
     */
    public long levelStart;
    public long pauseStart;
    public long pausedTime;
    public long levelTime;
    public long totalTime;

    /**
     * Completed counts enemies killed and Completable the enemies placed; Collected and
     * Collectable do the same for pickups. The level counts are added to the totals when the exit
     * is reached.
     */
    public int levelCompleted;
    public int levelCompletable;
    public int levelCollected;
    public int levelCollectable;
    public int totalCompleted;
    public int totalCompletable;
    public int totalCollected;
    public int totalCollectable;

    public Renderer(RedFaction app) {
        this.app = app;
    }

    /** Loads the strip of square tiles that draw cuts the map from. */
    public void loadTiles(String name) {
        // On a failed load the stack trace is printed, and tiles and tileSize keep their previous
        // values.
        try {
            tiles = Image.createImage(name);
            // The strip is one row of square tiles, so its height is the tile size.
            tileSize = tiles.getHeight();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Builds level n's map, the player's start and the things on it. */
    public void setLevel(int n) {
        String[] rows = maps[n];
        // Every row is read up to the first row's length.
        mapWidth = rows[0].length();
        mapHeight = rows.length;
        map = new byte[mapWidth * mapHeight];
        // Only the level counts are reset here; the player's health, ammunition and weapon carry
        // over.
        levelCompletable = 0;
        levelCollectable = 0;
        // Clearing every slot also drops shots and explosions left from the previous level.
        for (int i = 0; i < MAX_THINGS; i++) {
            thingType[i] = THING_NONE;
        }
        int count = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                char c = rows[y].charAt(x);
                // Centre of the cell in pixels: with 16-pixel tiles, column 1 gives 1 * 16 + 8 =
                // 24.
                int px = x * tileSize + tileSize / 2;
                int py = y * tileSize + tileSize / 2;
                // The position in this string matches the THING_ constants: '.' gives 0, 'E' 1,
                // 'H' 2, 'A' 3, 'W' 4, and any other character -1, so only type > 0 places a
                // thing.
                int type = ".EHAW".indexOf(c);
                if (c == '#') {
                    // Cells not written here (floor, start and thing cells) stay 0 from the new
                    // array.
                    map[y * mapWidth + x] = TILE_WALL;
                } else if (c == 'X') {
                    map[y * mapWidth + x] = TILE_EXIT;
                } else if (c == 'P') {
                    playerX = px;
                    playerY = py;
                } else if (type > 0) {
                    thingType[count] = type;
                    thingX[count] = px;
                    thingY[count] = py;
                    thingValue[count] = 2;
                    count++;
                    if (type == THING_ENEMY) {
                        levelCompletable++;
                    } else {
                        levelCollectable++;
                    }
                }
            }
        }
        facing = 2;
        hurtDelay = 0;
    }

    /** A fresh game: totals, player and completion state reset. */
    public void newGame() {
        totalTime = 0;
        totalCompleted = 0;
        totalCompletable = 0;
        totalCollected = 0;
        totalCollectable = 0;
        health = 100;
        ammo = 20;
        weapon = 0;
        completionState = 0;
    }

    /** Plays the current level from its start. */
    public void startLevel() {
        // setLevel resets the map and the counts of what can be won. The progress counts and the
        // clock are reset next, while health, ammunition and weapon stay as they were.
        setLevel(level);
        levelCompleted = 0;
        levelCollected = 0;
        levelTime = 0;
        levelStart = System.currentTimeMillis();
        pausedTime = 0;
    }

    /** One tick of play. */
    public void step() {
        // A restart does not end the tick, so play goes on in this same step on the rebuilt level.
        if (restartLevel) {
            startLevel();
            restartStep++;
            restartLevel = false;
        }
        // The press that left the menu is not read again here.
        if (resumed) {
            resumed = false;
            return;
        }
        // Bit 1024 of app.newKeys pauses, and the return keeps everything still on that tick.
        if ((app.newKeys & 1024) != 0) {
            app.pause();
            return;
        }

        int dx;
        int dy;
        // A digit direction, when one is held (not -1), wins over the arrow bits.
        if (app.digitDirection >= 0) {
            dx = dirX[app.digitDirection];
            dy = dirY[app.digitDirection];
        } else {
            // Bits 2 and 1 give right and left, and bits 8 and 4 give down and up; holding both
            // keys of a pair gives 0.
            dx = ((app.keyBits & 2) != 0 ? 1 : 0) - ((app.keyBits & 1) != 0 ? 1 : 0);
            dy = ((app.keyBits & 8) != 0 ? 1 : 0) - ((app.keyBits & 4) != 0 ? 1 : 0);
        }
        // Finds the index whose step matches (dx, dy); for example, (1, 1) gives 3. With no input,
        // facing stays as it was.
        for (int dir = 0; dir < 8; dir++) {
            if ((dx != 0 || dy != 0) && dirX[dir] == dx && dirY[dir] == dy) {
                facing = dir;
            }
        }
        // Each axis is tested on its own, so moving diagonally into a wall still slides along it.
        if (free(playerX + dx * PLAYER_SPEED, playerY)) {
            playerX += dx * PLAYER_SPEED;
        }
        // Uses the already moved playerX, so the y test sees the new column.
        if (free(playerX, playerY + dy * PLAYER_SPEED)) {
            playerY += dy * PLAYER_SPEED;
        }

        // A new press in this mask fires from the player's centre. With every slot taken, addThing
        // gives -1 and no ammunition is spent.
        if ((app.newKeys & 133632) != 0 && ammo > 0) {
            int slot = addThing(THING_SHOT, playerX, playerY);
            if (slot >= 0) {
                thingValue[slot] = facing;
                ammo--;
            }
        }

        if (hurtDelay > 0) {
            hurtDelay--;
        }
        // Slots are walked in order, so a shot added above moves on this same tick; empty slots
        // match no case.
        for (int i = 0; i < MAX_THINGS; i++) {
            int x = thingX[i];
            int y = thingY[i];
            // Within 12 px on both axes, meaning the 12-pixel squares of player and thing overlap.
            boolean touching = Math.abs(playerX - x) < 12 && Math.abs(playerY - y) < 12;
            switch (thingType[i]) {
            case THING_ENEMY:
                if (touching) {
                    // After a hit, HURT_DELAY steps pass before the next one, however many enemies
                    // touch.
                    if (hurtDelay == 0) {
                        health -= damage[app.settings[1]];
                        hurtDelay = HURT_DELAY;
                    }
                } else if (Math.abs(playerX - x) + Math.abs(playerY - y) < ENEMY_RANGE) {
                    // One pixel per axis per tick, x before y, so enemies also slide along walls.
                    int sx = sign(playerX - x);
                    int sy = sign(playerY - y);
                    if (free(x + sx, y)) {
                        thingX[i] += sx;
                    }
                    if (free(thingX[i], y + sy)) {
                        thingY[i] += sy;
                    }
                }
                break;
            case THING_HEALTH:
            case THING_AMMO:
            case THING_WEAPON:
                if (touching) {
                    if (thingType[i] == THING_HEALTH) {
                        // Capped at 100: 90 + 25 gives 100.
                        health = Math.min(100, health + 25);
                    } else if (thingType[i] == THING_AMMO) {
                        ammo += 10;
                    } else {
                        // Raises shot damage from 1 to 2; setLevel and startLevel leave it set.
                        weapon = 1;
                        ammo += 5;
                    }
                    // Freeing the slot means each pickup is taken once.
                    thingType[i] = THING_NONE;
                    levelCollected++;
                }
                break;
            case THING_SHOT:
                // 6 px on each axis, so a diagonal shot moves 6 across and 6 down.
                thingX[i] += dirX[thingValue[i]] * SHOT_SPEED;
                thingY[i] += dirY[thingValue[i]] * SHOT_SPEED;
                // Only the centre is tested, and only for walls, so shots cross the exit. Outside
                // the map counts as wall, so a shot that leaves the map is removed.
                if (tileAt(thingX[i], thingY[i]) == TILE_WALL) {
                    thingType[i] = THING_NONE;
                    break;
                }
                // The shot hits the first enemy found within 8 px on both axes and ends there, so
                // one shot harms one enemy.
                for (int j = 0; j < MAX_THINGS; j++) {
                    if (thingType[j] == THING_ENEMY && Math.abs(thingX[j] - thingX[i]) < 8 && Math.abs(thingY[j] - thingY[i]) < 8) {
                        thingType[i] = THING_NONE;
                        thingValue[j] -= 1 + weapon;
                        if (thingValue[j] <= 0) {
                            // The enemy's slot becomes an explosion at the same spot and counts as
                            // a kill.
                            thingType[j] = THING_EXPLOSION;
                            thingValue[j] = 8;
                            levelCompleted++;
                        }
                        break;
                    }
                }
                break;
            case THING_EXPLOSION:
                thingValue[i]--;
                if (thingValue[i] == 0) {
                    thingType[i] = THING_NONE;
                }
                break;
            }
        }

        // Death is tested before the exit, so dying on the exit ends the game; mode 15 is the
        // game-over screen.
        if (health <= 0) {
            app.gameScreen.setMode(15, 0);
            app.state = RedFaction.STATE_INTRO;
        } else if (tileAt(playerX, playerY) == TILE_EXIT) {
            // Time spent paused is left out.
            levelTime = System.currentTimeMillis() - levelStart - pausedTime;
            totalTime += levelTime;
            totalCompleted += levelCompleted;
            totalCompletable += levelCompletable;
            totalCollected += levelCollected;
            totalCollectable += levelCollectable;
            // On the last map the level number stays; otherwise it moves on, so the next
            // startLevel builds the next map.
            if (level == maps.length - 1) {
                completionState = 2;
            } else {
                level++;
                completionState = 1;
            }
            // Mode 16 shows the level's stats.
            app.gameScreen.setMode(16, 0);
            app.state = RedFaction.STATE_INTRO;
        }
    }

    /** Draws the map around the player, the things on it and the player's health and ammunition. */
    public void draw() {
        Graphics g = graphics;
        // The clip is reset to the whole screen before clearing it.
        g.setClip(0, 0, app.screenWidth, app.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, app.screenWidth, app.screenHeight);
        // The view is centred on the player.
        int viewX = playerX - app.centerX;
        int viewY = playerY - app.centerY;
        // Every cell is drawn, including those off screen; the clip drops whatever falls outside.
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Transform 0 draws the region as it is (Sprite.TRANS_NONE).
                g.drawRegion(tiles, map[y * mapWidth + x] * tileSize, 0, tileSize, tileSize, 0,
                        x * tileSize - viewX, y * tileSize - viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Things are drawn over the tiles, and the player's image over the things.
        for (int i = 0; i < MAX_THINGS; i++) {
            if (thingType[i] != THING_NONE) {
                g.drawImage(app.images[thingImage[thingType[i]]], thingX[i] - viewX, thingY[i] - viewY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.drawImage(app.images[12], app.centerX, app.centerY, Graphics.HCENTER | Graphics.VCENTER);

        g.setFont(app.font);
        g.setColor(255, 255, 255);
        // The status line reuses the health and ammunition pickup images, with each number 16 px
        // right of its icon.
        g.drawImage(app.images[21], 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + health, 20, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(app.images[23], 60, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + ammo, 76, 4, Graphics.TOP | Graphics.LEFT);
    }

    /** Puts a thing in the first free slot and returns the slot, or -1 when none is free. */
    public int addThing(int type, int x, int y) {
        // Leaves thingValue as it was, so the caller sets it.
        for (int i = 0; i < MAX_THINGS; i++) {
            if (thingType[i] == THING_NONE) {
                thingType[i] = type;
                thingX[i] = x;
                thingY[i] = y;
                return i;
            }
        }
        return -1;
    }

    /** Whether a 12 pixel square centred on x, y is clear of walls. */
    public boolean free(int x, int y) {
        // Tests the four corners of the square from x - 6 to x + 5. While tiles are at least 12 px
        // wide, any wall cell the square overlaps holds a corner. At a west wall of 16-px tiles, x
        // = 22 is the least free centre, since 22 - 6 = 16 is the first floor pixel.
        return tileAt(x - 6, y - 6) != TILE_WALL && tileAt(x + 5, y - 6) != TILE_WALL
                && tileAt(x - 6, y + 5) != TILE_WALL && tileAt(x + 5, y + 5) != TILE_WALL;
    }

    /** The tile at a map point; outside the map counts as wall. */
    public int tileAt(int x, int y) {
        // Outside the map counts as wall, which also keeps map indexes in range.
        if (x < 0 || y < 0 || x >= mapWidth * tileSize || y >= mapHeight * tileSize) {
            return TILE_WALL;
        }
        // Integer division turns pixels into a cell.
        return map[(y / tileSize) * mapWidth + x / tileSize];
    }

    private static int sign(int n) {
        return n > 0 ? 1 : (n < 0 ? -1 : 0);
    }
}
