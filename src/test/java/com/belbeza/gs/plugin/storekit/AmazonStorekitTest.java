/*
 * Runs Storekit against the Appstore set in StandInAppstore.current, under Robolectric: each test
 * installs a store with one product, initializes, and waits on the RecordingContext for the event
 * types Storekit reports to the game.
 */
package com.belbeza.gs.plugin.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.amazon.device.iap.StandInAppstore;
import com.amazon.device.iap.model.ProductType;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.wwd.RecordingContext;
import com.lantatra.deeplink.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonStorekitTest {
    private Activity activity;
    private RecordingContext game;
    private Storekit storekit;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        game = new RecordingContext(activity, false);
        storekit = new Storekit(game);
    }

    /** The Appstore; one where the user pays is set up here, among the tests, alone. */
    private void installStore(final boolean paid) {
        // The store is a static, so each test replaces it before initializing.
        StandInAppstore.current = new StandInAppstore() {
            @Override protected boolean isPaid() { return paid; }
        };
        // Only gems is listed, so crown in the initialize string drops out and one product comes
        // back.
        StandInAppstore.current.addProduct("gems", ProductType.CONSUMABLE, "Gems", "$0.99");
    }

    private StorekitProduct[] initialize() throws InterruptedException {
        // Products are given as id:type pairs; the tests show type 0 arriving as Consumable.
        storekit.initialize("gems:0,crown:0", "license-key", "merchant", "AMAZON");
        return ((StorekitEvent) game.await("OnInitializeSuccess").data).StorekitProducts;
    }

    @Test
    public void initializeGivesTheStoresProducts() throws Exception {
        installStore(false);
        StorekitProduct[] products = initialize();
        assertEquals(1, products.length);
        assertEquals("Gems", products[0].Title);
        assertEquals("$0.99", products[0].Price);
        assertEquals("USD", products[0].Currency);
        assertEquals(StorekitProduct.StorekitProductType.Consumable, products[0].Type);
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        installStore(false);
        initialize();
        storekit.purchase("gems", 1);
        game.await("OnPurchaseFail");
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        installStore(true);
        initialize();
        storekit.purchase("gems", 1);
        StorekitProduct bought = ((StorekitEvent) game.await("OnPurchaseSuccess").data).StorekitProducts[0];
        // On this store the receipt id sits in consumeToken, and consume takes it rather than a
        // purchase token.
        String receiptId = bought.Receipt.ReceiptObject.PayloadObject.ReceiptData.consumeToken;
        assertEquals("gems", bought.Receipt.ReceiptObject.PayloadObject.ReceiptData.productId);

        storekit.consume("gems", receiptId);
        game.await("OnConsumeSuccess");
        // A fresh Storekit and context force a new load from the store, so a null receipt shows
        // gems is no longer owned.
        storekit = new Storekit(game = new RecordingContext(activity, false));
        assertNull(initialize()[0].Receipt);
    }
}
