/*
 * Runs in-app purchases end to end against a fake GameServer and BillingClient test products and
 * purchases. It covers price setup, buyPack, the store's purchase callback, server verification,
 * consumption, crediting, and pending transactions. Helpers build SkuDetails and Purchase JSON,
 * start Main with two listed products (optionally logged in), and run an action while collecting
 * the engine calls it causes. buyPack first asks createIAPTransaction for a payload and launches
 * the billing flow with it. A finished purchase is then posted to verifyTransaction; a pack is
 * credited through purchasePack and a true endPurchase0 only after a signed code 0 and status 0
 * reply.
 */
package com.callalio.puzzlerpg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.callalio.puzzlerpg.iab.GPlayIABHelper;
import com.callalio.puzzlerpg.iab.IAB;
import com.callalio.puzzlerpg.iab.IABHelper;
import com.callalio.puzzlerpg.iab.Inventory;
import com.callalio.puzzlerpg.iab.QueryInventoryFinishedListener;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The first and last packs are the only two products the store lists in start.
     */
    static final String SKU = IAB.PACKS[0].sku, LAST = IAB.PACKS[IAB.PACKS.length - 1].sku;
    /**
     * Prefix of the engine's end-of-purchase call for the first pack; tests append the true or
     * false result and the closing parenthesis.
     */
    static final String END0 = "endPurchase0(1, PackFlooz1, ";

    static SkuDetails details(String sku, String price) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", sku).put("price", price).toString());
    }

    static Purchase purchase(String sku, String token, int state) throws Exception {
        // orderId is "O" plus the token, which is why transaction ids such as OT1 appear in server
        // bodies and engine calls; state is the raw purchaseState field.
        return new Purchase(new JSONObject().put("purchaseToken", token).put("productId", sku).put("orderId", "O" + token)
                .put("obfuscatedAccountId", "PL").put("purchaseState", state).toString(), "SIG");
    }

    static Main start(boolean login) throws Exception {
        // Purchases are emptied first so startup finds nothing pending. The prices contain a plain
        // space, a leading space and a tab, all of which setup must strip.
        BillingClient.setTestPurchases(List.of());
        BillingClient.setTestProducts(List.of(details(SKU, "1 234,00 €"), details(LAST, " 2,50\t€")));
        Main main = Game.start();
        // Setup counts as done once both prices have reached the engine. Logging in afterwards
        // lets the profile supply the pid and key sent to the server.
        Game.waitFor(() -> Game.engineCalls().stream().filter(c -> c.startsWith("setIAPPrice(")).count() == 2);
        if (login) {
            main.renderer.setupOnlineProfile("P1", "P1", null, false);
        }
        return main;
    }

    /** Clears the logs, runs r and waits for each call; returns the engine calls since, frames and key look-ups left out. */
    static List<String> run(Runnable r, String... awaits) {
        ShadowLog.clear();
        r.run();
        for (String a : awaits) {
            Game.awaitCall(a);
        }
        // The regex drops only calls that begin with one of the three names followed by an opening
        // parenthesis, because these arrive continually.
        return Game.engineCalls().stream().filter(c -> !c.matches("(drawFrame0|postSwap0|getPlayerKey)\\(.*"))
                .collect(Collectors.toList());
    }

    static boolean has(List<String> calls, String prefix) {
        return calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    static void ok(GameServer s, String path, int code, int status) throws Exception {
        // A signed reply; code 0 with status 0 is the reply that leads to crediting in these
        // tests.
        s.replySigned(path, new JSONObject().put("code", code).put("status", status));
    }

    /** The store hands a finished purchase to the helper's listener. */
    static void finish(Main main, Purchase p) {
        ((GPlayIABHelper) main.iabHelper).onPurchasesUpdated(BillingResult.newBuilder().build(), List.of(p));
    }

    static Main bought(GameServer s) throws Exception {
        Main main = start(true);
        // The payload returned here is the one the billing flow gets and that verifyTransaction
        // later receives.
        s.replySigned("createIAPTransaction", new JSONObject().put("payload", "PL"));
        run(() -> main.renderer.buyPack(0), END0);
        return main;
    }

    @Test
    public void setupHandsEachListedPriceWithoutWhiteSpace() throws Exception {
        Main main = start(false);
        // Sorted because the two prices can reach the engine in either order; "1 234,00 €" arrives
        // as "1234,00€".
        assertEquals(List.of("setIAPPrice(PackFlooz1, 1234,00€)", "setIAPPrice(PackP100, 2,50€)"), Game.engineCalls().stream()
                .filter(c -> c.startsWith("setIAPPrice(")).sorted().collect(Collectors.toList()));
        Inventory inv = new Inventory();
        inv.addSkuDetails(details(SKU, "1 €"));
        IABHelper h = main.iabHelper;
        // The proxy answers any helper call by treating the second argument as the listener and
        // reporting a non-zero response code with an inventory that still holds a price. The
        // assertion shows the price is not forwarded on that result.
        main.iabHelper = (IABHelper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IABHelper.class},
                (p, m, a) -> {
                    ((QueryInventoryFinishedListener) a[1]).onQueryInventoryFinished(
                            BillingResult.newBuilder().setResponseCode(6).build(), inv);
                    return null;
                });
        assertFalse(has(run(() -> main.retrieveIAPInventory(false)), "setIAPPrice("));
        // The real helper is restored before pausing.
        main.iabHelper = h;
        Game.pause();
    }

    @Test
    public void buyPackLaunchesTheFlowWithTheServerPayload() throws Exception {
        try (GameServer s = new GameServer()) {
            Main main = start(true);
            // The last bought offer, saved as a user string, is sent as the offer parameter of the
            // transaction request.
            main.renderer.saveUserString("LastBoughtOffer", "of7");
            s.replySigned("createIAPTransaction", new JSONObject().put("payload", "PL"));
            List<String> calls = run(() -> main.renderer.buyPack(0), END0);
            // pid and key both come from the profile set up in start, hence P1 twice.
            assertEquals("pid=P1&key=P1&product=" + SKU + "&offer=of7", s.bodies.get("createIAPTransaction"));
            assertEquals("launchBillingFlow " + SKU + " PL", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
            assertTrue(calls.containsAll(List.of("setPurchasingIAP0(true)", END0 + "false)")));
            // Launching the flow credits nothing, and endPurchase0 reports false until the store
            // hands back a finished purchase.
            assertFalse(has(calls, "purchasePack("));
            Game.pause();
        }
    }

    @Test
    public void buyPackFailuresEndThePurchase() throws Exception {
        try (GameServer s = new GameServer()) {
            Main main = start(false);
            // An index past the last pack fails before the busy flag is set, with an empty sku in
            // the message.
            assertEquals(List.of("informPlayerUnableToPurchaseItem(, No such item)", "setPurchasingIAP0(false)"),
                    run(() -> main.renderer.buyPack(IAB.PACKS.length), "setPurchasingIAP0("));
            // Without login, the purchase starts and then fails with a login message; the order
            // check confirms the busy flag is set before it is cleared.
            List<String> calls = run(() -> main.renderer.buyPack(0), END0);
            assertTrue(calls.containsAll(List.of("setPurchasingIAP0(true)", "informPlayerUnableToPurchaseItem(PackFlooz1, you must login first)",
                    "setPurchasingIAP0(false)", END0 + "false)")));
            assertTrue(calls.indexOf("setPurchasingIAP0(true)") < calls.indexOf("setPurchasingIAP0(false)"));
            // With the index valid but the sku missing from the map, the "no purchasable item"
            // path runs. The map is static and shared, so it is restored in finally.
            IAB.Pack pack = IAB.PACKS_BY_SKU.remove(SKU);
            try {
                assertEquals(List.of("setPurchasingIAP0(true)", "informPlayerUnableToPurchaseItem(, no purchasable item found)",
                        "setPurchasingIAP0(false)"), run(() -> main.renderer.buyPack(0), "setPurchasingIAP0(false)"));
            } finally {
                IAB.PACKS_BY_SKU.put(SKU, pack);
            }
            main.renderer.setupOnlineProfile("P1", "P1", null, false);
            String inform = "informPlayerUnableToPurchaseItem(PackFlooz1, ";
            // No reply was registered for createIAPTransaction, so the request fails with Not
            // Found, and that text is passed into the message.
            calls = run(() -> main.renderer.buyPack(0), END0, inform);
            assertTrue(calls.containsAll(List.of(END0 + "false)", inform + "IAB: Unable to retrieve payload: Not Found)")));
            // No offer was saved in this test, so the body has no offer parameter.
            assertEquals("pid=P1&key=P1&product=" + SKU, s.bodies.get("createIAPTransaction"));
            // A signed reply without a payload field fails with the JSON library's missing-key
            // message.
            s.replySigned("createIAPTransaction", new JSONObject().put("other", 1));
            calls = run(() -> main.renderer.buyPack(0), END0, inform);
            assertTrue(calls.containsAll(List.of(END0 + "false)", inform + "No value for payload)")));
            // None of these failures reached launchBillingFlow.
            assertTrue(ShadowLog.getLogsForTag("BillingClient").isEmpty());
            Game.pause();
        }
    }

    @Test
    public void finishedPurchaseIsVerifiedConsumedAndCredited() throws Exception {
        try (GameServer s = new GameServer()) {
            Main main = bought(s);
            ok(s, "verifyTransaction", 0, 0);
            Purchase p = purchase(SKU, "T1", 0);
            // The body carries the order id, the URL-encoded original JSON, the signature, the
            // payload from createIAPTransaction and the token.
            List<String> calls = run(() -> finish(main, p), END0);
            assertEquals("pid=P1&key=P1&transactionId=OT1&product=" + SKU + "&data=" + URLEncoder.encode(p.getOriginalJson(), UTF_8)
                    + "&signature=SIG&payload=PL&token=T1", s.bodies.get("verifyTransaction"));
            // Crediting comes last: purchasePack with the pack's amount and order id, followed by
            // a true end.
            assertEquals(List.of("purchasePack(1, PackFlooz1, 500, OT1)", END0 + "true)"),
                    calls.subList(calls.size() - 2, calls.size()));
            Game.pause();
        }
    }

    @Test
    public void refusedPurchasesAreNotCreditedNorConsumed() throws Exception {
        try (GameServer s = new GameServer()) {
            Main main = bought(s);
            Purchase p = purchase(SKU, "T1", 0);
            String bad = "{\"response\":{\"code\":0,\"status\":0},\"secret\":\"bad\"}";
            // Three refusals in turn: a signed non-zero code, an HTTP 500, and a 200 body with
            // code 0 that is sent unsigned and carries its own secret field.
            for (Object r : new Object[] {new JSONObject().put("code", 3).put("status", 0), 500, bad}) {
                if (r instanceof JSONObject) {
                    s.replySigned("verifyTransaction", (JSONObject) r);
                } else {
                    s.reply("verifyTransaction", r instanceof String ? 200 : 500, String.valueOf(r));
                }
                List<String> calls = run(() -> finish(main, p), END0, "informPlayerUnableToPurchaseItem(PackFlooz1, ");
                assertTrue(calls.contains(END0 + "false)"));
                assertFalse(has(calls, "purchasePack("));
                // A refused purchase is never consumed.
                assertFalse(ShadowLog.getLogsForTag("GPlayIABHelper").stream().anyMatch(l -> l.msg.equals("consumeAsync")));
            }
            // A pack with the same sku whose last argument is false ends the purchase before any
            // server post, even though verification would succeed.
            IAB.Pack pack = IAB.PACKS_BY_SKU.put(SKU, new IAB.Pack(1, SKU, "Off", 500, false));
            try {
                ok(s, "verifyTransaction", 0, 0);
                List<String> calls = run(() -> finish(main, p), "endPurchase0(1, Off, false)", "informPlayerUnableToPurchaseItem(Off, ");
                assertFalse(has(calls, "purchasePack(") || has(calls, "postBodyContent("));
            } finally {
                IAB.PACKS_BY_SKU.put(SKU, pack);
            }
            Game.pause();
        }
    }

    @Test
    public void pendingTransactionsAreVerifiedAndPurchasedOnesCredited() throws Exception {
        try (GameServer s = new GameServer()) {
            Main main = start(true);
            ok(s, "verifyTransaction", 0, 0);
            // T2 has state 4 and T1 has state 0. Both are posted to the server, giving two
            // postBodyContent calls, but only T1 is credited.
            BillingClient.setTestPurchases(List.of(purchase(IAB.PACKS[1].sku, "T2", 4), purchase(SKU, "T1", 0)));
            List<String> calls = run(main.renderer::processPendingTransactions, END0);
            assertEquals(List.of("purchasePack(1, PackFlooz1, 500, OT1)", END0 + "true)"), calls.stream()
                    .filter(c -> c.contains("PackFlooz") || c.startsWith("purchasePack")).collect(Collectors.toList()));
            assertEquals(2, calls.stream().filter(c -> c.startsWith("postBodyContent(")).count());
            // Code 1 with status 0 is reported as a failed validation and nothing is credited.
            ok(s, "verifyTransaction", 1, 0);
            BillingClient.setTestPurchases(List.of(purchase(SKU, "T1", 0)));
            calls = run(main.renderer::processPendingTransactions, END0, "informPlayerUnableToPurchaseItem(");
            assertTrue(calls.containsAll(List.of(END0 + "false)", "informPlayerUnableToPurchaseItem(PackFlooz1, unable to validate transaction)")));
            assertFalse(has(calls, "purchasePack("));
            List<Purchase> held = List.of(purchase(SKU, "T3", 0));
            // A non-OK billing result sends nothing to the server, even when purchases are in
            // hand.
            calls = run(() -> main.processPurchases(BillingResult.newBuilder().setResponseCode(6).build(), held));
            assertFalse(has(calls, "postBodyContent("));
            Game.pause();
        }
    }
}
