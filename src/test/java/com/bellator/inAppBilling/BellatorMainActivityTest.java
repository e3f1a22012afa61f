/*
 * Drives BellatorMainActivity's billing calls under Robolectric and checks what reaches the game,
 * read back from the lines UnityPlayer logs under the tag "Unity". Each test starts from a fresh
 * activity built in launch, and most call init first. A purchase screen is played by taking the
 * activity started for result and feeding it an answer through receiveResult. Purchases that
 * IabHelper records stay in its shared preferences, so later calls in the same test see them as
 * owned.
 */
package com.bellator.inAppBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BellatorMainActivityTest {
    private static final String TEST_SKU = "android.test.purchased";
    /**
     * Its purchaseToken is the key under which IabHelper stores the purchase, and the consume test
     * finds that token again in the purchaseData it gets back.
     */
    private static final String TEST_PURCHASE = "{\"orderId\":\"order.1\",\"productId\":\"android.test.purchased\","
            + "\"developerPayload\":\"p1\",\"purchaseToken\":\"inapp:com.jsket.tof:android.test.purchased\"}";
    /**
     * This is the exact line logged for the init answer: game object, method and message joined by
     * single spaces.
     */
    private static final String INIT_RESULT = "ControllerInAppBilling ListenerInAppInitPluginResult true";

    private ActivityController<BellatorMainActivity> controller;
    private BellatorMainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(BellatorMainActivity.class).setup();
        activity = controller.get();
    }

    private void init() {
        // The string "not a key" cannot be read as an RSA key, so IabHelper's signature check
        // fails for every purchase in these tests. The debug flag decides whether anything is
        // logged under BillingPlugin, as the two init tests check.
        activity.inAppInit("not a key", true, new String[] {"coins_100", TEST_SKU});
    }

    /** What the game received through UnityPlayer.UnitySendMessage, a line each. */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each msg is already "gameObject method message", so the list compares directly with
        // INIT_RESULT.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * IabHelper.handleActivityResult counts an answer as paid only when RESPONSE_CODE is 0 and the
     * result code is RESULT_OK. It then stores the data under its purchaseToken before it checks
     * the signature.
     */
    private static Intent paid(String purchaseData, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private IntentForResult buy(String sku, String payload) {
        activity.inAppBuyItem(sku, payload);
        // The screen is started with startActivityForResult, so the shadow returns it here. It is
        // null when the sku was already owned and no screen opened.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    private void broadcastPurchasesUpdated() {
        activity.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // The receiver gets the broadcast only when the main looper runs, so the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsAndResetsTheMessageFromTheNotification() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("messageFromNotification", "bonus");
        BellatorMainActivity launched = Robolectric.buildActivity(BellatorMainActivity.class, launch).setup().get();
        assertEquals("bonus", launched.getMessageFromNotification());
        launched.resetMessageFromNotification();
        assertEquals("", launched.getMessageFromNotification());
    }

    @Test
    public void initAnswersTrueAndAgainAtOnceOnASecondCall() {
        init();
        assertEquals(List.of(INIT_RESULT), sent());
        assertFalse(ShadowLog.getLogsForTag("BillingPlugin").isEmpty());
        // A second init answers at once as well, because IabHelper's startSetup and
        // queryInventoryAsync call back on the caller's thread.
        init();
        assertEquals(List.of(INIT_RESULT, INIT_RESULT), sent());
    }

    @Test
    public void initWithoutDebugLogsNothing() {
        activity.inAppInit("not a key", false, new String[] {"coins_100"});
        assertEquals(List.of(INIT_RESULT), sent());
        assertTrue(ShadowLog.getLogsForTag("BillingPlugin").isEmpty());
    }

    @Test
    public void skuDetailsAreEmptyBeforeInitThenTheQueriedOnesOrNone() throws Exception {
        assertEquals("", activity.getSkuDetails("coins_100"));
        init();
        // Details are built only for the skus that init passed, so coins_100 has some and gems_5
        // gives "none".
        assertEquals("coins_100", new JSONObject(activity.getSkuDetails("coins_100")).getString("productId"));
        assertEquals("none", activity.getSkuDetails("gems_5"));
    }

    @Test
    public void purchaseTryIsEmptyBeforeInitThenNoneWhenNotOwned() {
        assertEquals("", activity.getPurchaseTry("coins_100"));
        init();
        assertEquals("none", activity.getPurchaseTry("coins_100"));
    }

    @Test
    public void buyingTheTestSkuStartsTheStoreScreenAndAnswersItsPayload() throws Exception {
        init();
        IntentForResult screen = buy(TEST_SKU, "p1");
        // 10001 is the request code that the activity hands to launchPurchaseFlow, and IabHelper
        // starts the screen with it.
        assertEquals(10001, screen.requestCode);
        // With an empty signature and an unreadable key, IabHelper reports result 6 and still
        // hands over the purchase; the finished message for the test sku is expected anyway.
        answer(screen, Activity.RESULT_OK, paid(TEST_PURCHASE, ""));
        String last = sent().get(sent().size() - 1);
        assertTrue(last, last.startsWith("ControllerInAppBilling ListenerInAppPurchaseFinished "));
        // The JSON part begins at the first brace after the method name.
        JSONObject finished = new JSONObject(last.substring(last.indexOf('{')));
        assertEquals(TEST_SKU, finished.getString("sku"));
        assertEquals("p1", finished.getString("payload"));
    }

    @Test
    public void aCancelledScreenOrASecondBuyWhileItIsOpenSendsNothing() {
        init();
        IntentForResult screen = buy("coins_100", "p1");
        // The first screen is still open, so checkNotAsync throws IabAsyncInProgressException for
        // this buy and nothing is sent.
        activity.inAppBuyItem("coins_100", "p2");
        // A null answer with RESULT_CANCELED gives response 1, a failed purchase that the game
        // never hears about.
        answer(screen, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(INIT_RESULT), sent());
    }

    @Test
    public void aPurchaseWhoseSignatureFailsSendsNothingThenItIsAlreadyOwned() {
        init();
        String purchase = "{\"orderId\":\"order.2\",\"productId\":\"coins_100\",\"purchaseToken\":\"token.2\"}";
        // The purchase is stored under token.2 before verification fails, so the store owns
        // coins_100 even though nothing reached the game.
        answer(buy("coins_100", "p1"), Activity.RESULT_OK, paid(purchase, "bm90IGEgc2lnbmF0dXJl"));
        assertEquals(List.of(INIT_RESULT), sent());
        // launchPurchaseFlow finds coins_100 among the stored purchases and answers 7 without
        // opening a screen, so the game gets the already-owned line with an empty message.
        activity.inAppBuyItem("coins_100", "p1");
        assertEquals(List.of(INIT_RESULT, "ControllerInAppBilling ListenerInAppTriesToBuyAlreadyOwnedProduct "), sent());
    }

    @Test
    public void consumingTheTestPurchaseAnswersTheStoreResult() throws Exception {
        init();
        answer(buy(TEST_SKU, "p1"), Activity.RESULT_OK, paid(TEST_PURCHASE, ""));
        // The first consume finds the token stored by the purchase and removes it, giving Result
        // 0. The second finds the token gone and gets 8.
        activity.inAppConsumeItem(TEST_SKU);
        activity.inAppConsumeItem(TEST_SKU);
        List<String> sent = sent();
        JSONObject consumed = new JSONObject(sent.get(sent.size() - 2).replace("ControllerInAppBilling ListenerInAppConsumeResult ", ""));
        assertEquals(0, consumed.getInt("Result"));
        // This orderId is not the order.1 in TEST_PURCHASE, so the consumed purchase is not the
        // parsed TEST_PURCHASE, even though its purchaseData carries the same token.
        assertEquals("transactionId.android.test.purchased", consumed.getString("orderId"));
        assertEquals(TEST_SKU, consumed.getString("sku"));
        assertTrue(consumed.getString("purchaseData").contains("inapp:com.jsket.tof:android.test.purchased"));
        assertEquals("", consumed.getString("signature"));
        JSONObject notOwned = new JSONObject(sent.get(sent.size() - 1).replace("ControllerInAppBilling ListenerInAppConsumeResult ", ""));
        assertEquals(8, notOwned.getInt("Result"));
    }

    @Test
    public void consumingAnotherSkuThatIsNotOwnedSendsNothing() {
        init();
        // Unlike the test sku, a sku that was never bought sends no consume result at all.
        activity.inAppConsumeItem("coins_100");
        assertEquals(List.of(INIT_RESULT), sent());
    }

    @Test
    public void aPurchasesUpdatedBroadcastSendsTheInitResultAgain() {
        init();
        broadcastPurchasesUpdated();
        assertEquals(List.of(INIT_RESULT, INIT_RESULT), sent());
    }

    @Test
    public void afterDestroyTheBroadcastSendsNothing() {
        init();
        // After destroy the broadcast no longer reaches the activity, so nothing is added.
        controller.pause().stop().destroy();
        broadcastPurchasesUpdated();
        assertEquals(List.of(INIT_RESULT), sent());
    }
}
