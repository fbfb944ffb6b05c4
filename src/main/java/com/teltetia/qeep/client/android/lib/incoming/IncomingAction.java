/*
 * One step of a task the server pushes, carried out by calling act.
 */
package com.teltetia.qeep.client.android.lib.incoming;

public interface IncomingAction {
	void act();
}
