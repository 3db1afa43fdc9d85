package com.jalnevia.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches MainActivity in Robolectric and prints what its screen
 * shows, against the stub server. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    @Test
    public void start() throws Exception {
        // Every fixed address the code names goes to the stub server on this machine, over TLS
        // (code such as UpdateFetcher opens its https addresses as HTTPS connections), with the
        // device's keystore, which the host lacks, stood in.
        System.setProperty(Nat64MirrorUtils.SERVER_PROPERTY, StubServer.start().httpsBaseUrl);
        StubServer.trustHttps();
        com.jalnevia.stub.AndroidKeyStoreStandIn.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }
}
