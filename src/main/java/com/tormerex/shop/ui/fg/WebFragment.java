/*
 * Shows one page of the shop site in a ProgressWebView inside a pull-to-refresh layout, and adds
 * the isapp flag and the stored token to same-domain URLs before loading them. Every load goes
 * through reload, which picks a cache mode, resets the error views, binds or removes the
 * JavaScript bridge and loads the decorated URL. setBeginRefresh and setEndRefresh bracket each
 * load through the mBeginRefresh and mLoadingOver flags. The WebViewClient sends each clicked link
 * to the dialer, an in-place reload, a video or web activity, or an error view. A background loop,
 * started on the first page start, times that load, and EventBus messages trigger a reload after
 * login and hand picked photos to the page's file chooser.
 */
package com.tormerex.shop.ui.fg;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.tormerex.shop.R;
import com.tormerex.shop.common.app.MyApp;
import com.tormerex.shop.common.base.BaseFragment;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.NetworkUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.UriUtil;
import com.tormerex.shop.common.util.WebUtil;
import com.tormerex.shop.common.util.photo.TakePhotoUtil;
import com.tormerex.shop.common.weight.ProgressWebView;
import com.tormerex.shop.common.weight.VpSwipeRefreshLayout;
import com.tormerex.shop.interf.OnWebTitleInfoListener;
import com.tormerex.shop.model.entity.CourseEntity;
import com.tormerex.shop.model.msg.CookieMessage;
import com.tormerex.shop.model.msg.PhotoMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.act.MainActivity;
import com.tormerex.shop.ui.act.VideoActivity;
import com.tormerex.shop.ui.act.WebActivity;
import com.tormerex.shop.ui.javascript.JsAndJavaInteractive;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebFragment extends BaseFragment {
    @BindView(R.id.index_padding)
    RelativeLayout indexPadding;
    @BindView(R.id.web)
    ProgressWebView web;
    @BindView(R.id.error_404)
    LinearLayout error404;
    @BindView(R.id.swipe_refresh)
    VpSwipeRefreshLayout swipeRefresh;
    @BindView(R.id.error_bg_404)
    ImageView mErrorBg404;
    @BindView(R.id.fg_web_status)
    View mFgWebStatus;
    @BindView(R.id.fg_web_loading)
    ProgressBar mFgWebLoading;
    @BindView(R.id.web_out_time)
    LinearLayout mOutTime;

    /**
     * True while the network or server error view replaces the web view; while it is set, page
     * titles are not forwarded and titleControl shows the native title.
     */
    private boolean mErrorShown = false;
    private static final String TAG = "WebFragment";
    /**
     * The page this fragment was opened with, taken from the "url" argument; in-page navigation
     * loads other URLs, but refresh, resume and re-show always reload this one.
     */
    private String webUrl;

    /**
     * The last URL actually passed to loadUrl after appendNormalURL decorated it; the API 23+
     * error callback compares against it so that only failures of the page itself show the error
     * view.
     */
    private StringBuilder newUrl;
    private boolean mReloadFlag = false;//临时变量，是否强制结束超时代码块
    private boolean mLoadingOver;//标志网页是否加载完成，作为判断刷新控件是否可用的条件
    private boolean mFirstTime = true;//第一次加载网页开始计时
    private boolean btfUnBind = false;//fragment解绑标识符

    /**
     * Stops any load in progress and marks a refresh as running; callers check mBeginRefresh first
     * so that pulls, resumes and events arriving before onPageFinished do not start a second
     * reload, and mLoadingOver false keeps the refreshable callback from re-enabling the swipe
     * layout mid-load.
     */
    private void setBeginRefresh() {
        web.stopLoading();
        mBeginRefresh = true;
        mLoadingOver = false;
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Called from onPageFinished; it clears the running flag so the next refresh trigger is
     * accepted, and lets the refreshable callback toggle pull-to-refresh again.
     */
    private void setEndRefresh() {
        mBeginRefresh = false;
        mLoadingOver = true;
        swipeRefresh.setRefreshing(false);
    }

    private boolean mBeginRefresh = false;//标记刷新是否正在执行

    private OnWebTitleInfoListener mOnWebTitleInfoListener;
    private int mOverTime;//计时的秒数
    private boolean mOutTimer;//记录本次加载是否超时

    public void setOnWebTitleInfoListener(OnWebTitleInfoListener onWebTitleInfoListener) {
        mOnWebTitleInfoListener = onWebTitleInfoListener;
    }

    /**
     * Registers with EventBus so that CookieMessage and PhotoMessage reach this fragment;
     * onDestroyView unregisters, so the two calls must stay paired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*注册订阅者*/
        EventBus.getDefault().register(this);
        // Cleared here and set in onDestroyView; error, errorServer and show only log while it is
        // true.
        btfUnBind = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e(webUrl, "isVisible:" + isVisible() + "hint:" + getUserVisibleHint());
        //购物车每次显示时都重新发起网络请求
        if (webUrl.equals("http://www.shop.example/wx_cart/cart") && !TextUtils.isEmpty(newUrl)
                && isVisible() && !mFirstTime) {
            // The cart reloads on resume only when it is visible, a URL has already been loaded
            // and the first page start has passed, and never while a refresh is running.
            LogUtil.e(TAG, "重新加载购物车webView");
            if (!mBeginRefresh) {
                setBeginRefresh();
                reload(webUrl);
            }
        }
        //首页每次恢复时都重新加载
        if (webUrl.equals("http://www.shop.example/weixin/index")) {
            // The home page reloads on every resume whether or not it is visible, again skipping
            // if a refresh is running.
            LogUtil.e(TAG, "重新加载首页webView");
            if (!mBeginRefresh) {
                setBeginRefresh();
                reload(webUrl);
            }
        }
        // Title visibility is applied only when the fragment is visible, so a hidden tab leaves
        // the host's title bar alone.
        if (isVisible()) {
            titleControl();
        }
    }

    /**
     * Stops the web view and detaches it from the swipe layout before destroying it; the null
     * check covers the case where the bindings are already cleared.
     */
    @Override
    public void onDestroyView() {
        LogUtil.d(String.valueOf(webUrl), "Fragment准备销毁");
        if (web != null && swipeRefresh != null) {
            web.stopLoading();
            swipeRefresh.removeView(web);
            web.removeAllViews();
            web.destroy();
        }
        /*解除注册*/
        EventBus.getDefault().unregister(this);
        btfUnBind = true;
        super.onDestroyView();
    }

    public ProgressWebView getWebView() {
        return web;
    }

    /**
     * Rebuilds newUrl from url, appending isapp=1 and the stored token only for the shop domain
     * and only if "isapp=1&token=" is not already present. For example, a same-domain path with no
     * query gets "?isapp=1&token=T", while one with "?a=1" gets "&isapp=1&token=T"; URLs on other
     * domains are copied unchanged.
     */
    private void appendNormalURL(String url) {
        newUrl = new StringBuilder(url);
        if (!url.startsWith("http://www.shop.example/")) {
            LogUtil.d("url", "非本域名不拼接参数");
        } else if (url.contains("isapp=1&token=")) {
            LogUtil.d("url", "包涵需要的参数，后续不用拼接");
        } else if (url.contains("?")) {
            newUrl.append("&isapp=1")
                    .append("&token=").append(String.valueOf(SPUtil.get(mActivity, "token", "")));
        } else {
            newUrl.append("?isapp=1")
                    .append("&token=").append(String.valueOf(SPUtil.get(mActivity, "token", "")));
        }
    }

    /**
     * Runs when the host shows or hides this fragment; every reveal reloads webUrl unless a
     * refresh is already running.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        /*重新显示时刷新网页*/
        if (!hidden && !mBeginRefresh) {
            setBeginRefresh();
            reload(webUrl);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fg_web;
    }

    /**
     * Store detail pages get pull-to-refresh disabled and no spinner, and every other non-empty
     * URL starts with the spinner on; without arguments a blank loadUrl is issued and webUrl stays
     * null.
     */
    @Override
    protected void initData() {
        LogUtil.d("执行initData方法:--->", TAG);
        Bundle bundle = getArguments();
        if (bundle != null) {
            webUrl = bundle.getString("url");
            if (!TextUtils.isEmpty(webUrl)) {
                if (webUrl.startsWith("http://www.shop.example/wapStore/storeDetail")) {
                    swipeRefresh.setEnabled(false);
                } else {
                    setBeginRefresh();
                }
            }
            // Has an effect only when the host is MainActivity.
            setStatusVisible();
            reload(webUrl);
        } else {
            web.loadUrl("");
        }
    }

    /**
     * Wires the swipe layout, the web view's refreshable, title and file-chooser callbacks, and
     * the WebViewClient that decides where each clicked link goes.
     */
    @Override
    protected void initView() {
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(() -> {
            LogUtil.d("onRefresh");
            if (!mBeginRefresh) {
                setBeginRefresh();
                reload(webUrl);
            }
        });
        /*解决滑动跟下拉刷新的滑动冲突*/
        swipeRefresh.requestDisallowInterceptTouchEvent(true);
        /*根据网页是否可刷新启用下拉刷新*/
        web.setOnRefreshListener(refreshable -> {
            // Store detail pages keep pull-to-refresh off permanently; on other pages the web
            // view's refreshable flag is applied only once a load has finished.
            if (!webUrl.startsWith("http://www.shop.example/wapStore/storeDetail")) {
                if (mLoadingOver) {//网页加载完成
                    swipeRefresh.setEnabled(refreshable);
                }
            }
        });
        /*网页标题获取*/
        web.setOnTitleChangeListener(title -> {
            // Page titles are suppressed while an error view is up, so the text set by error() is
            // not overwritten.
            if (!mErrorShown && mOnWebTitleInfoListener != null) {
                mOnWebTitleInfoListener.setOnTitleInfo(title);
            }
        });
        /*文件选择监听*/
        web.setOnFileChooserListener((webView, valueCallback, fileChooserParams) -> {
            LogUtil.d("文件操作");
            // Keeps the chooser callback until getPhotoEvent receives a PhotoMessage;
            // TakePhotoUtil starts the capture, and its result comes back through EventBus.
            mUploadBack = valueCallback;
            TakePhotoUtil.takePhoto(mActivity, false, 0, 0);
        });
        web.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never follows a link by itself; each branch
            // either loads explicitly or hands off. The order is tel links to the dialer even when
            // offline, then a toast when there is no network, then the server error path, in-page
            // search links, course video links and finally domain or find-tab navigation; other
            // external links do nothing unless MainActivity.findTabShown is set.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (!NetworkUtil.checkNetworkState(mActivity)) {
                    LogUtil.e(String.valueOf(url), "没有网络");
                    ToastUtil.showDefaultToast(mActivity, "当前设备无网络，请检查网络是否被断开");
                } else {
                    LogUtil.d("准备跳转新web的链接地址", url);
                    //处理服务器没有开启的情况
                    if (url.startsWith("http://www.shop.example/Error")) {
                        // A redirect to the server's Error path shows the server-down image
                        // instead of loading that page.
                        errorServer();
                    } else if (searchSelf(url)) {//处理web自身对象跳转
                        if (NetworkUtil.checkNetworkState(mActivity)) {
                            reload(url);
                        }
                    } else {
                        //处理资讯跳转视频个性化
                        if (!videoUI(url)) {
                            // Same-domain targets always continue from here, and external targets
                            // continue only while MainActivity.findTabShown is set.
                            if (url.startsWith("http://www.shop.example/") || MainActivity.findTabShown) {
                                //当前页和目标页都是外链时在当前webView中加载
                                if (!webUrl.startsWith("http://www.shop.example/") && !url.startsWith("http://www.shop.example/")) {
                                    // When both the fragment's own page and the target are
                                    // external, the link opens in place with the bridge removed,
                                    // bypassing reload so no token is appended.
                                    LogUtil.e("url外链", url);
                                    bindJsInterface(url);
                                    view.loadUrl(url);
                                } else {
                                    // Tab pages, cart-to-cart, search-to-search and friend order
                                    // links stay in this web view through reload; every other
                                    // same-domain link opens a new activity.
                                    if (isTabPage(url) || (webUrl.startsWith("http://www.shop.example/wx_cart/cart") && url.startsWith("http://www.shop.example/wx_cart/cart"))
                                            || (webUrl.startsWith("http://www.shop.example/wapStore/searchKeyword") && url.startsWith("http://www.shop.example/wapStore/searchKeyword"))
                                            || url.startsWith("http://www.shop.example/wx_order/friend_orderlist")) {
                                        reload(url);
                                    } else {
                                        LogUtil.d(TAG, "准备跳转加载");
                                        //mp4链接用视频页打开
                                        if (url.endsWith(".mp4")) {
                                            Intent intent = new Intent(mActivity.getApplicationContext(), VideoActivity.class);
                                            intent.putExtra("videoUrl", url);
                                            mActivity.startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(mActivity.getApplicationContext(), WebActivity.class);
                                            intent.putExtra("url", url);
                                            mActivity.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }

            //6.0以前调用的方法
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older variant handles the page load as a whole, so every call shows the
                // error view.
                super.onReceivedError(view, errorCode, description, failingUrl);
                //显示自定义错误界面
                LogUtil.d(String.valueOf(errorCode), String.valueOf(failingUrl));
                error();
            }

            //6.0以后调用的方法
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtil.e(String.valueOf(request.getUrl().toString()));//加载失败的url地址
                // This variant also fires for subresources; comparing with newUrl limits the error
                // view to failures of the page itself, so a missing image does not hide the page.
                if (newUrl.toString().equals(request.getUrl().toString())) {
                    LogUtil.e(String.valueOf(error.getErrorCode()));//错误码
                    error();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the first page start starts the timing loop on the app executor, so later
                // loads are not timed; any later reload sets mReloadFlag, which ends that loop.
                if (mFirstTime) {
                    mFirstTime = false;
                    mLoadingOver = false;
                    MyApp.getExecutor().execute(() -> timeCount());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the refresh state on every finished page, including in-page navigations.
                setEndRefresh();
                titleControl();
            }
        });
    }

    /**
     * Article, video and course search links are matched by substring anywhere in the URL and
     * reload in this fragment instead of opening a new screen.
     */
    private boolean searchSelf(String url) {
        //处理web自身对象跳转
        return url.contains("article?search") || url.contains("video?search") || url.contains("courses?search");
    }

    /**
     * 超时处理
     */
    private void timeCount() {
        // Runs on a worker thread and counts whole seconds until the page finishes, the
        // WEB_LOADING_TIME limit is passed, the activity finishes or mReloadFlag is set. With a
        // limit of 10 and a stalled page, mOverTime reaches 11 before the loop exits, and the UI
        // step treats that as a timeout.
        try {
            LogUtil.e("currentThreadName", Thread.currentThread().getName());//可以辨识每次是同一个线程还是新的线程
            //每秒的计时，加载完成变true，mLoadingOver为true则跳过循环
            while (!mReloadFlag && mOverTime <= ProgressWebView.WEB_LOADING_TIME && !mActivity.isFinishing() && !mLoadingOver) {
                ++mOverTime;
                Thread.sleep(1000);
            }
            //销毁或重新加载时中断计时
            if (mActivity.isFinishing() || mReloadFlag) {
                return;
            }
            // Posted to the UI thread because it reads and changes the web view and the overlay
            // views.
            mActivity.runOnUiThread(() -> {
                if (mOverTime <= ProgressWebView.WEB_LOADING_TIME) {
                    LogUtil.e("网页加载所用的时间", String.valueOf(mOverTime));
                    LogUtil.e("网页完成的总进度", String.valueOf(web.getProgress()));
                } else {
                    LogUtil.e("网页加载超时时间", String.valueOf(mOverTime));
                    LogUtil.e("网页已加载的总进度", String.valueOf(web.getProgress()));
                    // Past the limit, the page is stopped and swapped for the timeout view only if
                    // its progress is still below WEB_LOADING_PROGRESS; a mostly loaded page is
                    // left alone.
                    if (web.getProgress() < ProgressWebView.WEB_LOADING_PROGRESS) {
                        web.stopLoading();
                        mOutTimer = true;
                        outTimeUI();
                    }
                }
                mOverTime = 0;
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the native title for shop-domain pages with no error or timeout, and shows it for
     * external pages, errors and timeouts; it does nothing but log if no listener is set.
     */
    private void titleControl() {
        if (mOnWebTitleInfoListener != null) {
            //消失判断
            //同属于项目本身的web，标志没有加载网页异常且没有超时
            if (webUrl.startsWith("http://www.shop.example/") && !mErrorShown && !mOutTimer) {
                LogUtil.d(TAG, "准备让标题消失");
                mOnWebTitleInfoListener.setOnTitleVisible(false);
            } else {
                LogUtil.d(TAG, "准备显示标题");
                mOnWebTitleInfoListener.setOnTitleVisible(true);
            }
        } else {
            LogUtil.d("title", "回调参数为空");
        }
    }

    /**
     * Exact string matches, so a query string or a trailing slash makes a tab URL count as a
     * non-tab page.
     */
    private boolean isTabPage(String url) {
        //主选项卡页面
        return TextUtils.equals("http://www.shop.example/wx_find/courses", url)
                || TextUtils.equals("http://www.shop.example/wx_find/article", url)
                || TextUtils.equals("http://www.shop.example/wx_find/video", url)
                || TextUtils.equals("http://www.shop.example/weixin/index", url)
                || TextUtils.equals("http://www.shop.example/wx_fun/fun", url)
                || TextUtils.equals("http://www.shop.example/wapStore/index", url);
    }

    /**
     * Tabs plus the cart; reload lets only these pages fall back to cache-only loading when
     * offline.
     */
    private boolean mainPage(String url) {
        return isTabPage(url) || TextUtils.equals("http://www.shop.example/wx_cart/cart", url);
    }

    public void setStatusVisible() {
        if (mActivity instanceof MainActivity) {
            mFgWebStatus.setVisibility(View.VISIBLE);//首页切换fragment时
        }
    }

    //处理资讯跳转视频个性化
    private boolean videoUI(String url) {
        // Returns true whenever a courses_child URL has childid, even before the course fetch
        // answers, so the caller does nothing more with the link. For
        // "courses_child?childid=42&x=1", end finds the next "&" and the text after the
        // 8-character key gives "42"; with no "&" the id runs to the end of the URL.
        boolean handled = false;
        if (url.startsWith("http://www.shop.example/wx_find/courses_child")) {
            //信息获取
            if (url.contains("childid=")) {
                handled = true;
                int first = url.indexOf("childid=");
                int end = url.indexOf("&", first);
                String childId = url.substring(first + 8, end < 0 ? url.length() : end);
                LogUtil.d("childId", childId);
                //通过childId联网获取课程数据
                getCourseInfo(childId);
            }
        }
        return handled;
    }

    /**
     * Sends the child id as "id" to the courseinfo call and opens VideoActivity with the returned
     * video URL; _onError is empty, so a failed lookup leaves the user on the current page.
     */
    private void getCourseInfo(String childId) {
        MyParam.setArrayMap(true, "id", childId);
        RetrofitUtils.getInstance().doHttp(
                new HttpResultFunc<>(new ProSubscriber<CourseEntity>(mActivity) {
                    @Override
                    public void _onError() {

                    }

                    @Override
                    public void onNext(CourseEntity courseEntity) {
                        Intent intent = new Intent(mActivity.getApplicationContext(), VideoActivity.class);
                        intent.putExtra("videoUrl", courseEntity.getVideo_url());
                        mActivity.startActivity(intent);
                    }
                }, "courseinfo", MyParam.getArrayMap())
        );
    }

    /*同步uid到cookie*/
    private void synCookie() {
        WebUtil.synCookies("http://www.shop.example/", String.valueOf(SPUtil.get(mActivity, "uid", "")));
    }

    /**
     * Decorates the URL, picks the cache mode, ends the timing loop, restores the web view, binds
     * the bridge for the target and then loads. Main pages load from cache only when offline, and
     * every other case bypasses the cache.
     */
    private void reload(String url) {
        appendNormalURL(url);
        LogUtil.d("设置token后的URL地址：", String.valueOf(newUrl));
        if (!mainPage(url)) {
            LogUtil.e("缓存策略--->", "不读取缓存");
            web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            if (NetworkUtil.checkNetworkState(getContext())) {
                LogUtil.e("缓存策略--->", "不读取缓存");
                web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else {
                LogUtil.e("缓存策略--->", "仅读取缓存");
                web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
        }
        if (!mFirstTime) {
            mOutTimer = false;
            mReloadFlag = true;
        }
        show();//重置标识符

        LogUtil.e("UserAgent-Msg", web.getSettings().getUserAgentString() + "");

        // The bridge is decided from the decorated URL before loadUrl, so the page loads with the
        // interface state that matches its domain.
        bindJsInterface(newUrl.toString());
        web.loadUrl(newUrl.toString());
    }

    /*JavaScript通道，仅对本域名网页开放*/
    private void bindJsInterface(String url) {
        // Only shop-domain pages get the "android" object; for any other URL or null it is
        // removed.
        if (url != null && url.startsWith("http://www.shop.example/")) {
            web.addJavascriptInterface(new JsAndJavaInteractive(mActivity), "android");
        } else {
            web.removeJavascriptInterface("android");
        }
    }

    /**
     * 处理页面错误操作
     */
    private void error() {
        //处理错误逻辑,加载本地错误界面
        if (btfUnBind) {
            // btfUnBind marks that onDestroyView has run, so late WebView callbacks only log and
            // touch no views.
            LogUtil.d("黄油刀已解绑");
        } else {
            // Shows the network error view, hides the other two overlays and the web view, and
            // sets mErrorShown so page titles stay blocked until show() clears it.
            LogUtil.d("准备显示错误界面");
            mErrorShown = true;
            error404.setVisibility(View.VISIBLE);
            mErrorBg404.setVisibility(View.GONE);
            mOutTime.setVisibility(View.GONE);
            web.setVisibility(View.GONE);
            if (mOnWebTitleInfoListener != null) {
                mOnWebTitleInfoListener.setOnTitleInfo("请检查网络是否正常连接");
            }
        }
    }

    /**
     * 处理服务器开启错误
     */
    private void errorServer() {
        //处理服务器没有开启的情况
        if (btfUnBind) {
            LogUtil.d("黄油刀已解绑");
        } else {
            LogUtil.d("准备显示错误界面");
            // Same switch as error(), but to the server-down image, with the app name as the
            // title.
            mErrorShown = true;
            mErrorBg404.setVisibility(View.VISIBLE);
            error404.setVisibility(View.GONE);
            mOutTime.setVisibility(View.GONE);
            web.setVisibility(View.GONE);
            if (mOnWebTitleInfoListener != null) {
                mOnWebTitleInfoListener.setOnTitleInfo(getString(R.string.app_name));
            }
        }
    }

    /**
     * 超时显示
     */
    private void outTimeUI() {
        // Timeout state is kept in mOutTimer, which timeCount sets, rather than in mErrorShown, so
        // page titles still pass through while titleControl shows the native bar.
        mOutTime.setVisibility(View.VISIBLE);
        mErrorBg404.setVisibility(View.GONE);
        error404.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        if (mOnWebTitleInfoListener != null) {
            mOnWebTitleInfoListener.setOnTitleInfo(getString(R.string.app_name));
        }
    }

    /**
     * 隐藏错误界面并显示网页
     */
    private void show() {
        //重置错误界面
        if (btfUnBind) {
            LogUtil.d("黄油刀已解绑");
        } else {
            // reload calls this every time, so any error or timeout view is cleared before the
            // next page starts.
            mErrorShown = false;
            error404.setVisibility(View.GONE);
            mErrorBg404.setVisibility(View.GONE);
            mOutTime.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 登陆 设置token成功
     *
     * @param cookieMessage
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reloadEvent(CookieMessage cookieMessage) {
        // Delivered on the main thread; reloading webUrl through appendNormalURL reads the token
        // again, so the page gets the newly stored one.
        LogUtil.e("webUrl------>刷新之前的url", newUrl.toString());
        if (!mBeginRefresh) {
            setBeginRefresh();
            reload(webUrl);
        }
    }

    /*文件选择回调*/
    private ValueCallback<Uri[]> mUploadBack;

    /**
     * 拍照获取Uri图片
     *
     * @param photoMessage
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPhotoEvent(PhotoMessage photoMessage) {
        // Clearing mUploadBack here makes the next block skip, so a null Uri is never
        // dereferenced.
        if (mUploadBack != null && photoMessage.getUri() == null) {
            //没有选到图片时回传null，网页的文件选择才能再次打开
            mUploadBack.onReceiveValue(null);
            mUploadBack = null;
        }
        // Each chooser callback is answered at most once and then dropped; a PhotoMessage with no
        // pending callback is ignored.
        if (mUploadBack != null) {
            LogUtil.d("--->" + photoMessage.getUri().toString());
            LogUtil.e("--->" + UriUtil.getUriSize(mActivity, photoMessage.getUri()));
            //处理系统相机上传文件
            mUploadBack.onReceiveValue(new Uri[]{photoMessage.getUri()});
            mUploadBack = null;
        }
    }
}
