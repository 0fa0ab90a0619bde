/*
 * Drives the request list, details and chat screens under Robolectric against a ProviderApiServer
 * seeded from stubs/providers.json. The server is created and signed in as provider 1 before each
 * test and stopped after it. Because each test gets a fresh server, changes made by accept or send
 * do not leak into the next test. Screens are opened through open, which builds them and then
 * calls settle, so their AsyncTask calls have finished and posted results before assertions read
 * views, toasts or server.request. settle is static because AppStart reuses it.
 */
package com.example.adyaserviceprovider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import providerapi.ProviderApiServer;
import providerapi.SignIn;

/** The jobs that call the provider API, through its stand-in in stubs/ and the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ProviderApiServer server;

    @Before
    public void startServerAndSignIn() throws Exception {
        server = new ProviderApiServer("stubs/providers.json");
        SignIn.as(context, server.provider(1));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until every AsyncTask has finished and its result is shown. */
    static void settle() throws InterruptedException {
        // AsyncTask work runs on this shared pool, so equal completed and submitted counts mean no
        // background call is still in progress.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // It gives up silently after 400 rounds, about 10 seconds of real sleep; an unfinished
        // screen then shows up as a failed assertion.
        for (int i = 0; i < 400; i++) {
            // This runs queued main-looper work, including onPostExecute posts, advancing the
            // simulated clock by 20 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            // After the pause a task that the looper started is counted, or has posted its result.
            Thread.sleep(25);
            // Both checks are needed: the pool can be done while its result still waits on the
            // looper, and the looper can be idle while a call is still running.
            if (pool.getCompletedTaskCount() == pool.getTaskCount() && shadowOf(getMainLooper()).isIdle()) return;
        }
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    private RequestDetailsActivity details(String serviceNumber) throws InterruptedException {
        return open(RequestDetailsActivity.class, new Intent(context, RequestDetailsActivity.class)
                .putExtra("service_number", serviceNumber));
    }

    private ChatActivity chat() throws InterruptedException {
        // Request 2 is the accepted request behind SR-1002, so its chat is open.
        return open(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("request_id", 2));
    }

    /** One text of each row on the screen, from the views with this id. */
    private static List<String> column(RecyclerView rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tall h800dp screen lets all four rows be laid out, so column sees every one.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void listShowsOnlyTheSignedInProvidersRequests() throws Exception {
        ServiceRequestsActivity list = open(ServiceRequestsActivity.class, null);

        assertEquals(Arrays.asList("Income Certificate", "Scholarship Application", "Caste Certificate",
                "Domicile Certificate"), column(list.recycler, R.id.tvService));
        assertEquals("Student: Asha Verma", column(list.recycler, R.id.tvStudent).get(0));
        assertEquals(Arrays.asList("Pending", "Accepted", "Completed", "Rejected"),
                column(list.recycler, R.id.tvStatus));
    }

    @Test
    public void refreshShowsAChangeMadeOnTheServer() throws Exception {
        ServiceRequestsActivity list = open(ServiceRequestsActivity.class, null);
        // The server's in-memory request is changed directly, so only a new fetch can show it; the
        // list then shows the label "Documents Submitted" for the code.
        server.request(1).put("status", "documents_submitted");

        list.btnRefresh.performClick();
        settle();

        assertEquals("Documents Submitted", column(list.recycler, R.id.tvStatus).get(0));
    }

    @Test
    public void tappingARowOpensItsDetails() throws Exception {
        ServiceRequestsActivity list = open(ServiceRequestsActivity.class, null);

        // Child 1 is the second row, SR-1002.
        list.recycler.getChildAt(1).performClick();

        // Robolectric records the started intent instead of launching the screen, so its extras
        // can be checked here.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(RequestDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("SR-1002", started.getStringExtra("service_number"));
    }

    @Test
    public void detailsShowTheRequest() throws Exception {
        RequestDetailsActivity details = details("SR-1001");

        assertEquals("Income Certificate", text(details, R.id.tvServiceName));
        assertEquals("Price: ₹250", text(details, R.id.tvPrice));
        assertEquals("Income certificate for a scholarship form", text(details, R.id.tvDescription));
        assertEquals("Status: Pending", text(details, R.id.tvStatus));
        assertEquals("Name: Asha Verma", text(details, R.id.tvUser));
        assertEquals("Phone: 9876500001", text(details, R.id.tvPhone));
        assertEquals("Address: 12 Lake Road, Pune", text(details, R.id.tvAddress));
    }

    @Test
    public void acceptAsksThenAcceptsOnTheServerAndCloses() throws Exception {
        RequestDetailsActivity details = details("SR-1001");
        assertEquals(View.VISIBLE, details.btnAccept.getVisibility());

        details.btnAccept.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Request Accepted", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertEquals("accepted", server.request(1).getString("status"));

        // The list's own accept call, on a request that is no longer pending (HTTP 409).
        ServiceRequestsActivity list = open(ServiceRequestsActivity.class, null);
        // AcceptRequestTask is an inner class, so it needs the list instance to be created; it is
        // run directly on request 1, which is now accepted.
        list.new AcceptRequestTask().execute(1);
        settle();
        assertEquals("Failed to accept", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAcceptedRequestOffersChatInsteadOfAccept() throws Exception {
        RequestDetailsActivity details = details("SR-1002");
        // The details screen hides accept and shows chat once the request is accepted.
        assertEquals(View.GONE, details.btnAccept.getVisibility());
        assertEquals(View.VISIBLE, details.btnChat.getVisibility());

        details.btnChat.performClick();

        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("request_id", 0));
    }

    @Test
    public void chatShowsTheMessagesAndSendsANewOne() throws Exception {
        ChatActivity chat = chat();
        assertEquals(Arrays.asList("customer: Which documents do you need?",
                "provider: Your marksheet and an ID proof."), chat.messages);

        chat.etMessage.setText("I will collect them tomorrow.");
        chat.btnSend.performClick();
        settle();

        // The new message is third because the reload after sending returns the two earlier ones
        // first.
        assertEquals("provider: I will collect them tomorrow.", chat.messages.get(2));
        assertEquals("", chat.etMessage.getText().toString());
    }

    @Test
    public void errorPathsSayWhatWentWrong() throws Exception {
        // With no stored token, the list closes itself with "Session expired".
        context.getSharedPreferences("PROVIDER_AUTH", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(open(ServiceRequestsActivity.class, null).isFinishing());
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());

        // A token no provider has is rejected by the server, but the list stays open and reports
        // the load failure.
        context.getSharedPreferences("PROVIDER_AUTH", Context.MODE_PRIVATE).edit()
                .putString("token", "unknown").commit();
        assertFalse(open(ServiceRequestsActivity.class, null).isFinishing());
        assertEquals("Failed to load requests", ShadowToast.getTextOfLatestToast());

        // A valid sign-in is restored for the remaining checks.
        SignIn.as(context, server.provider(1));
        // SR-2001 is not one of the signed-in provider's requests.
        details("SR-2001");
        assertEquals("Request not found", ShadowToast.getTextOfLatestToast());

        // With no extras, details gets no service number and closes.
        assertTrue(open(RequestDetailsActivity.class, null).isFinishing());
        assertEquals("Invalid request", ShadowToast.getTextOfLatestToast());

        ChatActivity chat = chat();
        // Whitespace-only input is stopped by the screen before any call, so the message count
        // stays at the two loaded ones.
        chat.etMessage.setText("  ");
        chat.btnSend.performClick();
        settle();
        assertEquals("Enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(2, chat.messages.size());
    }
}
