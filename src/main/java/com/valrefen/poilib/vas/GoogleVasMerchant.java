/*
 * Describes a Google-type wallet merchant with location, terminal, merchant, language, category
 * and filter strings; the private constructor forces callers through create, which returns null
 * when id is null and otherwise stores every field as given.
 */
package com.valrefen.poilib.vas;

public class GoogleVasMerchant extends VasMerchant {
    private final String location;
    private final String terminal;
    private final String merchant;
    private final String language;
    private final String category;
    private final String filter;

    private GoogleVasMerchant(final String id, final String location, final String terminal,
                              final String merchant, final String language, final String category,
                              final String filter) {
        super(id);
        this.location = location;
        this.terminal = terminal;
        this.merchant = merchant;
        this.language = language;
        this.category = category;
        this.filter = filter;
    }

    /**
     * @return the merchant, or null without an id
     */
    public static GoogleVasMerchant create(final String id, final String location, final String terminal,
                                           final String merchant, final String language,
                                           final String category, final String filter) {
        // Only id is checked; every other argument may be null and is kept unchanged.
        return id == null ? null
                : new GoogleVasMerchant(id, location, terminal, merchant, language, category, filter);
    }

    public String getLocation() {
        return location;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getLanguage() {
        return language;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String getFilter() {
        // Overrides the base getFilter, which returns null, so a Google merchant reports its own
        // filter while other merchant types keep null.
        return filter;
    }

    @Override
    public VasType getType() {
        return VasType.GOOGLE;
    }
}
