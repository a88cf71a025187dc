// Stand-in for the host platform: a stream of objects, null at its end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {
	T read();

	@Override
	void close();
}
