/*
 * Tab that shows the terminal's building, device name and number from App.Terminal. onCreateView
 * binds the three text views. Any message sent to handler refreshes them, showing the unavail text
 * when App.Terminal is null. The fragment instance is retained across configuration changes.
 */
package ru.evdetor.skd.qrscaner.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;

public class TabInfoFragment extends Fragment
{
    public TextView termbuild;
    public TextView termdevice;
    public TextView termnumber;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the fragment.
     * The message's content is ignored.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            // Messages that arrive before onCreateView has bound the views change nothing.
            if(TabInfoFragment.this.termbuild!=null && TabInfoFragment.this.termdevice !=null
                    && TabInfoFragment.this.termnumber !=null)
            {
                if (App.Terminal != null)
                {
                    TabInfoFragment.this.termbuild.setText(App.Terminal.buildingName);
                    TabInfoFragment.this.termdevice.setText(App.Terminal.name);
                    TabInfoFragment.this.termnumber.setText(String.valueOf(App.Terminal.number));
                } else {
                    // getString needs the fragment to be attached to a context.
                    TabInfoFragment.this.termbuild.setText(getString(R.string.unavail));
                    TabInfoFragment.this.termdevice.setText(getString(R.string.unavail));
                    TabInfoFragment.this.termnumber.setText(getString(R.string.unavail));
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it handler, across configuration changes. onCreateView
        // rebinds the view fields for each new layout.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.tabinfo, container, false);

        this.termbuild = rootView.findViewById(R.id.tab_info_text_build);
        this.termdevice = rootView.findViewById(R.id.tab_info_text_device);
        this.termnumber = rootView.findViewById(R.id.tab_info_text_number);

        return rootView;
    }
}
