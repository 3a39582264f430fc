/*
 * Builds a read-only log viewer in code, with no layout resource. The intent extra picks one of
 * the logger's two histories, all its entries are joined into one string, and the result is shown
 * in a selectable text view inside a scroll view.
 */
package io.cytanix.base;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.light.base.BaseLightActivity;

import io.cytanix.loader.AppContext;
import io.cytanix.loader.ErrorReporter;

import java.util.LinkedList;

/** Shows the log entries the logger wrote for extra "type" ("w" the web pages', others the rest). */
public class BaseLogActivity extends BaseLightActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorReporter logger = AppContext.instance.logger;
        // Any other value of type, including a missing extra, selects appHistory.
        LinkedList history = "w".equals(getIntent().getStringExtra("type")) ? logger.webHistory : logger.appHistory;
        StringBuilder text = new StringBuilder();
        // A null history leaves the screen empty rather than failing.
        if (history != null) {
            for (Object entry : history) {
                // Entries are appended through their toString with no separator, so any line
                // breaks must be inside the entries.
                text.append(entry);
            }
        }
        TextView textView = new TextView(this);
        textView.setTextIsSelectable(true);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
