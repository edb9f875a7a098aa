/*
 * Drives the app under Robolectric through MainActivity's buttons, checking the leave form's
 * dates, day count, validation, submission and error dialogs, and the About Us page. Before each
 * activity is built, its leave API is set to a fresh MockWebServer through the leave.api.url
 * property. When that property is given already, the server is not started and the good-submit
 * test skips its request checks. The helpers click, then wait with idle and real sleeps, because
 * debounced input and network replies reach the main looper later.
 */
package com.ralvero.ajinkyachem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** Each job as a person does it: from MainActivity's buttons, against a MockWebServer as the leave API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A leave API given with -Dleave.api.url (the stand-in in stubs/, for the good submit alone). */
    private static final String GIVEN_API = System.getProperty("leave.api.url");

    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The property is set before the activity is built, so any later call to getRetrofitAPI in
        // the test reaches this server.
        if (GIVEN_API == null) {
            server.start();
            System.setProperty("leave.api.url", server.url("/").toString());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // The property is cleared only when setUp set it, so a URL given on the command line stays
        // for every test.
        if (GIVEN_API == null) {
            System.clearProperty("leave.api.url");
        }
    }

    @Test
    public void formOpensWithTodayInItsDateFields() {
        openLeaveForm();
        // All four date fields are expected to start at today in dd-MM-yyyy.
        for (int id : new int[]{R.id.etApplicationDate, R.id.etStartDate, R.id.etFromDate, R.id.etEndDate}) {
            assertEquals(day(0), text(id));
        }
    }

    @Test
    public void dayCountSetsEndDate() throws Exception {
        openLeaveForm();
        // With leave type 1 and 3 days, the start day counts as day one, so the end is today + 2.
        select(R.id.spLeaveType, 1);
        typeDays("3");
        assertEquals(day(2), text(R.id.etEndDate));

        // Type 3 is the half-day start (sent as Second Half Day): the count becomes 0.5 and the
        // end goes back to today, and typing 2 then ends at today + 2, a total of 2.5.
        select(R.id.spLeaveType, 3);
        assertEquals("0.5", text(R.id.atvLeaveNoOfDays));
        assertEquals(day(0), text(R.id.etEndDate));
        typeDays("2");
        assertEquals(day(2), text(R.id.etEndDate));

        // A fractional count, then the half day: the form goes on.
        select(R.id.spLeaveType, 1);
        // A count of 1.5 followed by the day-type change must leave the spinner on 0.5 and the
        // form still working.
        typeDays("1.5");
        select(R.id.spLeaveDayType, 1);
        assertEquals("0.5", ((Spinner) activity.findViewById(R.id.spLeaveDayType)).getSelectedItem());

        // Leaving the form before the count's delay runs out.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception thrown from a posted callback would reach the default handler and not the
        // test, so the handler is swapped to record it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            ((TextView) activity.findViewById(R.id.atvLeaveNoOfDays)).setText("4");
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            // One second outlasts the 500 ms delay, so a callback that fires after the fragment
            // has gone runs inside the try.
            Thread.sleep(1000);
        } finally {
            // Restoring the handler keeps the recorder from catching failures in later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull("leaving before the day count's delay ran out crashed", crash[0]);
    }

    @Test
    public void pickingStartDateSetsStartAndFromAndClearsEndAndDays() {
        openLeaveForm();
        ((TextView) activity.findViewById(R.id.atvLeaveNoOfDays)).setText("3");
        activity.findViewById(R.id.etStartDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // The picker may not go before today.
        assertEquals(day(0), format(picker.getDatePicker().getMinDate()));
        today.add(Calendar.DAY_OF_YEAR, 5);
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // OK on the picker runs its date callback, which fills the fields checked below.
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(day(5), text(R.id.etStartDate));
        assertEquals(day(5), text(R.id.etFromDate));
        // A new start invalidates the old end and count, so both are expected to be empty.
        assertEquals("", text(R.id.etEndDate));
        assertEquals("", text(R.id.atvLeaveNoOfDays));
    }

    @Test
    public void incompleteSubmitShowsItsToastAndSendsNothing() {
        openLeaveForm();
        // The checks run in order, leave type, then days, then reason, and each stops the submit
        // at its own toast.
        submit();
        assertEquals("Please Select Leave Type..!", ShadowToast.getTextOfLatestToast());
        select(R.id.spLeaveType, 1);
        submit();
        assertEquals("Please Select Enter Leave Days..!", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.atvLeaveNoOfDays)).setText("3");
        submit();
        assertEquals("Please Select Enter Leave Reason..!", ShadowToast.getTextOfLatestToast());
        // Zero recorded requests shows that no failed check reached the network.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void goodSubmitPostsTheLeaveAndReturnsToMainScreen() throws Exception {
        // The form reads this user_id and sends it as userId=42.
        activity.getSharedPreferences("ajinkya_chem", 0).edit().putString("user_id", "42").commit();
        if (GIVEN_API == null) {
            server.enqueue(new MockResponse().setBody("{\"status\":true,\"message\":\"Saved\"}"));
        }
        openLeaveForm();
        select(R.id.spLeaveType, 3);
        typeDays("2");
        ((EditText) activity.findViewById(R.id.etReason)).setText("Family function");
        submit();

        AlertDialog dialog = awaitDialog(null);
        if (GIVEN_API == null) {
            RecordedRequest request = server.takeRequest();
            assertEquals("/addLeaveDetails", request.getPath());
            String body = request.getBody().readUtf8();
            // Values are URL-encoded, so spaces appear as %20; the total is the half day plus the
            // two typed days.
            for (String field : new String[]{"userId=42", "strFromDate=" + day(0), "spStartLeaveType=Second%20Half%20Day",
                    "strTotalLeaveDays=2.5", "strEndDate=" + day(2), "spEndLeaveType=Full%20Day", "reason=Family%20function"}) {
                // Wrapping the body in & makes each field match a whole pair, so userId=42 would
                // not match userId=421.
                assertEquals(body, true, ("&" + body + "&").contains("&" + field + "&"));
            }
        }
        // The dialog shows the app's own text, not the server's message Saved.
        assertEquals("Record submitted successfully.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // After OK the form is popped and the container is empty.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void refusalAndUnreachableServerShowErrorDialogs() throws Exception {
        // The first refusal's message is shown as sent, and the second, which has no message, is
        // expected to show the fallback text.
        server.enqueue(new MockResponse().setBody("{\"status\":false,\"message\":\"Leave overlaps\"}"));
        server.enqueue(new MockResponse().setBody("{\"status\":false}"));
        openLeaveForm();
        select(R.id.spLeaveType, 1);
        typeDays("1");
        ((EditText) activity.findViewById(R.id.etReason)).setText("Fever");

        AlertDialog dialog = null;
        for (String message : new String[]{"Leave overlaps", "Something Went Wrong..!", "The server could not be reached."}) {
            if (message.startsWith("The server")) {
                // With the server down the request fails with an IOException, giving
                // showResponseError's fixed text.
                server.shutdown();
            }
            submit();
            // Passing the last dialog makes awaitDialog wait for the new one and not return the
            // one just closed.
            dialog = awaitDialog(dialog);
            assertEquals(message, shadowOf(dialog).getMessage().toString());
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        }

        // A count that is no number: the error shows, and the progress dialog goes.
        typeDays(".");
        submit();
        dialog = awaitDialog(dialog);
        assertEquals("Something went wrong!", shadowOf(dialog).getMessage().toString());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The failure path must also dismiss the progress dialog.
            assertEquals(false, shown instanceof ProgressDialog && shown.isShowing());
        }

        // The screen is recreated (e.g. rotated) while the leave is sent: no crash.
        typeDays("1");
        activity.findViewById(R.id.btnSubmit).performClick();
        // The test passes as long as nothing throws while the reply arrives after the activity is
        // rebuilt.
        controller.recreate();
        // This gives 25 rounds of 50 ms looper time and 20 ms real time for the reply's callback
        // to land.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aboutUsShowsStoredHtmlAndNothingWhenNoneIsStored() {
        activity.findViewById(R.id.btnAboutUs).performClick();
        idle();
        // With no about_us stored, the WebView is expected to get no load call at all.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData());

        // The % and # in the HTML would need escaping in plain load data, which is why the page is
        // read back by Base64-decoding it.
        String html = "<h1>Ajinkya Chem</h1><p>100% #1</p>";
        activity.getSharedPreferences("ajinkya_chem", 0).edit().putString("about_us", html).commit();
        activity.findViewById(R.id.btnAboutUs).performClick();
        idle();
        String data = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data;
        assertEquals(html, new String(Base64.decode(data, Base64.DEFAULT)));
    }

    private void openLeaveForm() {
        activity.findViewById(R.id.btnApplyLeave).performClick();
        idle();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Types the count and waits out the form's 500 ms debounce. */
    private void typeDays(String days) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.atvLeaveNoOfDays)).setText(days);
        // The sleep is in real time, double the delay, and the idle afterwards runs whatever the
        // delay posted to the main looper.
        Thread.sleep(1000);
        idle();
    }

    private void submit() {
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
    }

    /** Waits for an alert dialog, other than the progress dialog and the one given, to show. */
    private AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        // The loop makes up to 250 rounds with a 20 ms real sleep in each, about 5 s of waiting
        // before it fails.
        for (int i = 0; i < 250; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it has to be left out explicitly.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog != previous) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog showed");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Moves the paused main looper's clock on by 50 ms, running every task due within that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String day(int plus) {
        Calendar calendar = Calendar.getInstance();
        // Adding to the day of year rolls over month and year ends, so day(2) stays a valid date.
        calendar.add(Calendar.DAY_OF_YEAR, plus);
        return format(calendar.getTimeInMillis());
    }

    private static String format(long millis) {
        // This is the same dd-MM-yyyy pattern that the form fields show and the request sends.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(millis);
    }
}
