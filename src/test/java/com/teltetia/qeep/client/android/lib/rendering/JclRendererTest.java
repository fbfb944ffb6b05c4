/*
 * Renders small JCL documents through JclRenderer and checks the RenderedData it returns: the page
 * HTML and the status text, which comes from the html element's title attribute. The first case
 * covers how script, stylesheet and link targets are rewritten against the page's URL. The second
 * covers a bare page with no head and no tabs.
 */
package com.teltetia.qeep.client.android.lib.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JclRendererTest {

    @Test
    public void pageDocumentBecomesHtmlWithItsLinksRewritten() {
        String jcl = "<jcl><html id=\"main\" title=\"Hello\" currentTab=\"1\" _cbgColor=\"ffffff\"><head>"
                + "<script src=\"/js/jquery-2.1.1.min.js\"></script><link rel=\"stylesheet\" href=\"/static_res/a.css\"/></head>"
                + "<body><a href=\"chatMain\">chat &amp; more</a><br></br><a href=\"/im/gameMain\">games</a></body></html></jcl>";
        // The second argument is the URL the page came from, so the relative link "chatMain"
        // resolves against its directory to /im/chatMain, while the absolute /im/gameMain stays as
        // it is.
        RenderedData page = new JclRenderer(jcl.getBytes(StandardCharsets.UTF_8), "/im/qeepMain", "pkg").renderWbxmlToHtml();
        String html = page.getCurrentPage();

        assertEquals("Hello", page.getStatusText());
        // The jquery reference is swapped for a packaged raw resource, and html comes out without
        // its id, title or other attributes.
        assertTrue(html, html.startsWith("<html><head><script src=\"file:///android_res/raw/jquery2.1.1.js\">"));
        assertTrue(html, html.contains("href=\"content://pkg/%252Fstatic_res%252Fa.css\""));
        // The body gains an onload hook, the &amp; entity stays escaped, and the empty <br></br>
        // pair collapses to <br/>.
        assertTrue(html, html.contains("<body onload=\"heightOfDiv();\" ><a href=\"/im/chatMain\">chat &amp; more</a><br/>"));
        assertTrue(html, html.contains("<a href=\"/im/gameMain\">games</a>"));
    }

    @Test
    public void pageWithoutTabsIsRendered() {
        String jcl = "<jcl><html title=\"Hi\"><body>no tabs</body></html></jcl>";
        RenderedData page = new JclRenderer(jcl.getBytes(StandardCharsets.UTF_8), "/im/x", "pkg").renderWbxmlToHtml();
        // With no head the output is only html and body, followed by a trailing newline.
        assertEquals("<html><body onload=\"heightOfDiv();\" >no tabs</body></html>\n", page.getCurrentPage());
        assertEquals("Hi", page.getStatusText());
    }
}
