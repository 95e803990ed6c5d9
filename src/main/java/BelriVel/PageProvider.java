package BelriVel;

import java.util.Vector;

/** The page states a table script's run leaves for the next pages. */
public class PageProvider {
    private final Vector<String> pages = new Vector<String>();
    private final java.util.Hashtable state = new java.util.Hashtable();

    public void addPage(String state) {
        pages.add(state);
    }

    public void addUrl(String url) {
        addPage(url);
    }

    /** Values the pages of one read share. */
    public java.util.Hashtable getState() {
        return state;
    }

    public Vector<String> getPages() {
        return pages;
    }
}
