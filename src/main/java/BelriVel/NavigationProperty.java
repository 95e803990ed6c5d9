package BelriVel;

/** A navigation property of an entity type: its name, the type it leads to, and whether to many of them. */
public class NavigationProperty {
    public String name;
    public String qualifiedName;
    public boolean isCollection;
}
