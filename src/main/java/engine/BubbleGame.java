/*
 * Runs a bubble-shooting board on a hexagonal grid of 188 cells. The constructor fills fixed pixel
 * centers. onGameStart and loadLevel copy a level layout into ballGrid. updateGame moves the
 * flying ball and snaps it into a free cell, then placeBall flood-fills same-colored groups and
 * detaches clusters that no longer reach the top row. drawGame paints the board, the falling balls
 * and the dialogs. All board state sits in arrays shared by these methods: ballGrid holds a color
 * index, -1 for empty, or -2 for a cell popped this shot. initGame must run before the other
 * calls, since it creates the wheel, the ball and the images they use.
 */
package engine;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import unnamed.Ball;
import unnamed.Resources;
import unnamed.TileMap;
import unnamed.Wheel;

public final class BubbleGame extends BaseCanvas {

    /**
     * Static images shared by all instances, loaded once by initGame and drawn by drawGame.
     */
    private static Image backgroundImage = null;
    /**
     * Indexed by color, so every value stored in ballGrid that is 0 or more must stay below 9.
     */
    private static Image ballImages[] = new Image[9];
    private static Image popImage = null;
    private static Image frameImage = null;
    /**
     * Shown once the level count has been passed; levelDialog is shown between levels instead.
     */
    private Image winDialog = null;
    private Image levelDialog = null;
    /**
     * Draws level + 1 during play, while levelFont draws the level number on the level dialog.
     */
    private TileMap nextCountFont = null;
    private static TileMap levelFont = null;
    private static Wheel wheel = null;
    private static Ball ball = null;
    /**
     * shotColor is the color placeBall writes into the grid. nextColor is the color queued for the
     * following shot and becomes shotColor after each placement.
     */
    private static int shotColor, nextColor;
    /**
     * Advanced one frame every fourth drawGame call and painted on every frame.
     */
    private Sprite cannonSprite = null;
    /**
     * Set when the board is cleared; it blocks firing and steering until the menu key loads the
     * next level.
     */
    private boolean gameOver = false;
    /**
     * Index of the last filled entry in matchQueue. onGameKey resets it to 0 on firing, so after
     * placeBall it equals the group size minus one.
     */
    private static int matchCount;
    /**
     * Index into levelLayouts. It is advanced when a board is cleared, and it is saved and
     * restored through Resources.
     */
    public static int level;
    /**
     * Counts updateGame ticks since the last board shift or level start; at 1000 the board is
     * pushed down.
     */
    public static int idleTicks;
    private static Random random = new Random();
    /**
     * drawGame call counter that paces the cannon animation; it wraps to 0 at 4.
     */
    private static int frameTick;
    /**
     * Frame of the fall animation, 0 to 15. Each frame moves the falling balls 20 pixels further
     * down.
     */
    private int fallFrame;
    /**
     * Each row is a starting board copied into ballGrid from cell 0 in grid order. -1 is an empty
     * cell and other values are ball image indices. Rows are shorter than the grid, so the
     * remaining cells stay empty.
     */
    private static final int levelLayouts[][] = {
            {-1, -1, -1, 1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, 2, 2, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, 2, 2, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 1, -1},
            {-1, -1, -1, 1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, 0, 1, 1, 0, -1, -1, 0, 2, 2, 0, -1, -1, -1, 3, 3, 3, -1, -1, -1, 0, 0, 0, -1, -1, -1, 0, 2, 2, 0, -1, -1, 1, 3, 3, 1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 1, -1, -1},
            {-1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 1, -1, -1, -1, 3, 3, -1, -1, 1, 1, -1, -1, 2, 2, -1, -1, -1, 1, -1, -1, 4, 3, 4, -1, -1, 3, -1, -1, 1, 4, 4, 3, -1, 4, 2, -1, 2, 0, 0, 1},
            {0, 0, 0, 0, 5, 1, 1, 1, 5, 0, 0, 0, 0, -1, 0, 4, -1, -1, 1, 1, -1, -1, 4, 0, -1, -1, 2, 2, 4, -1, 4, 1, 4, -1, 4, 2, 2, -1, 2, 2, 2, -1, -1, 3, 3, -1, -1, 2, 3, 2, -1, 2, 2, 2, -1, 4, 0, 4, -1, 4, 2, 2, -1, -1, 1, -1, -1, -1, 3, 3, -1, -1, -1, 1, -1},
            {-1, -1, 0, 6, -1, -1, 0, -1, -1, 6, 1, -1, -1, -1, 3, 3, -1, -1, 1, 1, -1, -1, 2, 2, -1, -1, -1, 1, 5, 5, -1, 3, -1, 6, 6, 3, -1, -1, -1, 4, 4, 3, -1, 4, 2, -1, 2, 0, 0, -1},
            {-1, 6, 6, 6, -1, -1, 2, 2, -1, -1, 6, 6, 6, -1, 2, 2, 4, -1, 4, 0, 4, -1, 4, 2, 2, -1, -1, 1, -1, 7, 7, 3, 3, 7, 7, -1, 1, -1, -1, 1, 1, -1, 5, -1, 3, -1, 5, -1, 1, 1, -1, -1, 2, -1, -1, -1, 2, 2, -1, -1, -1, 2, -1},
            {6, -1, -1, 8, 8, -1, 0, 6, 6, 6, 0, 2, 2, 4, -1, 4, -1, 4, -1, 4, 2, 2, -1, -1, 1, -1, 5, 7, -1, -1, 7, 5, -1, 1, -1, -1, 1, 1, -1, 7, 8, 3, 8, 7, -1, 1, 1, -1, -1, 2, -1, -1, -1, 2, 2, -1, -1, -1, 2, -1},
            {-1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 8, -1, -1, -1, 3, 3, -1, -1, 1, 1, -1, -1, 4, 4, -1, -1, 6, 7, 5, -1, 2, 3, 2, -1, 3, 2, 1, -1, 1, 2, 6, 6, -1, 8, 2, -1, 6, 7, 7, 8}
    };
    /**
     * When level reaches this count, drawGame shows the win dialog and the menu key goes to state
     * 0.
     */
    private static final int levelCount = levelLayouts.length;
    /**
     * Pixel center of each cell, filled row by row in the constructor. Index order is therefore
     * top row first, left to right.
     */
    private static int gridX[] = new int[188];
    private static int gridY[] = new int[188];
    /**
     * Board contents per cell: a color 0..8, -1 empty, -2 popped and waiting to be drawn once.
     */
    private static int[] ballGrid = new int[188];
    /**
     * Working lists for one shot, each ended by the first -1. matchQueue holds the same-color
     * group, and its entry 0 is the ball just placed. fallCells lists the cells that fall, and
     * fallColors holds their colors in the same positions.
     */
    private static int[] matchQueue = new int[100];
    private static int[] fallCells = new int[100];
    /**
     * Cells next to the popped group that still hold a ball. These are the start points for the
     * test that decides which clusters fall.
     */
    private static int[] popQueue = new int[100];
    /**
     * Cells reached by the flood from one popQueue start point. It is cleared before each start
     * point.
     */
    private static int[] scanQueue = new int[100];
    private int[] fallColors = new int[100];
    /**
     * True while drawGame animates the fallCells; it is cleared after 16 frames.
     */
    private boolean dropping = false;

