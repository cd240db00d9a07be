package ru.evdetor.skd.qrscaner.activity;

import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;

import ru.evdetor.skd.qrscaner.TestSupport;

/** What the user does and sees on a scanner screen. */
final class ScannerSupport {
    private ScannerSupport() {}

    /** Types the code and presses Enter, then waits for the result and the pause after it. */
    static String type(Scanner scanner, String code) {
        scanner.keyboardInput.setText(code);
        scanner.keyboardInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return result(scanner);
    }

    static String result(Scanner scanner) {
        TestSupport.waitFor("check result", () -> !TestSupport.text(scanner.information).startsWith("Проверка")
                && scanner.btnScanCode.isEnabled());
        return TestSupport.text(scanner.information);
    }

    /** The flashes the screen starts from now on: green or red. */
    static List<String> flashes(Scanner scanner) {
        List<String> seen = new ArrayList<>();
        scanner.skdAllow.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { seen.add("green"); }
        });
        scanner.skdDisallow.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { seen.add("red"); }
        });
        return seen;
    }

    static boolean played(Scanner scanner, String sound) throws Exception {
        MediaPlayer player = TestSupport.field(scanner, Scanner.class, sound);
        ShadowMediaPlayer.State state = shadowOf(player).getState();
        return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }
}
