package unnamed;

/**
 * A menu or list. Type 0 main and pause menus (they wrap), 1 lists, 2 text lists that scroll,
 * 3 three-item left/right cycles.
 */
public final class Menu {

    public String title;
    public String[] items;
    public int type;
    public int selectedIndex;
    public Menu parent;
    public Menu child;
    public boolean singleLabel;

    public Menu(String title, String[] items, int type)
    {
        this.title = title;
        this.items = items;
        this.type = type;
    }

    public int size()
    {
        return items.length;
    }

    /** Replaces the selected item's label, as in "Sound on" to "Sound off". */
    public void setLabel(String label)
    {
        items[selectedIndex] = label;
    }
}
