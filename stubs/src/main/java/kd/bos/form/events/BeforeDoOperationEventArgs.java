// Stand-in for the host platform: before a form's operation; a plugin may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
	private final String operateKey;
	private boolean cancel;

	public BeforeDoOperationEventArgs(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
