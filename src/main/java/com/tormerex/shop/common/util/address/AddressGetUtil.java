/*
 * Loads provinces and cities from a bundled JSON asset for address pickers. Both getters read and
 * parse the whole asset again on every call. Each list starts with a placeholder entry, so index 0
 * means nothing has been chosen. getCitiesInfo finds the province by its id, so the ids from
 * getProvincesInfo link the two lists.
 */
package com.tormerex.shop.common.util.address;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tormerex.shop.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 读取 assets/address.json 中的省份和城市，
 * 格式：[{"id": 行政区划代码, "name": 省份名, "cities": [城市名, ...]}, ...]
 * 两个列表都以占位项“请选择”开头。
 */
public class AddressGetUtil {

    private static final String NOT_SELECTED = "请选择";

    public static ArrayList<Province> getProvincesInfo(Context context) {
        ArrayList<Province> provinces = new ArrayList<>();
        // The placeholder has id 0. If no province in the file uses 0, passing this id to
        // getCitiesInfo returns only the city placeholder.
        provinces.add(new Province(0, NOT_SELECTED));
        for (JsonElement element : readAddress(context)) {
            JsonObject province = element.getAsJsonObject();
            provinces.add(new Province(province.get("id").getAsInt(), province.get("name").getAsString()));
        }
        return provinces;
    }

    public static ArrayList<City> getCitiesInfo(Context context, int provinceId) {
        ArrayList<City> cities = new ArrayList<>();
        cities.add(new City(NOT_SELECTED));
        for (JsonElement element : readAddress(context)) {
            JsonObject province = element.getAsJsonObject();
            // Stops at the first province whose id matches. An unknown id leaves only the
            // placeholder in the list.
            if (province.get("id").getAsInt() == provinceId) {
                for (JsonElement city : province.getAsJsonArray("cities")) {
                    cities.add(new City(city.getAsString()));
                }
                break;
            }
        }
        return cities;
    }

    private static JsonArray readAddress(Context context) {
        try {
            InputStream in = context.getAssets().open("address.json");
            JsonArray address = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), JsonArray.class);
            in.close();
            return address;
        } catch (IOException e) {
            LogUtil.e("AddressGetUtil", "address.json read failed: " + e.getMessage());
            // A read failure yields an empty array, so both lists then hold only their
            // placeholder.
            return new JsonArray();
        }
    }
}
