/*
 * Connection dialect that reports its product name and, on initialization, replaces the inherited
 * settings with fresh ones marked enabled; a static check recognizes URLs that mention the product
 * or its driver class.
 */
package BelriVel;

/**
 * Dialect for Dynamics 365.
 */
public class Dynamics365Connection extends BaseDialect {
  
  public Dynamics365Connection(ConnectionProperties properties) {
    super(properties);
  }
  
  @Override
  public String getProductName() {
    return "Dynamics365"; 
  }
  
  @Override
  protected void initialize(boolean isPreview) throws Exception {
    super.initialize(isPreview);
    // Runs after the base initialization so the settings it creates replace whatever the base
    // class left in place.
    configure();
  }
  
  public static boolean isDynamics365(String url) {
    return !StringUtil.isEmpty(url)
            && (StringUtil.containsIgnoreCase(url, "Dynamics365") 
                         || StringUtil.containsIgnoreCase(url, "cdata.jdbc.dynamics365.Dynamics365Driver"));
  }

  private void configure() {
    settings = createSettings();    
    settings.enabled = true;
  }
}