    /**
     * Fills gridX and gridY once for 15 rows: 8 rows of 13 and 7 of 12, 188 cells in all. Cells of
     * one row have consecutive indices, which the l - 1 and l + 1 neighbor steps in placeBall and
     * updateGame rely on.
     */
    public BubbleGame() {
        // Hexagonal grid: even rows hold 13 cells, odd rows 12 cells shifted by half a cell
        int k = 0;
        for (int l = 0; l < 15; l++) {
            if (l % 2 == 0) {
                for (int i1 = 0; i1 < 13; i1++) {
                    // Even rows run from x 24 to 216 and odd rows from 32 to 208, with y = row *
                    // 16 + 24, so row 0 is at 24 and row 14 at 248. Neighbors in adjacent rows
                    // therefore sit at x ± 8, y ± 16.
                    gridX[k] = (i1 << 4) + 8 + 16;
                    gridY[k] = (l << 4) + 8 + 16;
                    k++;
                }

            } else {
                for (int j1 = 0; j1 < 12; j1++) {
                    gridX[k] = (j1 << 4) + 16 + 16;
                    gridY[k] = (l << 4) + 8 + 16;
                    k++;
                }

            }
        }

    }

    /**
     * Resets the board for the current level and sets up the wheel. Firing is then allowed, since
     * gameOver is cleared.
     */
    public final void onGameStart() {
        gameOver = false;
        nextColor = 0;
        shotColor = 0;
        wheel.setup(120, 295);
        ball.state = 0;
        ball.imageIndex = 0;
        // matchQueue, fallCells and fallColors all hold 100 entries, so one countdown clears all
        // three.
        int i = matchQueue.length;
        while (--i >= 0) {
            matchQueue[i] = -1;
            fallCells[i] = -1;
            fallColors[i] = -1;
        }
        i = ballGrid.length;
        while (--i >= 0) {
            ballGrid[i] = -1;
        }
        // Only the layout's length is copied; cells past it keep the -1 set just above.
        for (i = 0; i < levelLayouts[level].length; i++) {
            ballGrid[i] = levelLayouts[level][i];
        }

        wheel.reset();
        Ball.resetIndex();
    }

    // Integer distance: counts how many odd numbers fit into the squared distance
    private static int distance(int x1, int y1, int x2, int y2) {
        int root = 0;
        int odd = 3;
        // The result is the floor of the square root, because the loop counts how many of 1, 3, 5,
        // ... fit in the squared distance. Example: dx 3, dy 4 gives 25; after rest-- it is 24,
        // then 21, 16, 9, 0, -11, so the result is 5. Equal points give 0.
        int rest = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        for (rest--; rest >= 0;) {
            rest -= odd;
            odd += 2;
            root++;
        }

        return root;
    }

