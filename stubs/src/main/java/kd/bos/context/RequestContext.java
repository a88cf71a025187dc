// Stand-in for the host platform: the account and user a thread works for, from the settings
// dbc.account and dbc.user.
package kd.bos.context;

public final class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>() {
		protected RequestContext initialValue() {
			return new RequestContext();
		}
	};

	private long userId = Long.getLong("dbc.user", 1L);

	public static RequestContext get() {
		return CURRENT.get();
	}

	public String getAccountId() {
		return System.getProperty("dbc.account", "0");
	}

	public long getCurrUserId() {
		return userId;
	}

	public void setCurrUserId(long userId) {
		this.userId = userId;
	}
}
