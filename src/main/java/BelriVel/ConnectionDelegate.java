/*
 * Declares getters and setters for a connection's user, password, domain, URL and numeric auth
 * mechanism.
 */
package BelriVel;

public interface ConnectionDelegate {
    String getUser();

    void setUser(String value);

    int getAuthMechanism();

    void setAuthMechanism(int value);

    String getPassword();

    void setPassword(String value);

    String getUrl();

    void setUrl(String value);

    String getDomain();

    void setDomain(String value);
}
