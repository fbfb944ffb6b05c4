/*
 * Deletes all stored offline messages for one receiver username, then posts a refresh of the task
 * activity's sending views to the UI thread.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;

class RemoveOfflineAction implements IncomingAction {

	final RemoveOfflineTask task;
	private final String receiverUserName;
	public RemoveOfflineAction(RemoveOfflineTask removeOfflineTask, String receiverUserName) {
		this.task = removeOfflineTask;
		this.receiverUserName = receiverUserName;
	}

	@Override
	public void act() {
		OfflineMessageService.get().removeAllPerUsername(receiverUserName);
		// The refresh is posted through runOnUiThread, so act() can be called from any thread. The
		// removal comes first, so the refreshed views already reflect it.
		task.qeepActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				task.qeepActivity.updateSendingUIs();	
			}});
	}

	
}
