/*
 * Client for a WebHDFS REST server built on HttpConnectionBase. It keeps the user, password,
 * domain, server URL and an AuthMechanism code, and whenever a credential or the mechanism changes
 * it pushes a matching auth scheme and credentials to the base class. Each send builds the URL
 * from the path and queued query parameters, lets the base class transmit it, then disconnects
 * unless the connection is kept and clears request state. Server errors arrive as RemoteException
 * JSON and are rethrown as ConfigException.
 */
package BelriVel;

import java.util.Vector;

public class WebHdfsClient extends HttpConnectionBase implements ConnectionDelegate {

    private QueryStats stats = new QueryStats();
    
    private Vector requestParams = new Vector();
    
    private Vector pendingParams = new Vector();
    
    private TextBuilder createPermission = new TextBuilder(); 

    private TextBuilder userName = new TextBuilder();

    private int authMechanism;

    private TextBuilder password = new TextBuilder();
    
    private TextBuilder serverUrl = new TextBuilder();
    
    private TextBuilder domain = new TextBuilder();
    
    private long contentLength;
    
    private boolean recursiveDelete;
    
    private RequestBody requestBody = new RequestBody();
    
    /**
     * Set only when the constructor's delegate implements ConnectionDelegate; otherwise it stays
     * null.
     */
    private ConnectionDelegate wrapped = null;
    
    /**
     * While true, buildRequestUrl keeps only the trimmed path and adds no parameters;
     * finishRequest clears it.
     */
    private boolean busy;

    
    public WebHdfsClient(Object delegate, Object owner) {
        super(delegate, owner);
        if (delegate instanceof ConnectionDelegate) {
            this.wrapped = (ConnectionDelegate) delegate;
        }

        resetState();
    }


    private void resetState() {
        this.busy = false;
        this.authMechanism = 0;
        this.contentLength = -1;
        this.recursiveDelete = true;

        // Scheme 3 is what applyAuthMechanism picks for the default mechanism 0, so new and reset
        // clients start alike.
        super.setAuthScheme(3);        
        this.createPermission.clear();
        this.stats.reset();
        this.userName.clear();
        this.password.clear();
        this.serverUrl.clear();
        this.domain.clear();
        this.requestBody.clear();
        this.requestParams.clear();
        this.pendingParams.clear();
    }


    @Override
    public String getUser() {
        return this.userName.getText();
    }


    @Override
    public void setUser(String value) {
        // The credential setters re-apply authentication only when the value actually changes.
        if (!this.userName.isEqual(value)) {
            this.userName.setText(value);
            applyAuthMechanism();
        }
    }


    @Override
    public int getAuthMechanism() {
        return this.authMechanism;
    }


    @Override
    public void setAuthMechanism(int value) {
        // An out-of-range code throws code 202 and leaves the current mechanism untouched; setting
        // the same value again does nothing.
        if (value < 0 || value > 5) {
            throw new ConfigException(202, "AuthMechanism must be set to 0, 1, 2, 3, 4, or 5.");
        } else if (this.authMechanism != value) {
            this.authMechanism = value;
            applyAuthMechanism();
        }
    }


    @Override
    public String getPassword() {
        return this.password.getText();
    }


    @Override
    public void setPassword(String value) {
        if (!this.password.isEqual(value)) {
            this.password.setText(value);
            applyAuthMechanism();
        }
    }


    @Override
    public String getUrl() {
        return this.serverUrl.getText();
    }


    /**
     * Sets the server URL. A trailing '/' is dropped and the /webhdfs/v1 end
     * point is appended if not already present.
     */
    @Override
    public void setUrl(String value) {
        this.serverUrl.setText(value);
        if (this.serverUrl.length() > 0) {
            if (this.serverUrl.endsWith("/")) {
                this.serverUrl.keepRange(0, this.serverUrl.length() - 1);
            }

            if (!this.serverUrl.contains("/webhdfs/v1")) {
                this.serverUrl.append("/webhdfs/v1");
            }
        }
    }