    /**
     * Scans all 188 cells for one whose center is exactly (i, j). It returns -1 when the point is
     * not a cell center, as happens for offsets above row 0, below row 14 or past a row end.
     */
    private static int findBallIndex(int i, int j) {
        int result = -1;
        for (int k = gridX.length; --k >= 0;) {
            if (gridX[k] != -1) {
                if (gridX[k] == i && gridY[k] == j) {
                    result = k;
                }
            }
        }

        return result;
    }

    // Places the shot ball, pops same-colored groups of three or more and drops clusters no longer attached to the top row
    private void placeBall(int i)
 {
        boolean flag = false;
        boolean flag3 = true;

        ball.state = 0;
        ball.phase = 0;
        ballGrid[i] = shotColor;
        // The placed cell seeds a breadth-first search: the loop at j walks the queue while
        // matches are appended behind it at matchCount.
        matchQueue[0] = i;
        // Entries of -1 are skipped rather than ending the loop, so cells appended after position
        // j are still visited later in the same pass.
        for (int j = 0; j < matchQueue.length; j++) {
            if (matchQueue[j] == -1) {
                continue;
            }
            int l = matchQueue[j];
            int k2 = gridX[l];
            int i3 = gridY[l];
            int neighbor = findBallIndex(k2 - 8, i3 - 16);
            // isQueued keeps a cell from being queued twice, so matchCount counts distinct cells
            // of the placed ball's color.
            if (neighbor != -1 && ballGrid[neighbor] == ballGrid[l] && !isQueued(neighbor)) {
                matchCount++;
                matchQueue[matchCount] = neighbor;
            }
            neighbor = findBallIndex(k2 + 8, i3 - 16);
            if (neighbor != -1 && ballGrid[neighbor] == ballGrid[l] && !isQueued(neighbor)) {
                matchCount++;
                matchQueue[matchCount] = neighbor;
            }
            // Cells at x 24 and 32 start their row, so l - 1 would be the previous row's last
            // cell; those are excluded.
            if (k2 >= 40) {
                neighbor = l - 1;
                if (neighbor != -1 && ballGrid[neighbor] == ballGrid[l] && !isQueued(neighbor)) {
                    matchCount++;
                    matchQueue[matchCount] = neighbor;
                }
            }
            // Cells at x 208 and 216 end their row, so l + 1 would wrap to the next row's first
            // cell; those are excluded.
            if (k2 <= 200) {
                neighbor = l + 1;
                if (neighbor != -1 && ballGrid[neighbor] == ballGrid[l] && !isQueued(neighbor)) {
                    matchCount++;
                    matchQueue[matchCount] = neighbor;
                }
            }
            neighbor = findBallIndex(k2 - 8, i3 + 16);
            if (neighbor != -1 && ballGrid[neighbor] == ballGrid[l] && !isQueued(neighbor)) {
                matchCount++;
                matchQueue[matchCount] = neighbor;
            }
            neighbor = findBallIndex(k2 + 8, i3 + 16);
            if (neighbor != -1 && ballGrid[neighbor] == ballGrid[l] && !isQueued(neighbor)) {
                matchCount++;
                matchQueue[matchCount] = neighbor;
            }
        }

        // matchCount of 2 or more means the placed ball plus at least two connected balls of its
        // color, for example a shot landing next to a same-colored pair.
        if (matchCount >= 2) {
            for (int k = 0; k < matchQueue.length; k++) {
                if (matchQueue[k] != -1) {
                    // -2 tells drawGame to show the pop image once. Because the later tests accept
                    // only values of 0 or more, popped cells also stop counting as support.
                    ballGrid[matchQueue[k]] = -2;
                } else {
                    k = matchQueue.length;
                }
            }

            int m = popQueue.length;
            while (--m >= 0) {
                popQueue[m] = -1;
            }

            // Only balls that touched the popped group can have lost their link to the top row, so
            // just these are checked.
            for (int l = 0; l < matchQueue.length; l++) {
                if (matchQueue[l] >= 0) {
                    int i4 = gridX[matchQueue[l]];
                    int j3 = gridY[matchQueue[l]];
                    int j = findBallIndex(i4 - 8, j3 - 16);
                    if (j != -1 && ballGrid[j] != -1) {
                        queuePop(j);
                    }
                    j = findBallIndex(i4 + 8, j3 - 16);
                    if (j != -1 && ballGrid[j] != -1) {
                        queuePop(j);
                    }
                    if (gridX[matchQueue[l]] >= 40) {
                        j = matchQueue[l] - 1;
                        if (ballGrid[j] != -1) {
                            queuePop(j);
                        }
                    }
                    if (gridX[matchQueue[l]] <= 200) {
                        j = matchQueue[l] + 1;
                        if (ballGrid[j] != -1) {
                            queuePop(j);
                        }
                    }
                    j = findBallIndex(i4 - 8, j3 + 16);
                    if (j != -1 && ballGrid[j] != -1) {
                        queuePop(j);
                    }
                    j = findBallIndex(i4 + 8, j3 + 16);
                    if (j != -1 && ballGrid[j] != -1) {
                        queuePop(j);
                    }
                }
            }

            // For each start point, a flood through cells holding a ball collects its connected
            // cluster in scanQueue.
            for (int k1 = 0; k1 < popQueue.length; k1++) {
                if (popQueue[k1] != -1) {
                    int j1 = popQueue[k1];
                    boolean flag1 = true;
                    int j4 = scanQueue.length;
                    while (--j4 >= 0) {
                        scanQueue[j4] = -1;
                    }

                    scanQueue[0] = j1;
                    for (int l1 = 0; l1 < scanQueue.length; l1++) {
                        if (scanQueue[l1] < 0) {
                            l1 = scanQueue.length;
                        } else {
                            int l4 = gridX[scanQueue[l1]];
                            int j5 = gridY[scanQueue[l1]];
                            int k3 = findBallIndex(l4 - 8, j5 - 16);
                            if (k3 != -1 && ballGrid[k3] >= 0) {
                                queueScan(k3);
                            }
                            k3 = findBallIndex(l4 + 8, j5 - 16);
                            if (k3 != -1 && ballGrid[k3] >= 0) {
                                queueScan(k3);
                            }
                            if (gridX[scanQueue[l1]] >= 40) {
                                k3 = scanQueue[l1] - 1;
                                if (ballGrid[k3] >= 0) {
                                    queueScan(k3);
                                }
                            }
                            if (gridX[scanQueue[l1]] <= 200) {
                                k3 = scanQueue[l1] + 1;
                                if (ballGrid[k3] >= 0) {
                                    queueScan(k3);
                                }
                            }
                            k3 = findBallIndex(l4 - 8, j5 + 16);
                            if (k3 != -1 && ballGrid[k3] >= 0) {
                                queueScan(k3);
                            }
                            k3 = findBallIndex(l4 + 8, j5 + 16);
                            if (k3 != -1 && ballGrid[k3] >= 0) {
                                queueScan(k3);
                            }
                        }
                    }

                    // A cluster touching the top row stays attached
                    for (int i2 = 0; i2 < scanQueue.length; i2++) {
                        // y 24 is row 0, so any member in row 0 keeps the whole cluster in place.
                        if (scanQueue[i2] >= 0 && gridY[scanQueue[i2]] == 24) {
                            flag1 = false;
                            i2 = scanQueue.length;
                        }
                    }

                    // The cluster found by the flood does not reach row 0, so its cells go to the
                    // first free part of fallCells.
                    if (flag1) {
                        for (int k2 = 0; k2 < fallCells.length; k2++) {
                            if (fallCells[k2] == -1) {
                                for (int k5 = 0; k5 < scanQueue.length; k5++) {
                                    if (scanQueue[k5] >= 0) {
                                        int l2 = scanQueue[k5];
                                        boolean found = false;
                                        // Cells already listed by an earlier start point of the
                                        // same detached cluster are skipped, so a cluster reached
                                        // from two start points falls once.
                                        for (int i3 = fallCells.length; --i3 >= 0;) {
                                            if (fallCells[i3] == l2) {
                                                found = true;
                                            }
                                        }

                                        if (!found) {
                                            fallCells[k2 + k5] = scanQueue[k5];
                                        }
                                    }
                                }

                                // Ends the search for a free slot once this cluster has been
                                // written.
                                k2 = fallCells.length;
                            }
                        }

                    }
                }
            }

            // Colors are copied before the cells are emptied so that drawGame can still draw the
            // falling balls.
            for (int i1 = 0; i1 < fallCells.length; i1++) {
                if (fallCells[i1] != -1) {
                    fallColors[i1] = ballGrid[fallCells[i1]];
                    ballGrid[fallCells[i1]] = -1;
                } else {
                    i1 = fallCells.length;
                }
            }

            // Set after any pop, even when nothing falls, so drawGame runs the 16-frame animation
            // in either case.
            dropping = true;
            boolean flag5 = true;
            // -2 cells count as empty here, so a shot that pops the last balls clears the level in
            // the same call.
            int i6 = ballGrid.length;
            while (--i6 >= 0) {
                if (ballGrid[i6] >= 0) {
                    flag5 = false;
                }
            }
            if (flag5) {
                gameOver = true;
                level++;
                idleTicks = 0;
            }

        }
        // Every placement, with or without a pop, promotes the queued color to the current shot.
        ball.imageIndex = nextColor;
        shotColor = nextColor;
        // flag3 stays true only for an empty board; the color search below is then skipped, since
        // no color could match.
        int i5 = ballGrid.length;
        while (--i5 >= 0) {
            if (ballGrid[i5] >= 0) {
                flag3 = false;
            }
        }

        // Pick a next color that is still present on the board
        while (!flag && !flag3) {
            // randomColor(3 + level) yields 0 to 2 + level, so level 0 draws from colors 0..2. The
            // loop repeats until the drawn color is on the board.
            int l5 = randomColor(3 + level);
            for (int i7 = ballGrid.length; --i7 >= 0;) {
                if (l5 == ballGrid[i7]) {
                    nextColor = l5;
                    flag = true;
                }
            }

        }
    }

