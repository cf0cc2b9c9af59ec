/*
 * Opens the imprint, terms and privacy items from the drawer and inspects the dialogs they show.
 * For imprint and terms, legalLines collects the dialog's stack of TextViews, and assertLine
 * checks each line's text, size in sp and style as set by the markers in the raw text; for privacy
 * the dialog's view is a WebView loading a bundled page.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class LegalTest extends AppTest {

    /** Picks the drawer item and returns the lines of the dialog it opens. */
    private List<TextView> legalLines(int item, int title) {
        // The menu action runs the item's handler directly, without opening the drawer.
        activity().mNavigationView.getMenu().performIdentifierAction(item, 0);
        idle();
        assertTrue(dialog().isShowing());
        assertEquals(string(title), shadowOf(dialog()).getTitle().toString());
        // The dialog's view holds a child whose first child contains one TextView per line, so
        // this walk depends on that nesting.
        ViewGroup lines = (ViewGroup) ((ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).getChildAt(0);
        List<TextView> result = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++)
            result.add((TextView) lines.getChildAt(i));
        return result;
    }

    private void assertLine(TextView line, String text, float sp, int style) {
        assertEquals(text, line.getText().toString());
        // The size is compared in pixels; for example, 26 sp at a scaledDensity of 2 is 52 px.
        assertEquals(sp * activity().getResources().getDisplayMetrics().scaledDensity, line.getTextSize(), 0.01f);
        // A null typeface counts as NORMAL.
        assertEquals(style, line.getTypeface() == null ? Typeface.NORMAL : line.getTypeface().getStyle());
    }

    @Test
    public void imprintAndTermsShowTheirRawTextStyledByTheMarkers() {
        launchOffline();
        // The default TextView size in sp is the size expected for plain lines.
        float normal = new TextView(activity()).getTextSize() / activity().getResources().getDisplayMetrics().scaledDensity;

        List<TextView> imprint = legalLines(R.id.nav_imprint, R.string.imprint);
        // The imprint has nine lines; the headings carry leading line breaks and sizes 26, 22, 20
        // and 17, and the last of these is bold italic.
        assertEquals(9, imprint.size());
        assertLine(imprint.get(0), "\nImprint", 26, Typeface.BOLD);
        assertLine(imprint.get(1), "\nProvider", 22, Typeface.BOLD);
        assertLine(imprint.get(2), "Einkaufszettel app", normal, Typeface.NORMAL);
        assertLine(imprint.get(5), "\n\nContact", 20, Typeface.BOLD);
        assertLine(imprint.get(7), "\n\nResponsible for the content", 17, Typeface.BOLD_ITALIC);
        // Closing the dialog makes the next dialog() call return the terms dialog.
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        List<TextView> terms = legalLines(R.id.nav_terms, R.string.terms_of_service);
        assertLine(terms.get(0), "\nTerms of service", 26, Typeface.BOLD);
        assertLine(terms.get(1), "\n1. Scope", 22, Typeface.BOLD);
    }

    @Test
    public void privacyShowsThePolicyPageInAWebView() {
        launchOffline();
        activity().mNavigationView.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        idle();
        assertTrue(dialog().isShowing());
        assertEquals(string(R.string.privacy), shadowOf(dialog()).getTitle().toString());
        View view = shadowOf(dialog()).getView();
        // The WebView's last loaded URL must be the privacy page among the app's bundled assets.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((WebView) view).getLastLoadedUrl());
    }
}
