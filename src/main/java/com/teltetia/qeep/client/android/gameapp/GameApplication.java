/*
 * Inherits everything from MetaQeepApp and adds ACRA crash reports, sent as JSON by HTTP PUT.
 */
package com.teltetia.qeep.client.android.gameapp;

import com.teltetia.qeep.client.android.metaapp.MetaQeepApp;

import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "", httpMethod = HttpSender.Method.PUT,
                reportType = HttpSender.Type.JSON,
                formUri="https://acra.example/acra-game")
public class GameApplication extends MetaQeepApp {
}
