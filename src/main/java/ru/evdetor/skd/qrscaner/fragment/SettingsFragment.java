/*
 * Settings screen built from R.xml.settings. Its three preferences are looked up by key in
 * onCreate. Two of them start an UpdateManager background check, one for this app's package and
 * one for the zxing scanner package, and both report through the shared onResult. The third opens
 * the terminal information activity through TerminalInformation_.intent.
 */
package ru.evdetor.skd.qrscaner.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.activity.TerminalInformation_;
import ru.evdetor.skd.qrscaner.tasks.UpdateManager;

public class SettingsFragment extends PreferenceFragment
{
    /**
     * Shared by both update buttons. It shows its toasts with btnUpdateApp's context, so
     * btnUpdateApp must already be set when a result arrives. Its texts come from that context
     * too, since the fragment may be detached by then.
     */
    UpdateManager.OnResult onResult = new UpdateManager.OnResult() {
        @Override
        public void onError(Throwable ex) {
            // The toast text is the exception's own message.
            Toast.makeText(btnUpdateApp.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() {
            Toast.makeText(btnUpdateApp.getContext(), btnUpdateApp.getContext().getString(R.string.download_success), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // These keys must match the keys in R.xml.settings, or the click-listener calls below
        // would hit a null preference.
        btnUpdateApp = findPreference("skd.update.app");
        btnUpdateScanner = findPreference("skd.update.scanner");
        btnTerminalInfo = findPreference("skd.terminal.info");

        btnUpdateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Toast.makeText(btnUpdateApp.getContext(), "Проверка запущена в фоновом режиме", Toast.LENGTH_LONG).show();
                    UpdateManager.start(btnUpdateApp.getContext(), "ru.evdetor.skd.qrscaner", onResult);
                    // Returning false leaves the click unconsumed, so the default preference
                    // handling still runs.
                    return false;
                }
            });

        btnUpdateScanner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Toast.makeText(btnUpdateApp.getContext(), "Проверка запущена в фоновом режиме", Toast.LENGTH_LONG).show();
                    // The same callback reports this check, so results from either button look the
                    // same.
                    UpdateManager.start(btnUpdateScanner.getContext(), "com.google.zxing.client.android", onResult);
                    return false;
                }
            });

        btnTerminalInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startActivity(TerminalInformation_.intent(btnTerminalInfo.getContext()).get());
                return false;
            }
        });
    }

    /**
     * Assigned in onCreate and read later by the listeners and onResult.
     */
    Preference btnUpdateApp, btnUpdateScanner, btnTerminalInfo;
}
