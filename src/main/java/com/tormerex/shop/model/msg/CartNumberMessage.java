/*
 * Immutable event carrying a cart item count fixed at construction.
 */
package com.tormerex.shop.model.msg;

/**
 * 购物车数量
 */
public class CartNumberMessage {

    private int number;

    public CartNumberMessage(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
