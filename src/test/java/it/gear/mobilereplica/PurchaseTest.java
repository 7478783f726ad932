/*
 * Robolectric tests of in-app buying. The store leaves a single-issue purchase unpaid, a logged-in
 * user's paid purchase reaches the server, the subscription screen lists its offers, and a paid
 * purchase made before login is sent once the user logs in. PurchaseManager.setPaid(true) makes
 * the store report payment; tests that don't call it expect the not-completed message. Results are
 * read from each cell's buttons, from MobileReplicaController.queryPurchaseInfo and from the
 * purchases the fake server records per user.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SubscriptionActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class PurchaseTest extends AppTestCase {

    @Test
    public void buyingAnIssueEndsUnpaidWithTheStoresMessage() {
        MobileReplicaActivity activity = start();
        // Without setPaid the store ends the purchase unpaid. The message joins the app's text and
        // the store's reason, and the buy button stays visible.
        cell(activity, "Art Review").findViewById(R.id.purchase_button).performClick();
        dialogWith("The purchase was not completed.: payment not completed");
        assertEquals(View.VISIBLE, cell(activity, "Art Review").findViewById(R.id.purchase_button).getVisibility());
        // An unpaid purchase leaves nothing stored locally; both null and an empty list count as
        // no purchase.
        assertTrue(MobileReplicaController.getInstance().queryPurchaseInfo(activity, false) == null
                || MobileReplicaController.getInstance().queryPurchaseInfo(activity, false).isEmpty());
    }

    @Test
    public void aPaidPurchaseIsSentToTheServerAndTheIssueBecomesTheUsers() {
        MobileReplicaActivity activity = start();
        AccountTest.login(activity, "anna@example.org", "anna123");
        waitUntil("the welcome text", () -> AccountTest.loginText(activity).startsWith("Welcome"));
        // findCell is used instead of cell because the grid is reloaded after login and the cell
        // may briefly be missing, in which case findCell gives null.
        waitUntil("the newsstand after the login", () -> findCell(activity, "Art Review") != null
                && findCell(activity, "Art Review").findViewById(R.id.purchase_button).getVisibility() == View.VISIBLE);
        PurchaseManager.setPaid(true);
        cell(activity, "Art Review").findViewById(R.id.purchase_button).performClick();
        // The server must record the issue's product id under the logged-in user.
        waitUntil("the receipt at the server", () -> server.getPurchases("anna@example.org").contains("it.gear.mobilereplica.base.issue.2026.12"));
        // The open button becoming visible on the cell marks the issue as owned.
        waitUntil("the issue to be anna's", () -> findCell(activity, "Art Review") != null
                && findCell(activity, "Art Review").findViewById(R.id.button_open).getVisibility() == View.VISIBLE);
        // Once the server has it, the stored purchase is flagged as synced.
        assertTrue(MobileReplicaController.getInstance().queryPurchaseInfo(activity, false).get(0).isSyncd());
    }

    @Test
    public void subscribingShowsTheOffersAndEndsUnpaid() {
        MobileReplicaActivity activity = start();
        // Clearing earlier started activities makes nextStarted return the subscription intent.
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cell(activity, "Sport Weekly").findViewById(R.id.purchase_button).performClick();
        Intent subscription = nextStarted(activity);
        assertEquals(activity.getString(R.string.subscription_activity_action), subscription.getAction());
        SubscriptionActivity offers = Robolectric.buildActivity(SubscriptionActivity.class, subscription).setup().get();
        assertEquals("Sport Weekly", offers.getTitle().toString());
        GridView cards = (GridView) offers.findViewById(R.id.subscription_formulas);
        // The GridView is measured and laid out by hand at 1080 by 3000 pixels so that it creates
        // its child cards; two offers are expected.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 3000);
        assertEquals(2, cards.getChildCount());
        assertEquals("\u20ac 49,99", ((TextView) cards.getChildAt(1).findViewById(R.id.total_price)).getText().toString());
        // Choosing the first offer ends unpaid. Confirming the dialog finishes the subscription
        // screen.
        cards.getChildAt(0).performClick();
        press(dialogWith("The purchase was not completed.: payment not completed"), DialogAction.POSITIVE);
        assertTrue(offers.isFinishing());
    }

    @Test
    public void purchasesTheStoreRestoresAreSentWithTheNewsstand() {
        MobileReplicaActivity activity = start();
        PurchaseManager.setPaid(true);
        cell(activity, "Art Review").findViewById(R.id.purchase_button).performClick();
        // Paid while logged out, the purchase is stored only by the store, so the server has
        // nothing for this user yet.
        waitUntil("the store's purchase", () -> MobileReplicaController.getInstance().queryPurchaseInfo(activity, false) != null);
        assertTrue(server.getPurchases("mario@example.org").isEmpty());
        AccountTest.login(activity, "mario@example.org", "secret");
        // After login the stored purchase is sent, both as a recorded purchase and as a call on
        // the purchase path for this app and user.
        waitUntil("the restored purchase at the server", () -> server.getPurchases("mario@example.org").contains("it.gear.mobilereplica.base.issue.2026.12"));
        assertTrue(server.getCalls().stream().anyMatch(c -> c.startsWith("purchase/app_id/it.gear.mobilereplica.base/user/mario@example.org/prod_id/")));
    }
}
