/*
 * Tests the camera by opening it and writing its own parameters back to it. Any exception means
 * the camera is unusable. The finally block releases a camera that did open, so other code can
 * open it afterwards.
 */
package com.tormerex.shop.common.util;

import android.hardware.Camera;

/**
 * 设备权限相关检测
 */
public class RootUtil {

    /**
     * 相机能否打开（部分系统授权后仍可能被拒绝），打开成功后立即释放
     */
    @SuppressWarnings("deprecation")
    public static boolean cameraIsCanUse() {
        Camera camera = null;
        try {
            camera = Camera.open();
            camera.setParameters(camera.getParameters());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
