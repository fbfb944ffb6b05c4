/*
 * Renders a chat page and puts the RenderedData into an Intent as a serializable extra. The Intent
 * is then written to a Parcel and read back, the way the next screen receives a page. Every field
 * the renderer filled must survive this round trip.
 */
package com.teltetia.qeep.client.android.lib.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderedDataTest {

    @Test
    public void renderedPageSurvivesTheIntentRoundTrip() {
        String jcl = "<jcl><prop n=\"uid\" v=\"7\"/><html id=\"c\" title=\"Chat\" currentTab=\"3\" _cbgColor=\"ebffb9\""
                + " androidClass=\"chat\" chatUserName=\"bob\" androidPostInputData=\"/im/chatPost?with=bob\""
                + " androidSwipeLeft=\"/im/qmsMain\"><body><p>hi</p><input id=\"t\"/></body></html></jcl>";
        // Layout type, target user, post URL and swipe URL come from the html element's android*
        // attributes, while prop elements fill the properties map.
        RenderedData page = new JclRenderer(jcl.getBytes(StandardCharsets.UTF_8), "/im/chat?with=bob", "pkg").renderWbxmlToHtml();

        Intent intent = new Intent().putExtra("nextPage", page);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must go back to 0 before unparceling; otherwise reading would start
        // after the written data.
        parcel.setDataPosition(0);
        RenderedData copy = (RenderedData) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("nextPage");
        parcel.recycle();

        assertEquals(LayoutType.CHAT, copy.getLayoutType());
        assertEquals("/im/chat?with=bob", copy.getUrl());
        assertEquals(Integer.valueOf(3), copy.getCurrentTab());
        assertEquals("Chat", copy.getStatusText());
        assertEquals("ebffb9", copy.getBgColor());
        assertEquals("bob", copy.getTargetUserName());
        assertEquals("/im/chatPost?with=bob", copy.getPostInputDataUrl());
        // The page's androidSwipeLeft value is what getSwipeRightUrl returns.
        assertEquals("/im/qmsMain", copy.getSwipeRightUrl());
        assertEquals("7", copy.getProperties().get("uid"));
        // hasKeyInput is asked with the html element's id "c", and the page holds an input.
        assertTrue(copy.hasKeyInput("c"));
        assertEquals(page.getCurrentPage(), copy.getCurrentPage());
    }
}
