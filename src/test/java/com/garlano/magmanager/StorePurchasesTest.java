/*
 * Checks prices and purchases across the in-app systems: the prices each system shows, the store
 * with no system, the buy-or-subscribe dialog, a completed purchase, the subscribe prompt on a
 * later start, and activity results after a recreate. Prices arrive asynchronously, so tests poll
 * isPriceReady on The Brave Tailor before reading descriptions. The test instance registers itself
 * on the default EventBus so that onEvent collects bought issues into boughtIssues.
 * TargetSettingsUtils.IN_APP_SYSTEM and the times_entered preference are shared state that tests
 * set before startStore.
 */
package com.garlano.magmanager;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garlano.host.StoreHarness;
import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.otto.events.IssueBoughEvent;
import com.garlano.magmanager.purchases.InAppLayer;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.google.iab.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorePurchasesTest {

    private StoreHarness store;
    private final List<Issue> boughtIssues = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        store = new StoreHarness();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * Called by EventBus for each IssueBoughEvent while this instance is registered, which happens
     * only in the completed-purchase test.
     */
    public void onEvent(IssueBoughEvent event) {
        boughtIssues.add(event.getIssueBought());
    }

    private void waitForPrices() throws InterruptedException {
        // Polls until the paid Tailor issue has its price.
        StoreHarness.waitUntil(() -> store.issue("The Brave Tailor").isPriceReady());
    }

    private String description(String title) {
        return store.issue(title).getDescription(store.activity);
    }

    @Test
    public void eachStoreGivesItsPricesToTheGrid() throws Exception {
        // Runs each system in turn. The activity is torn down and the controller cleared so that
        // the next startStore builds a fresh one under the new system.
        for (InAppLayer.InAppSystem system : new InAppLayer.InAppSystem[] {InAppLayer.InAppSystem.GOOGLE, InAppLayer.InAppSystem.AMAZON, InAppLayer.InAppSystem.SAMSUNG}) {
            TargetSettingsUtils.IN_APP_SYSTEM = system;
            store.startStore();
            waitForPrices();
            // The system name labels any failure. A paid issue shows its price, a free one shows
            // Free, and Animal Box shows Unavailable.
            assertEquals(system.name(), "$1.99", description("The Brave Tailor"));
            assertEquals("Free", description("The Little Fox"));
            assertEquals("Unavailable", description("Animal Box"));
            store.controller.pause().stop().destroy();
            store.controller = null;
        }
    }

    @Test
    public void withoutAnInAppSystemTheStoreWorksWithNoPrices() throws Exception {
        TargetSettingsUtils.IN_APP_SYSTEM = InAppLayer.InAppSystem.NONE;
        // Setting times_entered to 3 makes this start the one that would ask to subscribe.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("times_entered", 3).commit();
        store.startStore();
        assertEquals("Unavailable", description("The Brave Tailor"));
        assertEquals("Free", description("The Little Fox"));
        // no prices ever arrive, so the fourth start asks nothing
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(store.activity.getFragmentManager().findFragmentByTag("SUB_INFO"));
    }

    private DialogFragment openBuyDialogForTheTailor() throws Exception {
        store.startStore();
        waitForPrices();
        store.activity.previewIssue(store.issue("The Brave Tailor"));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("PreviewActivity");
        // A paid issue's price/action button opens BUY_OR_SUBSCRIBE, looked up after 200 ms of
        // looper time.
        preview.getView().findViewById(R.id.issue_preview_price_and_action_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("BUY_OR_SUBSCRIBE");
    }

    @Test
    public void buyingTheBookStaysUnpaidInTheStore() throws Exception {
        DialogFragment buy = openBuyDialogForTheTailor();
        TextView buyTheBook = (TextView) buy.getView().findViewById(R.id.buy_or_subscribe_buy_the_book_button_title_view);
        // The buy button's text ends with the book price, and the two subscription buttons show
        // the month and year prices.
        assertTrue(buyTheBook.getText().toString().endsWith("$1.99"));
        assertEquals("One month - $4.99", ((TextView) buy.getView().findViewById(R.id.buy_or_subscribe_sub_button_1)).getText().toString());
        assertEquals("One year - $39.99", ((TextView) buy.getView().findViewById(R.id.buy_or_subscribe_sub_button_2)).getText().toString());

        // With no prepared purchase, the tap leaves the issue AVAILABLE_TO_BUY and starts no
        // activity.
        buyTheBook.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("The Brave Tailor").getItemStatus());
        assertNull(shadowOf(store.activity).getNextStartedActivity());
    }

    @Test
    public void aPurchaseTheStoreCompletesMarksTheBookBought() throws Exception {
        EventBus.getDefault().register(this);
        DialogFragment buy = openBuyDialogForTheTailor();
        // Preparing a completed purchase for the tailor's product id makes the next buy tap
        // succeed.
        IabHelper.completeNextPurchaseForTest("book.tailor");
        buy.getView().findViewById(R.id.buy_or_subscribe_buy_the_book_button_title_view).performClick();
        StoreHarness.waitUntil(() -> store.issue("The Brave Tailor").getItemStatus() == ItemStatus.BOUGHT);
        // Unregisters right after the wait so the bus keeps no reference to this test instance.
        EventBus.getDefault().unregister(this);
        assertEquals("Bought", description("The Brave Tailor"));
        // The bought event carried the same issue.
        assertEquals("The Brave Tailor", boughtIssues.get(0).getTitle());
    }

    @Test
    public void theFourthStartAsksToSubscribeOnceThePricesArrive() throws Exception {
        // Starting from 2, the first start here is the third and asks nothing. The second start,
        // once prices arrive, shows SUB_INFO with the monthly price.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("times_entered", 2).commit();
        store.startStore();
        waitForPrices();
        assertNull(store.activity.getFragmentManager().findFragmentByTag("SUB_INFO"));
        store.controller.pause().stop().destroy();

        store.startStore();
        waitForPrices();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment subscriptions = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("SUB_INFO");
        assertEquals("One month - $4.99", ((TextView) subscriptions.getView().findViewById(R.id.subscription_information_sub_button_1)).getText().toString());
    }

    @Test
    public void subscriptionsThatArriveAfterTheDialogOpensShowTheirButtons() throws Exception {
        store.startStore();
        waitForPrices();
        List<Subscription> loaded = SubscriptionsDataStore.getInstance().getSubscriptions();
        // Emptying the subscriptions before SUB_INFO opens leaves its first button INVISIBLE.
        SubscriptionsDataStore.getInstance().setSubscriptions(new ArrayList<Subscription>());
        store.activity.showSubscriptionInformation();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment subscriptions = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("SUB_INFO");
        TextView first = (TextView) subscriptions.getView().findViewById(R.id.subscription_information_sub_button_1);
        assertEquals(View.INVISIBLE, first.getVisibility());

        // Putting the subscriptions back updates the open dialog without a looper idle, so the
        // store notifies it synchronously.
        SubscriptionsDataStore.getInstance().setSubscriptions(loaded);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals("One month - $4.99", first.getText().toString());
    }

    @Test
    public void afterARestartActivityResultsStillReachTheStore() throws Exception {
        store.startStore();
        store.activity = store.controller.recreate().get();
        // Passes a cancelled result to the recreated activity, and the wait shows the grid still
        // fills afterwards.
        store.activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        StoreHarness.waitUntil(() -> store.grid().getAdapter().getCount() > 0);
    }
}
