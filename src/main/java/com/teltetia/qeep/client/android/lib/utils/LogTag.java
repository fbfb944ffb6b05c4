/*
 * Topic tags that Logger's LogTag overloads put before a message as "TAG: message".
 */
package com.teltetia.qeep.client.android.lib.utils;

/**
 * Topics a log line can be tagged with, besides the class that writes it.
 */
public enum LogTag {
	LIFECYCLE, FACEBOOK, GOOGLETAG, TRACKER
}
