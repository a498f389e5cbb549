package com.tormerex.shop.net.conn;

/**
 * @说明 网络访问回调
 */

public interface NetCallBack {
	/**
	 * 网络访问成功
	 * 
	 * @param result
	 */
	public void onSuccess(String result);

	/**
	 * 网络访问失败
	 * 
	 * @param e
	 */
	public void onError(Exception e);
}
