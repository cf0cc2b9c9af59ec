// Stand-in for Google Mobile Ads' AdView: a placeholder banner that shows the word "Ad", see README.md, "Stand-ins (stubs/)"
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        init();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows the placeholder "ad".
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
