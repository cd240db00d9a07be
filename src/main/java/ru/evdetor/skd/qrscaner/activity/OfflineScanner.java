/*
 * Offline variant of the scanner that checks tickets and performances against local SQL tables
 * instead of a server. initiateScanner opens those tables and decides whether to load offline
 * data. It loads without asking when data was never loaded or the ticket table is empty, and
 * otherwise offers a reload only when a network is present. checkCode looks up the scanned code,
 * fills the show and ticket fields, applies the ticket state rules and records entry and exit in
 * the local passed flag. One second later it reports completion through checkComplete(true).
 */
package ru.evdetor.skd.qrscaner.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.DateFormat;
import ru.evdetor.skd.qrscaner.components.PerformanceInfoSql;
import ru.evdetor.skd.qrscaner.components.ReloadOfflineInformation;
import ru.evdetor.skd.qrscaner.components.TicketInfoOfflineSql;
import ru.evdetor.skd.qrscaner.service.common.components.complex.PerformanceInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketState;
import ru.evdetor.skd.qrscaner.utils.Network;

@EActivity(R.layout.offlinescanner)
public class OfflineScanner extends Scanner {
	@ViewById(R.id.offline) View modeOffline;

	@Override
	protected void initiateScanner() {
		modeOffline.setVisibility(View.VISIBLE);

		ticketSql = new TicketInfoOfflineSql(this.getApplicationContext());
		performanceInfoSql = new PerformanceInfoSql(this.getApplicationContext());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The loader's result decides what the screen does next. On success the reload time is
		// saved and the counts are shown; if no tickets came back, OK closes the activity. On
		// failure the error is shown and OK always closes it.
		final ReloadOfflineInformation information = new ReloadOfflineInformation(this) {
			@Override
			protected void onPostExecute(final Result result) {
				super.onPostExecute(result);

				if (result.status) {
					// Only a successful load stores the time, so after a failed first load the
					// stored value stays 0 and the next start loads again without asking.
					prefs.edit().putLong(LAST_RELOAD_DATE, System.currentTimeMillis()).apply();

					String msg = result.offTickets > 0 ?
							"Информация для работы в оффлайн режиме загружена:\n" +
							"Всего мероприятий: " + result.offEvents + "\n" +
							"Всего билетов: " + result.offTickets
							:
							"Информация для работы в оффлайн проверена, данные по мероприятиям не обнаружены!";

					new AlertDialog.Builder(OfflineScanner.this)
							.setMessage(msg)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									if (result.offTickets == 0) {
										finish();
									}
								}
							})
							.create().show();
				} else {
					new AlertDialog.Builder(OfflineScanner.this)
							.setTitle(R.string.error)
							.setMessage(result.error)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							})
							.create().show();
				}
			}
		};

		long lastReloadDate = prefs.getLong(LAST_RELOAD_DATE, 0);

		// A stored time of 0 or an empty ticket table forces a load. Otherwise, with a positive
		// time, a present network means the user is asked, and no network means the existing data
		// is used as is.
		if (lastReloadDate == 0 || ticketSql.total() == 0) {
			information.execute();
		} else if (lastReloadDate > 0) {
			if (Network.ison(this) != null) {
				checkUpdate(information);
			}
		}
	}

	/**
	 * Shared preference key holding the time of the last successful reload, in milliseconds.
	 */
	private final static String LAST_RELOAD_DATE = OfflineScanner.class.getName() + ".LastReloadDate";
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
	private SharedPreferences prefs;
	private TicketInfoOfflineSql ticketSql;
	private PerformanceInfoSql performanceInfoSql;

	/**
	 * Shows when data was last loaded, formatted with sdf as year.month.day hours:minutes; OK runs
	 * the loader and Cancel keeps the current offline data.
	 */
	private void checkUpdate(final ReloadOfflineInformation loader) {
		long lastReloadDate = prefs.getLong(LAST_RELOAD_DATE, 0);
		String msg = getString(R.string.offline_update_time, sdf.format(new Date(lastReloadDate)));

		new AlertDialog.Builder(this)
				.setTitle(R.string.data_load)
				.setMessage(msg)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loader.execute();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	@Override
	protected void checkCode() {
		try {
			TicketInfoOffline ticket = ticketSql.get(skdBarcode);

			boolean allow = false;
			String msg = null;

			// An unknown barcode shows a not-found message with the code and leaves the show and
			// ticket fields as they were.
			if (ticket == null) {
				msg = getString(R.string.Ticket_notfount, skdBarcode);
				skdCheckNegative();
			} else {
				PerformanceInfo performanceInfo = performanceInfoSql.get(ticket.z0_perf_id);

				// If the performance row is missing, the show fields keep whatever they last
				// displayed.
				if (performanceInfo != null) {
					showname.setText(performanceInfo.name);
					buildname.setText(performanceInfo.hallName);
					showdate.setText(performanceInfo.dateTime == null ? "Дата не указана" : DateFormat.parse(performanceInfo.dateTime));
				}

				ticketsection.setText(ticket.sectionName);
				ticketplace.setText(getString(R.string.TicketInfo_row, ticket.line, ticket.place));

				if (ticket.state == TicketState.RETURNED) {
					msg = getString(R.string.TicketCheckResultCode_RETURNED);
					skdCheckNegative();
				} else if (ticket.state == TicketState.REJECTED) {
					msg = getString(R.string.TicketCheckResultCode_REJECTED);
					skdCheckNegative();
				} else if (ticket.state == TicketState.OK) {
					// passed=true means the holder is inside. Example: with passed=false and event
					// IN, passed is set to true, saved, and entry is allowed. Scanning again with
					// IN is refused and the release button is shown, while OUT resets passed to
					// false and allows exit.
					if (ticket.passed) {
						if (skdEvent.equals(EVENT_OUT)) {
							ticket.passed = false;
							ticketSql.update(ticket);

							msg = getString(R.string.TicketCheckResultCode_OK_out);
							allow = true;
							skdCheckPositive();
						} else {
							msg = getString(R.string.TicketCheckResultCode_PASSAGE_IMPOSSIBLE);
							btnRelease.setVisibility(View.VISIBLE);
							skdCheckNegative();
						}
					} else {
						if (skdEvent.equals(EVENT_IN)) {
							ticket.passed = true;
							ticketSql.update(ticket);

							msg = getString(R.string.TicketCheckResultCode_OK_in);
							allow = true;
							skdCheckPositive();
						} else {
							msg = getString(R.string.TicketCheckResultCode_PASSAGE_IMPOSSIBLE);
							btnRelease.setVisibility(View.VISIBLE);
							skdCheckNegative();
						}
					}
				}
			}

			// msg stays null for a state other than RETURNED, REJECTED or OK, which leaves the
			// previous text in place and starts skdDisallow.
			if (msg != null) {
				information.setText(msg);
			}

			if (allow)
				skdAllow.start();
			else
				skdDisallow.start();
		} finally {
			// This runs even when the lookup throws: a background thread sleeps one second, then
			// checkComplete(true) is called on the UI thread, so completion is reported one second
			// after the result appears.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					checkComplete(true);
				}
			}.execute();
		}
	}

	@Override
	protected void complain() {
		// Do nothing, offline mode
	}
}
