/*
 * Adapts ContainerBase to Google Cloud Storage by wiring in an OAuthManager set to Google's
 * authorization and token endpoints, the cloud-platform scope and grant type 1. The constructor
 * sets these up, and resetState sets them again once the instance is initialized. The user agent
 * that callers set is kept in a local TextBuilder. While that value is empty and OAuth is active,
 * writeData refreshes an expired token and hands the authorization string to the base class's
 * setUserAgent before every write. getConfigProperty handles the access and secret keys itself,
 * rejects a fixed list of names, delegates OAuth-owned names and passes the rest to the base.
 * Progress goes to the options object only when that object implements ContainerListener.
 */
package BelriVel;

import java.util.Vector;

public class GoogleCloudStorageConnection extends ContainerBase
<ContainerKey, Object, ContainerItem> {
	private Vector listeners = new Vector();
	private Vector buffers = new Vector();
	private Vector handlers = new Vector();
	private OAuthManager oauth;
	/**
	 * Holds the user agent that callers set; writeData uses OAuth only while this is empty.
	 */
	private TextBuilder nativeConn = new TextBuilder();
	private ContainerListener progresser = null;
	
	public GoogleCloudStorageConnection(Object options, Object connProps) {
		super(options, connProps, 2);
		oauth = new OAuthManager(null, connProps, this);
		oauth.setEndpoints("https://accounts.google.com/o/oauth2/auth", //$NON-NLS-1$
			"https://accounts.google.com/o/oauth2/token", //$NON-NLS-1$
			"https://www.googleapis.com/auth/cloud-platform"); //$NON-NLS-1$
		oauth.getOptions().setGrantType(
				1);
		// Any other options object leaves progresser null, so onProgress does nothing.
		if (options instanceof ContainerListener)
			progresser = (ContainerListener)options;
	}
	
	@Override
	protected ContainerItem newResult() {
		return new ContainerItem();
	}
	
	@Override
	protected Vector getListeners() {
		// Each getter rebuilds its list if the field has been set to null, so callers never
		// receive null.
		if (listeners == null) listeners = new Vector();
		return listeners;
	}
	
	@Override
	protected Vector getBuffers() {
		if (buffers == null) buffers = new Vector();
		return buffers;
	}
	
	@Override
	protected Vector getHandlers() {
		if (handlers == null) handlers = new Vector();
		return handlers;
	}
	
	@Override
	public void setUserAgent(String userAgent) {
		// Also stored locally so getUserAgent returns the caller's value, not an authorization
		// string that writeData may later put into the base.
		nativeConn.setValue(userAgent);
		super.setUserAgent(userAgent);
		return;
	}
	
	@Override
	public String getUserAgent() {
		return nativeConn.getValue();
	}

	@Override
	public void resetState() {
		super.resetState();
		nativeConn.clear();
		// An initialized instance gets the same endpoints and grant type back that the constructor
		// sets.
		if (initialized) {
			oauth.setEndpoints("https://accounts.google.com/o/oauth2/auth", //$NON-NLS-1$
				"https://accounts.google.com/o/oauth2/token", //$NON-NLS-1$
				"https://www.googleapis.com/auth/cloud-platform"); //$NON-NLS-1$
			oauth.getOptions().setGrantType(
				1);
		}
	}
	
	@Override
	protected String getConfigProperty(ConfigProperty cp) throws ConfigException {
		if (cp.hasName("AccessKey")) {
			if (cp.isQuery()) 
				return getAccessKey();
			setAccessKey(cp.getValue());
			return "";
		} else if (cp.hasName("SecretKey")) {
			if (cp.isQuery()) 
				return getSecretKey();
			setSecretKey(cp.getValue());
			return "";
		}
		// unsupported
		else if (cp.hasName("CopyPartRange") || 
				cp.hasName("EnableTransferAcceleration") ||
				cp.hasName("ProductToken") ||
				cp.hasName("ResponseCacheControl") ||
				cp.hasName("ResponseContentDisposition") ||
				cp.hasName("ResponseContentEncoding") ||
				cp.hasName("ResponseContentLanguage") ||
				cp.hasName("ResponseContentType") ||
				cp.hasName("ResponseExpires") ||
				cp.hasName("SessionToken") ||
				cp.hasName("UserToken") ||
				cp.hasName("UseServerSideEncryption") ||
				cp.hasName("UseTransferAcceleration"))
			throw new ConfigException(202, "Unknown config property name \"" + 
					cp.getName() + "\".");
		else if (oauth != null && oauth.supports(cp)) return oauth.handleProperty(cp);
		else if (cp.hasName("LogLevel")) {
			// A LogLevel query is answered by the base. Setting LogLevel passes it to OAuth first
			// and then still reaches the base through the final return.
			if (cp.isQuery()) return super.getConfigProperty(cp);
			oauth.handleProperty(cp);
		}
		return super.getConfigProperty(cp);
	}
	
	@Override
	protected void writeData(String name, int offset, byte[] data, int length, boolean flush) {
		// An explicit user agent takes priority, and the token is not checked at all while one is
		// set.
		if (oauth.isActive() && nativeConn.length() == 0) {
			if (oauth.isExpired())	oauth.refresh(false);
			// The value is written to the base only and not to nativeConn, so the token is checked
			// again on the next write.
			super.setUserAgent(oauth.getAuthorization());
		}
			
		super.writeData(name, offset, data, length, flush);
	}

	@Override
	public void onProgress(int current, int total, boolean[] cancel) {
		if (progresser != null) progresser.onProgress(current, total, cancel);
	}
}
