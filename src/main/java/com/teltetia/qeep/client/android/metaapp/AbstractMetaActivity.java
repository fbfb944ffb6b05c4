/*
 * Base activity that sets up a web-view screen, the intro animation, the backend and purchases,
 * and chooses what to show when it resumes. onCreate calls the subclass's initializeView before
 * anything reads the web view, then builds the intro view and the BillingProcessor. newCreated
 * stays true until a subclass clears it after handleResumeAction, so the first resume after
 * creation takes the fuller start-up path. Purchases go either to the BillingProcessor or to
 * PayPal. The billing result URL is held in a field between requestPurchase and
 * onProductPurchased.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.teltetia.qeep.client.android.billing.BillingKeyProvider;
import com.teltetia.qeep.client.android.billing.InAppPurchaseReporter;
import com.teltetia.qeep.client.android.billing.PayPalManager;
import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.NotificationFactory;
import com.teltetia.qeep.client.android.lib.core.NotificationFactory.NotificationType;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.StaticStartPages;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory.Type;
import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

public abstract class AbstractMetaActivity extends AbstractQeepActivity implements IBillingHandler {
    final static Logger LOGGER = new Logger(AbstractMetaActivity.class);

    /**
     * Looked up in initializeIntroView; the intro animation shows it at start and sets it to GONE
     * at the end.
     */
    ImageView qeepIntroView;
    private AnimationSet introAnim;
    private BillingProcessor billingProcessor;
    /**
     * Set in requestPurchase only on the BillingProcessor path. onProductPurchased appends
     * "&returnCode=RESULT_OK", so it is expected to already carry a query string.
     */
    private String billingUrlRefCurrent;
    /**
     * True from onResume until onStop; reported by isActive.
     */
    private boolean active;
    private boolean finishing;
	/**
	 * True after onCreate; subclasses clear it once the first resume has been handled.
	 */
	protected boolean newCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	LOGGER.debug(LogTag.LIFECYCLE, "onCreate");

	super.onCreate(savedInstanceState);

	// Window features must be requested before content is set, and initializeView sets the
	// content, so this call has to come first.
	requestWindowFeature(Window.FEATURE_PROGRESS);
	initializeView();

	// A subclass may leave the web view unset, so the user agent is stored only when one exists.
	if (getWebView() != null) storeUserAgentInRegistry(getWebView());
	initializeIntroView();
	initializeBackend();
    // The public key is chosen from the CLIENT_PACKAGE manifest meta-data value. This activity
    // receives the billing callbacks.
    billingProcessor = new BillingProcessor(this, BillingKeyProvider.getPublicKey(Tools.getPropertyFromMetaData(this, "CLIENT_PACKAGE")), this);
    LOGGER.error("inappbilling=" + Registry.get().get("androidInAppBillingV2", "false"));
    PayPalManager.initialize(this);
	newCreated = true;
    }

    protected abstract void initializeView() ;

	/**
	 * Checks in priority order: a serialized nextPage extra, then a url extra that differs from
	 * the current page, then the first-resume start path. On later resumes it only checks for a
	 * redirect.
	 */
	protected void handleResumeAction() {
        if (getIntent().getSerializableExtra("nextPage") != null) {
            RenderedData nextPage = (RenderedData) getIntent().getSerializableExtra("nextPage");
            // The extra is removed so a later resume does not render the same page again.
            getIntent().removeExtra("nextPage");
			// Removing the managed dialog first makes showDialog build a fresh one rather than
			// reuse the cached instance.
			removeDialog(Type.LOADING_CIRCLE_DIALOG.ordinal());
            showDialog(Type.LOADING_CIRCLE_DIALOG.ordinal());
            ConnectionService.get().handleRenderedData(nextPage);
        } else {
            NotificationFactory.clearPendingNotifications();
            RenderedData renderedData = ConnectionService.get().getCurrentRenderedData();
            // Content counts as present only when there is rendered data and it is not pseudo
            // content; null gives false.
            boolean contentPresent = renderedData != null ? !ConnectionService.get().isPseudoContent(renderedData) : false;
            boolean handledShortCutUrl = false;

            String url = renderedData != null ? renderedData.getUrl() : null;
            String intentUrl = getIntent().getStringExtra(BundleKey.url.name());
            // The url extra is acted on only when it differs from the current page URL; an equal
            // URL falls through to the branches below.
            if (intentUrl != null && !intentUrl.equals(url)) {
                // With no game running, the URL is loaded directly or through a new connection,
                // and the extra is consumed. With a game running, the extra is kept and the game
                // activity shows an exit dialog instead.
                if (!Game.hasRunningGame()) {
                    if (!ConnectionService.get().isConnectionAlive()) {
                        connectQeep(intentUrl, false);
                    } else {
                        ConnectionService.get().loadShortCutUrl(intentUrl);
                    }
                    getIntent().removeExtra(BundleKey.url.name());
                } else {
                    GameActivity currentGame = (GameActivity)Game.instance.getContext();
                    currentGame.setExitDialogData(intentUrl);
                    currentGame.showDialog(Type.NOTIF_EXIT_GAME_DIALOG.ordinal());
                }
                handledShortCutUrl = true;
            }
            if (handledShortCutUrl) {
                // do nothing;
            } else if (newCreated) {
                // The install-start flag defaults to true and is cleared in onAnimationEnd. Until
                // then each first resume connects silently, plays the intro and starts the
                // reactivation timer.
                if (Registry.get().getBoolean("qeepInstallStartBoolean", true)) {
                    silentConnect();
                    qeepIntroView.startAnimation(introAnim);
                    initiateCountdownTimer();
                } else if (Game.hasRunningGame()) {
                    ConnectionService.get().playGame();
                } else if (!contentPresent) {
                    if (Tools.isAuthenticated(this)) {
                        connectQeep(null, false);
                    } else {
                        silentConnect();
                    }
                    // The intro plays unless the intent explicitly passes false for
                    // introAnimation.
                    boolean startIntroAnimation = getIntent().getBooleanExtra(BundleKey.introAnimation.name(), true);
                    if (startIntroAnimation) {
                        qeepIntroView.startAnimation(introAnim);
                    }
                } else if (contentPresent) {
                    // When handleIntentRedirect returns true another screen takes over. Otherwise
                    // the existing content is redrawn.
                    if (handleIntentRedirect(renderedData)) {
                        //do nothing
                    } else {
                        ConnectionService.get().updateGui(renderedData, true, true, false);
                    }
                }
            } else {
                if (contentPresent) {
                    if (handleIntentRedirect(renderedData)) {
                    } else {
                        // do nothing
                    }
                }
            }


        }
	}

    @Override
    protected void onResume() {
	super.onResume();
    active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }


    @Override
    protected void onDestroy() {
	LOGGER.debug(LogTag.LIFECYCLE, "onDestroy");
	super.onDestroy();
    // Set after super.onDestroy, so isFinishing reports true from here on even if the platform
    // flag is not set.
    finishing = true;
    if (billingProcessor != null) {
        billingProcessor.release();
    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The BillingProcessor consumes the results it recognises; all others go to the default
        // handling. billingProcessor is assigned in onCreate, before any result can arrive.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Product purchased: " + productId + ", url=" + billingUrlRefCurrent+",date="+details.purchaseTime);  
        }
        // Success is reported by loading the stored billing URL. The purchase is then consumed so
        // the same product can be bought again, and it is reported with its order data.
        ConnectionService.get().load(billingUrlRefCurrent + "&returnCode=RESULT_OK", null, null, false, false);
        billingProcessor.consumePurchase(productId);
        InAppPurchaseReporter.reportPurchase(productId, details.orderId, details.purchaseTime.getTime(), details.purchaseInfo.signature, details.purchaseToken);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Records in the registry that in-app billing is unavailable; onBillingInitialized sets it
        // back to "true".
        Registry.get().set("androidInAppBillingV2", "false");
    }

    @Override
    public void onBillingInitialized() {
        Registry.get().set("androidInAppBillingV2", "true");
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isFinishing() {
        // Also true once onDestroy has run.
        return finishing || super.isFinishing();
    }
    
    @Override
    public void requestPurchase(String productsJson, String billingUrlRefCurrent) {
        // The loading dialog is posted to the UI thread, so it is shown there whatever thread
        // calls this method.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                showDialog(Type.LOADING_CIRCLE_DIALOG.ordinal());
            }});
        // A billing URL containing "inAppBilling" selects the BillingProcessor, and only then is
        // the URL stored for onProductPurchased. Any other URL goes to PayPal; its exceptions are
        // reported and logged, not rethrown.
        if (billingUrlRefCurrent.contains("inAppBilling")) {
            billingProcessor.purchase(this, productsJson);
            this.billingUrlRefCurrent = billingUrlRefCurrent;
        } else {
            try {
                PayPalManager.getInstance().startCheckout(productsJson, billingUrlRefCurrent);
            } catch(Exception e) {
                Tools.sendException("(paypal-mpl)", e, null);
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private void initiateCountdownTimer() {
	LOGGER.info("CountdownTimer initiate");

	// Runs for 20 × 60 × 1000 = 1,200,000 ms (20 minutes), ticking every 60,000 ms. Ticks only
	// log; all the work happens in onFinish.
	CountDownTimer newTimer = new CountDownTimer(20 * 60 * 1000, 60 * 1000) {

	    @Override
	    public void onTick(long millisUntilFinished) {
		LOGGER.debug("CountdownTimer tick");
	    }

	    @Override
	    public void onFinish() {
		new Thread(new Runnable() {
		    @Override
		    public void run() {
			// A null or blank registry message falls back to a string resource. The notification
			// opens the registry's start path.
			String msg = Registry.get().get("androidLocalReactivationMsg", null);
			if (msg == null || msg.trim().isEmpty()) {
			    msg = AbstractMetaActivity.this.getString(R.string.login_welcome_nextButton);
			}
			Bundle extras = new Bundle();
			extras.putString(BundleKey.notificationType.name(), NotificationType.ReactivationMessage.name());
			extras.putString(BundleKey.popup.name(), msg);
			extras.putString(BundleKey.url.name(), Registry.get().getStartpath());
			Tools.displayRichNotification(AbstractMetaActivity.this, extras, false);
			LOGGER.info("CountdownTimer finish");
		    }
		}).start();
	    }
	};
	newTimer.start();

	// The running timer is passed to setCountdownTimer.
	setCountdownTimer(newTimer);
    }

    protected void initializeIntroView() {
	qeepIntroView = (ImageView) findViewById(R.id.qeep_intro_view);

	// Passing true makes both fade animations share the set's interpolator.
	introAnim = new AnimationSet(true);
	Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.intro_fade_in);
	Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.intro_fade_out);

	introAnim.addAnimation(fadeInAnim);
	introAnim.addAnimation(fadeOutAnim);

	introAnim.setAnimationListener(new AnimationListener() {

	    @Override
	    public void onAnimationEnd(Animation animation) {
		// Hides the intro view. For a user who is not authenticated, it clears the install-start
		// flag so later resumes skip that branch, then loads the welcome page.
		qeepIntroView.setVisibility(View.GONE);

		if (!Tools.isAuthenticated(AbstractMetaActivity.this)) {
		    if (Registry.get().getBoolean("qeepInstallStartBoolean", true)) {
			Registry.get().set("qeepInstallStartBoolean", false);
		    }
		    StaticStartPages.loadWelcomePage(AbstractMetaActivity.this);
		}
	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }

	    @Override
	    public void onAnimationStart(Animation animation) {
		qeepIntroView.setVisibility(View.VISIBLE);
	    }
	});
    }
}
