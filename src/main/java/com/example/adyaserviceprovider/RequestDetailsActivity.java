/*
 * Shows one service request that the server finds by its service number, and lets the provider
 * accept it or open a chat about it. onCreate reads the service number from the launching Intent
 * and a bearer token from the PROVIDER_AUTH preferences, finishing early if either is missing,
 * then starts FetchDetailsTask. That task's GET response fills the text views and stores the
 * numeric request id. It also shows the Accept and Chat buttons only when the response's actions
 * object allows them. Accepting goes through a confirmation dialog to AcceptTask, which POSTs the
 * stored request id and closes the screen on HTTP 200.
 */
package com.example.adyaserviceprovider;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RequestDetailsActivity extends AppCompatActivity {

    TextView tvServiceName, tvPrice, tvDescription, tvStatus;
    TextView tvUser, tvPhone, tvAddress;
    Button btnAccept,btnChat;

    /**
     * Both are set in onCreate before any task starts, and both background tasks read them.
     */
    String token, serviceNumber;
    /**
     * Stays 0 until FetchDetailsTask parses it; the Accept and Chat listeners are attached only
     * after that assignment, so they always use the fetched id.
     */
    int requestId;

    /**
     * Ends with the query parameter name, so the URL-encoded service number is appended directly.
     */
    private static final String DETAILS_URL =
            "https://provider.example/api/get_provider_request_details.php?service_number=";
    /**
     * The same endpoint that ServiceRequestsActivity reads its request list from with GET; here it
     * receives a POST.
     */
    private static final String ACCEPT_URL =
            "https://provider.example/api/service_provider_requests.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);

        // ---- VIEWS ----
        tvServiceName = findViewById(R.id.tvServiceName);
        tvPrice = findViewById(R.id.tvPrice);
        tvDescription = findViewById(R.id.tvDescription);
        tvStatus = findViewById(R.id.tvStatus);
        tvUser = findViewById(R.id.tvUser);
        tvPhone = findViewById(R.id.tvPhone);
        tvAddress = findViewById(R.id.tvAddress);
        btnAccept = findViewById(R.id.btnAccept);
        btnChat = findViewById(R.id.btnChat);

        // ---- INTENT ----
        serviceNumber = getIntent().getStringExtra("service_number");
        // Without a service number there is nothing to fetch, so the screen shows a toast and
        // closes before any network call.
        if (serviceNumber == null) {
            Toast.makeText(this, "Invalid request", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // ---- TOKEN ----
        token = getSharedPreferences("PROVIDER_AUTH", MODE_PRIVATE)
                .getString("token", null);

        // A missing token closes the screen with no message, and no request is sent without
        // authorization.
        if (token == null) {
            finish();
            return;
        }

        // Details are fetched once per onCreate; this screen has no refresh.
        new FetchDetailsTask().execute();
    }

    // ================= FETCH =================
    class FetchDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Encoding keeps characters such as spaces or '&' from breaking the query; for
                // example "SR 12" is sent as "SR+12".
                URL url = new URL(DETAILS_URL + URLEncoder.encode(serviceNumber, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                // getInputStream throws for HTTP error statuses, so a 4xx or 5xx reply ends in the
                // catch below.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) response.append(line);
                br.close();
                return response.toString();

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String res) {

            if (res == null) {
                Toast.makeText(RequestDetailsActivity.this,
                        "Failed to load details", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject root = new JSONObject(res);

                // optBoolean treats a missing "success" as false, so such a response shows its
                // "message" (empty if absent) and stops.
                if (!root.optBoolean("success")) {
                    Toast.makeText(RequestDetailsActivity.this,
                            root.optString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // getJSONObject throws if any of these four objects is missing, jumping to the
                // "Invalid response" catch before any view or requestId is changed.
                JSONObject service = root.getJSONObject("service");
                JSONObject request = root.getJSONObject("request");
                JSONObject customer = root.getJSONObject("customer");
                JSONObject actions = root.getJSONObject("actions");

                // getInt throws when "id" is missing or not numeric, with the same outcome as a
                // missing object.
                requestId = request.getInt("id");

                // -------- SERVICE --------
                tvServiceName.setText(service.optString("name", "-"));
                // Price is shown as the string the server sent, with "0" when the field is absent.
                tvPrice.setText("Price: ₹" + service.optString("price", "0"));
                tvDescription.setText(service.optString("description", "-"));

                // -------- STATUS --------
                tvStatus.setText("Status: " +
                        request.optString("status_label", "Pending"));

                // -------- USER --------
                tvUser.setText("Name: " + customer.optString("name", "-"));
                tvPhone.setText("Phone: " + customer.optString("phone", "-"));
                // When "city" is missing the address still ends with the ", " separator.
                tvAddress.setText("Address: "
                        + customer.optString("address", "-") + ", "
                        + customer.optString("city", ""));

                // -------- ACCEPT BUTTON (API DRIVEN) --------
                boolean canAccept = actions.optBoolean("can_accept", false);

                btnAccept.setVisibility(canAccept ? View.VISIBLE : View.GONE);
                // The listener is attached even when the button is hidden; a GONE button cannot be
                // tapped.
                btnAccept.setOnClickListener(v -> showAcceptDialog());


                // -------- Messages --------
                boolean canChat = actions.optBoolean("can_chat", false);

                btnChat.setVisibility(canChat ? View.VISIBLE : View.GONE);
                // ChatActivity gets the numeric request id as an int extra, not the service
                // number.
                btnChat.setOnClickListener(v -> {
                    Intent i = new Intent(RequestDetailsActivity.this, ChatActivity.class);
                    i.putExtra("request_id", requestId);
                    startActivity(i);
                });


            } catch (Exception e) {
                Toast.makeText(RequestDetailsActivity.this,
                        "Invalid response", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ================= DIALOG =================
    private void showAcceptDialog() {

        // Only the positive button starts AcceptTask; Cancel just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Accept Request")
                .setMessage("Do you want to accept this request?")
                .setPositiveButton("Accept", (d, w) -> new AcceptTask().execute())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Returns true only when the server answers HTTP 200; the response body is not read.
     */
    class AcceptTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                URL url = new URL(ACCEPT_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                // requestId is an int, so plain concatenation gives valid JSON; for example 42
                // yields {"request_id":42}.
                String json = "{\"request_id\":" + requestId + "}";
                OutputStream os = conn.getOutputStream();
                os.write(json.getBytes());
                os.close();

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is reported as a failure.
                boolean accepted = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                conn.disconnect();
                return accepted;

            } catch (Exception e) {
                // Network or stream errors become false and show "Failed to accept".
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On success the screen closes, returning to whatever activity opened it.
            if (success) {
                Toast.makeText(RequestDetailsActivity.this,
                        "Request Accepted", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(RequestDetailsActivity.this,
                        "Failed to accept", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
