/*
 * Declares eight constants named as keys, from notification type to target user id.
 */
package com.teltetia.qeep.client.android.lib.constants;

public enum BundleKey {
    notificationType, senderUsername, teaserText, largeIconUrl, url, popup, introAnimation, targetUserId;
}
