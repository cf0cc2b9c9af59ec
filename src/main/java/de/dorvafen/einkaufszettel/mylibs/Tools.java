package de.dorvafen.einkaufszettel.mylibs;

import android.content.Intent;

public class Tools {
    /**
     * Cleans a list, category or entry name: surrounding blanks and line breaks are removed. An
     * empty result means "no name".
     */
    public static String checkName(String name) {
        return name.trim();
    }

    /**
     * A text/plain send intent with the given text, aimed at WhatsApp when whatsapp is set.
     */
    public static Intent createSendIntent(String text, boolean whatsapp) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (whatsapp)
            intent.setPackage("com.whatsapp");
        return intent;
    }
}
