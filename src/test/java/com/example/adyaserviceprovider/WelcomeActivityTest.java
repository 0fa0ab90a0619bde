/*
 * Checks that WelcomeActivity greets "Service Provider" when no name is stored, and the stored
 * name once one is put in the PROVIDER_AUTH preferences.
 */
package com.example.adyaserviceprovider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * A new activity is built on every call, so it reads whatever name the preferences hold at
     * that moment.
     */
    private static String greeting() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return ((TextView) a.findViewById(R.id.tvWelcome)).getText().toString();
    }

    @Test
    public void greetsTheStoredNameElseServiceProvider() {
        assertEquals("Welcome, Service Provider \ud83d\udc4b", greeting());

        RuntimeEnvironment.getApplication().getSharedPreferences("PROVIDER_AUTH", Context.MODE_PRIVATE)
                .edit().putString("name", "Ravi Kumar").commit();
        assertEquals("Welcome, Ravi Kumar \ud83d\udc4b", greeting());
    }
}
