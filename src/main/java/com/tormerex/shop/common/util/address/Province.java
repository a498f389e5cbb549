/*
 * Pairs a province id with its name. The id is the key AddressGetUtil uses to find the province's
 * cities, and toString returns the name for display.
 */
package com.tormerex.shop.common.util.address;

/**
 * 省份（省级行政区）
 */
public class Province {

    private int ID;
    private String provinceName;

    public Province(int ID, String provinceName) {
        this.ID = ID;
        this.provinceName = provinceName;
    }

    public int getID() {
        return ID;
    }

    public String getProvinceName() {
        return provinceName;
    }

    /**
     * 下拉框显示和按名称查找都用省份名
     */
    @Override
    public String toString() {
        return provinceName;
    }
}
