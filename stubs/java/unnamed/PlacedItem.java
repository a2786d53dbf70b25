/*
 * Stand-in for the UI toolkit's Placeable: a measured child and where it was placed.
 */
package unnamed;

public class PlacedItem {
    public int width;
    public int height;
    public int x;
    public int y;
    public boolean placed;

    public PlacedItem(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
