/*
 * Stand-in for the sign-in service, which is not rebuilt (the app has no login screen): it stores a
 * provider's token and name from the stub's data in the PROVIDER_AUTH preferences, as a sign-in would.
 */
package providerapi;

import android.content.Context;

import org.json.JSONObject;

public final class SignIn {

    private SignIn() {
    }

    public static void as(Context context, JSONObject provider) {
        context.getSharedPreferences("PROVIDER_AUTH", Context.MODE_PRIVATE).edit()
                .putString("token", provider.optString("token"))
                .putString("name", provider.optString("name"))
                .apply();
    }
}
