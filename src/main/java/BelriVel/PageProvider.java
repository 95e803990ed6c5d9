package BelriVel;

import java.util.Vector;

/** The page states a table script's run leaves for the next pages. */
public class PageProvider {
    private final Vector<String> pages = new Vector<String>();

    public void addPage(String state) {
        pages.add(state);
    }

    public Vector<String> getPages() {
        return pages;
    }
}
