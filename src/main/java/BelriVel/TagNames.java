/*
 * Holds a tag's plain name, its name under each of the rsb, api and arc schemes, and its aliases,
 * and picks the right name for a scheme. The scheme comes from an element or from the text before
 * the first colon of a tag name, defaulting to rsb; any other scheme gets scheme:name.
 */
package BelriVel;

public class TagNames {

	private String name = null;
	private String rsbName = null;
	private String apiName = null;
	private String arcName = null;
	private String[] aliases = null;

	public TagNames(String name, String rsbName, String apiName, String arcName,
			String... aliases) {
		this.name = name;
		this.rsbName = rsbName;
		this.apiName = apiName;
		this.arcName = arcName;
		this.aliases = aliases;
	}

	public String resolveTagName(ElementNode element) {
		// An element with no scheme is treated as rsb.
		String scheme = "rsb";
		
		if (element != null && !OsUtils.isNullOrEmpty(element.getScheme()))
			scheme = element.getScheme();
		
		String prefixed = null;
		
		if ("rsb".equals(scheme))
			prefixed = rsbName;
		else if ("api".equals(scheme))
			prefixed = apiName;
		else if ("arc".equals(scheme))
			prefixed = arcName;
		else
			prefixed = scheme + ":" + name;
		
		// When the scheme's name is unset, falls back to scheme:id of the element, or scheme:name
		// without one; an arc element with id x and no arcName gives arc:x.
		if (OsUtils.isNullOrEmpty(prefixed))
			prefixed = scheme + ":" + (element == null ? name : element.getId());

		return prefixed;
	}

	/**
	 * Unlike resolveTagName there is no fallback, so a known scheme whose name is unset yields
	 * that null or empty value.
	 */
	public String resolveTagNameByKey(String key) {
		String scheme = schemeOf(key);
		
		String prefixed = null;
		
		if ("rsb".equals(scheme))
			prefixed = rsbName;
		else if ("api".equals(scheme))
			prefixed = apiName;
		else if ("arc".equals(scheme))
			prefixed = arcName;
		else
			prefixed = scheme + ":" + name;

		return prefixed;
	}

	public boolean matches(String keyword) {
		// Compares the keyword against the name, then each alias, with OsUtils.matchesIgnoreCase;
		// a null keyword never matches.
		if (keyword == null)
			return false;
		
		if (OsUtils.matchesIgnoreCase(keyword, name))
			return true;
		
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (OsUtils.matchesIgnoreCase(keyword, aliases[i]))
					return true;
			}
		}
		
		return false;
	}

	public static String schemeOf(String tagName) {
		String scheme = "rsb";
		
		if (!OsUtils.isNullOrEmpty(tagName)) {
			int idx = tagName.indexOf(':');
			// The colon must follow at least one character: api:x gives api, while :x or x gives
			// rsb.
			if (idx > 0)
				scheme = tagName.substring(0, idx);
		}
		
		return scheme;
	}

	public static boolean hasKnownScheme(String tagName) {
		return tagName != null && (
				tagName.startsWith("rsb:")
				|| tagName.startsWith("api:")
				|| tagName.startsWith("arc:"));
	}

	public static String qualify(String tagName, String keyword) {
		if (OsUtils.isNullOrEmpty(keyword))
			return keyword;
		
		// Puts the keyword under the scheme of tagName, so api:old and new give api:new; an empty
		// keyword is returned as it is.
		return schemeOf(tagName) + ":" + keyword;
	}

	public static void registerSchemes(SchemeRegistry resolver) {
		if (resolver == null)
			return;
		
		resolver.addScheme("rsb:");
		resolver.addScheme("api:");
		resolver.addScheme("arc:");
	}
}
