/*
 * Chooses English or Arabic for player UI text from KaserLoginLocale.arabic. playerContext stores
 * the application context and returns a context whose locale matches that choice. player() and
 * reload() turn known Arabic labels into English through english() when Arabic is not chosen.
 * playerApp is set only by playerContext, so until it runs, player() returns its input unchanged.
 */
package com.veltavia.syrotec;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.widget.TextView;

import java.util.Locale;

public final class OriginalLabels {
    /**
     * Volatile, so player() on any thread sees the latest context stored by playerContext().
     */
    private static volatile Context playerApp;

    private OriginalLabels() {
    }

    /**
     * Returns the activity itself when its first configured locale already has the chosen
     * language. Otherwise it returns a new context whose configuration holds only that locale and
     * its layout direction, while the activity's own configuration stays as it is. Example: first
     * locale fr-FR with Arabic off gives "en", which does not match, so it returns an English,
     * left-to-right context.
     */
    public static Context playerContext(Context activity) {
        playerApp = activity.getApplicationContext();
        String language = KaserLoginLocale.arabic(activity) ? "ar" : "en";
        Configuration current = activity.getResources().getConfiguration();
        // An empty locale list never matches, so it gets the override.
        if (!current.getLocales().isEmpty() && language.equals(current.getLocales().get(0).getLanguage())) {
            return activity;
        }
        Configuration config = new Configuration(current);
        Locale locale = Locale.forLanguageTag(language);
        config.setLocales(new LocaleList(locale));
        config.setLayoutDirection(locale);
        return activity.createConfigurationContext(config);
    }

    /**
     * The language here comes from the stored application context, not from the caller.
     */
    public static String player(String localized) {
        Context context = playerApp;
        if (context != null && !KaserLoginLocale.arabic(context)) {
            return english(localized);
        }
        return localized;
    }

    /**
     * The language comes from the TextView's own context. Only plain String values are translated;
     * other CharSequence types such as styled text are set unchanged.
     */
    public static void reload(TextView text, CharSequence localized) {
        text.setText(localized instanceof String && !KaserLoginLocale.arabic(text.getContext())
                ? english((String) localized) : localized);
    }

    /** Maps the Arabic player labels to English; unknown text is returned unchanged. */
    static String english(String text) {
        // Matches exact strings only, so extra spaces or different characters fall to default; a
        // null text throws NullPointerException here.
        switch (text) {
            case "\u0627\u0644\u0645\u0634\u063a\u0644":
                return "Player";
            case "\u0627\u0644\u0639\u0648\u062f\u0629":
            case "\u0631\u062c\u0648\u0639":
                return "Back";
            case "\u0627\u0644\u0623\u0642\u0633\u0627\u0645":
                return "Categories";
            case "\u0627\u0644\u0642\u0646\u0648\u0627\u062a":
                return "Channels";
            case "\u0627\u0644\u0635\u0648\u062a \u0627\u0644\u0623\u0635\u0644\u064a":
                return "Original audio";
            case "\u0635\u0648\u062a\u064a\u0627\u062a":
                return "Audio";
            case "\u0635\u0648\u062a\u064a\u0627\u062a M3U":
                return "M3U audio";
            case "\u0627\u0644\u0635\u0648\u062a\u064a\u0627\u062a \u2014 + \u062a\u0623\u062e\u064a\u0631 \u0627\u0644\u062a\u0639\u0644\u064a\u0642   \u2212 \u062a\u0623\u062e\u064a\u0631 \u0627\u0644\u0635\u0648\u0631\u0629":
                return "Audio sync \u2014 + delays commentary, \u2212 delays video";
            // Leading spaces in a key are kept in its English value.
            case "  (\u0627\u0636\u063a\u0637 \u062d\u0641\u0638)":
                return "  (press Save)";
            case "+1\u062b":
                return "+1s";
            case "0 \u062b":
                return "0 s";
            case " \u062b":
                return " s";
            case "+5\u062b":
                return "+5s";
            // These keys and their values use the minus sign U+2212 rather than a hyphen, and "0
            // s" keeps its space.
            case "\u22121\u062b":
                return "\u22121s";
            case "\u22125\u062b":
                return "\u22125s";
            case "\u062d\u0641\u0638 \u0627\u0644\u062a\u0623\u062e\u064a\u0631":
                return "Save delay";
            case "\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0648\u0627\u062a \u0635\u0648\u062a\u064a\u0627\u062a":
                return "No audio channels";
            case "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0648\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0627\u0626\u0645\u0629\u2026":
                return "Refreshing the app and loading your playlist\u2026";
            case "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0642\u0627\u0626\u0645\u0629. \u0623\u0639\u062f \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u0645\u062a\u0627\u0628\u0639\u0629\u061b \u0628\u064a\u0627\u0646\u0627\u062a\u0643 \u0645\u062d\u0641\u0648\u0638\u0629.":
                return "Playlist saved. Reopen the app to continue.";
            case "\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0622\u0646. \u0628\u064a\u0627\u0646\u0627\u062a\u0643 \u0627\u0644\u0633\u0627\u0628\u0642\u0629 \u0645\u062d\u0641\u0648\u0638\u0629\u061b \u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u0639\u0648\u062f\u0629 \u0648\u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0645\u0646 \u0627\u0644\u0644\u0648\u062d\u0629 \u0644\u0627\u062d\u0642\u064b\u0627.":
                return "Could not refresh your playlist. Your saved data is safe. Go back and try again from the panel later.";
            case "\u0625\u063a\u0644\u0627\u0642":
                return "Close";
            case "\u0627\u0644\u062a\u0623\u062e\u064a\u0631: ":
                return "Delay: ";
            default:
                return text;
        }
    }
}
