/*
 * Holds one city name. toString returns that name, so adapters and lookups by name work on the
 * plain text.
 */
package com.tormerex.shop.common.util.address;

/**
 * 城市（直辖市为区县）
 */
public class City {

    private String cityName;

    public City(String cityName) {
        this.cityName = cityName;
    }

    public String getCityName() {
        return cityName;
    }

    /**
     * 下拉框显示和按名称查找都用城市名
     */
    @Override
    public String toString() {
        return cityName;
    }
}
