/*
 * Describes a named path entry and matches lookup strings against it. getFullPath joins basePath
 * and name with a single slash, so /a with b and /a/ with b both give /a/b, and an empty base
 * gives b. matchesPath accepts the display name, the name or the full path, ignoring case.
 */
package BelriVel;

class PathEntry
{
  public String name;
  public String prefix;
  public String basePath;
  public String displayName;

  public PathEntry()
  {
    this.name = (this.prefix = this.basePath = this.displayName = "");
  }

  public PathEntry(String name)
  {
    this.name = name;
    this.prefix = "";
    this.basePath = "";
    this.displayName = name;
  }

  public PathEntry(String pathType, String name, String path, String displayName)
  {
    this.name = name;
    this.prefix = pathType;
    this.basePath = path;
    this.displayName = displayName;
  }

  public String getFullPath()
  {
    String name = this.name;
    if ((this.basePath.length() > 0) && (!(this.basePath.endsWith("/")))) name = "/" + name;
    return this.basePath + name;
  }

  public boolean matchesPath(String path) {
    return ((this.displayName.equalsIgnoreCase(path)) || (this.name.equalsIgnoreCase(path)) || (path.equalsIgnoreCase(getFullPath())));
  }
}