    /**
     * Called once per tick. It forwards held steering keys, moves or places the flying ball,
     * checks the bottom row while idle, and pushes the board down after 1000 ticks.
     */
    public final void updateGame() {
        // The 32 and 4 bits are read from the held-key state every tick, so steering repeats while
        // a key is held.
        int i = BaseCanvas.keyState;
        boolean flag;
        idleTicks++;

        if ((i & 32) != 0) {
            onGameKey(32);
        }
        if ((i & 4) != 0) {
            onGameKey(4);
        }
        // State 1 is set by firing and cleared to 0 by placeBall.
        if (ball.state == 1) {
            try {
                int k = Ball.getX();
                int l = Ball.getY();
                // i1 is the best distance found so far; it starts at 18, so candidates more than
                // 18 pixels away are ignored.
                int i1 = 18;
                int j1 = 0;
                int k1 = 0;
                int ins = 0;
                int markCount = -1;
                int below;
                int placed;
                int i2 = Ball.getCos();
                int j2 = Ball.getSin();
                int k2 = k;
                int l2 = l;
                // A nonzero phase reverses the horizontal step used when probing the path below.
                if (ball.phase == 0) {
                    flag = false;
                } else {
                    flag = true;
                }
                // A ball at or above y 24 has reached row 0, the top row.
                if (l <= 24) {
                    // Reached the top row: snap to the nearest top cell
                    int i3 = 13;
                    // Cells 0..12 are row 0. The nearest of them within 18 pixels becomes ins,
                    // which defaults to cell 0 if none is that close.
                    while (--i3 >= 0) {
                        int test1;
                        if ((test1 = distance(gridX[i3], gridY[i3], k, l)) <= i1) {
                            i1 = test1;
                            j1 = gridX[i3];
                            k1 = gridY[i3];
                            ins = i3;
                        }
                    }

                    // If the nearest top cell is taken, the code tries the two cells below it and
                    // the two beside it. Each later test uses <=, so on a tie the later candidate
                    // wins.
                    if (ballGrid[ins] == -1) {
                        placeBall(ins);
                        placed = 1;
                    } else {
                        i1 = 18;
                        // The leftmost cell has no lower-left neighbour, so its lower-right one is used.
                        below = findBallIndex(ins > 0 ? j1 - 8 : j1 + 8, k1 + 16);
                        int test2;
                        if (ballGrid[below] == -1 && (test2 = distance(gridX[below], gridY[below], k, l)) <= 18) {
                            i1 = test2;
                            markCount = below;
                        }
                        int test3;
                        if (ballGrid[below + 1] == -1 && (test3 = distance(gridX[below + 1], gridY[below + 1], k, l)) <= i1) {
                            i1 = test3;
                            markCount = below + 1;
                        }
                        int test4;
                        if (ins > 0 && ballGrid[ins - 1] == -1 && (test4 = distance(gridX[ins - 1], gridY[ins - 1], k, l)) <= i1) {
                            i1 = test4;
                            markCount = ins - 1;
                        }
                        if (ballGrid[ins + 1] == -1 && distance(gridX[ins + 1], gridY[ins + 1], k, l) <= i1) {
                            markCount = ins + 1;
                        }
                        // With no free cell within reach, placed stays 0 and the ball keeps
                        // moving.
                        if (markCount != -1) {
                            placeBall(markCount);
                            placed = 1;
                        } else {
                            placed = 0;
                        }
                    }
                } else {
                    // Look for a ball hit along the next few steps of the flight path
                    i1 = 18;
                    int i4 = ballGrid.length;
                    // Every occupied cell is tested. On equal distances the first hit kept is the
                    // highest index, because the comparison is strict and the loop runs downward.
                    while (--i4 >= 0) {
                        int k3 = 0;
                        k2 = k;
                        l2 = l;
                        // The path is sampled up to four times. k3 goes 0, 2, 4, 6, and each step
                        // moves by cos/400 and sin/400. Setting k3 = 9 stops the sampling for
                        // this cell on the first hit closer than the best so far.
                        while (ballGrid[i4] != -1 && k3 < 8) {
                            int test5;
                            if ((test5 = distance(gridX[i4], gridY[i4], k2, l2)) < i1) {
                                i1 = test5;
                                ins = i4;
                                j1 = gridX[i4];
                                k1 = gridY[i4];
                                k3 = 9;
                            }
                            if (flag) {
                                k2 -= i2 / 400;
                            } else {
                                k2 += i2 / 400;
                            }
                            l2 -= j2 / 400;
                            k3 += 2;
                        }
                    }

                    if (ins != -1) {
                        // The free neighbor set depends on the hit cell's column. Interior cells
                        // (x 40 to 200) try both lower cells and both sides. x 24 and 216 start or
                        // end an even row, and x 32 and 208 start or end an odd row; for these,
                        // each neighbor lookup that would leave the row is dropped.
                        if (j1 >= 40 && j1 <= 200) {
                            i1 = 18;
                            below = findBallIndex(j1 - 8, k1 + 16);
                            int test6;
                            if (ballGrid[below] == -1 && (test6 = distance(gridX[below], gridY[below], k, l)) <= 18) {
                                i1 = test6;
                                markCount = below;
                            }
                            int test7;
                            if (ballGrid[below + 1] == -1 && (test7 = distance(gridX[below + 1], gridY[below + 1], k, l)) <= i1) {
                                i1 = test7;
                                markCount = below + 1;
                            }
                            int test8;
                            if (ballGrid[ins - 1] == -1 && (test8 = distance(gridX[ins - 1], gridY[ins - 1], k, l)) <= i1) {
                                i1 = test8;
                                markCount = ins - 1;
                            }
                            if (ballGrid[ins + 1] == -1 && distance(gridX[ins + 1], gridY[ins + 1], k, l) <= i1) {
                                markCount = ins + 1;
                            }
                        } else if (j1 == 24) {
                            i1 = 18;
                            below = findBallIndex(j1 + 8, k1 + 16);
                            int test9;
                            if (ballGrid[below] == -1 && (test9 = distance(gridX[below], gridY[below], k, l)) <= 18) {
                                i1 = test9;
                                markCount = below;
                            }
                            if (ballGrid[ins + 1] == -1 && distance(gridX[ins + 1], gridY[ins + 1], k, l) <= i1) {
                                markCount = ins + 1;
                            }
                        } else if (j1 == 216) {
                            i1 = 18;
                            below = findBallIndex(j1 - 8, k1 + 16);
                            int test11;
                            if (ballGrid[below] == -1 && (test11 = distance(gridX[below], gridY[below], k, l)) <= 18) {
                                i1 = test11;
                                markCount = below;
                            }
                            if (ballGrid[ins - 1] == -1 && distance(gridX[ins - 1], gridY[ins - 1], k, l) <= i1) {
                                markCount = ins - 1;
                            }
                        } else if (j1 == 32) {
                            i1 = 18;
                            below = findBallIndex(j1 - 8, k1 + 16);
                            int test13;
                            if (ballGrid[below] == -1 && (test13 = distance(gridX[below], gridY[below], k, l)) <= 18) {
                                i1 = test13;
                                markCount = below;
                            }
                            int test14;
                            if (ballGrid[below + 1] == -1 && (test14 = distance(gridX[below + 1], gridY[below + 1], k, l)) <= i1) {
                                i1 = test14;
                                markCount = below + 1;
                            }
                            if (ballGrid[ins + 1] == -1 && distance(gridX[ins + 1], gridY[ins + 1], k, l) <= i1) {
                                markCount = ins + 1;
                            }
                        } else if (j1 == 208) {
                            i1 = 18;
                            below = findBallIndex(j1 - 8, k1 + 16);
                            int test15;
                            if (ballGrid[below] == -1 && (test15 = distance(gridX[below], gridY[below], k, l)) <= 18) {
                                i1 = test15;
                                markCount = below;
                            }
                            int test16;
                            if (ballGrid[below + 1] == -1 && (test16 = distance(gridX[below + 1], gridY[below + 1], k, l)) <= i1) {
                                i1 = test16;
                                markCount = below + 1;
                            }
                            if (ballGrid[ins - 1] == -1 && distance(gridX[ins - 1], gridY[ins - 1], k, l) <= i1) {
                                markCount = ins - 1;
                            }
                        }
                    }
                    if (markCount != -1) {
                        placeBall(markCount);
                        placed = 1;
                    } else {
                        placed = 0;
                    }
                }
                // The ball advances only when it was not placed this tick, so a placed ball stays
                // where placeBall reset it.
                if (placed == 0) {
                    ball.update();
                }
            } catch (Exception e) {
            }
        } else {
            // A ball in the bottom row ends the game
            int j3 = 13;
            // Checked only while no ball is flying, so a ball placed into the bottom row is caught
            // on the next tick.
            while (--j3 >= 0) {
                // A ball in any of cells 175..187 switches to screen 6.
                if (ballGrid[ballGrid.length - 13 + j3] >= 0) {
                    setState(6);
                }
            }
        }
        // After a long idle period the board moves down two rows and new balls fill the top
        if (idleTicks >= 1000 && ball.state == 0 && !gameOver) {
            // Shifting by 25 cells (one 13-cell row plus one 12-cell row) moves the board two rows
            // down and keeps row parity. Iterating from the end means each cell is read before it
            // is overwritten. A ball pushed past the bottom row ends the game.
            int k4 = ballGrid.length;
            while (--k4 >= 0) {
                if (k4 + 25 < ballGrid.length) {
                    ballGrid[k4 + 25] = ballGrid[k4];
                } else if (ballGrid[k4] >= 0) {
                    setState(6);
                }
            }
            // Fills the two top rows that were freed, using the same color range as the shots,
            // capped at the nine ball images.
            for (int l3 = 0; l3 < 25; l3++) {
                ballGrid[l3] = randomColor(Math.min(3 + level, ballImages.length));
            }

            idleTicks = 0;
        }
    }



