// Stand-in for Smaato SOMA's AdSettings (not served).
package com.smaato.soma;

public class AdSettings {
    public void setPublisherId(long id) { }
    public void setAdspaceId(long id) { }
}
