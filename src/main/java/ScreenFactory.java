/**
 * MenuController's name for the screen builders of the world controller (MenuScreen).
 */
public final class ScreenFactory {

    public static Menu createMenu(int align, int rows, int sep) {
        return MenuScreen.createMenu(align, rows, sep);
    }

    public static Menu createDialog(int label, int id, String args[],
            int left, int right) {
        return MenuScreen.createItemScreen(label, id, args, left, right);
    }
}
