package com.daldelor.ru.model;

import org.json.JSONArray;

/**
 * Holds one reply of the location lookup. Each ServicesCountry call fills errorMessage and just
 * one of the three lists, leaving the others null; a failed call leaves all three empty.
 */
public class Country {
    private JSONArray countries;
    private JSONArray regions;
    private JSONArray citys;
    private String errorMessage;


    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public JSONArray getCountries() {
        return countries;
    }

    public void setCountries(JSONArray countries) {
        this.countries = countries;
    }

    public JSONArray getRegions() {
        return regions;
    }

    public void setRegions(JSONArray regions) {
        this.regions = regions;
    }

    public JSONArray getCitys() {
        return citys;
    }

    public void setCitys(JSONArray citys) {
        this.citys = citys;
    }
}
