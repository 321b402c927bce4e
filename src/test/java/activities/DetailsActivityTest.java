/*
 * Robolectric tests for DetailsActivity, the screen listing one event's orders, run against the
 * test server after signing in. They cover the first page and its buyer and seller lines, paging
 * on scroll until the end-of-list message, back-press handling, pull-to-refresh starting over,
 * filtering by sans, and the error card for an unknown event. The helpers wait on the real adapter
 * and view holders, because responses arrive asynchronously on the main thread.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.calrano.ticketadminqazvinticket.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTest;

public class DetailsActivityTest extends AppTest {
    private DetailsActivity details;
    private RecyclerView orders;

    private void open(int eventId) {
        details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("id", eventId).putExtra("title", "کنسرت پاییزه").putExtra("image", server.baseUrl() + "/photos/1.png")).setup().get();
        orders = details.findViewById(R.id.ordersRecycler);
    }

    @Before
    public void signIn() throws Exception {
        signIn("09121111111", "secret1");
    }

    private void waitForOrders(int count) {
        // Waiting for refreshing to stop as well as for the count ensures the load has finished,
        // not just that the list happens to have the right size part-way through.
        waitUntil(() -> orders.getAdapter().getItemCount() == count && !((SwipeRefreshLayout) details.findViewById(R.id.swp)).isRefreshing());
    }

    private String text(int position, int id) {
        waitUntil(() -> orders.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) orders.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Flings down to the bottom, once the 400 ms guard against repeated bottom hits has passed. */
    private void scrollToBottom() throws InterruptedException {
        Thread.sleep(450);
        // One fling may stop before the end, so it repeats until the list can no longer scroll
        // down.
        do {
            orders.fling(0, 20000);
            waitUntil(() -> orders.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        } while (orders.canScrollVertically(1));
    }

    @Test
    public void listsPageOneWithBuyerAndSeller() {
        open(1);
        // The first page holds 10 orders.
        waitForOrders(10);
        assertEquals("کنسرت پاییزه", ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertEquals("150,000 تومان", text(0, R.id.ticketPrice));
        assertEquals("1 عدد", text(0, R.id.ticketNum));
        assertEquals("رضا کریمی", text(0, R.id.name));
        assertEquals("درگاه آنلاین", text(0, R.id.reseller));
        // An office's order: the office (its family is blank) on the seller line, the buyer on the name line.
        assertEquals("نمایندگی مرکزی ", text(1, R.id.reseller));
        assertEquals("سارا احمدی", text(1, R.id.name));
        assertEquals("09123000003", text(2, R.id.name));
    }

    @Test
    public void scrollingPagesOnUntilTheEndAndRefreshStartsOver() throws Exception {
        open(1);
        waitForOrders(10);
        scrollToBottom();
        // Reaching the bottom loads the next page, which adds 5 more for 15 in total.
        waitForOrders(15);

        scrollToBottom();
        TextView[] end = new TextView[1];
        // The end-of-list snackbar is looked up in the decor view because it is attached there,
        // not in the activity's content.
        waitUntil(() -> (end[0] = details.getWindow().getDecorView().findViewById(R.id.snackbar_text)) != null);
        assertEquals("به انتهای لیست رسیده ایم", end[0].getText().toString());
        scrollToBottom();
        // Scrolling again after the end requests no more pages, so the count stays at 15.
        assertEquals(15, orders.getAdapter().getItemCount());
        details.onBackPressed();
        // The first back press is absorbed by the screen; only the second one finishes it.
        assertFalse(details.isFinishing());
        details.onBackPressed();
        assertTrue(details.isFinishing());

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(details.findViewById(R.id.swp), "mListener")).onRefresh();
        // The refresh triggered just above through SwipeRefreshLayout's private mListener field
        // starts over and goes back to page one with 10 orders.
        waitForOrders(10);
    }

    @Test
    public void sansFilterReloadsPageOne() {
        open(1);
        waitForOrders(10);
        ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sansView, 0);
        // Picks the sans at index 1 using StatisticsActivityTest's picker helpers; that reloads
        // page one, which holds only 5 orders for that sans.
        StatisticsActivityTest.pick(StatisticsActivityTest.waitForPicker(), 1, true);
        waitForOrders(5);
        assertEquals("مهدی نوری", text(1, R.id.name));
    }

    @Test
    public void failingFirstPageShowsTheErrorCardAndNoSansToPick() {
        open(99);
        waitUntil(() -> details.findViewById(R.id.err).getVisibility() == View.VISIBLE);
        assertEquals("رویداد پیدا نشد", ((TextView) details.findViewById(R.id.errMessage)).getText().toString());
        // The menu is tapped only after the sans list has loaded, so the toast checks an empty
        // sans list rather than one that is still loading.
        waitUntil(() -> ReflectionHelpers.getField(details, "sansLoaded"));
        ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sansView, 0);
        waitForToast("سانسی برای این رویداد پیدا نشد");
    }
}