    /**
     * nextInt() % i lies in -(i - 1)..(i - 1), and negating the negative results gives 0..i - 1. i
     * must be above 0.
     */
    private static int randomColor(int i) {
        int k;
        if ((k = random.nextInt() % i) >= 0) {
            return k;
        } else {
            return -k;
        }
    }

    /**
     * Searches all 100 entries. The -1 fill never equals a cell index, so only queued cells match.
     */
    private static boolean isQueued(int k) {
        for (int l = matchQueue.length; --l >= 0;) {
            if (matchQueue[l] == k) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds k to the first free popQueue slot unless it is already there or belongs to the popped
     * group in matchQueue. Both arrays hold 100 entries, so one loop checks both. If no slot is
     * free, k is not added.
     */
    private static void queuePop(int k) {
        boolean flag = false;
        int l = popQueue.length;
        while (--l >= 0) {
            if (popQueue[l] == k || matchQueue[l] == k) {
                flag = true;
                l = -1;
            }
        }
        if (!flag) {
            for (int i1 = 0; i1 < popQueue.length; i1++) {
                if (popQueue[i1] == -1) {
                    popQueue[i1] = k;
                    break;
                }
            }

        }
    }

    /**
     * Adds i to the first free scanQueue slot unless it is already present, so the flood in
     * placeBall visits each cell once.
     */
    private static void queueScan(int i) {
        boolean flag = false;
        int k = 0;
        while (k < scanQueue.length) {
            if (scanQueue[k] == i) {
                k = scanQueue.length;
                flag = true;
            } else {
                k++;
            }
        }
        if (!flag) {
            for (int l = 0; l < scanQueue.length; l++) {
                if (scanQueue[l] == -1) {
                    scanQueue[l] = i;
                    break;
                }
            }

        }
    }

    /**
     * Paints in back-to-front order: background, wheel, ball, grid, falling balls, cannon,
     * dialogs, then the frame and soft keys on top. It also advances the pop and fall animations.
     */
    public final void drawGame() {

        frameTick++;

        // Anchor 20 is Graphics.TOP | LEFT; anchor 3 used below is HCENTER | VCENTER, so gridX and
        // gridY act as ball centers.
        graphics.drawImage(backgroundImage, 0, 0, 20);
        try {
            wheel.paint(graphics);
            ball.paint(graphics);
        } catch (Exception e) {
        }

        for (int i = ballGrid.length; --i >= 0;) {
            if (ballGrid[i] < 0) {
                if (ballGrid[i] == -2) {
                    graphics.drawImage(popImage, gridX[i], gridY[i], 3);
                    // A popped cell is shown for exactly one frame and then becomes empty.
                    ballGrid[i] = -1;
                }

            } else {
                graphics.drawImage(ballImages[ballGrid[i]], gridX[i], gridY[i], 3);
            }
        }

        if (dropping) {
            for (int j = 0; j < fallColors.length; j++) {
                // Each frame lowers the ball by 20 pixels and hides it once its y reaches 260.
                // Example: a ball from y 120 is drawn for fallFrame 0 to 6, since 120 + 7 * 20 =
                // 260.
                if (fallColors[j] != -1 && fallFrame < 15 && gridY[fallCells[j]] + (fallFrame * 20) < 260) {
                    graphics.drawImage(ballImages[fallColors[j]], gridX[fallCells[j]], gridY[fallCells[j]] + (fallFrame * 20), 3);
                }
            }

            fallFrame++;
            // fallFrame runs 0 to 15, so the animation lasts 16 drawGame calls before dropping is
            // cleared.
            if (fallFrame > 15) {
                fallFrame = 0;
                dropping = false;
            }
        }
        if (frameTick == 4) {
            cannonSprite.nextFrame();
            frameTick = 0;
        }
        
        cannonSprite.paint(graphics);
       
        // placeBall has already increased level, so clearing level 0 shows 1 on the dialog, while
        // play shows level + 1 below.
        if (gameOver) {
            // Past the last level, the win dialog is shown. Otherwise the level dialog is shown with the
            // reached level number.
            if (level >= levelCount) {
                graphics.drawImage(super.background, 120, 160, 3);
                graphics.drawImage(winDialog, 120, 160, 3);
            } else {
                graphics.drawImage(super.background, 120, 160, 3);
                graphics.drawImage(levelDialog, 120, 160, 3);
                levelFont.drawCell(graphics, level, 118, 187);
            }
        } else {
            nextCountFont.drawCell(graphics, level + 1, 53, 254);
        }

        graphics.drawImage(frameImage, 0, 0, 20);
        super.softKeys.drawCell(graphics, 0, 10, 300);

    }

    public final void onExitConfirmed() {
        releaseMusic();
    }

    /**
     * Handles the action bits mapped in onGameEnter. 256 fires, 8192 steps between levels or opens
     * state 5, and 32 and 4 steer.
     */
    public final void onGameKey(int i) {
        switch (i) {
            case 256:
                if (!gameOver) {
                    // A shot starts only when no ball is in flight. Because placeBall appends from
                    // matchCount, the match and fall lists are reset on every press.
                    if (ball.state == 0) {
                        ball.state = 1;
                        Ball.reset(120, 295);
                    }
                    matchCount = 0;
                    int j = matchQueue.length;
                    while (--j >= 0) {
                        matchQueue[j] = -1;
                        fallCells[j] = -1;
                        fallColors[j] = -1;
                    }
                }
                break;
            case 8192:
                
                // Once every level is done, the menu key goes to state 0; between levels it loads
                // the level already advanced by placeBall.
                if (level == levelCount) {
                    setState(0);
                } else {
                    if (gameOver) {
                        loadLevel();
                        idleTicks = 0;
                        gameOver = false;
                    } else {
                        setState(5);
                    }
                }
                break;
            case 32:
                if (!gameOver) {
                    // Both the wheel and the Ball statics get the same steering bit, so aim and
                    // launch direction move together.
                    wheel.onKey(i);
                    Ball.onKey(i);
                }
                break;
            case 4:
                if (!gameOver) {
                    wheel.onKey(i);
                    Ball.onKey(i);
                }
                break;
        }

       
    }

    /**
     * Same board reset as onGameStart but without wheel.setup. The level has already been advanced
     * by placeBall.
     */
    private void loadLevel() {
        int i = matchQueue.length;
        while (--i >= 0) {
            matchQueue[i] = -1;
            fallCells[i] = -1;
            fallColors[i] = -1;
        }
        i = ballGrid.length;
        while (--i >= 0) {
            ballGrid[i] = -1;
        }
        for (i = 0; i < levelLayouts[level].length; i++) {
            ballGrid[i] = levelLayouts[level][i];
        }

        wheel.reset();
        Ball.resetIndex();
    }
   

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player player, String s, Object obj) {
    }

    public final void onGameEnter() {
        clearKeyMap();
        // Maps platform key codes to the action bits used in updateGame and onGameKey (4 and 32
        // steer, 256 fires, 8192 is handled as the menu key).
        mapKeys(new int[]{1048576}, 2);
        mapKeys(new int[]{67108864}, 64);
        mapKeys(new int[]{4194304}, 4);
        mapKeys(new int[]{16777216}, 32);
        mapKeys(new int[]{8388608}, 256);

    }

    /**
     * Loads every image from Resources and creates the wheel, ball, fonts and cannon. It must run
     * before onGameStart, which calls into the wheel and ball.
     */
    public final void initGame() {
        backgroundImage = Resources.loadImageAt("bg",Resources.bgOffsets[0]);
        popImage = Resources.loadImageAt("ingame",Resources.ingameOffsets[5]);
        frameImage = Resources.loadImageAt("bg",Resources.bgOffsets[1]);
        winDialog = Resources.loadImageAt("gamemenu",Resources.gameMenuOffsets[3]);
        levelDialog = Resources.loadImageAt("gamemenu",Resources.gameMenuOffsets[0]);
        int i = 9;
        while (--i >= 0) {
            // Color c uses the file ball c.png, for c from 0 to 8.
            ballImages[i] = Resources.loadCachedImage("ball" + i + ".png");
        }
        wheel = new Wheel();
        ball = new Ball();
        levelFont = new TileMap(Resources.loadImageAt("ingame",Resources.ingameOffsets[8]),10, 1);
        nextCountFont = new TileMap(Resources.loadImageAt("ingame",Resources.ingameOffsets[7]), 11, 1);
        // The Sprite is cut into frames 49 by 69 pixels, which nextFrame steps through.
        cannonSprite = new Sprite(Resources.loadImageAt("ingame",Resources.ingameOffsets[0]), 49, 69);
        
        cannonSprite.setPosition(20, 245);
        try {
            // A failure while loading the wheel or ball images is ignored, and the game continues
            // without them.
            wheel.loadImages();
            Ball.loadImages();
        } catch (Exception e) {
        }
       

    }

    public final void onMenuChanged() {
        // Saved layout: [level, muted as 1/0]. onPauseEnd must read it back in the same
        // order.
        int values[] = new int[2];
        values[0] = level;
        values[1] = super.muted ? 1 : 0;
        Resources.saveInts(values);
    }

    public final void onPauseEnd() {
        // Reads back the two values written by onMenuChanged, level first, then the mute flag.
        int values[] = Resources.loadInts(2);
        // level is used as an index into levelLayouts and is not range-checked here.
        level = values[0];
        super.muted = values[1] == 1;
    }
}
