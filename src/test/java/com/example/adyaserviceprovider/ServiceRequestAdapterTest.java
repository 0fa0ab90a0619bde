/*
 * Checks ServiceRequestAdapter, a ListView adapter over JSONObject rows, by calling getView
 * directly rather than through layout. Each test edits the list it gave the adapter before calling
 * getView, which is how a row's data is chosen. One test reads a row's three texts. The other
 * feeds status codes one at a time into a single recycled row and checks the text colour and
 * background each code picks.
 */
package com.example.adyaserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<JSONObject> list = new ArrayList<>();
    private final ServiceRequestAdapter adapter = new ServiceRequestAdapter(context, list);
    private final ListView listView = new ListView(context);

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsServiceCustomerAndStatusLabel() throws Exception {
        list.add(new JSONObject().put("service_name", "Income Certificate")
                .put("customer_name", "Asha Verma").put("status", "pending").put("status_label", "Pending"));
        listView.setAdapter(adapter);

        View row = adapter.getView(0, null, listView);
        assertEquals("Income Certificate", text(row, R.id.tvService));
        assertEquals("Asha Verma", text(row, R.id.tvStudent));
        assertEquals("Pending", text(row, R.id.tvStatus));
    }

    @Test
    public void statusCodePicksTextColourAndBackground() throws Exception {
        // The mixed-case second code and the pairings awaiting_documents with the pending look and
        // cancelled with the rejected look fix how codes map, beyond the four plain names.
        String[] codes = {"awaiting_documents", "Documents_Submitted", "completed", "cancelled"};
        int[] colours = {0xFFE65100, 0xFF1565C0, 0xFF2E7D32, 0xFFC62828};
        int[] backgrounds = {R.drawable.bg_status_pending, R.drawable.bg_status_progress,
                R.drawable.bg_status_completed, R.drawable.bg_status_rejected};
        View row = null;
        for (int i = 0; i < codes.length; i++) {
            list.clear();
            list.add(new JSONObject().put("status", codes[i]));
            // The row is recycled each time, so a status must not keep the previous one's style.
            row = adapter.getView(0, row, listView);
            TextView status = row.findViewById(R.id.tvStatus);
            // Passing the code as the assertion message names the status whose colour failed.
            assertEquals(codes[i], colours[i], status.getCurrentTextColor());
            // getCreatedFromResId returns the drawable resource the background was loaded from, so
            // it can be compared with the expected id.
            assertEquals(codes[i], backgrounds[i], shadowOf(status.getBackground()).getCreatedFromResId());
        }
    }
}