    @Override
    public String getDomain() {
        return this.domain.getText();
    }


    @Override
    public void setDomain(String value) {
        if (!this.domain.isEqual(value)) {
            this.domain.setText(value);
            applyAuthMechanism();
        }
    }


    @Override
    public void reset() {
        super.reset();
        resetState();        
    }


    @Override
    protected String handleConfig(ConfigProperty ctxt) throws ConfigException {
        String result = "";

        if (ctxt.hasName("CreatePermission")) {
            if (ctxt.isQuery()) {
                result = this.createPermission.getText();
            } else {
                this.createPermission.setText(ctxt.getValue());
            }
            
        } else if (ctxt.hasName("HomeDir") && ctxt.isQuery()) {
            // Querying HomeDir makes a live GETHOMEDIRECTORY request; setting it is not handled
            // here and falls through to the base class.
            resolveHomeDir(this.valueBuffer);
            result = this.valueBuffer.getText();

        } else if (ctxt.hasName("RecursiveDelete")) {
            if (ctxt.isQuery()) {
                result = this.recursiveDelete ? "True" : "False";
            } else {
                this.recursiveDelete = ctxt.getBoolean();
            }
            
        } else {
            result = super.handleConfig(ctxt);
        }

        return result;
    }


    private void buildOperationUrl(String operation, String path, TextBuilder buffer) {
        TextBuilder serverPath = new TextBuilder();
        serverPath.setText(path);

        buffer.setText(this.serverUrl.getText());
        if (comparePrefix("/", path, 1) != 0) {
            buffer.appendChar('/');
        }

        // The whole path is URL-encoded and then "%2F" is turned back into '/', so separators
        // survive while other special characters stay encoded.
        buffer.appendEncoded(serverPath.getText());
        buffer.replace("%2F", "/");
        // The op parameter is only queued here; buildRequestUrl writes it into the query string at
        // send time.
        addParam("op", operation);
    }


    private void resolveHomeDir(TextBuilder homeDir) {
        TextBuilder url = new TextBuilder();
        buildOperationUrl("GETHOMEDIRECTORY", "", url);
        doRequest(url.getText(), 1, "");
        selectPath("/json/Path");
        homeDir.setText(getSelectedValue());
    }


    private void applyAuthMechanism() {
        // Mechanisms 0 and 1 use scheme 3 and pass no credentials. Mechanism 5 uses scheme 6 with
        // only the user. Mechanisms 2, 3 and 4 map to schemes 0, 4 and 5 and pass user, domain and
        // password.
        if (this.authMechanism == 0 || this.authMechanism == 1) {
            super.setAuthScheme(3);
        } else if (this.authMechanism == 5) {
            super.setAuthScheme(6);
            super.setUser(this.userName.getText());

        } else {
            if (this.authMechanism == 2) {
                super.setAuthScheme(0);
            } else if (this.authMechanism == 3) {
                super.setAuthScheme(4);
            } else if (this.authMechanism == 4) {
                super.setAuthScheme(5);
            } else {
                throw new ConfigException(202, "Unknown AuthMechanism.");
            }

            super.setUser(this.userName.getText());
            super.setDomain(this.domain.getText());
            super.setPassword(this.password.getText());
        }
    }


    private void addPendingParams(boolean appendFirst) {
        for (int i = 0; i < this.requestParams.size(); i++) {
            Param param = (Param) this.requestParams.get(i);
            // With appendFirst false every stored parameter is added; with true, names already in
            // queryParams are skipped.
            if (!appendFirst || !hasParam(this.queryParams, param.getName()))
                addParam(param.getName(), param.getValue());
        }
    }


