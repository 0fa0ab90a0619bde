/*
 * Shows the chat of one service request in a ListView and posts the provider's new messages to the
 * chat endpoint. onCreate reads the request id from the intent and the bearer token from the
 * PROVIDER_AUTH preferences, and closes the screen if either is missing. If both are present, it
 * starts a ChatTask with no argument to load the messages. The send button starts a ChatTask with
 * the trimmed text; after a successful send, that task clears the input and starts a fresh load.
 * The list therefore changes only when it is rebuilt from a load reply, never by adding the sent
 * text locally.
 */
package com.example.adyaserviceprovider;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat about one request: shows its messages, one line each, and sends the provider's new ones.
 */
public class ChatActivity extends AppCompatActivity {

    ListView listMessages;
    EditText etMessage;
    Button btnSend;

    /**
     * This is the adapter's backing list, one "sender: message" string per row. It must be changed
     * in place and followed by notifyDataSetChanged for the ListView to show the change.
     */
    ArrayList<String> messages = new ArrayList<>();
    ArrayAdapter<String> adapter;

    /**
     * Both are set in onCreate before the first ChatTask runs, and every task reads them from its
     * background thread.
     */
    String token;
    int requestId;

    /**
     * Both calls use this one endpoint: a GET with request_id in the query loads, and a POST with
     * a JSON body sends.
     */
    private static final String CHAT_URL =
            "https://provider.example/api/request_chat.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        listMessages = findViewById(R.id.listMessages);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);

        // simple_list_item_1 shows each string as one text row.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages);
        listMessages.setAdapter(adapter);

        // RequestDetailsActivity passes the request's id, which is never 0.
        requestId = getIntent().getIntExtra("request_id", 0);
        // 0 is also the default getIntExtra gives when the extra is absent, so a missing id lands
        // here too.
        if (requestId == 0) {
            Toast.makeText(this, "Invalid request", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        token = getSharedPreferences("PROVIDER_AUTH", MODE_PRIVATE)
                .getString("token", null);

        // Without a token no call can be authorized, so the screen closes, and unlike the bad-id
        // case it shows no toast.
        if (token == null) {
            finish();
            return;
        }

        new ChatTask().execute();

        btnSend.setOnClickListener(v -> {
            // Trimming makes whitespace-only input count as empty, so "  " never reaches the
            // server.
            String text = etMessage.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, "Enter a message", Toast.LENGTH_SHORT).show();
                return;
            }
            // A new task is created per click because an AsyncTask instance can be executed only
            // once.
            new ChatTask().execute(text);
        });
    }

    /**
     * Loads the messages or, given a text, sends it; a sent message is followed by a new load.
     */
    class ChatTask extends AsyncTask<String, Void, String> {

        /**
         * This is set in doInBackground and read in onPostExecute to choose both the error text
         * and what to do with the reply.
         */
        boolean sending;

        @Override
        protected String doInBackground(String... texts) {
            // execute() with no argument passes an empty array, which means a load; execute(text)
            // passes one element, which means a send, and only texts[0] is used.
            sending = texts.length > 0;
            try {
                // A load puts the id in the query, so request 2 gives
                // request_chat.php?request_id=2; a send uses the bare URL and puts the id in the
                // body.
                URL url = new URL(sending ? CHAT_URL : CHAT_URL + "?request_id=" + requestId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);

                if (sending) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    // setDoOutput must be set before getOutputStream, which is what lets the POST
                    // carry a body.
                    conn.setDoOutput(true);

                    JSONObject body = new JSONObject();
                    body.put("request_id", requestId);
                    body.put("message", texts[0]);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                }

                // An error status throws here and gives null.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                // The lines are joined without separators, which loses nothing for JSON, since
                // newlines inside strings arrive escaped.
                StringBuilder res = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) res.append(line);
                br.close();
                return res.toString();

            } catch (Exception e) {
                // Every failure collapses to null: a bad URL, no network, an error status or a
                // JSON build error. onPostExecute reports it with the load or send message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String res) {

            if (res == null) {
                Toast.makeText(ChatActivity.this, sending ? "Failed to send message"
                        : "Failed to load messages", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject root = new JSONObject(res);
                // optBoolean reads a missing "success" as false, so a reply without it is shown as
                // the server's message.
                if (!root.optBoolean("success")) {
                    Toast.makeText(ChatActivity.this,
                            root.optString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A send reply carries no message list; the sent text appears only through this
                // follow-up load.
                if (sending) {
                    etMessage.setText("");
                    new ChatTask().execute();
                    return;
                }

                // Clearing first makes a reload replace the rows instead of appending duplicates.
                messages.clear();
                JSONArray data = root.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject m = data.getJSONObject(i);
                    // For example, {"sender":"customer","message":"Hi"} becomes the row "customer:
                    // Hi".
                    messages.add(m.optString("sender") + ": " + m.optString("message"));
                }
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                // This is reached when the body is not JSON or has no "data" array.
                Toast.makeText(ChatActivity.this,
                        "Invalid response", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
