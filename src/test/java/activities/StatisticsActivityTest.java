/*
 * Tests the statistics screen for event 1. The before-step only creates the activity, so each test
 * chooses when start, resume and visible run, and so when the first loads can finish. Results are
 * read from the text views, the legend and seller rows, and the pie chart's formatter. The sans
 * picker dialog is driven through the static helpers waitForPicker and pick.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import formatter.DefaultValueFormatter;

import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTest;

public class StatisticsActivityTest extends AppTest {
    private ActivityController<StatisticsActivity> controller;
    private StatisticsActivity statistics;

    /** Creates the screen; its first loads go out once the main looper runs. */
    @Before
    public void create() throws Exception {
        signIn("09121111111", "secret1");
        controller = Robolectric.buildActivity(StatisticsActivity.class,
                new Intent().putExtra("id", 1).putExtra("title", "کنسرت پاییزه")).create();
        statistics = controller.get();
    }

    private String text(int id) {
        return ((TextView) statistics.findViewById(id)).getText().toString();
    }

    /**
     * The checked percentage text is the signal that a load's results have been applied.
     */
    private void waitForRing(String percent) {
        waitUntil(() -> percent.equals(text(R.id.qtyChecked1)));
    }

    @Test
    public void showsWhatTheServerComputedForTheWholeEvent() {
        controller.start().resume().visible();
        waitForRing("25.91 %");
        assertEquals("17", text(R.id.tiketSells));
        assertEquals("1,500,000", text(R.id.totalGateWayPrice));
        assertEquals("1,350,000", text(R.id.totalSellersPrice));
        assertEquals("2,850,000", text(R.id.totalIncomePrice));
        assertEquals("8,150,000", text(R.id.totalRemainPrice));
        assertEquals(View.VISIBLE, statistics.findViewById(R.id.crdvStatistic).getVisibility());
        // One row is expected for each seller in the server's reply.
        assertEquals(3, ((ViewGroup) statistics.findViewById(R.id.lytAdderSellers)).getChildCount());

        ViewGroup legend = statistics.findViewById(R.id.lytAdder);
        // The legend has one entry per group. The second shows txt2 and hides txt1, and its colour
        // swatch must differ from the first's.
        assertEquals(2, legend.getChildCount());
        View second = legend.getChildAt(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.txt2).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.txt1).getVisibility());
        assertNotEquals(((GradientDrawable) legend.getChildAt(0).findViewById(R.id.color2).getBackground()).getColor(),
                ((GradientDrawable) second.findViewById(R.id.color2).getBackground()).getColor());

        PieChartData pie = ((PieChartView) statistics.findViewById(R.id.chartSell)).getPieChartData();
        assertTrue(pie.getFormatter() instanceof DefaultValueFormatter);
        List<String> labels = new ArrayList<>();
        for (SliceValue slice : pie.getValues()) {
            // formatChartValue writes the label right-aligned into the end of the buffer and
            // returns its length. So with a length of 3 the label is the last 3 chars, starting at
            // index 61.
            char[] buffer = new char[64];
            int length = pie.getFormatter().formatChartValue(buffer, slice);
            labels.add(new String(buffer, 64 - length, length));
        }
        // Labels are whole percentages in slice order.
        assertEquals(List.of("52%", "26%", "21%"), labels);
    }

    private NumberPicker openPicker() {
        ((Toolbar) statistics.findViewById(R.id.toolbarStatistics)).getMenu().performIdentifierAction(R.id.sansView, 0);
        return waitForPicker();
    }

    static NumberPicker waitForPicker() {
        Dialog[] dialog = new Dialog[1];
        // The latest dialog is kept so the picker is read from the very dialog that was seen
        // showing.
        waitUntil(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        return dialog[0].findViewById(R.id.picker);
    }

    /** Turns the picker to the index, as a user's scroll does, then accepts or rejects. */
    static void pick(NumberPicker picker, int index, boolean accept) {
        // setValueInternal with notify set to true fires the value-change listener as a user's
        // scroll does; setValue would not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, index),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowDialog.getLatestDialog().findViewById(accept ? R.id.accept : R.id.reject).performClick();
    }

    @Test
    public void sansPickerReloadsForTheSansAndRejectKeepsThePrevious() {
        ((Toolbar) statistics.findViewById(R.id.toolbarStatistics)).getMenu().performIdentifierAction(R.id.sansView, 0);
        // The menu is used before any load has finished, so the screen asks for patience. That
        // request still brings up the picker once the loads finish, with no second menu action.
        waitForToast("لطفا کمی صبر کنید");
        controller.start().resume().visible();
        NumberPicker picker = waitForPicker();
        // A max value of 2 means three entries, indices 0 to 2.
        assertEquals(2, picker.getMaxValue());
        pick(picker, 2, true);
        // Picking the sans at index 2 reloads for that sans only. It has no checks and hides the
        // statistics card.
        waitForRing("0.0 %");
        assertEquals(View.GONE, statistics.findViewById(R.id.crdvStatistic).getVisibility());

        ((Toolbar) statistics.findViewById(R.id.toolbarStatistics)).getMenu().performIdentifierAction(R.id.eventView, 0);
        waitForRing("25.91 %");

        // Clears earlier dialogs so the latest one is the picker opened next, not the first.
        ShadowDialog.reset();
        // Rejecting keeps the current view even though the picker was turned to index 1. The
        // refresh then reloads, and the whole-event figures must remain.
        pick(openPicker(), 1, false);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                statistics.findViewById(R.id.swpStatistics), "mListener")).onRefresh();
        waitUntil(() -> !((SwipeRefreshLayout) statistics.findViewById(R.id.swpStatistics)).isRefreshing());
        assertEquals("25.91 %", text(R.id.qtyChecked1));
    }

    @Test
    public void eventWithoutSansHasNothingToPick() {
        // Event 99 has no sans, so the picker must not open. The test waits on dataLoaded so the
        // toast comes from real data, not from the wait message.
        statistics = Robolectric.buildActivity(StatisticsActivity.class, new Intent().putExtra("id", 99)).setup().get();
        waitUntil(() -> ReflectionHelpers.getField(statistics, "dataLoaded"));
        ((Toolbar) statistics.findViewById(R.id.toolbarStatistics)).getMenu().performIdentifierAction(R.id.sansView, 0);
        waitForToast("سانسی برای این رویداد پیدا نشد");
    }

    @Test
    public void upArrowGoesBack() {
        controller.start().resume().visible();
        Toolbar toolbar = statistics.findViewById(R.id.toolbarStatistics);
        ArrayList<View> up = new ArrayList<>();
        // The up button has no id, so it is found through the toolbar's navigation content
        // description.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertTrue(statistics.isFinishing());
    }
}
