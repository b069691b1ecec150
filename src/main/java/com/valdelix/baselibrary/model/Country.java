package com.valdelix.baselibrary.model;

public class Country {
    private final String id;

    /** @param id the ISO 3166 country code */
    public Country(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
