// Stand-in for the host platform: marks objects that the host's cache does not measure.
package kd.isc.iscb.util.misc.mem;

public interface ObjectSizeIgnored {
}
