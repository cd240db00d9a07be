/*
 * Start screen built with AndroidAnnotations. After the views are bound, it shows the version and
 * deletes leftover files whose names start with "qrscaner-" from the app's files directory. It
 * enables the online and offline buttons only when the device has the embedded scanner or a
 * barcode app is installed; otherwise it downloads the ZXing app through UpdateManager and keeps
 * the buttons disabled. Each mode button records App.MODE before opening its scanner screen, and
 * onResume runs a self-update check at most every six hours while a network is present.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import com.google.zxing.integration.android.IntentIntegrator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

import java.io.File;
import java.io.FilenameFilter;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.AppMode;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.tasks.UpdateManager;
import ru.evdetor.skd.qrscaner.utils.Network;

@EActivity(R.layout.intro)
public class Intro extends Wrapper {

	@ViewById(R.id.version) TextView version;
	@ViewById(R.id.online) View online;
	@ViewById(R.id.offline) View offline;
	@ViewById(R.id.inst_scanner) View instScanner;

	@AnimationRes(R.anim.logo_scanner) Animation logoAnim;

	@AfterViews
	void afterViews() {
		try {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) actionBar.setTitle("");

			version.setText(getString(R.string.intro_version, App.VER));
			// Tapping the version label opens the help screen.
			version.setOnClickListener(v -> help());

			final String prefix = "qrscaner-";
			String[] files = getFileStreamPath("").list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(prefix);
				}
			});

			for (String file : files) {
				if (!getFileStreamPath(file).delete()) {
					Log.w(Intro.class.getName(), "Can't remove file [" + file + "]");
				}
			}

			// The install button repeats the availability check, so after installing the app the
			// user taps it to unlock the mode buttons. If the app is still missing, it starts
			// another download and disables itself until onResult fires.
			instScanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!App.isEmbeddedScanner(Intro.this) && !IntentIntegrator.exist(Intro.this)) {
						UpdateManager.start(Intro.this, "com.google.zxing.client.android", onResult);

						online.setEnabled(false);
						offline.setEnabled(false);
						instScanner.setVisibility(View.VISIBLE);
						instScanner.setEnabled(false);
					} else {
						online.setEnabled(true);
						offline.setEnabled(true);
						instScanner.setVisibility(View.GONE);
					}
				}
			});

			if (!App.isEmbeddedScanner(this) && !IntentIntegrator.exist(this)) {
				Toast.makeText(this, "Дождитесь загрузки и запуска установки модуля сканирования", Toast.LENGTH_LONG).show();
				UpdateManager.start(this, "com.google.zxing.client.android", onResult);
				online.setEnabled(false);
				offline.setEnabled(false);
				instScanner.setVisibility(View.VISIBLE);
				instScanner.setEnabled(false);
			} else {
				online.setEnabled(true);
				offline.setEnabled(true);
				instScanner.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Sentry.captureException(e);
			throw e;
		}
	}

	/**
	 * Both outcomes only re-enable the install button; the mode buttons stay disabled until that
	 * button's check succeeds.
	 */
	UpdateManager.OnResult onResult = new UpdateManager.OnResult() {
		@Override
		public void onError(Throwable ex) {
			Toast.makeText(Intro.this, ex.getMessage(), Toast.LENGTH_LONG).show();
			instScanner.setEnabled(true);
		}

		@Override
		public void onSuccess() {
			Toast.makeText(Intro.this, getString(R.string.download_success), Toast.LENGTH_LONG).show();
			instScanner.setEnabled(true);
		}
	};

	/**
	 * Back is swallowed, so this screen cannot be closed with the back key.
	 */
	@Override
	public void onBackPressed() { }

	/**
	 * Zero means no update check has run yet in this activity instance.
	 */
	private long lastUpdateCheck = 0;

	@Override
	protected void onResume() {
		super.onResume();

		// 1000*60*60*6 = 21,600,000 ms, or six hours. After a check at time T, the next one runs
		// only on a resume after T + 21,600,000 and only while Network.ison returns non-null.
		if (Network.ison(this) != null &&
				(lastUpdateCheck == 0 ||
						(lastUpdateCheck + (1000 * 60 * 60 * 6)) < System.currentTimeMillis())) {
			UpdateManager.start(this, "ru.evdetor.skd.qrscaner", onResult);
			lastUpdateCheck = System.currentTimeMillis();
		}
	}

	private void help() {
		Intent i = new Intent(this, HelpIntro.class);
		startActivity(i);
	}

	/**
	 * On Lollipop and later this returns slide animation options; on older versions it returns an
	 * empty bundle, so startActivity gets no custom transition.
	 */
	private Bundle makeCustomAnimationSlide() {
		Bundle bundle;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bundle = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_from_right, R.anim.slide_in_left).toBundle();
		} else {
			bundle = new Bundle();
		}

		return bundle;
	}

	@Click({R.id.config})
	public void onClickPreferences(View view) {
		Intent i = new Intent(this, SettingsPassword_.class);
		startActivity(i);
	}

	@Click({R.id.diagnostic})
	public void onClickDiagnostic(View view) {
		Intent i = new Intent(this, CheckService.class);
		startActivity(i);
	}

	@Click({R.id.offline})
	public void onClickModeOffline(View view) {
		// MODE is set before the scanner screen is started, so the value is already in place when
		// that screen opens.
		App.MODE = AppMode.OFFLINE;
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_in_left);
		Intent i = new Intent(this, OfflineScanner_.class);
		startActivity(i, makeCustomAnimationSlide());
	}

	@Click({R.id.online})
	public void onClickModeOnline(View view) {
		App.MODE = AppMode.ONLINE;
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_in_right);
		Intent i = new Intent(this, OnlineScanner_.class);
		Bundle bundle;

		// Same as makeCustomAnimationSlide, but sliding the other way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bundle = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_from_left, R.anim.slide_in_right).toBundle();
		} else {
			bundle = new Bundle();
		}

		startActivity(i, bundle);
	}
}
