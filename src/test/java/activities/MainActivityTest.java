/*
 * Drives the event list screen under Robolectric after signing in as an admin. The before-step
 * builds MainActivity and waits until the recycler shows two rows, and every test then reads or
 * clicks those rows or the toolbar menu. A click is checked through the Intent that the activity's
 * shadow records, or through the latest popup window. So each test sees what the screen asked to
 * open without running that screen, except the info test, which builds InfoActivity from the
 * recorded Intent.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class MainActivityTest extends AppTest {
    /**
     * Rebuilt for every test by the before-step, so no test sees another's clicks or started
     * Intents.
     */
    private MainActivity main;
    private RecyclerView events;

    @Before
    public void signInAndOpen() throws Exception {
        signIn("09121111111", "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        events = main.findViewById(R.id.eventsRecycler);
        // Rows are bound asynchronously. row() dereferences the holder, which is null for a
        // position not yet laid out, so both rows must exist before any test indexes 0 or 1.
        waitUntil(() -> events.getChildCount() == 2);
    }

    /**
     * Works only for positions the recycler has laid out; an unbound position throws a
     * NullPointerException here rather than failing an assertion.
     */
    private View row(int position) {
        return events.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAdminsEvents() {
        assertEquals("کنسرت پاییزه", text(row(0), R.id.title));
        assertEquals("کنسرت", text(row(0), R.id.catTitle));
        assertEquals("تالار وحدت", text(row(0), R.id.salon));
        assertEquals("نمایش طنز", text(row(1), R.id.title));
    }

    @Test
    public void eventWithBarcodePermissionOpensTheScanner() {
        // The first row is the event that allows barcode checks, so its tap goes straight to the
        // scanner with no menu.
        row(0).findViewById(R.id.container).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("id", 0));
        assertEquals("کنسرت پاییزه", scan.getStringExtra("title"));
        // The image extra is an absolute URL built on the test server's base URL, so the path must
        // match what that server serves.
        assertEquals(server.baseUrl() + "/photos/1.png", scan.getStringExtra("image"));
    }

    @Test
    public void eventWithoutBarcodePermissionOffersOnlyItsScreens() {
        row(1).findViewById(R.id.container).performClick();
        // The popup is created on the application, not the activity, so the latest one is read
        // from the application's shadow.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        // The popup's content view may wrap its list in other views, so the ListView is searched
        // for rather than cast.
        ListView items = findList(popup.getContentView());
        // Without barcode permission the menu holds one entry, and the scanner is not among them.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("آمار فروش", items.getAdapter().getItem(0).toString());
        // Position 0 with id 0 simulates a tap on the single entry; its listener then starts the
        // statistics screen.
        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent statistics = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals(2, statistics.getIntExtra("id", 0));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * ListView in child order. Returns null when the tree has none, so a missing list shows up as
     * a NullPointerException in the caller.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void menuOpensTheInfoScreen() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.info, 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // The screen is built from the recorded Intent so it gets the same extras MainActivity
        // sent.
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view in the whole decor tree may carry this text, so a duplicate title would
        // fail the test.
        screen.getWindow().getDecorView().findViewsWithText(found, "مدیریت بلیت", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void logoutEndsTheLoginAndOpensLogin() throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.logout, 0);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // A fresh splash launch that routes to login again shows the logout was stored, not only
        // acted on by this activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
