package com.teltetia.qeep.client.android.lib.utils;

import android.app.Activity;

/**
 * The gallery of badge stories, opened from the badge story dialog.
 */
public class StoriesGalleryActivity extends Activity {
}
