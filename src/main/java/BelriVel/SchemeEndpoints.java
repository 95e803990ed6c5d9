package BelriVel;

public class SchemeEndpoints {

	private String endpointId = null;
	private String rsbEndpoint = null;
	private String apiEndpoint = null;
	private String arcEndpoint = null;
	private String[] aliases = null;

	public SchemeEndpoints(String endpointId, String rsbEndpoint, String apiEndpoint, String arcEndpoint,
			String... aliases) {
		this.endpointId = endpointId;
		this.rsbEndpoint = rsbEndpoint;
		this.apiEndpoint = apiEndpoint;
		this.arcEndpoint = arcEndpoint;
		this.aliases = aliases;
	}

	public String resolveEndpoint(ElementNode element) {
		String scheme = "rsb";
		
		if (element != null && !OsUtils.isNullOrEmpty(element.getScheme()))
			scheme = element.getScheme();
		
		String prefixed = null;
		
		if ("rsb".equals(scheme))
			prefixed = rsbEndpoint;
		else if ("api".equals(scheme))
			prefixed = apiEndpoint;
		else if ("arc".equals(scheme))
			prefixed = arcEndpoint;
		else
			prefixed = scheme + ":" + endpointId;
		
		if (OsUtils.isNullOrEmpty(prefixed))
			prefixed = scheme + ":" + (element == null ? endpointId : element.getId());

		return prefixed;
	}

	public String resolveEndpointByKey(String key) {
		String scheme = schemeOf(key);
		
		String prefixed = null;
		
		if ("rsb".equals(scheme))
			prefixed = rsbEndpoint;
		else if ("api".equals(scheme))
			prefixed = apiEndpoint;
		else if ("arc".equals(scheme))
			prefixed = arcEndpoint;
		else
			prefixed = scheme + ":" + endpointId;

		return prefixed;
	}

	public boolean matches(String platform) {
		if (platform == null)
			return false;
		
		if (OsUtils.matchesIgnoreCase(platform, endpointId))
			return true;
		
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (OsUtils.matchesIgnoreCase(platform, aliases[i]))
					return true;
			}
		}
		
		return false;
	}

	public static String schemeOf(String endpoint) {
		String scheme = "rsb";
		
		if (!OsUtils.isNullOrEmpty(endpoint)) {
			int idx = endpoint.indexOf(':');
			if (idx > 0)
				scheme = endpoint.substring(0, idx);
		}
		
		return scheme;
	}

	public static boolean hasKnownScheme(String endpoint) {
		return endpoint != null && (
				endpoint.startsWith("rsb:")
				|| endpoint.startsWith("api:")
				|| endpoint.startsWith("arc:"));
	}

	public static String qualify(String endpoint, String platform) {
		if (OsUtils.isNullOrEmpty(platform))
			return platform;
		
		return schemeOf(endpoint) + ":" + platform;
	}

	public static void registerSchemes(SchemeRegistry resolver) {
		if (resolver == null)
			return;
		
		resolver.addScheme("rsb:");
		resolver.addScheme("api:");
		resolver.addScheme("arc:");
	}
}