    private void buildRequestUrl(String path, TextBuilder request) {
        request.setText(path);
        request.trim();
        if (this.busy) {
            return;
        }

        // Mechanism 1 sends the user as the user.name query parameter instead of through a
        // base-class scheme.
        if (this.authMechanism == 1 && this.userName.length() > 0) {
            addParam("user.name", this.userName.getText());
        }

        addPendingParams(false);

        // move any query string of the path into the parameter list
        int pos = request.indexOf('?');
        if (pos > -1) {
            StringList parts = new StringList();            
            split(request.substringFrom(pos + 1), "&", parts);
            request.keepRange(0, pos);

            TextBuilder currPart = new TextBuilder();
            TextBuilder currVal = new TextBuilder();            
            for (int i = 0; i < parts.size(); i++) {
                currPart.setText(parts.get(i));
                pos = currPart.indexOf('=');
                // Example: "/f?op=OPEN&offset=10&flag&a=&=x" yields path "/f" and parameters
                // op=OPEN and offset=10, plus flag and a with empty values; "=x" has no name and
                // is skipped.
                if (pos < 0 || pos >= currPart.length() - 1) {
                    currVal.clear();
                    if (pos > 0) currPart.keepRange(0, pos);
                } else if (pos > 0) {
                    currVal.setText(currPart.substringFrom(pos + 1));
                    currPart.keepRange(0, pos);
                } else {
                    continue;
                }
                addParam(currPart.getText(), currVal.getText());
            }
        }
        
        // Every queued parameter (operation, user, stored and path query alike) is appended
        // encoded, the first after '?' and the rest after '&'.
        for (int i = 0; i < this.queryParams.size(); i++) {
            Param param = (Param) this.queryParams.get(i);
            request.appendChar(i > 0 ? '&' : '?');
            request.appendEncoded(param.getName());
            request.appendChar('=');
            request.appendEncoded(param.getValue());
        }
    }

    @Override
    protected void sendRequest(String resource, int contentType, byte[] content, int length, boolean ignoreCache) {
        // A negative length means the whole content array is sent.
        if (length < 0) {
            length = content.length;
        }

        TextBuilder request = new TextBuilder();
        try {
            buildRequestUrl(resource, request);

            // When the built URL already looks encoded, the base class is told not to encode it
            // again.
            String params = "EncodeURL=" + (ByteUtils.isUrlEncoded(request.getText()) ? "FALSE" : "TRUE");
            applyConfig(params);
            super.setUrl(request.getText());

            setRequestBody(content, 0, length);

            transmit(contentType, ignoreCache);
        } finally {
            // This cleanup runs even when transmit throws, so the request is cleared and busy is
            // reset before the next call.
            if (!this.keepConnection) {
                disconnect();
            }

            clearRequest();
            finishRequest();
        }
    }


    @Override
    protected void finishRequest() {
        this.busy = false;
        super.setState(0);
        super.finishRequest();
    }



    @Override
    protected void handleError(TextBuilder responseText) {
        TextBuilder message = new TextBuilder();

        clearResponse();

        try {
            this.responseParser.setInput(responseText.getText());
            this.responseParser.parse();
            this.responseParser.selectPath("/json/RemoteException/exception");
            // A RemoteException with exception AccessControlException and message "Permission
            // denied" becomes "Server Error [AccessControlException]: Permission denied"; the
            // message part is added only when present.
            message.format("Server Error [%s]", new Object[] { getSelectedValue() });
            if (trySelectPath("/json/RemoteException/message")) {
                message.append(": ");
                message.append(getSelectedValue());
            }
        } catch (Exception e) {
            // Any parse failure, including a missing exception field, falls back to this fixed
            // text.
            message.setText("Unable to parse the response error from the received data.");
        }

        // The method always throws: code 603 when the text names a security or access-control
        // exception, 600 otherwise.
        if (message.contains("SecurityException") || message.contains("AccessControlException")) {
            throw new ConfigException(603, message.getText()); 
        } else {
            throw new ConfigException(600, message.getText());
        }
    }

}
