/*
 * Inflates the main layout and checks that the flipper holds WebViews as its first two children,
 * and that each view the main screen looks up is present.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {

	@Test
	public void mainLayoutHoldsTheViewsMainActivityLooksUpUnderTheirPinnedIds() {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.main, null);
		// Fixes these ids to exact numbers, so the test fails if resource ids are numbered
		// differently.
		assertEquals(2131165313, R.id.viewflipper);
		assertEquals(2131165302, R.id.content);
		ViewFlipper flipper = root.findViewById(R.id.viewflipper);
		assertTrue(flipper.getChildAt(0) instanceof WebView);
		assertTrue(flipper.getChildAt(1) instanceof WebView);
		for (int id : new int[] {R.id.ads_layout, R.id.textview, R.id.logoview, R.id.statusbarlayout, R.id.content, R.id.overflow_button}) {
			assertNotNull(root.findViewById(id));
		}
	}
}
