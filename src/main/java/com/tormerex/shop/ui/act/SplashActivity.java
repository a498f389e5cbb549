/*
 * Launch screen that shows either a one-time swipe guide or a short countdown before MainActivity.
 * The start_splash preference decides. On first run it is set to true at once, a ViewPager shows
 * the four guide images with one dot each, and reaching the last page reveals the skip text and
 * starts the countdown. On later runs the countdown starts directly. Both the skip click and the
 * countdown finish check mClickFlag, so MainActivity is started and this screen finished only
 * once.
 */
package com.tormerex.shop.ui.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.CountDownUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.StatusBarUtils;
import com.tormerex.shop.common.util.TypedUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */

public class SplashActivity extends BaseActivity {

    /**
     * Set by whichever of the skip click or the countdown finish navigates first; the other one
     * then does nothing.
     */
    private boolean mClickFlag;

    @BindView(R.id.splash_pager)
    ViewPager mSplashPager;
    @BindView(R.id.splash_text)
    TextView mSplashText;
    @BindView(R.id.splash_image)
    ImageView mSplashImage;
    @BindView(R.id.splash_point)
    LinearLayout mSplashPoint;
    //    引导页图
    private int[] mImageRes = new int[]{R.drawable.splash_01, R.drawable.splash_02, R.drawable.splash_03, R.drawable.splash_04};
    /**
     * Guide pages in order. They are built only on first run, so this stays null otherwise and the
     * adapter reports zero pages.
     */
    private List<ImageView> mImageViews;
    /**
     * Index of the dot currently highlighted, so onPageSelected can reset it.
     */
    private int mPrePosition;
    private CountDownUtil mCountDownUtil;
    /**
     * Makes sure the countdown starts only once, even if the user swipes away and back to the last
     * page.
     */
    private boolean mBeginCount;
    private SplashAdapter mSplashAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mCountDownUtil.cancel();
        fixMemoryLeak();
        super.onDestroy();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initTheme() {
        StatusBarUtils.setImmersiveStatusBar(this, true);
    }

    @Override
    protected void initData() {
        mSplashText.setOnClickListener((v) -> {
            if (!mClickFlag) {
                mClickFlag = true;
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }

        });

        // Constructed with 3 and 1, matching the "3" shown by onStart. Each tick formats the
        // remaining value into the wait_into string.
        mCountDownUtil = new CountDownUtil(3, 1) {
            @Override
            public void onTick(int secondsUntilFinished) {
                mSplashText.setText(String.format(getResources().getString(R.string.wait_into), String.valueOf(secondsUntilFinished)));
            }

            @Override
            public void onFinish() {
//                跳转
                if(!mClickFlag){
                    mClickFlag = true;
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onStart() {
                mSplashText.setText(String.format(getResources().getString(R.string.wait_into), "3"));

            }
        };

        // The stored value is turned into a String and parsed. A missing entry (default false) or
        // any value other than "true" counts as first run and shows the guide.
        if (!Boolean.parseBoolean(String.valueOf(SPUtil.get(this, "start_splash", false)))) {
//            显示引导页
            SPUtil.put(this, "start_splash", true);
//            改变图片
            mSplashImage.setVisibility(View.GONE);
            mSplashText.setVisibility(View.GONE);
            mSplashPager.setVisibility(View.VISIBLE);
            mSplashPoint.setVisibility(View.VISIBLE);
            mPrePosition = 0;
//            添加图片
            mImageViews = new ArrayList<>();
//            添加所有图片
            for (int i = 0; i < mImageRes.length; i++) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(this)
                        .load(mImageRes[i])
                        .asBitmap()
                        .into(iv);
                mImageViews.add(iv);

//                根据图片数量 添加点
                View view = new View(this);
                view.setBackgroundResource(R.drawable.shape_point);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) TypedUtil.getTypedValueInDP(this, 8f), (int) TypedUtil.getTypedValueInDP(this, 8f));
                layoutParams.setMarginStart((int) TypedUtil.getTypedValueInDP(this, 5f));
                view.setLayoutParams(layoutParams);
                mSplashPoint.addView(view);
            }

//            设置适配器
            mSplashAdapter = new SplashAdapter();
            mSplashPager.setAdapter(mSplashAdapter);
//            默认选中第一个点
            mSplashPoint.getChildAt(0).setBackgroundResource(R.drawable.shape_point_check);
            mSplashPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Highlights the new dot, resets the previous one and records the position. On the
                // last page (index 3 with four images) it shows the skip text and starts the
                // countdown once; on any other page it hides the text again.
                @Override
                public void onPageSelected(int position) {
//                    选中pager选中对应的点
                    mSplashPoint.getChildAt(position).setBackgroundResource(R.drawable.shape_point_check);
//                    取消之前的背景
                    mSplashPoint.getChildAt(mPrePosition).setBackgroundResource(R.drawable.shape_point);
//                    更换position
                    mPrePosition = position;
//                    判断是否隐藏显示进入广告
                    if (position == mImageRes.length - 1) {
                        mSplashText.setVisibility(View.VISIBLE);
                        if (!mBeginCount) {
                            mBeginCount = true;
                            mCountDownUtil.start();
                        }
                    } else {
                        mSplashText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            mCountDownUtil.start();
        }
    }


    /**
     * On devices whose Build.MANUFACTURER matches the checked name, it reads a static instance of
     * a system class by reflection. If that instance's mContext field refers to this activity, the
     * field is set to null. Any failure, such as the class or field not existing, is caught and
     * only printed.
     */
    public void fixMemoryLeak() {
        if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                Class<?> fastgrabConfigReaderClass = Class.forName("android.rms.iaware.FastgrabConfigReader");
                Field mFastgrabConfigReader = fastgrabConfigReaderClass.getDeclaredField("mFastgrabConfigReader");
                mFastgrabConfigReader.setAccessible(true);
                Object fastgrabConfigReader = mFastgrabConfigReader.get(fastgrabConfigReaderClass);
                Field mContextField = fastgrabConfigReaderClass.getDeclaredField("mContext");
                mContextField.setAccessible(true);
                if (mContextField.get(fastgrabConfigReader) == this) {
                    mContextField.set(fastgrabConfigReader, null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    //    引导页适配器
    class SplashAdapter extends PagerAdapter {

        /**
         * Adds the prebuilt ImageView for the page and returns that same view as the page key,
         * which isViewFromObject checks by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mImageViews.get(position));
            return mImageViews.get(position);
        }

        @Override
        public int getCount() {
            return mImageViews == null ? 0 : mImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container but keeps it in mImageViews, so it can be added
            // again when the page comes back.
            container.removeView(mImageViews.get(position));
        }
    }

}
