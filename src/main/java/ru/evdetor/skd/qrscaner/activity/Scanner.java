/*
 * Abstract base activity for ticket scanning. It collects barcodes from three sources: the
 * embedded scanner's broadcast, the keyboard field (Enter key or manual button) and a ZXing camera
 * scan. Each source stores the code and event, then calls the subclass's checkCode. The subclass
 * reports results through skdCheckPositive or skdCheckNegative, which play a background colour
 * pulse and a sound, and ends each check with checkComplete. onCreate prepares sounds and
 * vibration. afterViews opens the hardware scanner and wires the listeners, then calls
 * initiateScanner. onResume registers the broadcast receiver and onPause unregisters it.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.FontsOverride;
import ru.evdetor.skd.qrscaner.utils.statistic.SkdAnalyzeProcess;

@EActivity
abstract class Scanner extends AppCompatActivity {

    /**
     * Passed as skdEvent and matched in the subclass's checkCode to choose an entry or an exit
     * check.
     */
    public static final String EVENT_IN = "checkTicketAndRegisterIn";
    public static final String EVENT_OUT = "checkTicketAndRegisterOut";

    /**
     * TEXT VIEW
     */
    @ViewById TextView information;

    @ViewById TextView showdate;

    @ViewById TextView showname;

    @ViewById TextView buildname;

    @ViewById TextView ticketsection;

    @ViewById TextView ticketplace;

    @ViewById TextView pushkinTicket;

    @ViewById TextView spectatorName;

    @ViewById TextView spectatorDocumentNumber;

    /**
     * EDIT TEXT
     */

    @ViewById EditText keyboardInput;

    /**
     * PROGRESS BAR
     */

    @ViewById ProgressBar checkProgress;
    /**
     * BUTTON
     */

    @ViewById(R.id.btnQRScan) Button btnScanCode;

    @ViewById Button btnRelease;

    @ViewById Button btnComplaint;
    /**
     * LAYOUT
     */
    @ViewById ViewGroup layoutScanTop;

    // Sounds
    private MediaPlayer positive;
    private MediaPlayer negative;

    // Animation
    ValueAnimator skdAllow;

    ValueAnimator skdDisallow;

    // System Service
    Vibrator mVibrator;

    /**
     * Barcode and event of the current check. The release button reuses skdBarcode, and
     * checkComplete copies it into prevBarcode.
     */
    String skdBarcode;
    int ticketId;
    String skdEvent;

    /**
     * Set only by the broadcast receiver and cleared in checkComplete. The keyboard and camera
     * paths neither read nor set it.
     */
    protected boolean inProgress = false;

    /**
     * Last completed barcode and the time its check completed, used to drop repeat scans.
     */
    protected String prevBarcode;
    protected long time;

    /**
     * Handles the hardware scanner broadcast. It vibrates on every broadcast, even one that is
     * ignored afterwards.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mVibrator.vibrate(100);
            byte[] barocode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            intent.getByteExtra("barcodeType", (byte) 0);
            // Uses only the first length bytes, decoded with the platform default charset. A
            // missing length gives 0 and an empty string.
            String barcodeStr = new String(barocode, 0, barocodelen);
            if (inProgress) {
                return;
            }
            // Ignore the same barcode scanned again within a second
            if (barcodeStr.equals(prevBarcode) && System.currentTimeMillis() - time < 1000) {
                return;
            }

            inProgress = true;

            SkdAnalyzeProcess.it(STATISTIC_OPERATION_NAME);
            checkCode(barcodeStr, EVENT_IN);
        }
    };

    protected static final String SCAN_ACTION = "urovo.rcv.message";

    protected static final String STATISTIC_OPERATION_NAME = "ScanBarcode";

    /**
     * Subclass hooks: initiateScanner runs once the views are wired, and checkCode reads
     * skdBarcode and skdEvent.
     */
    abstract protected void initiateScanner();

    abstract protected void checkCode();

    abstract protected void complain();

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Player for the failure sound; the success player is created on the next line. Both are
        // reused for every check.
        negative = MediaPlayer.create(this, R.raw.fail);
        positive = MediaPlayer.create(this, R.raw.success);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void initiateComponents(View root) {
        // Animates the root background from white to light green. ArgbEvaluator interpolates each
        // colour channel, because plain int interpolation of packed colours would pass through
        // unrelated colours.
        this.skdAllow = ObjectAnimator.ofInt(root, "backgroundColor", Color.WHITE, 0xFF80FF80);
        skdAllow.setDuration(1000);
        skdAllow.setEvaluator(new ArgbEvaluator());
        // One reversed repeat makes the pulse go white, then green, then white, over about 2000 ms
        // in total.
        skdAllow.setRepeatCount(1);
        skdAllow.setRepeatMode(ValueAnimator.REVERSE);

        this.skdDisallow = ObjectAnimator.ofInt(root, "backgroundColor", Color.WHITE, 0xFFFF8080);
        skdDisallow.setDuration(1000);
        skdDisallow.setEvaluator(new ArgbEvaluator());
        skdDisallow.setRepeatCount(1);
        skdDisallow.setRepeatMode(ValueAnimator.REVERSE);

        // Consumes only the Enter key-down event. A blank or whitespace-only entry is ignored but
        // still consumed, so it does not insert a newline.
        keyboardInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    EditText textInput = (EditText) v;
                    String barcode = textInput.getText().toString().trim();
                    if (barcode.length() > 0) {
                        checkCode(barcode, EVENT_IN);
                        textInput.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        View.OnClickListener scanClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnQRScan) {
                    // App.KEYBOARD_INPUT chooses between focusing the text field and launching the
                    // ZXing camera scan, whose result arrives in onActivityResult.
                    if (App.KEYBOARD_INPUT) {
                        keyboardInput.requestFocus();
                    } else {
                        IntentIntegrator qrScanIntegrator = new IntentIntegrator(Scanner.this);
                        qrScanIntegrator.initiateScan();
                    }
                }
            }
        };


        this.btnScanCode.setOnClickListener(scanClickListener);

        this.btnRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rechecks the current barcode as an exit and hides the button so it only comes
                // back on another PASSAGE_IMPOSSIBLE result.
                skdEvent = EVENT_OUT;
                Scanner.this.checkCode();
                btnRelease.setVisibility(View.GONE);
            }
        });

        this.btnComplaint.setOnClickListener( btn -> {
            // Hidden before sending, so one display of the button leads to at most one complaint.
            btn.setVisibility(View.GONE);
            this.complain();
        });

        initiateScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        this.unregisterReceiver(mScanReceiver);
    }

    @Override
    public void onResume() {
        this.updateControl(true);


        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        this.registerReceiver(mScanReceiver, filter);

        super.onResume();

    }

    /**
     * Ends a check: it restores the controls, records the barcode and time for the one-second
     * repeat filter, and lets the broadcast receiver accept codes again.
     */
    public void checkComplete(boolean btnShow) {
        this.updateControl(btnShow);
        prevBarcode = skdBarcode;
        time = System.currentTimeMillis();
        inProgress = false;
    }

    public void updateControl(boolean btnShow) {
        keyboardInput.setEnabled(btnShow);

        // On devices with an embedded scanner the soft keyboard is hidden and kept hidden, since
        // codes arrive by broadcast.
        if (App.isEmbeddedScanner(this)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        btnScanCode.setEnabled(btnShow);

    }

    @AfterViews
    public void afterViews() {
        FontsOverride.setDefaultFont(this.getApplicationContext(), "DEFAULT", "fonts/PT_Sans_Narrow_Web_Bold.ttf");

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }

        try {
            // Opens the hardware scanner and hides the camera button. Any exception is ignored; if
            // it is thrown before the hide, the button stays visible.
            if (App.isEmbeddedScanner(this)) {
                ScanManager sdkManager = new ScanManager();
                sdkManager.openScanner();
                sdkManager.switchOutputMode(0);

                this.btnScanCode.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

        // Runs even when the scanner setup fails, so the listeners and initiateScanner are always
        // wired once the views exist.
        initiateComponents(layoutScanTop);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from a ZXing scan. Null
        // contents mean the scan was cancelled, and nothing is checked.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Получить содержимое QR-кода
            String contents = result.getContents();
            // Получить формат штрих кода
            String format = result.getFormatName();

            if (contents == null) {
                return;
            }

            // Вывод в Toast
            Toast.makeText(getApplicationContext(), "Код: " + contents + ", формат: " + format, Toast.LENGTH_SHORT).show();

            checkCode(contents, EVENT_IN);
        }
    }

    /**
     * Common entry for all input paths: it stores the code and event in fields that the subclass
     * reads, then starts the check.
     */
    private void checkCode(String code, String event) {
        this.skdBarcode = code;
        this.skdEvent = event;
        this.checkCode();
    }

    /**
     * Same trim-and-check as the Enter key path, taking the text from keyboardInput rather than
     * from the clicked view.
     */
    public void onClickCheckQrManually(View v) {
        String barcode = keyboardInput.getText().toString().trim();
        if (barcode.length() > 0) {
            checkCode(barcode, EVENT_IN);
            keyboardInput.setText("");
        }
    }

    /**
     * Plays the green pulse and the success sound. skdCheckNegative below does the same with red
     * and the failure sound.
     */
    protected void skdCheckPositive() {
        skdAllow.start();
        positive.start();
    }

    protected void skdCheckNegative() {
        skdDisallow.start();
        negative.start();
    }

}
