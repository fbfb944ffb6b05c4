/*
 * Checks that crash reports reach the server the harness holds. One report comes from an uncaught
 * exception on a thread named like an ad worker, the other from a direct Tools.sendException call.
 * Each test polls server.crashReports() until a matching text shows up.
 */
package com.teltetia.qeep.client.android.lib.core;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.utils.Tools;

import org.junit.Test;

/** Crash reports reach the collector that config.properties names (the server stand-in). */
public class CrashReportTest extends AppHarness {

    @Test
    public void crashInAnAdWorkerIsReportedAndSwallowed() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("ad network broke");
        }, "AdWorker #1");
        // The report should carry the prefix checked below plus the exception's message. join only
        // waits for the thread to die, so the report itself is still polled for.
        worker.start();
        worker.join();
        waitFor("report", () -> server.crashReports().stream()
                .anyMatch(r -> r.contains("Admob-AdWorker throw Exception") && r.contains("ad network broke")));
    }

    @Test
    public void selfGeneratedReportArrives() throws Exception {
        Tools.sendException("cannot share photo", new IllegalArgumentException("bad url"), "/im/profile");
        waitFor("report", () -> server.crashReports().stream().anyMatch(r -> r.contains("IllegalArgumentException: bad url")));
    }
}
