// Stand-in for com.google.android.libraries.places.compat.AutocompleteFilter (places-compat):
// restricts predictions to a country (ISO 3166-1 alpha-2); TYPE_FILTER_NONE filters no types.
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {
    public static final int TYPE_FILTER_NONE = 0;

    final String country;
    final int typeFilter;

    private AutocompleteFilter(String country, int typeFilter) {
        this.country = country;
        this.typeFilter = typeFilter;
    }

    public static final class Builder {
        private String country;
        private int typeFilter = TYPE_FILTER_NONE;

        public Builder setCountry(String country) { this.country = country; return this; }

        public Builder setTypeFilter(int typeFilter) { this.typeFilter = typeFilter; return this; }

        public AutocompleteFilter build() { return new AutocompleteFilter(country, typeFilter); }
    }
}
