/*
 * Exercises the ticket scanner screen under Robolectric. Each test signs in and builds
 * ScanActivity with event 1's id, title and image; most then pick a sans in the dialog the screen
 * opens and answer the camera permission before feeding codes in. A code arrives either as a
 * synthetic camera preview frame that carries a QR image, or as text typed into the drawer's
 * barcode field. Results are read from the check, warning and error images, the ticket text views,
 * toasts and the mediaPlayer field read by reflection. The ActivityController drives pause, resume
 * and destroy, so tests can check the camera, shake sensor and sound player across the lifecycle.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import adapters.TicketAdapter;

import ir.calrano.ticketadminqazvinticket.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTest;

public class ScanActivityTest extends AppTest {
    /**
     * Used both as a camera QR payload and as typed text, so both input paths reach the same
     * ticket.
     */
    private static final String TICKET = "T10021";
    private ActivityController<ScanActivity> controller;
    private ScanActivity scan;

    @Before
    public void openScanner() throws Exception {
        signIn("09121111111", "secret1");
        // These extras mirror the ones MainActivity puts on the Intent when a row with barcode
        // permission is tapped.
        controller = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("id", 1)
                .putExtra("title", "کنسرت پاییزه").putExtra("image", server.baseUrl() + "/photos/1.png")).setup();
        scan = controller.get();
    }

    private Dialog sansPicker() {
        // The picker is shown after the activity's setup returns, so it is awaited rather than
        // read at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the first sans (11) and answers the camera permission as the system's dialog does. */
    private void pickSansAndAnswerCamera(boolean grant) {
        RecyclerView sanses = sansPicker().findViewById(R.id.sanses);
        // Three sans rows must be bound before the first one's button can be clicked.
        waitUntil(() -> sanses.getChildCount() == 3);
        sanses.getChildAt(0).findViewById(R.id.btnSans).performClick();
        // Runs the work posted by the click, which ends in the camera permission request checked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // The pause stands in for the system's permission dialog covering the screen. Resume
        // follows only on a grant, because a denial finishes the screen.
        controller.pause();
        // The grant goes on the application's shadow so later permission checks by the screen see
        // it, not just this callback.
        if (grant) shadowOf(scan.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        if (grant) controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a camera opened by resume exists. It then reads the private camera field of
     * the scanner view inside zxscan, so a restarted camera yields a new instance.
     */
    private Camera camera() {
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(((ViewGroup) scan.findViewById(R.id.zxscan)).getChildAt(0), "camera");
    }

    /** Shows the camera a QR code: an NV21 preview frame of the code's black and white modules. */
    private void showCamera(String code) throws Exception {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square and must fit the smaller side of the preview.
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        // NV21 layout: a width*height luminance plane followed by an interleaved chroma plane of
        // half that size. For a 640x480 preview this gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 in the chroma bytes means no colour, so the frame decodes as pure grey levels.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is written: 0 for a dark module, 255 for a light one
                // and for everything outside the square. The code sits in the top-left corner, so
                // for 640x480 columns 480 to 639 stay white.
                frame[y * size.width + x] = (byte) (x < side && y < side && qr.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback that the scanner registered, as a real camera
        // frame would be.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private boolean shown(int id) {
        return scan.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    /**
     * Opens the end drawer without animation so the barcode field and enter button are reachable
     * at once, then submits through the button.
     */
    private void type(String code) {
        ((DrawerLayout) scan.findViewById(R.id.drawer)).openDrawer(Gravity.END, false);
        ((EditText) scan.findViewById(R.id.edtBarcode)).setText(code);
        scan.findViewById(R.id.enter).performClick();
    }

    @Test
    public void scansATicketThroughTheCamera() throws Exception {
        pickSansAndAnswerCamera(true);
        assertTrue(shadowOf(camera()).isPreviewing());
        // Waits for the total count so the checked count asserted later starts from loaded data,
        // not the placeholder.
        waitUntil(() -> text(R.id.qtyAll).equals("12"));
        showCamera(TICKET);
        waitUntil(() -> shown(R.id.imageCheck));
        assertEquals("ردیف 2 - صندلی 1", text(R.id.ticket_placement));
        assertEquals("عادی", text(R.id.ticket_info));
        assertEquals("سارا احمدی", text(R.id.ticket_name));
        waitUntil(() -> text(R.id.qtyChecked).equals("1"));
        // Under the shadow the sound may already have finished, so either started or completed
        // counts as played.
        ShadowMediaPlayer.State sound = shadowOf((MediaPlayer) ReflectionHelpers.getField(scan, "mediaPlayer")).getState();
        assertTrue(sound == ShadowMediaPlayer.State.STARTED || sound == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    @Test
    public void checkedTicketWarnsAndCanBeMadeValidAgainWithTheSwitchOn() throws Exception {
        pickSansAndAnswerCamera(true);
        type(TICKET);
        waitUntil(() -> shown(R.id.imageCheck));
        // Kept so the test can see that this player is released when the next sound plays.
        MediaPlayer first = ReflectionHelpers.getField(scan, "mediaPlayer");
        type(TICKET);
        waitForToast("این بلیت قبلا باطل شده است.");
        assertTrue(shown(R.id.imageWar));
        // END means release() was called on the first player once the warning sound replaced it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // With the switch on, a checked ticket opens a confirmation dialog instead of only
        // warning.
        scan.findViewById(R.id.mSwitch).performClick();
        type(TICKET);
        waitUntil(() -> shown(R.id.imageWar) && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        waitForToast("با موفقیت انجام شد");
        // A checked count back at 0 shows the ticket was made valid again on the server's side.
        waitUntil(() -> text(R.id.qtyChecked).equals("0"));
        MediaPlayer last = ReflectionHelpers.getField(scan, "mediaPlayer");
        // Destroying the screen must release the player of the last sound as well.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    @Test
    public void aTickedTicketStaysWithItsRowWhenTheRowIsReused() throws Exception {
        // The adapter is driven directly, without a RecyclerView, with two rows that both start
        // unchecked.
        TicketAdapter adapter = new TicketAdapter().setItems(new JSONArray()
                .put(new JSONObject().put("name", "سارا احمدی").put("checked", 0).put("barcode", "T1").put("placement", "-").put("ticket", "-"))
                .put(new JSONObject().put("name", "رضا کریمی").put("checked", 0).put("barcode", "T2").put("placement", "-").put("ticket", "-")));
        List<String> reported = new ArrayList<>();
        adapter.setListener(new TicketAdapter.TicketActionListener() {
            public void onCheckedChange(boolean isChecked, String barcode) {
                reported.add(isChecked + " " + barcode);
            }

            public void onCheck(String barcode, TicketAdapter.TicketViewHolder holder) {
            }

            public void onUncheck(String barcode, TicketAdapter.TicketViewHolder holder) {
            }
        });
        // Any parent works for inflation here; viewType 0 is the only kind the test needs.
        TicketAdapter.TicketViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(scan), 0);
        adapter.onBindViewHolder(holder, 0);
        // A user tick on row 0 must be stored with the item, not left on the reused holder.
        holder.checkBox.setChecked(true);
        // Rebinding the same holder to row 1 must clear the box, and binding back to row 0 must
        // restore the tick.
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.checkBox.isChecked());
        adapter.onBindViewHolder(holder, 0);
        assertTrue(holder.checkBox.isChecked());
        // The rebinds also set the box, but only the user's tick may reach the listener, so
        // exactly one report is expected.
        assertEquals(List.of("true T1"), reported);
    }

    @Test
    public void aPauseWithThePickerOpenSetsUpOnceAndEachPauseStopsTheShakeSensor() {
        SensorManager sensors = (SensorManager) scan.getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer the screen has nothing to register a shake listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sansPicker();
        // A pause and resume while the picker is open must not register a second sensor listener
        // or show a second picker.
        controller.pause().resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        pickSansAndAnswerCamera(true);
        // Setup after picking must add exactly one scanner view, even after the extra pause and
        // resume.
        assertEquals(1, ((ViewGroup) scan.findViewById(R.id.zxscan)).getChildCount());
        controller.pause();
        // Every pause unregisters the shake listener, including one after the camera is running.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void unknownCodeByEnterIsAnErrorAndShortCodesAreNotSent() {
        pickSansAndAnswerCamera(true);
        // A two-character code is not sent, so the name field keeps its dash.
        type("12");
        // Runs any posted work so a reply, if one had been sent, would show before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(getString(R.string.dash), text(R.id.ticket_name));
        EditText field = scan.findViewById(R.id.edtBarcode);
        field.setText("X999");
        // Enter on the field submits just like the enter button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForToast("هیچ بلیتی پیدا نشد");
        assertTrue(shown(R.id.imageErr));
    }

    private String getString(int id) {
        return scan.getString(id);
    }

    @Test
    public void orderCodeListsItsTicketsWhichCanEachBeCheckedAndMadeValid() throws Exception {
        pickSansAndAnswerCamera(true);
        // An order code lists the order's tickets in the sliding panel instead of checking a
        // single ticket.
        type("O1015");
        SlidingUpPanelLayout panel = scan.findViewById(R.id.sliding_layout);
        RecyclerView tickets = scan.findViewById(R.id.listTicket);
        waitUntil(() -> tickets.getAdapter() != null && tickets.getAdapter().getItemCount() == 3);
        // Each poll draws the window into this bitmap so the sliding panel goes through draw
        // passes while the test waits for it to reach ANCHORED.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            scan.getWindow().getDecorView().draw(screen);
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED;
        });
        // A holder exists only after the recycler inside the panel has laid out its rows.
        waitUntil(() -> tickets.findViewHolderForAdapterPosition(0) != null);
        View row = tickets.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.btnGoCheck).performClick();
        waitUntil(() -> row.findViewById(R.id.btnGoUncheck).getVisibility() == View.VISIBLE);
        assertEquals("چک شده", ((TextView) row.findViewById(R.id.status)).getText().toString());

        row.findViewById(R.id.btnGoUncheck).performClick();
        // Unchecking asks for confirmation, so the dialog's accept button is awaited before
        // clicking.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.accept) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        waitUntil(() -> row.findViewById(R.id.btnGoCheck).getVisibility() == View.VISIBLE);
        // Asks the server directly, so the uncheck is shown to have reached it rather than only
        // the row's buttons.
        assertEquals(0, call("Manager", "initStatistic", "id", "1", "sans_id", "11").getInt("checked_sells"));
    }

    @Test
    public void flashButtonSwapsItsIcons() {
        pickSansAndAnswerCamera(true);
        scan.findViewById(R.id.toggleLight).performClick();
        assertTrue(shown(R.id.turn_on_light));
        assertFalse(shown(R.id.turn_off_light));
        // The toggle both swaps the two icons and sets the camera's flash mode to torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    }

    @Test
    public void idleStopsTheCameraUntilATapOrAShake() throws Exception {
        pickSansAndAnswerCamera(true);
        Camera first = camera();
        // 31 seconds of looper time is enough for the idle timer to fire: the overlay appears and
        // the camera is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shown(R.id.overally));
        assertTrue(shadowOf(first).isReleased());
        scan.findViewById(R.id.overally).performClick();
        // A tap on the overlay opens a new camera instead of reusing the released one.
        assertNotSame(first, camera());
        assertFalse(shown(R.id.overally));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Two accelerometer readings with a large jump make a shake; the first reading sets the
        // baseline.
        scan.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[]{0, 0, 9});
        // Separates the two readings in real time, which looper idling does not advance.
        Thread.sleep(150);
        scan.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[]{30, 20, 9});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(R.id.overally));
    }

    @Test
    public void leavingThePickerOrRefusingTheCameraClosesTheScreen() throws Exception {
        sansPicker().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());

        // Rebuilds the screen inside the same test so the refusal case starts from a fresh
        // activity.
        openScanner();
        pickSansAndAnswerCamera(false);
        assertTrue(scan.isFinishing());
    }
}
