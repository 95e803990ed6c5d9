/*
 * Lazily created single instance that reads UTF-8 text from under /resources/. hasResource reports
 * presence by attempting a full read, treating a null result or any exception as absent.
 */
package BelriVel;

class ResourceLoader {

   private static ResourceLoader instance = null;

   public static ResourceLoader getInstance() {
      if (instance == null) {
         instance = new ResourceLoader();
      }
      return instance;
   }

   public boolean hasResource(String name) {
      boolean result;

      try {
         result = (this.readResource(name) != null);
      } catch (Exception e) {
         result = false;
      }

      return result;
   }

   public String readResource(String name) throws Exception {
      return StringUtil.readResourceText("/resources/" + name, "UTF-8");
   }
}
