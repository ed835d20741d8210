/*
 * Signs in test accounts, opens the shop and VOD screens from the player's top menu, and checks
 * their grids, detail texts, PIN and confirmation dialogs, and the streams handed to the player,
 * all against a local server started before each test and closed after it. Each purchase runs
 * twice: first while the server's billing refuses, when the E643 message appears and nothing is
 * granted, then after setBillingPays(true), when the plan shows as active or the film plays. The
 * helpers read the screens through the player field, which each signing-in test sets, and read
 * grid tiles by binding every adapter item into a new view.
 */
package com.zalvomex.fragments;

import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.OTTPackagesPlanModel;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.MiddlewareServer;

/**
 * Shop and VOD jobs of issue 9 (8 and 9), driven from the signed-in player's top menu against the
 * middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopVodJobsTest {

    private MiddlewareServer server;
    /**
     * Set only by tests that sign in; planPurchaseWithAStaleTokenIsRepeatedWithANewOne leaves it
     * unset, so the view helpers below cannot be used there.
     */
    private FullscreenActivity player;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server is always closed before the next test starts
        // another.
        server.close();
    }

    @Test
    public void shopListsPlansAndSellsOneForTheAccountPinOnlyWhenBillingPays() throws Exception {
        player = TestSupport.signIn("subscriber", "sub1234").get();
        TestSupport.openMenuItem(player, "shop");
        GridView plans = player.findViewById(R.id.shop_gridview);
        // Shop tiles are picked by payment id, so 2001 and 2002 below are the monthly and the
        // one-off payment of the same Premium plan, not two plans.
        Function<Object, String> plan = item -> ((OTTPackagesPlanModel) item).ottPlanPayment.ottPaymentId.toString();
        // Each entry is a tile's title and price joined by one space, in grid order: the monthly
        // payment first, then the one-off payment.
        assertEquals(Arrays.asList("Premium 9.99 USD на месец", "Premium Еднократно плаќање: 99.99 USD"), tiles(plans,
                R.id.item_package_title, R.id.item_package_price));

        TestSupport.clickItem(plans, plan, "2001");
        assertEquals("Premium", text(R.id.shop_details_title));
        assertEquals("Траење: 30 дена", text(R.id.shop_details_duration));
        assertEquals("9.99 USD на месец", text(R.id.shop_details_payment_type));
        // A wrong PIN only sets an error on the field and leaves the PIN dialog open, which is why
        // the same dialog is still the latest one and still showing.
        EditText pin = buyPlan("9999");
        assertEquals(player.getString(R.string.wrongPin), String.valueOf(pin.getError()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Right PIN, but billing still refuses: the server's E643 answer shows as a dialog
        // message, and the account must not gain a premium service.
        buyPlan("1234");
        idleUntil("the unpaid answer", () -> player.getString(R.string.E643).equals(TestSupport.dialogMessage()));
        assertFalse(server.account("subscriber").toString().contains("premium"));

        server.setBillingPays(true);
        TestSupport.openMenuItem(player, "shop");
        buyPlan("1234");
        // Only the price id is read, so get(0) is exactly the first tile's price text, which
        // becomes the active label once the plan is bought.
        idleUntil("the plan to show as active", () -> tiles(plans, R.id.item_package_price).get(0).equals(player.getString(R.string.active)));
        TestSupport.openMenuItem(player, "shop");
        player.onBackPressed();
        TestSupport.clickItem(plans, plan, "2002");
        // Once Premium is active, its other payment option (2002) offers no Buy button.
        assertEquals(View.GONE, player.findViewById(R.id.shop_details_buy_btn).getVisibility());
    }

    @Test
    public void planPurchaseWithAStaleTokenIsRepeatedWithANewOne() throws Exception {
        TestSupport.storeSession(server, "subscriber");
        server.setBillingPays(true);
        server.expireTokens();
        // No activity exists in this test, so the purchase goes straight through the static sender
        // with the application context; the wait ends only if the request made with the expired
        // token is sent again and billing grants premium.
        TopMenuShopFragment.sendPostToBuyPayment(-1, TestSupport.context(), 2001L);
        idleUntil("the bought plan", () -> SharedPreferencesHelper.hasService("premium"));
    }

    @Test
    public void vodShowsCategoriesDetailsAndTrailersPlaysFreeFilmsAndTheBoughtFilmOnceBillingPays() throws Exception {
        SharedPreferencesHelper.putSelectedLanguage("EN"); // the app starts in MK until the viewer picks another
        // Signs in as tester because the VOD menu item is offered only to that account, as
        // vodMenuItemShowsOnlyForTesters checks for the subscriber.
        player = TestSupport.signIn("tester", "test1234").get();
        TestSupport.openMenuItem(player, "vod");
        GridView categories = player.findViewById(R.id.vods_categories_gridview);
        GridView vods = player.findViewById(R.id.vod_gridview);
        // Categories are picked by id: 5 lists only the priced film, -2 lists two films, and
        // openFilm uses -1 to reach any film.
        Function<Object, String> category = item -> ((Category) item).categoryId;
        assertEquals(Arrays.asList("All", "Available", "Movies", "Documentaries"), tiles(categories, R.id.item_vod_category_name));
        TestSupport.clickItem(categories, category, "5");
        assertEquals(Arrays.asList("Deep Sea 2.99 USD"), tiles(vods, R.id.item_vod_title, R.id.item_vod_price));
        TestSupport.clickItem(categories, category, "-2");
        assertEquals(2, vods.getCount());

        openFilm("201");
        assertEquals("Mountain Story", text(R.id.inner_vod_programInfoTitle));
        assertEquals("Duration: 1 hour 45 minutes", text(R.id.inner_vod_programInfoDuration));
        assertEquals("Two friends cross the high mountains.", text(R.id.inner_vod_programInfoDescription));
        assertEquals("Free", text(R.id.inner_vod_programPrice));
        player.findViewById(R.id.inner_vod_button_watchTrailer).performClick();
        awaitStream("videosondemand/201/trailer/playlist.m3u8");
        openFilm("201");
        // On the free film, the buy button starts the full stream at once, with no confirmation
        // dialog to answer.
        player.findViewById(R.id.inner_vod_button_buyMovie).performClick();
        awaitStream("videosondemand/201/playlist.m3u8");

        openFilm("203");
        assertEquals("Price: 2.99 USD", text(R.id.inner_vod_programPrice));
        assertEquals("Buy (2.99 USD)", text(R.id.inner_vod_button_buyMovie));
        // buyFilm expects the Deep Sea confirmation text, so it fits only film 203.
        buyFilm();
        idleUntil("the unpaid answer", () -> player.getString(R.string.E643).equals(TestSupport.dialogMessage()));
        // The refused purchase starts nothing new: the player still holds the full stream of film
        // 201 that was started before it.
        assertEquals(server.loadbalancerBase() + "/zalvomex/v1/videosondemand/201/playlist.m3u8", stream());

        server.setBillingPays(true);
        openFilm("203");
        buyFilm();
        awaitStream("videosondemand/203/playlist.m3u8");
        // the playbar shows the cast line that the first film had none of
        assertEquals(View.VISIBLE, player.findViewById(R.id.vod_playbar_actors).getVisibility());
        assertEquals("Narrated by Vera Lazarova", text(R.id.vod_playbar_actors));

        // a tap with no view focused closes the VOD screen
        TestSupport.openMenuItem(player, "vod");
        long now = SystemClock.uptimeMillis();
        // Both events carry the same downTime, and the up event comes 50 ms later at the same
        // point (x 600, y 300), so the pair reads as a single tap.
        player.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        player.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 600, 300, 0));
        assertFalse(player.findViewById(R.id.vod_gridview).isShown());
    }

    @Test
    public void vodMenuItemShowsOnlyForTesters() throws Exception {
        player = TestSupport.signIn("subscriber", "sub1234").get();
        // The subscriber signs in with no VOD tag among the top menu's tags.
        assertFalse(TestSupport.menuTags(player.findViewById(R.id.top_menu_gridview)).contains("vod"));
    }

    // ---- helpers

    /** Presses Buy on the plan shown and confirms with the PIN; returns the PIN field. */
    private EditText buyPlan(String pin) {
        // Reads the newest dialog, so the Buy click must open the PIN dialog first; the PIN field
        // is returned so a caller can check its error.
        player.findViewById(R.id.shop_details_buy_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.alert_pin_edittext);
        field.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return field;
    }

    /** Opens the VOD screen from the top menu, lists all films and opens one's details. */
    private void openFilm(String vodId) {
        TestSupport.openMenuItem(player, "vod");
        TestSupport.clickItem(player.findViewById(R.id.vods_categories_gridview), item -> ((Category) item).categoryId, "-1");
        TestSupport.clickItem(player.findViewById(R.id.vod_gridview), item -> ((VideoOnDemand) item).vodId, vodId);
    }

    private void buyFilm() {
        // The confirmation text below names Deep Sea at 2.99 USD, so this helper only fits film
        // 203.
        player.findViewById(R.id.inner_vod_button_buyMovie).performClick();
        assertEquals("Do you want to buy \"Deep Sea\" for 2.99 USD?", TestSupport.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Each item's texts as the grid's adapter binds them, the visible ones joined by spaces. */
    private static List<String> tiles(GridView grid, int... ids) {
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            StringBuilder texts = new StringBuilder();
            for (int id : ids) {
                TextView text = tile.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) {
                    texts.append(texts.length() > 0 ? " " : "").append(text.getText());
                }
            }
            tiles.add(texts.toString());
        }
        return tiles;
    }

    private String text(int id) {
        // The id must belong to a TextView in the player's current view tree; otherwise the cast
        // or the getText call fails.
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The player's stream: FullscreenActivity sets it with headers, which the shadow does not record. */
    private String stream() {
        return TestSupport.stream(player);
    }

    private void awaitStream(String path) throws InterruptedException {
        // The path is relative to the server's loadbalancer base plus /zalvomex/v1/, the same full
        // form the refused-purchase check spells out.
        TestSupport.awaitStream(server, player, path);
    }
}
