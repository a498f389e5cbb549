/*
 * Callbacks for a share or authorization flow: one each for an error, completion or cancellation,
 * and each carries a message.
 */
package com.tormerex.shop.common.util.share;

public interface IShareListener {
    /**
     * 授权过程出错或者分享失败
     */
    public void onError(String message);

    /**
     * 分享或者授权完成
     */
    public void onComplete(String message);

    /**
     * 取消分享或者授权
     */
    public void onCancel(String message);
}
