/*
 * Plays one video in a VideoView and shows a progress dialog from creation until the player
 * reports its first info event or an error. initData builds a full address on the site's fixed
 * base from the intent's "videoUrl" extra, hands it to the view with a MediaController and starts
 * playback. initView hooks the listener that closes the dialog. The lifecycle overrides pause the
 * video on stop, resume it on restart and stop playback on destroy.
 */
package com.tormerex.shop.ui.act;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.net.LoadDialog;

public class VideoActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;
    @BindView(R.id.video_player)
    VideoView mVideoPlayer;

    private String videoUrl;
    /**
     * Created in onCreate. Both the info callback and the error callback dismiss it, so whichever
     * fires first closes it.
     */
    private LoadDialog mLoadDialog;
    private String loadPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadDialog = new LoadDialog(this, true);
        mLoadDialog.showProgress("视频正在加载中...");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_video);
    }

    @Override
    protected void initTitle() {
        initToolbar(mToolbar, mToolbarTitle, "视频播放");
    }

    @Override
    protected void initView() {
        // The info listener can only be attached to the MediaPlayer once it is prepared. Any info
        // code dismisses the dialog, but only the rendering-start code clears the view's
        // background so the first frame shows through. Returning true marks the info as handled.
        mVideoPlayer.setOnPreparedListener(mp -> mp.setOnInfoListener((mp1, what, extra) -> {
            mLoadDialog.dismissProgress();
            LogUtil.e("-----------onInfo", "------------" + what);
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
            }
            return true;
        }));
    }

    @Override
    protected void initData() {
        videoUrl = getIntent().getStringExtra("videoUrl");
        LogUtil.d("视频网页地址--->", videoUrl);
        // Only the text after the first "url=" is kept: "play?url=a/b.mp4" becomes the base plus
        // "a/b.mp4", while "a/b.mp4" with no marker is appended whole.
        if (videoUrl.contains("url=")) {
            loadPath = "http://www.shop.example/" + videoUrl.substring(videoUrl.indexOf("url=") + 4);
        } else {
            loadPath = "http://www.shop.example/" + videoUrl;
        }
        LogUtil.d("视频真实地址--->", loadPath);
        mVideoPlayer.setVideoURI(Uri.parse(loadPath));
        //设置播放控制器 暂停/播放/停止/滑动条/快进快退 功能的实现
        mVideoPlayer.setMediaController(new MediaController(this));
        //获取控件焦点
        mVideoPlayer.requestFocus();
        // Returning false lets VideoView run its default error handling after the dialog is
        // closed.
        mVideoPlayer.setOnErrorListener((mp, what, extra) -> {
            LogUtil.d("----------------", "" + what, "" + extra);
            mLoadDialog.dismissProgress();
            return false;
        });
        //开始播放
        mVideoPlayer.start();
    }


    @Override
    protected void onStop() {
        super.onStop();
        mVideoPlayer.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // resume() reopens the video that onStop paused when the activity comes back into view.
        mVideoPlayer.resume();
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before super.onDestroy so the player is released while the view
        // still exists.
        mVideoPlayer.stopPlayback();
        super.onDestroy();
    }

}
