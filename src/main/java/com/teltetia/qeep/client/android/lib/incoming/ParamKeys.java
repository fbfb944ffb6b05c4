/*
 * Parameter names as they appear in the pushed map; for example, ParamKeys.popupText.name() is
 * "popupText".
 */
package com.teltetia.qeep.client.android.lib.incoming;

/** Names of the parameters of a task the server pushes. */
public enum ParamKeys {
	receiverUserName, popupText, popupDuration, vibrationTime
}
