/*
 * Maps an environment name, compared without case, to a Graph base URL; null or any unrecognised
 * name gives the global endpoint.
 */
package BelriVel;

/** The Microsoft Graph base URL of each Office 365 / Azure environment. */
public class EnvironmentEndpoints {

    public static String getBaseUrl(String environment) {
        String env = environment == null ? "" : environment.toUpperCase();
        // USGOVTGCC and USGOVT share one host.
        if (env.equals("USGOVTGCC") || env.equals("USGOVT")) {
            return "https://graph.microsoft.us/";
        }
        if (env.equals("USGOVTDOD")) {
            return "https://dod-graph.microsoft.us/";
        }
        if (env.equals("CHINA")) {
            return "https://microsoftgraph.chinacloudapi.cn/";
        }
        return "https://graph.microsoft.com/";
    }
}
