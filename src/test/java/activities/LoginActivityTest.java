/*
 * Robolectric tests for LoginActivity's steps against the test server: mobile validation, the
 * password step, and a four-digit SMS step for two-step admins with a countdown and resend. Before
 * each test a client id is fetched from the server and stored, then the activity is built. Each
 * test drives views directly and waits on toasts, visibility or started intents, because responses
 * arrive asynchronously.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class LoginActivityTest extends AppTest {
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        // The login requests need a client id, so one is fetched from the server's Init controller
        // and stored before the screen opens.
        storeClient(call("Init", "initalClient").getString("client"));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private boolean shown(int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void toPasswordStep(String mobile) {
        type(R.id.edtInputMobile, mobile);
        login.findViewById(R.id.btnSendMobile).performClick();
        // Finishes only once the password layout is visible, so callers can type the password
        // right away.
        waitUntil(() -> shown(R.id.lytPassNumber));
    }

    private void sendPassword(String pass) {
        type(R.id.edtInputPass, pass);
        login.findViewById(R.id.btnSendPass).performClick();
    }

    @Test
    public void mobileFieldIsValidatedAsItIsTyped() {
        // Each pair is an input and whether it should count as valid: too short, a valid 11-digit
        // number starting with 09, one starting with 08, the international +98 form, and empty. A
        // valid number shows the send button and hides the greyed one; an invalid number does the
        // opposite.
        String[][] cases = {{"0912", "empty"}, {"09121111111", "send"}, {"08121111111", "empty"},
                {"+989121111111", "send"}, {"", "empty"}};
        for (String[] c : cases) {
            type(R.id.edtInputMobile, c[0]);
            boolean valid = c[1].equals("send");
            assertEquals(c[0], valid, shown(R.id.btnSendMobile));
            assertEquals(c[0], !valid, shown(R.id.btnSendMobileEmpty));
            assertEquals(c[0], valid, login.mobileValid);
        }
    }

    @Test
    public void mobileStepMovesToPasswordByButtonOrEnter() {
        toPasswordStep("09121111111");
        assertFalse(shown(R.id.lytMobileNumber));

        login.findViewById(R.id.btnChangeMobileNumber).performClick();
        EditText mobile = login.findViewById(R.id.edtInputMobile);
        // After going back to change the number, the Enter key on the mobile field submits it just
        // as the button does.
        mobile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> shown(R.id.lytPassNumber));
    }

    @Test
    public void unknownOrBlockedMobileStaysOnMobileStep() {
        type(R.id.edtInputMobile, "09129999999");
        login.findViewById(R.id.btnSendMobile).performClick();
        waitForToast("کاربری با این شماره پیدا نشد");

        type(R.id.edtInputMobile, "09124444444");
        login.findViewById(R.id.btnSendMobile).performClick();
        waitForToast(login.getString(R.string.PERMISSION_ERROR));
        // A refused mobile clears the field and resets mobileValid, so the send button cannot be
        // pressed again without new input.
        assertEquals("", ((EditText) login.findViewById(R.id.edtInputMobile)).getText().toString());
        assertFalse(login.mobileValid);
        assertTrue(shown(R.id.lytMobileNumber));
    }

    @Test
    public void rightPasswordSavesTheUserAndOpensMain() {
        toPasswordStep("09121111111");
        sendPassword("wrong");
        waitForToast("رمز عبور نادرست است");
        sendPassword("secret1");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("علی", App.hashProvider.getName());
        // The login hash saved on success is 32 characters long.
        assertEquals(32, App.hashProvider.getHash().length());
    }

    @Test
    public void adminWithoutPermissionIsSentBackToMobileStep() throws Exception {
        toPasswordStep("09123333333");
        sendPassword("secret3");
        waitForToast(login.getString(R.string.PERMISSION_ERROR));
        assertTrue(shown(R.id.lytMobileNumber));
        assertFalse(shown(R.id.lytPassNumber));
        assertEquals("", ((EditText) login.findViewById(R.id.edtInputMobile)).getText().toString());
        // The server's count of login records for initLogins must drop back to 0, showing the
        // refused login left no record; the check is retried because the cleanup is asynchronous.
        waitUntil(() -> {
            try {
                return call("Login", "initLogins").getJSONObject("logs").getInt("count") == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void twoStepAdminEntersTheSmsCode() {
        // Captures what is printed until the server logs the SMS for this number, which is how the
        // test reads the code.
        String printed = printedAfter(() -> {
            toPasswordStep("09122222222");
            sendPassword("secret2");
        }, "SMS to 09122222222");
        waitUntil(() -> shown(R.id.lytVerificaton));
        // The four digits after the logged SMS line are the code that was sent.
        Matcher sms = Pattern.compile("SMS to 09122222222: (\\d{4})").matcher(printed);
        assertTrue(sms.find());
        TextView timer = login.findViewById(R.id.timer);
        assertEquals("00:59", timer.getText().toString());
        // Advancing the main looper's clock by one second moves the countdown from 00:59 to 00:58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:58", timer.getText().toString());

        String code = sms.group(1);
        // Changing the first digit (a 9 becomes 0, anything else becomes 9) gives a code that
        // surely differs from the real one, so the wrong-code toast must appear.
        type(R.id.edtInputSms, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        waitForToast("کد وارد شده نادرست است");
        type(R.id.edtInputSms, code);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("مریم", App.hashProvider.getName());
    }

    @Test
    public void smsCanBeResentOnlyAfterTheCountdown() {
        toPasswordStep("09122222222");
        sendPassword("secret2");
        waitUntil(() -> shown(R.id.lytVerificaton));

        login.findViewById(R.id.btnResendSms).performClick();
        waitForToast("زمان به پایان نرسیده است");

        // After 61 seconds the 60-second countdown has ended and the timer is hidden, so resend is
        // allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shown(R.id.timer));
        login.findViewById(R.id.btnResendSms).performClick();
        // Resending returns to the password step rather than sending an SMS straight away.
        waitUntil(() -> shown(R.id.lytPassNumber));

        login.findViewById(R.id.btnChangeMobileNumber).performClick();
        assertTrue(shown(R.id.lytMobileNumber));
    }
}
