/*
 * Runs Storekit with the Google store under Robolectric: installStore registers a StandInPlayStore
 * holding one in-app product and one subscription, purchases are completed with
 * Stores.buyOnPlayStore, and each test waits on the RecordingContext for the events Storekit
 * reports. Ownership is checked by initializing a second Storekit, whose product receipts reflect
 * what the store now holds.
 */
package com.belbeza.gs.plugin.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInPlayStore;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitPurchaseFailure;
import com.belbeza.wwd.RecordingContext;
import com.belbeza.wwd.Stores;
import com.lantatra.deeplink.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleStorekitTest {
    private Activity activity;
    private RecordingContext game;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        game = new RecordingContext(activity, false);
    }

    /** The Play Store; one where the user pays is set up here, among the tests, alone. */
    private StandInPlayStore installStore(final boolean paid) {
        // isPaid decides how the store answers the buy screen; the tests show unpaid ending as
        // UserCancelled.
        StandInPlayStore store = new StandInPlayStore(activity) {
            @Override protected boolean isPaid() { return paid; }
        };
        store.addProduct("inapp", "gems", "Gems", "$0.99", 990000, "USD");
        store.addProduct("subs", "vip", "VIP pass", "$4.99", 4990000, "USD");
        // Until this runs there is no Play Store to bind, which initializeFails relies on for its
        // first call.
        Stores.installPlayStore(store);
        return store;
    }

    private StorekitProduct[] initialize(Storekit storekit, RecordingContext game) throws InterruptedException {
        // Type 0 is given for gems and type 2 for vip; the tests see them come back as Consumable
        // and Subscription.
        storekit.initialize("gems:0,vip:2", "license-key", "merchant", "google");
        return ((StorekitEvent) game.await("OnInitializeSuccess").data).StorekitProducts;
    }

    /**
     * A separate Storekit and context reload products and receipts from the store without adding
     * events to game.
     */
    private StorekitProduct[] initializeAgain() throws InterruptedException {
        RecordingContext other = new RecordingContext(activity, false);
        return initialize(new Storekit(other), other);
    }

    private static StorekitPurchaseFailure reason(PluginEvent event) {
        return ((StorekitEvent) event.data).PurchaseFailureReason;
    }

    @Test
    public void initializeGivesTheStoresProducts() throws Exception {
        installStore(false);
        StorekitProduct[] products = initialize(new Storekit(game), game);
        assertEquals(2, products.length);
        assertEquals("gems", products[0].ProductId);
        assertEquals("Gems", products[0].Title);
        assertEquals("$0.99", products[0].Price);
        assertEquals("USD", products[0].Currency);
        assertEquals(StorekitProduct.StorekitProductType.Consumable, products[0].Type);
        assertNull(products[0].Receipt);
        assertEquals("vip", products[1].ProductId); // a subscription the user does not hold
        assertEquals(StorekitProduct.StorekitProductType.Subscription, products[1].Type);
        assertNull(products[1].Receipt);

        // A product list holding only a subscription must still initialize.
        RecordingContext subscriptionsOnly = new RecordingContext(activity, false);
        new Storekit(subscriptionsOnly).initialize("vip:2", "license-key", "merchant", "google");
        subscriptionsOnly.await("OnInitializeSuccess");
    }

    @Test
    public void initializeFails() throws Exception {
        // The four failures are checked with types right away, with no waiting, so each must be
        // recorded before its initialize call returns: no Play Store, an unknown store name, an
        // entry without a type, and an empty list.
        new Storekit(game).initialize("gems:0", "key", "merchant", "GOOGLE"); // no Play Store
        installStore(false);
        new Storekit(game).initialize("gems:0", "key", "merchant", "NOKIA");
        new Storekit(game).initialize("gems", "key", "merchant", "GOOGLE");
        new Storekit(game).initialize("", "key", "merchant", "GOOGLE");
        assertEquals(Collections.nCopies(4, "OnInitializeFail"), game.types());
        new Storekit(game).initialize("crown:0", "key", "merchant", "GOOGLE"); // none in the store
        // This failure comes only from the store lacking crown, so it is waited for rather than
        // read at once.
        game.await("OnInitializeFail", 5);
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        StandInPlayStore store = installStore(false);
        Storekit storekit = new Storekit(game);
        initialize(storekit, game);
        storekit.purchase("gems", 1);
        // Completes the store's buy screen and feeds its result back; with isPaid false the
        // purchase ends as UserCancelled.
        Stores.buyOnPlayStore(activity, store);
        assertEquals(StorekitPurchaseFailure.UserCancelled, reason(game.await("OnPurchaseFail")));
    }

    @Test
    public void unknownProductIsUnavailable() throws Exception {
        installStore(false);
        Storekit storekit = new Storekit(game);
        initialize(storekit, game);
        // crown is not in the store, so the purchase fails without any buy screen being completed.
        storekit.purchase("crown", 1);
        assertEquals(StorekitPurchaseFailure.ProductUnavailable, reason(game.await("OnPurchaseFail")));
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        StandInPlayStore store = installStore(true);
        Storekit storekit = new Storekit(game);
        initialize(storekit, game);
        storekit.purchase("gems", 1);
        Stores.buyOnPlayStore(activity, store);
        StorekitProduct bought = ((StorekitEvent) game.await("OnPurchaseSuccess").data).StorekitProducts[0];
        assertEquals("gems", bought.ProductId);
        // Google purchases are consumed by purchaseToken, unlike the Appstore's consumeToken.
        String token = bought.Receipt.ReceiptObject.PayloadObject.ReceiptData.purchaseToken;

        // Buying gems again before consuming it fails as ExistingPurchasePending, and a reload
        // still shows its receipt.
        storekit.purchase("gems", 1);
        Stores.buyOnPlayStore(activity, store);
        assertEquals(StorekitPurchaseFailure.ExistingPurchasePending, reason(game.await("OnPurchaseFail")));
        assertNotNull(initializeAgain()[0].Receipt);

        storekit.consume("gems", token);
        game.await("OnConsumeSuccess");
        // After the consume a reload shows no receipt, and consuming the same token a second time
        // fails.
        assertNull(initializeAgain()[0].Receipt);
        storekit.consume("gems", token);
        game.await("OnConsumeFail");
    }

    @Test
    public void heldSubscriptionIsListed() throws Exception {
        StandInPlayStore store = installStore(true);
        Storekit storekit = new Storekit(game);
        initialize(storekit, game);
        storekit.purchase("vip", 1);
        Stores.buyOnPlayStore(activity, store);
        game.await("OnPurchaseSuccess");
        StorekitProduct[] products = initializeAgain();
        // Products come back in the order of the initialize string, and the held subscription now
        // carries a receipt.
        assertEquals(Arrays.asList("gems", "vip"), Arrays.asList(products[0].ProductId, products[1].ProductId));
        assertEquals(StorekitProduct.StorekitProductType.Subscription, products[1].Type);
        assertNotNull(products[1].Receipt);
    }

    @Test
    public void unsignedPurchaseFailsReceiptValidation() throws Exception {
        StandInPlayStore store = installStore(true);
        Storekit storekit = new Storekit(game);
        initialize(storekit, game);
        // With validation on, the purchase has to pass the signature check against license-key,
        // which this one fails, ending as SignatureInvalid.
        storekit.setReceiptValidation(true);
        storekit.purchase("gems", 1);
        Stores.buyOnPlayStore(activity, store);
        assertEquals(StorekitPurchaseFailure.SignatureInvalid, reason(game.await("OnPurchaseFail")));
    }

    @Test
    public void openStoreShowsTheAppsPage() {
        // openStore needs no initialize: it starts a view intent for the package's store page and
        // records OnOpenStore before returning.
        new Storekit(game).openStore("com.belbeza.wwd");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.belbeza.wwd", intent.getDataString());
        assertEquals(Collections.singletonList("OnOpenStore"), game.types());
    }
}
