package BelriVel;

/**
 * Contains configuration settings for firewalls.
 *
 */
public class FirewallSettings extends BaseBinary
{
  /**
   * While connected is true, the guarded setters throw ConfigException 211 instead of changing
   * values.
   */
  private boolean connected = false;
  private String authorization = "";
  private String host = "";
  private String password = "";
  private int port = 0;
  private int type = 0;
  private String user = "";
  private boolean autoDetect = false;
  private String extraOne = "";
  private String extraTwo = "";
  private boolean keepAlive = true;
  private boolean enabled = false;

  /**
   * Gets the Authorization string used in HTTP headers for UserPassword
   * firewalls.
   *
   * @return the Authorization string.
   */
  public String getAuthorization()
  {
    return authorization;
  }

  /**
   * Gets the host used by the firewall.
   *
   * @return the host.
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Gets the password used to connect to the firewall.
   *
   * @return the password.
   */
  public String getPassword()
  {
    return password;
  }

  /**
   * Gets the port used by the firewall.
   *
   * @return the port.
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Gets the firewall type used to establish a connection.
   *
   * @return the firewall type.
   */
  public int getType()
  {
    return type;
  }

  /**
   * Gets the user name used to connect to the firewall.
   *
   * @return the user name.
   */
  public String getUser()
  {
    return user;
  }

  /**
   * Determines whether or not a connection is active.
   *
   * @return true when connected.
   */
  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Indicates whether the firewall should be automatically detected.
   *
   * @return true to detect firewall automatically; otherwise, false.
   */
  public boolean isAutoDetect()
  {
    return autoDetect;
  }

  /**
   * Indicates whether the firewall is enabled.
   *
   * @return the enabled flag.
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  public String getExtraOne()
  {
    return extraOne;
  }

  public String getExtraTwo()
  {
    return extraTwo;
  }

  /**
   * @param value
   * @throws ConfigException if connected is true
   * @see #getAuthorization()
   */
  public void setAuthorization(String value) throws ConfigException
  {
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall Authorization while connected.");
    }
    // Null is stored as "", so equals and updateAuthorization never see a null here.
    authorization = value != null ? value : "";
  }

  /**
   * @param value
   * @throws ConfigException if connected is true
   * @see #getHost()
   */
  public void setHost(String value)
  {
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall Host while connected.");
    }
    host = value != null ? value : "";
  }

  /**
   * @param value
   * @throws ConfigException if connected is true
   * @see #getPassword()
   */
  public void setPassword(String value)
  {
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall Password while connected.");
    }
    password = value != null ? value : "";
    // The authorization is rebuilt from user and password, replacing any value set through
    // setAuthorization.
    updateAuthorization();
  }

  /**
   * @param value
   * @throws ConfigException if connected is true
   * @see #getPort()
   */
  public void setPort(int value)
  {
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall Port while connected.");
    }
    port = value;
  }

  /**
   * @param value
   * @throws ConfigException if connected is true
   * @see #getType()
   */
  public void setType(int value)
  {
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall Type while connected.");
    }
    type = value;
    // A default port is applied only while the port is still 0: type 1 gets 80, and any other
    // non-zero type gets 1080. Later type changes leave an existing port as it is.
    if (port == 0 && type != 0)
    {
      port = type == 1 ? 80 : 1080;
    }
  }

  /**
   * @param value
   * @throws ConfigException if connected is true
   * @see #getUser()
   */
  public void setUser(String value)
  {
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall User while connected.");
    }
    user = value != null ? value : "";
    updateAuthorization();
  }

  /**
   * @param value the value to set
   * @throws ConfigException if connected is true
   */
  public void setAutoDetect(boolean value)
  {
    // The platform check runs before the connected check, so enabling can fail with 702 in either
    // state; disabling skips it.
    if (value)
    {
      if (!ByteUtils.isSupported(Platform.ANDROID))
      {
        throw new ConfigException(702, "Automatic firewall detection functionality is not available in android.");
      }
    }
    if (connected)
    {
      throw new ConfigException(211, "Cannot change Firewall AutoDetect while connected.");
    }
    autoDetect = value;
  }

  /**
   * Unlike the guarded setters, these have no connected check and store the value as given.
   */
  public void setExtraOne(String c)
  {
    extraOne = c;
  }

  public void setExtraTwo(String d)
  {
    extraTwo = d;
  }

  // Rebuilds the encoded "user:password" authorization from the credentials.
  private void updateAuthorization()
  {
    // With both empty, no header value is produced; otherwise "user:password" is encoded, so user
    // "a" with an empty password encodes "a:".
    if (user.length() == 0 && password.length() == 0)
    {
      authorization = "";
    }
    else
    {
      EncodedBuffer encoded = new EncodedBuffer(null, new Object());
      encoded.setType(1);
      encoded.setLimit(65535);
      encoded.setData(ByteUtils.toBytes(user + ":" + password));
      try
      {
        encoded.setFlags(2);
      }
      catch (ConfigException e)
      {
      }
      authorization = ByteUtils.toText(encoded.getBytes());
    }
  }

  public boolean getKeepAliveFlag()
  {
    return keepAlive;
  }

  public void setKeepAlive(boolean flag)
  {
    keepAlive = flag;
  }

  /**
   * Not guarded; this flag alone turns the setter lock on and off.
   */
  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof FirewallSettings))
      return false;
    FirewallSettings f = (FirewallSettings)o;
    // Compares every setting except connected and enabled, so two instances differing only in
    // state are equal.
    return authorization.equals(f.authorization)
        && host.equals(f.host)
        && password.equals(f.password)
        && user.equals(f.user)
        && extraOne.equals(f.extraOne)
        && extraTwo.equals(f.extraTwo)
        && autoDetect == f.autoDetect
        && port == f.port
        && type == f.type
        && keepAlive == f.keepAlive;
  }
}
