package eu.valnevan.pvgroup.emailsend.components;

/**
 * Translates a category name into the given language code, falling back to the input.
 */
public interface TranslationService {
    /**
     * @param category  Category to translate
     * @param language  Language code to translate to
     * @return Translated category or category
     */
    String translateCategory(String category, String language);
}
