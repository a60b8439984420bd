/*
 * Launches the app through Host and prints the title and, depth first, the text of every TextView
 * inside flContent; it asserts nothing.
 */
package com.blogspot.garredex.btvib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * StartApp
 * Starts the app in its host here, Robolectric, and prints what MainActivity shows
 */

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(R.id.flContent));
    }

    private static void print(View view) {
        // Only TextViews print, including subclasses such as buttons, and other views that are not
        // groups are skipped.
        if (view instanceof TextView)
            System.out.println("[" + ((TextView) view).getText() + "]");
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
