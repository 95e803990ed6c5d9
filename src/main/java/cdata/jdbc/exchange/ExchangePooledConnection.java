package cdata.jdbc.exchange;

import core.LogicalConnection;
import core.ConnectionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 *  The JDBC interface for an SQL connection that participates in connection
 *  pooling. It encapsulates the physical connection and manages the logical
 *  Connection handle handed out to callers.
 */
public class ExchangePooledConnection implements PooledConnection {

  // Access to the listeners is guarded by synchronizing on the list itself.
  private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();

  /**
   * Becomes null after close(); getConnection() then fires an error event and throws instead of
   * handing out a handle.
   */
  private Connection physicalConnection;
  private Connection logicalConnection;


  /**
   * Constructs an object with a Connection to create PooledConnection objects
   */
  ExchangePooledConnection(Connection conn) throws SQLException {
    physicalConnection = conn;
    logicalConnection =  null;
  }

  /**
   * Creates and returns a Connection object to the physical data source
   */
  @Override
  public Connection getConnection() throws SQLException {

    if (physicalConnection == null) {
      // Notify the listeners that the physical connection is unusable.
      Exception ex = new Exception("Invalid physical connection.");
          
      // Listeners hear about the unusable connection before the caller gets the exception, so a
      // pool can discard this object.
      fireConnectionEvent(2,ex);
      throw ConnectionUtils.toSQLException(ex);
    }

    // Create the "logical" handle on first use.
    if (null == logicalConnection || logicalConnection.isClosed()) {
      // A new handle is made only when none exists or the last one was closed; otherwise every
      // caller gets the same open handle.
      logicalConnection = new LogicalConnection(physicalConnection, this);
    }

    return logicalConnection;
  }

  /**
   * Registers a listener for PooledConnection connection close events.
   */
  @Override
  public void addConnectionEventListener(ConnectionEventListener listener) {
    synchronized(listeners) {
       listeners.add(listener);
    }
  }

  /**
   *  Closes the physical connection to the data source and frees up resources
   *  that are held by this object (physical connection, listeners)
   */
  @Override
  public void close() throws SQLException {
    synchronized(this) {
      if (null != logicalConnection) {
        // Close the "logical" handle, if it's still open.
        logicalConnection.close();
        // Nulling both fields makes a second close() do nothing.
        logicalConnection = null;
      }

      // Close the underlining physical connection, if it's still open.
      if (null != physicalConnection) {
        physicalConnection.close();
        physicalConnection = null;
      }
    }

    // Clear the connection event listener list
    synchronized (listeners) {
      // Cleared under the list's own lock, outside the lock on this, so no event reaches listeners
      // registered before close().
      listeners.clear();
    }
  }

  /**
   * Removes the specified listener from the list of components that will be
   * notified when the connection pool detects that the main SQL Connection has
   * been closed or an error has occurred.
   */
  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    synchronized(listeners) {
       listeners.remove(listener);
    }
  }

  @Override
  public void addStatementEventListener(StatementEventListener listener) {
    // Statement events are not supported; registering a listener always throws.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  // Fire a connection event to anyone listening: 1 = closed, 2 = error occurred
  public void fireConnectionEvent(int type, Exception error) {
      synchronized(listeners) {
          for (int x = 0; x<listeners.size(); x++) {
              ConnectionEventListener listener = listeners.elementAt(x);
              if (listener != null) {
                  // Each listener gets its own event with the error converted again; a null error
                  // is passed to the conversion as is.
                  ConnectionEvent evt = new ConnectionEvent(this, ConnectionUtils.toSQLException(error));
                  // A type other than 1 or 2 builds events but notifies no listener.
                  switch(type) {
                      case 1:
                          listener.connectionClosed(evt);
                          break;
                      case 2:
                          listener.connectionErrorOccurred(evt);
                  }
              }
          }
      }
  }  
}
