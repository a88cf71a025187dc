// Stand-in for the host platform: an open connection of a connection record.
package kd.isc.iscb.platform.core.connector;

public abstract class ConnectionWrapper implements AutoCloseable {

	/** The factory that made this connection. */
	public abstract Object getFactory();

	@Override
	public abstract void close();
}
