/*
 * Keeps process-wide state in static fields that other screens read and change, such as MODE,
 * which the intro screen sets. onCreate first loads the stored settings from the default shared
 * preferences and reads the installed version name. It then starts error reporting, the local
 * database and the service layer, in that order, before any activity runs.
 */
package ru.evdetor.skd.qrscaner;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.List;

import ru.evdetor.skd.qrscaner.components.Database;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.service.Service;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SKDTerminalInfo;

public class App extends Application {

	public static AppMode MODE = AppMode.None;
	public static boolean DEV = false;

	public static boolean KEYBOARD_INPUT = false;

	/**
	 * True when the running VM reports its name as Dalvik; computed once when the class loads.
	 */
	public static boolean DALVIK = System.getProperties().getProperty("java.vm.name").equals("Dalvik");

	public static String DEVICE = "";
	public static String TOKEN = "";
	public static String VER = "None";
	public static String HTTP_USER_AGENT = "ACS-client (Android)";
	public static SKDTerminalInfo Terminal;

	/**
	 * Walks every installed package and returns true on the first whose name contains the fixed
	 * vendor prefix anywhere, not only at the start; returns false if none match.
	 */
	static public boolean isEmbeddedScanner(Context ctx) {
		final PackageManager pm = ctx.getPackageManager();
		final List<PackageInfo> packs = pm.getInstalledPackages(0);

		final String prefixPackageName = "com.urovo";
		for (PackageInfo pi : packs) {
			if (pi.packageName.contains(prefixPackageName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		App.DEVICE = prefs.getString("skd.auth.Device", "");
		App.TOKEN = prefs.getString("skd.auth.Token", "");
		App.DEV = prefs.getBoolean("skd.dev", false);
		App.KEYBOARD_INPUT = prefs.getBoolean("skd.bt_scanner", false);

		try {
			// If the lookup fails, the stack trace is printed and VER keeps its default "None".
			App.VER = getApplicationContext().getPackageManager().getPackageInfo("ru.evdetor.skd.qrscaner", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Error reporting is set up first, with its environment tag chosen by the DEV preference
		// loaded above; Database and then Service follow.
		Sentry.init(getApplicationContext(), "https://sentry.example", "https://SENTRY_KEY_PLACEHOLDER@sentry.example/6", App.DEV ? "development" : "production");
		Database.init(getApplicationContext());
		Service.init(getApplicationContext());
	}
}
