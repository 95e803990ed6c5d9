/*
 * Streaming connection handler that creates a StreamSessionHandler per session, forwards messages
 * through its ConnectionServer, and gates outgoing writes on an active flag. connect() always
 * tears down the previous connection first and then marks it connected and running. The active
 * flag is separate from that: it must be set through setActive before writeData sends anything.
 */
package BelriVel;

import java.net.Socket;

class ConnectionHandler extends ConnectionHandlerBase
{

	private ConnectionServer server = null;

	private boolean active = false;

	public ConnectionHandler(
		ConnectionServer server,
		Object connConfg)
	{
		super(server, connConfg);

		this.server = server;
		// Keep-alive on, and a buffer size of 64 * 1 * 1024 = 65536.
		setKeepAlive(true);
		setBufferSize(64 * 1 * 1024);

	}

	public void setActive(boolean activate)
	{
		this.active = activate;
	}

	public boolean isActive()
	{
		return active;
	}

	public void connect(
		String host,
		int port)
		throws ConfigException
	{

		// Blocks until the previous connection is idle. The host is replaced only when a non-empty
		// one is given, so an empty host leaves the earlier setting in place.
		resetConnection();

		prepareConnection();
		if (!ByteUtils.isEmpty(host))
		{
			setHost(host);
		}

		setAutoReconnect(true);
		setConnected(true);
		setRunning(true);

	}

	public void resetConnection()
		throws ConfigException
	{
		// Clearing active first makes writeData drop data during shutdown. The wait below has no
		// time limit: it drains the server's pending work every 20 ms until the handler is idle.
		active = false;
		setRunning(false);
		shutdown(false,false);
		
		while (!isIdle())
		{

			server.processPending();

			// sleep 20 milliseconds
			pause(20);
		}
		setConnected(false);
	}

	@Override
	protected SocketSession newSocket(
		Socket socket,
		String id)
	{
		return new StreamSessionHandler(this, socket, config, id);
	}

	public void forward(
		String sourceId,
		String destinationId,
		String message)
	{
		server.forward(sourceId, destinationId, message);
	}

	@Override
	protected void closeHandler(
		Object handler)
	{
		StreamSessionHandler syncISHandler = (StreamSessionHandler) handler;
		synchronized (syncISHandler.getLock())
		{
			syncISHandler.close(true, false);
		}
	}

	@Override
	protected void writeData(
		String id,
		byte[] data,
		boolean forceClose)
	{
		// While inactive, the data is discarded without any error.
		if (active)
		{
			StreamSessionHandler isHandler = getHandler(id);
			isHandler.write(data, forceClose);
		}
	}

	@Override
	protected boolean isStreaming()
	{
		return true;
	}

	@Override
	protected void fillFlags(
		String id,
		int port,
		boolean[] flags
		)
	{
		// Only the first flag is set; the rest of the array is left as the caller passed it.
		flags[0] = true;
	}

	private StreamSessionHandler getHandler(Object id)
	{
		return (StreamSessionHandler) findHandler(id);
	}
}
