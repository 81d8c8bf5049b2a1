/*
 * Mutable holder of five ints: a day value plus daytime and night temperature and weather values.
 * Fields are public, and the camel-case getters and setters read and write them directly with no
 * range check. A new instance is all zeros.
 */
package com.cyrivo.blelibrary.entity;

public class WeatherEntity {


    public int day;
    public int temperature_daytime;
    public int temperature_night;
    /**
     * Weather values are plain ints; no mapping to conditions is kept here.
     */
    public int weather_daytime;
    public int weather_night;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getTemperatureDaytime() {
        return temperature_daytime;
    }

    public void setTemperatureDaytime(int temperature_daytime) {
        this.temperature_daytime = temperature_daytime;
    }

    public int getTemperatureNight() {
        return temperature_night;
    }

    public void setTemperatureNight(int temperature_night) {
        this.temperature_night = temperature_night;
    }

    public int getWeatherDaytime() {
        return weather_daytime;
    }

    public void setWeatherDaytime(int weather_daytime) {
        this.weather_daytime = weather_daytime;
    }

    public int getWeatherNight() {
        return weather_night;
    }

    public void setWeatherNight(int weather_night) {
        this.weather_night = weather_night;
    }
}
