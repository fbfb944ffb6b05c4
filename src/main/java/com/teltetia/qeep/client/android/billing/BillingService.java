package com.teltetia.qeep.client.android.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.teltetia.qeep.client.android.lib.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Started-only service that is also its own connection to the Market billing service. Its request
 * queue, callback map and Market interface are static, so all instances share them.
 */
public class BillingService extends Service implements ServiceConnection {

    static final Logger LOGGER = new Logger(BillingService.class);

    /**
     * Worked through in order by runPendingRequests(). An entry whose c() returns false stays at
     * the head until the next connection.
     */
    static LinkedList<e> pendingRequests = new LinkedList<e>();
    /**
     * Keyed by request id and matched against the response codes that arrive. responseReceived()
     * removes each entry once its code has been handled.
     */
    static HashMap<Long, e> callbacks = new HashMap<Long, e>();

    static IMarketBillingService marketService;

    public void attachContext(Context baseContext) {
        attachBaseContext(baseContext);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // we don't want clients to bind, just startService()
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The intent can be null, and then the call is ignored.
        if (intent != null) {
            handleCommand(intent, startId);
        }
    }

    public void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        LOGGER.info("handleCommand() action: " + action);
        if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, new String[] {notifyId});
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request id reads as -1. A missing response code falls back to the ordinal
            // of RESULT_ERROR.
            long requestId = intent.getLongExtra("request_id", -1);
            c responseCode = c.a(intent.getIntExtra("response_code",
                    c.RESULT_ERROR.ordinal()));
            responseReceived(requestId, responseCode);
        }
    }

    /**
     * Binds to the MarketBillingService and returns true if the bind succeeded.
     * 
     * @return true if the bind succeeded; false otherwise
     */
    final boolean bindToMarketService() {
        try {
            LOGGER.debug("binding to Market billing service");
            // Returns false if the billing service can't be found. A missing permission surfaces
            // as the SecurityException caught below.
            boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this,
                    Context.BIND_AUTO_CREATE);
            if (bindResult) {
                return true;
            } else {
                LOGGER.error("Could not bind to service.");
            }
        } catch (SecurityException e) {
            LOGGER.error("Security exception: " + e, e);
        }
        return false;
    }

    /**
     * Checks if in-app billing is supported.
     */
    public boolean checkBillingSupported() {
        return new f(this).b();
    }

    /**
     * Requests a purchase of the specified item.
     * 
     * @param productId
     *            the id of the item to be purchased
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        return new i(this, productId, developerPayload).b();
    }

    /**
     * Confirms receipt of the purchase state changes with the given
     * notification ids.
     * 
     * @param startId
     *            the startId from the onStart() call that started this service
     * @param notifyIds
     *            list of opaque identifiers associated with purchase state changes.
     */
    private boolean confirmNotifications(int startId, String[] notifyIds) {
        return new g(this, startId, notifyIds).b();
    }

    /**
     * Gets purchase information for the given purchase notification ids.
     * 
     * @param startId
     *            the startId from the onStart() call that started this service
     * @param notifyIds
     *            a list of opaque identifiers associated with purchase state changes
     */
    private boolean getPurchaseInformation(int startId, String[] notifyIds) {
        return new h(this, startId, notifyIds).b();
    }

    /**
     * Processes a purchase state change notification on a background thread.
     * Does nothing if the signed data yields no purchases.
     * 
     * @param startId
     *            the startId from the onStart() call that started this service
     * @param signedData
     *            the signed JSON string (signed, not encrypted)
     * @param signature
     *            the signature for the signedData
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) {
        // Null means nothing to process, so no thread is started and this startId is not stopped
        // here.
        ArrayList purchases = o.a(signedData, signature,
                getPackageName());
        if (purchases == null) {
            return;
        }

        Runnable r = new d(this, purchases, startId);

        // Purchases are handled off the thread that delivered the intent.
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Passes the response code of a MarketBillingService request to the
     * request it belongs to.
     * 
     * @param requestId
     *            the requestId from the original request
     * @param responseCode
     *            the response code from Market for an original request
     */
    private void responseReceived(long requestId, c responseCode) {
        e request = callbacks.get(requestId);
        if (request != null) {
            LOGGER.debug(request.getClass().getSimpleName() + ": " + responseCode);
            request.a(responseCode);
        }
        // Removed even when no callback matched, so a response code is delivered at most once per
        // request id.
        callbacks.remove(requestId);
    }

    private void runPendingRequests() {
        // Stays -1 if no request finished in this pass, and then the service is not stopped.
        int maxStartId = -1;
        while (true) {
            e request = pendingRequests.peek();
            if (request == null) {
                break;
            }
            // A request that can't run yet triggers a bind and ends this pass.
            // onServiceConnected() calls this method again.
            if (request.c()) {
                pendingRequests.remove();
                if (maxStartId < request.a()) {
                    maxStartId = request.a();
                }
            } else {
                bindToMarketService();
                // We need to be bound before we can process the requests. Bail
                // out for now.
                // We'll be called again after we bind successfully.
                return;
            }
        }
        if (maxStartId >= 0) {
            LOGGER.info("stopping service, startId: " + maxStartId);
            // stopSelf(int) stops the service only if maxStartId is still the newest startId, so a
            // later start keeps it alive.
            stopSelf(maxStartId);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LOGGER.info("Billing service connected");
        // Set on connect and cleared on disconnect. Code that uses it must allow for null.
        marketService = IMarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LOGGER.info("Billing service disconnected");
        marketService = null;
    }

    public void unbindMarketService() {
        try {
            // unbindService throws IllegalArgumentException when not bound, so calling this while
            // unbound is harmless.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

}
