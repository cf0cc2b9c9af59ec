/*
 * Shows legal texts in dialogs. makeLegalStuff reads a raw text resource line by line. Each
 * non-empty text line becomes its own TextView in a scrolling vertical layout, and marker lines
 * set the size, gravity, typeface or leading newlines of the next text line. privacyPolicy shows a
 * bundled HTML asset in a WebView dialog instead. Both methods are static and keep no state
 * between calls.
 */
package de.dorvafen.einkaufszettel.mylibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.dorvafen.einkaufszettel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LegalStuff {
    public static void makeLegalStuff(Context context, String title, int file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The TextView that collects styling for the next text line; it is replaced by a fresh one
        // after each text line is added.
        TextView layoutText = new TextView(context);

        // Adjust layout
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view tree is linearLayoutMain, then scrollView, then linearLayoutText, which
        // receives one TextView per text line.
        LinearLayout linearLayoutMain = new LinearLayout(context);
        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayoutMain.setGravity(Gravity.CLIP_VERTICAL);
        linearLayoutMain.setPadding(2,2,2,2);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Child of the scrollview
        LinearLayout linearLayoutText = new LinearLayout(context);
        linearLayoutText.setOrientation(LinearLayout.VERTICAL);
        linearLayoutText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayoutText.setGravity(Gravity.CLIP_VERTICAL);
        linearLayoutText.setPadding(2,2,2,2);

        linearLayoutMain.addView(scrollView);
        scrollView.addView(linearLayoutText);

        String line;
        // Collects newlines from marker lines, then the text line itself; it is reset after each
        // text line is shown.
        StringBuilder sb = new StringBuilder();

        // file must be a raw resource id; Resources throws NotFoundException for an unknown id.
        InputStream is = context.getResources().openRawResource(file);
        // No charset is given, so Android's default, UTF-8, is used; the file must be UTF-8 for
        // the markers containing Ü to match.
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);

        try {
            // contains() matches a marker anywhere in a line, and the checks run in order, so the
            // first marker found decides and the rest of that line is dropped.
            while ((line = reader.readLine()) != null) {
                if (line.contains("---COM---")) continue; // Comments
                // Example: the lines "---Ü1---" then "Terms" produce one TextView reading
                // "\nTerms" at 26sp, centered and bold.
                if (line.contains("---Ü1---")) {
                    layoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
                    layoutText.setGravity(Gravity.CENTER);
                    layoutText.setTypeface(null, Typeface.BOLD);
                    sb.append("\n");
                    continue;
                }
                if (line.contains("---Ü2---")) {
                    layoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                    layoutText.setGravity(Gravity.START);
                    layoutText.setTypeface(null, Typeface.BOLD);
                    sb.append("\n");
                    continue;
                }
                if (line.contains("---Ü3---")) {
                    layoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    layoutText.setGravity(Gravity.START);
                    layoutText.setTypeface(null, Typeface.BOLD);
                    sb.append("\n");
                    continue;
                }
                // Unlike the other heading markers, this one leaves gravity as it is on the
                // current TextView.
                if (line.contains("---Ü4---")) {
                    layoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                    layoutText.setTypeface(null, Typeface.BOLD_ITALIC);
                    // Bold italic
                    sb.append("\n");
                    continue;
                }
                // Only gravity is reset; any size or typeface set earlier on the same TextView
                // remains.
                if (line.contains("---T---")) {
                    layoutText.setGravity(Gravity.START);
                    // Normal
                    continue;
                }
                // Each such line adds one more leading newline, so two in a row give two blank
                // lines before the next text.
                if (line.contains("---N---")) {
                    // New Line
                    sb.append("\n");
                    continue;
                }
                // Only truly empty lines are skipped; a line of spaces is shown as text.
                if (line.equals("")) continue;
                layoutText.setText(sb.append(line).toString());
                linearLayoutText.addView(layoutText, lp);
                sb = new StringBuilder();
                layoutText = new TextView(context);

            }
        } catch (IOException ignored) {
            // Show whatever was read so far
        }
        try {
            reader.close(); // also closes the raw resource stream
        } catch (IOException ignored) {
        }

        // Add layout to builder
        builder.setView(linearLayoutMain);
        builder.setTitle(title);
        // A null listener makes the button only close the dialog.
        builder.setPositiveButton(context.getString(R.string.ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void privacyPolicy(final Activity activity, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        WebView webView = new WebView(activity);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
        builder.setView(webView);
        builder.setTitle(title);
        builder.setPositiveButton(activity.getString(R.string.ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
