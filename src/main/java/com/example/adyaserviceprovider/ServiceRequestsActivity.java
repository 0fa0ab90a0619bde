/*
 * Lists the provider's service requests fetched from the server and opens the details screen for a
 * tapped row. onCreate wires the adapter to requestObjects and reads the bearer token, closing
 * with "Session expired" if it is missing. It then loads the list, and the refresh button repeats
 * that load. FetchRequestsTask GETs the list, refills requestObjects in place and notifies the
 * adapter. confirmAccept asks before running AcceptRequestTask, which POSTs a request id and
 * reloads the list afterwards.
 */
package com.example.adyaserviceprovider;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceRequestsActivity extends AppCompatActivity {

    RecyclerView recycler;
    FloatingActionButton btnRefresh;

    ServiceRequestRecyclerAdapter adapter;

    /**
     * The adapter holds this same list object, so it is cleared and refilled rather than replaced.
     */
    ArrayList<JSONObject> requestObjects = new ArrayList<>();

    String token;

    private static final String API_URL =
            "https://provider.example/api/service_provider_requests.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_requests);

        recycler = findViewById(R.id.recyclerRequests);
        btnRefresh = findViewById(R.id.btnRefresh);

        adapter = new ServiceRequestRecyclerAdapter(requestObjects);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(new RecyclerSpacing(30));

        token = getSharedPreferences("PROVIDER_AUTH", MODE_PRIVATE)
                .getString("token", null);

        if (token == null) {
            Toast.makeText(this, "Session expired", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The first load runs right away; the refresh button repeats it.
        loadRequests();

        btnRefresh.setOnClickListener(v -> loadRequests());
        // The position indexes requestObjects; getString throws when "service_number" is missing,
        // and the catch turns the tap into a no-op.
        adapter.setOnItemClickListener(position -> {

            try {
                JSONObject obj = requestObjects.get(position);

                String serviceNumber = obj.getString("service_number");

                Intent i = new Intent(this, RequestDetailsActivity.class);
                i.putExtra("service_number", serviceNumber);
                startActivity(i);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Each call starts a new FetchRequestsTask.
     */
    private void loadRequests() {
        new FetchRequestsTask().execute();
    }

    /**
     * Only "Yes" sends the accept request for the given id; "No" just dismisses the dialog.
     */
    private void confirmAccept(int requestId) {
        new AlertDialog.Builder(this)
                .setTitle("Accept Request")
                .setMessage("Do you want to accept this service request?")
                .setPositiveButton("Yes", (d, w) ->
                        new AcceptRequestTask().execute(requestId))
                .setNegativeButton("No", null)
                .show();
    }


    class FetchRequestsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                URL url = new URL(API_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                // getInputStream throws for HTTP error statuses, which makes the task return null.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder res = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) res.append(line);
                br.close();
                return res.toString();

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {
                Toast.makeText(ServiceRequestsActivity.this,
                        "Failed to load requests", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject root = new JSONObject(result);
                // getBoolean throws when "success" is missing or not a boolean, as getString does
                // for a missing "message"; both land in the "Invalid server response" catch.
                if (!root.getBoolean("success")) {
                    Toast.makeText(ServiceRequestsActivity.this,
                            root.getString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // An unsuccessful response has already returned above, so the previous rows stay
                // until a successful reply arrives.
                requestObjects.clear();

                JSONArray data = root.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    requestObjects.add(data.getJSONObject(i));
                }

                // The whole list was replaced, so every row is rebound.
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                Toast.makeText(ServiceRequestsActivity.this,
                        "Invalid server response", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The request id arrives as the first execute argument.
     */
    class AcceptRequestTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... ids) {
            try {
                URL url = new URL(API_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                // For example, id 42 gives the body {"request_id":42}, sent as UTF-8 bytes.
                body.put("request_id", ids[0]);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                // Reading the body makes an HTTP error status throw, so a rejected POST returns
                // null.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder res = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) res.append(line);
                br.close();
                return res.toString();

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Any body read without an exception counts as accepted; its contents are not parsed.
            if (result == null) {
                Toast.makeText(ServiceRequestsActivity.this,
                        "Failed to accept", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(ServiceRequestsActivity.this,
                    "Request accepted", Toast.LENGTH_SHORT).show();
            // Reloading shows the request's updated status.
            loadRequests();
        }
    }
}
