package com.teltetia.qeep.client.android.lib.network;

interface ConnectionService$OnPropertyRefreshedCallback {
    void onPropertyRefreshed();
}
