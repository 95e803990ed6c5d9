/*
 * Describes one file-system entry: name, owner, group, path, link target, and a bit field of mode
 * flags from which permission strings are derived. Copies are made field by field, and clone
 * delegates to copy.
 */
package BelriVel;

public class FileEntry {
   private String name = "";
   private String owner = "";
   private String group = "";
   private String path = "";
   private String linkTarget = "";
   /**
    * 65535 sets all 16 low bits, so every permission check is true for an entry built with the
    * no-argument constructor.
    */
   private int modeFlags = 65535;
   private FileSystemHandle fileSystem = null;

   public FileEntry() {
   }

   public FileEntry(String name, String owner, String group, String path, int modeFlags) {
      this.name = name;
      this.owner = owner;
      this.group = group;
      this.path = path;
      this.modeFlags = modeFlags;
      this.linkTarget = "";
   }

   public String getName() {
      return this.name;
   }

   public String getOwner() {
      return this.owner;
   }

   public String getGroup() {
      return this.group;
   }

   public String getPath() {
      // An empty path is reported as the root, '/'.
      return ByteUtils.isEmpty(this.path)?"/":this.path;
   }

   public String getLinkTarget() {
      return this.linkTarget;
   }

   public String getDisplayName() {
      return this.name;
   }

   public void setGroup(String group) {
      this.group = group;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setLinkTarget(String linkTarget) {
      this.linkTarget = linkTarget;
   }

   public FileEntry copy() {
      FileEntry entry = new FileEntry(this.name, this.owner, this.group, this.path, this.modeFlags);
      entry.linkTarget = this.linkTarget;
      // The copy shares the same file-system handle object.
      entry.fileSystem = this.fileSystem;
      return entry;
   }

   public boolean isOwnerRead() {
      // Bits 1 and 2 are the owner read and write flags; bits 256, 512 and 1024 are the user read,
      // write and execute flags.
      return (this.modeFlags & 1) == 1;
   }

   public boolean isOwnerWrite() {
      return (this.modeFlags & 2) == 2;
   }

   public boolean isUserRead() {
      return (this.modeFlags & 256) == 256;
   }

   public boolean isUserWrite() {
      return (this.modeFlags & 512) == 512;
   }

   public boolean isUserExecute() {
      return (this.modeFlags & 1024) == 1024;
   }

   public String getFilePermissions() {
      // Any user bit gives the writable string: modeFlags 0 yields -r--r--r--, while 256 yields
      // -rw-r--r--.
      return !this.isUserRead() && !this.isUserExecute() && !this.isUserWrite()?"-r--r--r--":"-rw-r--r--";
   }

   public String getDirPermissions() {
      // Owner read or write gives drwxr-xr-x; neither gives dr-xr-xr-x.
      return !this.isOwnerRead() && !this.isOwnerWrite()?"dr-xr-xr-x":"drwxr-xr-x";
   }

   public void setFileSystem(FileSystemHandle fileSystem) {
      this.fileSystem = fileSystem;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }
}
