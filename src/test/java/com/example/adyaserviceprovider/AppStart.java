/*
 * Prints what each launcher screen shows when signed in against the local ProviderApiServer, as a
 * runnable look at the app rather than an assertion test. It starts the server from the seed file
 * and stores the chosen provider's sign-in with SignIn.as. It then asks the package manager for
 * this package's MAIN/LAUNCHER activities. Each one is built, given time by
 * ProviderJobsTest.settle for its background calls to finish, and its view tree is printed. The
 * server is stopped in finally, so it is shut down even when a screen throws.
 */
package com.example.adyaserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import providerapi.ProviderApiServer;
import providerapi.SignIn;

/**
 * The start (not run with the tests): mvn test -Dtest=AppStart [-Dseed=FILE] [-Dprovider=ID].
 * Starts the provider API's stand-in, signs in, opens each launcher activity and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ProviderApiServer server = new ProviderApiServer(System.getProperty("seed", "stubs/providers.json"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            SignIn.as(context, server.provider(Integer.getInteger("provider", 1)));

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
                Intent intent = new Intent(launcher).setClassName(context, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity screen = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                ProviderJobsTest.settle();
                System.out.println("== " + info.activityInfo.name);
                print(screen.getWindow().getDecorView());
                // This is the latest toast of the whole run, not only of this screen.
                if (ShadowToast.getTextOfLatestToast() != null) {
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A depth-first walk: a view that is not shown, because it or an ancestor is hidden, returns
     * before its children are visited. TextView subclasses such as buttons and edit fields print
     * their text too.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
