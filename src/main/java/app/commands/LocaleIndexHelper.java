/*
 * Maps a stored locale or language string to its position in the matching resource array, for
 * example to preselect an entry in a list.
 */
package app.commands;

import android.content.Context;

import java.util.Arrays;

import ru.soltetix.gps_iot.R;

public class LocaleIndexHelper {

    Context context;

    public LocaleIndexHelper(Context context) {
        this.context = context;
    }

    public int localeIndex(String prefLocale) {
        String[] localeArray = context.getResources().getStringArray(R.array.locale_list);
        if (Arrays.asList(localeArray).contains(prefLocale)) {
            return Arrays.asList(localeArray).indexOf(prefLocale);
        }
        else {
            // Unknown or null values fall back to index 0, the first entry of the array.
            return 0;
        }

    }

    public int languageIndex(String lang) {
        String[] languageArray = context.getResources().getStringArray(R.array.set_language_list);
        if (Arrays.asList(languageArray).contains(lang)) {
            return Arrays.asList(languageArray).indexOf(lang);
        }
        else {
            return 0;
        }

    }


}
