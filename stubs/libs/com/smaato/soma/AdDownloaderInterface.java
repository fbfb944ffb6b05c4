// Stand-in for Smaato SOMA's AdDownloaderInterface (not served).
package com.smaato.soma;

public interface AdDownloaderInterface { }
