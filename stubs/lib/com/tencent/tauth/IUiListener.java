// Stand-in for the QQ open SDK's IUiListener (not the real SDK).
package com.tencent.tauth;

/**
 * QQ 分享/授权结果回调
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
