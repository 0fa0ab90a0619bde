/*
 * Greets the provider by the "name" saved in the PROVIDER_AUTH preferences, falling back to
 * "Service Provider" when no name is stored.
 */
package com.example.adyaserviceprovider;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

    TextView tvWelcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        tvWelcome = findViewById(R.id.tvWelcome);

        String name = getSharedPreferences("PROVIDER_AUTH", MODE_PRIVATE)
                .getString("name", "Service Provider");

        tvWelcome.setText("Welcome, " + name + " \ud83d\udc4b");
    }
}
