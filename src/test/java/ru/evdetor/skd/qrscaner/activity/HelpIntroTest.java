/*
 * Checks the help screen's sections: clicking a row shows its WebView with the matching raw HTML
 * page and hides the section opened before it. Clicking an open row again closes it, which leaves
 * every section hidden.
 */
package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help's rows open and close their own sections. */
@RunWith(RobolectricTestRunner.class)
public class HelpIntroTest {

    @Test
    public void rowsOpenTheirSectionOnly() {
        HelpIntro help = Robolectric.buildActivity(HelpIntro.class).setup().get();
        help.item1.performClick();
        assertEquals(View.VISIBLE, help.view1.getVisibility());
        assertEquals("file:///android_res/raw/helpintrocontent1.html", shadowOf(help.view1).getLastLoadedUrl());

        // Opening row 3 must close row 1, so only one section is visible at a time.
        help.item3.performClick();
        assertEquals(View.GONE, help.view1.getVisibility());
        assertEquals(View.VISIBLE, help.view3.getVisibility());
        assertEquals("file:///android_res/raw/helpintrocontent3.html", shadowOf(help.view3).getLastLoadedUrl());

        help.item3.performClick();
        assertEquals(View.GONE, help.view3.getVisibility());
        assertEquals(View.GONE, help.view2.getVisibility());
        assertEquals(View.GONE, help.view4.getVisibility());
    }
}
