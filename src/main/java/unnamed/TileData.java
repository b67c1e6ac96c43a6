package unnamed;

/**
 * The collision edges of a wall tile or a pipe, in pixels inside its 16x16 cell, each with its
 * outward normal. Up to 8 edges; an edge with a zero normal is unused.
 */
public final class TileData {

    public int[] x1 = new int[8];
    public int[] y1 = new int[8];
    public int[] x2 = new int[8];
    public int[] y2 = new int[8];
    public int[] normalX = new int[8];
    public int[] normalY = new int[8];

    /** Takes six values an edge: x1, y1, x2, y2, normalX, normalY. */
    public TileData(int[] edges)
    {
        for(int k = 0; k < edges.length / 6; k++)
        {
            x1[k] = edges[k * 6];
            y1[k] = edges[k * 6 + 1];
            x2[k] = edges[k * 6 + 2];
            y2[k] = edges[k * 6 + 3];
            normalX[k] = edges[k * 6 + 4];
            normalY[k] = edges[k * 6 + 5];
        }
    }
}
