package com.teltetia.qeep.client.android.lib.core;

import static org.junit.Assert.assertEquals;

import com.teltetia.qeep.client.android.AppHarness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;

/** Crash reports: what the app hands to ACRA's sender (the reports' host is outside, so nothing is sent). */
public class CrashReportTest extends AppHarness {

    @Test
    public void crashInAnAdWorkerIsReportedAndSwallowed() throws Exception {
        assertEquals("http://acra.example/acra-game", ACRA.getConfig().formUri());
        List<CrashReportData> sent = new CopyOnWriteArrayList<>();
        ACRA.getErrorReporter().setReportSender(sent::add);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("ad network broke");
        }, "AdWorker #1");
        worker.start();
        worker.join();
        waitFor("report", () -> sent.stream().map(r -> r.getProperty(ReportField.STACK_TRACE))
                .anyMatch(t -> t.contains("Admob-AdWorker throw Exception") && t.contains("ad network broke")));
    }
}
