/*
 * Route and angle helpers on the map of 24-pixel tiles. findPath is a breadth-first search over
 * eight neighbours; angles are whole degrees, 0 along +x and 90 along +y (screen down).
 */
public final class PathFinder {
    /**
     * Vertical shift, in pixels, of what is drawn above a unit (its health bar).
     */
    static int drawOffsetY;

    private PathFinder() {
    }

    /**
     * A 24-pixel tile can be walked through when all four of its 12-pixel cells are walkable.
     */
    private static boolean isOpen(int row, int col) {
        return GameWorld.isWalkable(true, col * 2, row * 2, 12) && GameWorld.isWalkable(true, col * 2 + 1, row * 2, 12)
                && GameWorld.isWalkable(true, col * 2, row * 2 + 1, 12) && GameWorld.isWalkable(true, col * 2 + 1, row * 2 + 1, 12);
    }

    /**
     * Returns (row, column) pairs from the start tile to the goal tile, or null when the goal
     * cannot be reached. The start and goal tiles themselves need not be open; a diagonal step
     * needs both tiles beside it open, so routes never cut a wall's corner.
     */
    public static int[] findPath(int row0, int col0, int row1, int col1) {
        int w = GameWorld.mapWidth;
        int h = GameWorld.mapHeight;
        if (row0 < 0 || col0 < 0 || row1 < 0 || col1 < 0 || row0 >= h || col0 >= w || row1 >= h || col1 >= w) {
            return null;
        }
        int[] from = new int[w * h];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int[] queue = new int[w * h];
        int head = 0;
        int tail = 0;
        int start = row0 * w + col0;
        int goal = row1 * w + col1;
        from[start] = start;
        queue[tail++] = start;
        while (head < tail && from[goal] == -1) {
            int cur = queue[head++];
            int r = cur / w;
            int c = cur % w;
            for (int dr = -1; dr <= 1; dr++) {
                for (int dc = -1; dc <= 1; dc++) {
                    int nr = r + dr;
                    int nc = c + dc;
                    if ((dr == 0 && dc == 0) || nr < 0 || nc < 0 || nr >= h || nc >= w || from[nr * w + nc] != -1) {
                        continue;
                    }
                    if (nr * w + nc != goal && !isOpen(nr, nc)) {
                        continue;
                    }
                    if (dr != 0 && dc != 0 && (!isOpen(r, nc) || !isOpen(nr, c))) {
                        continue;
                    }
                    from[nr * w + nc] = cur;
                    queue[tail++] = nr * w + nc;
                }
            }
        }
        if (from[goal] == -1) {
            return null;
        }
        int steps = 1;
        for (int t = goal; t != start; t = from[t]) {
            steps++;
        }
        int[] path = new int[steps * 2];
        int t = goal;
        for (int i = steps - 1; i >= 0; i--) {
            path[i * 2] = t / w;
            path[i * 2 + 1] = t % w;
            t = from[t];
        }
        return path;
    }

    /**
     * Direction in degrees 0..359 of the vector from (fx, fy) to (tx, ty): the whole degree whose
     * unit vector lies closest to it.
     */
    public static int angleBetween(int tx, int ty, int fx, int fy) {
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            double dot = (tx - fx) * Math.cos(Math.toRadians(a)) + (ty - fy) * Math.sin(Math.toRadians(a));
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /**
     * One of 24 sectors of 15 degrees; any angle is first brought into 0..359.
     */
    public static int angleSector(int a) {
        return (a % 360 + 360) % 360 / 15;
    }
}
