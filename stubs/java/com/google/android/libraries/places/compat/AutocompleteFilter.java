// Stand-in for the Places compat library's AutocompleteFilter, written for this project: limits predictions to a kind of place and a country.
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {

    /** Only cities. */
    public static final int TYPE_FILTER_CITIES = 5;

    final int typeFilter;
    final String country;

    private AutocompleteFilter(int typeFilter, String country) {
        this.typeFilter = typeFilter;
        this.country = country;
    }

    public static final class Builder {

        private int typeFilter;
        private String country;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        /**
         * A two-letter country code, as in "fr".
         */
        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter, country);
        }
    }
}
