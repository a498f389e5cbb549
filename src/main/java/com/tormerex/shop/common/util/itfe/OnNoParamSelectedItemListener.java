/*
 * A callback pair for a two-button dialog: one method per button, and neither takes arguments.
 */
package com.tormerex.shop.common.util.itfe;

/**
 * 对话框确认/取消回调
 */
public interface OnNoParamSelectedItemListener {
    void selectedItemConfirm();

    void selectedItemCancel();
}
