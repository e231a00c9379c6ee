package unnamed;

/**
 * A simple Runnable wrapper which calls the Callback when the task is done.
 */

class BackgroundTask implements Runnable {
	protected final GameController controller;
	private Callback listener;

	public BackgroundTask(GameController controller) {
		this.controller = controller;
	}

	/**
	 * onSuccess is only called when doWork returns normally; any Exception goes to onError
	 * instead.
	 */
	public final void run() {
		try {
			if (listener != null) {
				listener.onBegin();
			}
			doWork();
			if (listener != null) {
				listener.onSuccess();
			}
		} catch (Exception exception) {
			if (listener != null) {
				listener.onError(exception);
			}
		}
	}

	/**
	 * Subclasses override this; the default does nothing, so the listener sees begin then success.
	 */
	protected void doWork() throws Exception {
	}

	public final void setListener(Callback listener) {
		this.listener = listener;
	}

}
