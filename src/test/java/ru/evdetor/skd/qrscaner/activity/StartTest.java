package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.TestSupport;

/** Job 1: the app's start through App and the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepareHost();
    }

    private Intro start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (Intro) Robolectric.buildActivity(Intro_.class, launch).setup().get();
    }

    /** The start screen as the user sees it; the README's start command prints it. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText() + (view.isEnabled() ? "" : " (недоступно)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void startScreenWithScannerApp() {
        TestSupport.installScannerApp();
        Intro intro = start();

        System.out.println("=== Start screen ===");
        print(intro.findViewById(R.id.version).getRootView(), "");
        assertEquals("Версия 1.1.24", TestSupport.text(intro.version));
        assertEquals("1.1.24", App.VER);
        assertTrue(intro.online.isEnabled());
        assertTrue(intro.offline.isEnabled());
        assertEquals(View.GONE, intro.instScanner.getVisibility());
    }
}
