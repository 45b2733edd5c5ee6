/*
 * translate resolves the language through lookup, fetches its bundle through the cache in bundle,
 * and falls back to the key itself. prepare only warms that cache. setLanguage changes the default
 * that is used when a caller passes null.
 */
package au.com.daldarex.solar;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up inverter texts (register labels, device classes, event descriptions) by key in the
 * "au.com.daldarex.solar.inverter_texts" resource bundle of a language. A key with no text, or a
 * language with no bundle, reads as the key itself.
 */
public final class Localization {

    private static final String BUNDLE = "au.com.daldarex.solar.inverter_texts";

    /** Used when a caller passes no language. */
    private static volatile String language = Locale.getDefault().getLanguage();

    /** Bundles already loaded, by language; a language with no bundle is not kept. */
    private static final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<String, ResourceBundle>();

    private Localization() {
    }

    /**
     * A null language is ignored, so the previous default stays. The field is volatile, so other
     * threads see the new value.
     */
    public static void setLanguage(String lang) {
        if (lang != null) {
            language = lang;
        }
    }

    /**
     * The language whose texts a session uses: the one given, or the default when none is given.
     */
    static String lookup(String lang) {
        return lang != null ? lang : language;
    }

    /**
     * Loads the texts of a language ahead of a run that translates many of them (event records).
     */
    static void prepare(String lang) {
        bundle(lookup(lang));
    }

    public static String translate(String key, String lang) {
        // Null and empty keys are returned unchanged without touching any bundle.
        if (key == null || key.length() == 0) {
            return key;
        }
        ResourceBundle texts = bundle(lookup(lang));
        if (texts != null && texts.containsKey(key)) {
            return texts.getString(key);
        }
        return key;
    }

    public static String translateId(int id, String lang) {
        // An id is looked up as its decimal text; for example, 42 uses the key "42".
        return translate(String.valueOf(id), lang);
    }

    private static ResourceBundle bundle(String lang) {
        ResourceBundle texts = bundles.get(lang);
        if (texts == null) {
            try {
                // getBundle may fall back to the default locale's bundle or to the base bundle,
                // and whatever it returns is cached under lang. A missing bundle is not cached, so
                // each later call tries to load it again.
                texts = ResourceBundle.getBundle(BUNDLE, new Locale(lang));
                bundles.put(lang, texts);
            } catch (MissingResourceException ex) {
                return null;
            }
        }
        return texts;
    }
}
