package com.tormerex.shop.common.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tormerex.shop.ui.act.WebActivity;

/**
 * Base for fragments: inflates getLayout, binds the views, then runs initView and initData.
 * Each fragment registers itself with EventBus in its own onCreateView.
 */
public abstract class BaseFragment extends Fragment {

    protected FragmentActivity mActivity;

    private Unbinder mUnbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept after detach, so work still running (timers, requests) can check isFinishing.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //设置界面
        View view = inflater.inflate(getLayout(), container, false);
        mUnbinder = ButterKnife.bind(this, view);
        //初始化控件
        initView();
        //加载数据
        initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The bound views are set to null, so events arriving after this see no views.
        mUnbinder.unbind();
        super.onDestroyView();
    }

    /**
     * 打开商城网页
     */
    protected void turnWeb(String url) {
        Intent intent = new Intent(mActivity.getApplicationContext(), WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 布局id
     */
    protected abstract int getLayout();

    /**
     * 初始化控件
     */
    protected abstract void initView();

    /**
     * 初始化数据
     */
    protected abstract void initData();
}
