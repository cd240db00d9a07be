/*
 * Shows four collapsible help sections, each a clickable header row paired with its own WebView. A
 * section's page is loaded from raw resources only on the first tap of its row. Tapping a closed
 * section hides all four and opens it, and tapping an open one closes all, so after any tap at
 * most one section is visible.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.Sentry;

public class HelpIntro extends Activity {
    WebView view1;
    WebView view2;
    WebView view3;
    WebView view4;
    LinearLayout item1;
    LinearLayout item2;
    LinearLayout item3;
    LinearLayout item4;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.helpintro);

            item1 = findViewById(R.id.helpintro_item_1);
            item2 = findViewById(R.id.helpintro_item_2);
            item3 = findViewById(R.id.helpintro_item_3);
            item4 = findViewById(R.id.helpintro_item_4);

            view1 = findViewById(R.id.helpintro_web_1);
            view2 = findViewById(R.id.helpintro_web_2);
            view3 = findViewById(R.id.helpintro_web_3);
            view4 = findViewById(R.id.helpintro_web_4);

            item1.setOnClickListener(new ClickShowRow(view1, "helpintrocontent1.html"));
            item2.setOnClickListener(new ClickShowRow(view2, "helpintrocontent2.html"));
            item3.setOnClickListener(new ClickShowRow(view3, "helpintrocontent3.html"));
            item4.setOnClickListener(new ClickShowRow(view4, "helpintrocontent4.html"));
        } catch (Exception e) {
            Sentry.captureException(e);
            throw e;
        }
    }

    private class ClickShowRow implements View.OnClickListener {
        private WebView view;
        private String contentName;
        /**
         * False until the first click, so each page is loaded at most once per activity instance.
         */
        private boolean loaded;

        private ClickShowRow(WebView view, String contentName) {
            this.view = view;
            this.contentName = contentName;
        }

        @Override
        public void onClick(View v) {
            if (!loaded) {
                view.loadUrl("file:///android_res/raw/" + contentName);
                loaded = true;
            }
            // Example: section 1 open and section 2 tapped: all four are hidden, then section 2 is
            // shown. If section 2 was already open, it only gets hidden, leaving none visible.
            if (view.getVisibility() == View.GONE) {
                hidehelp();
                view.setVisibility(View.VISIBLE);
            } else {
                hidehelp();
            }
        }
    }

    private void hidehelp() {
        for (WebView w : new WebView[]{view1, view2, view3, view4}) {
            w.setVisibility(View.GONE);
        }
    }
}
