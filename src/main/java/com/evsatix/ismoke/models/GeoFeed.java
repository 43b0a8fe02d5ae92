/*
 * Gson fills these read-only holders from the feed JSON by field name, and ignores any other keys,
 * such as status.
 */
package com.evsatix.ismoke.models;

import java.util.List;

/**
 * The air-quality feed's answer: {"status":"ok","data":{"aqi":N,"city":{"name":"..","geo":[lat,lon]}}}.
 */
public class GeoFeed {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Stays 0 when the JSON carries no aqi value.
         */
        private int aqi;
        private City city;

        public int getAqi() {
            return aqi;
        }

        public City getCity() {
            return city;
        }
    }

    public static class City {
        private String name;
        /**
         * Holds latitude first, then longitude.
         */
        private List<Double> geo;

        public String getName() {
            return name;
        }

        public List<Double> getGeo() {
            return geo;
        }
    }
}
