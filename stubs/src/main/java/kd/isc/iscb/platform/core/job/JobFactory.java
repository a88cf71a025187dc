// Stand-in for the host platform: rebuilds jobs of one type from their parameter.
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
	String getType();

	Job restore(String title, String param);

	String getOwnerEntity();
}
