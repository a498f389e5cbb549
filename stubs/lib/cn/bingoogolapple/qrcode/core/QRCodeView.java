// Stand-in for BGA QRCode's QRCodeView (not the real library): camera preview, scan frame, decoding by zxing core.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码视图：后置相机预览，识别开启时逐帧解码，结果在主线程交给 Delegate。
 */
public class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRCodeView";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mDecodeExecutor = Executors.newSingleThreadExecutor();
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final SurfaceView mSurfaceView;
    private final ScanBoxView mScanBoxView;
    private Camera mCamera;
    private Delegate mDelegate;
    private boolean mSurfaceCreated;
    private boolean mSpotAble;

    private final Runnable mStartSpotRunnable = this::startSpot;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(View.GONE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 打开后置相机并开始预览；打不开时回调 onScanQRCodeOpenCameraError
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            int cameraId = findBackCamera();
            mCamera = Camera.open(cameraId);
            mCamera.setDisplayOrientation(displayOrientation(cameraId));
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            if (mSurfaceCreated) {
                startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "open camera failed", e);
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 开始识别，识别到结果后停止，需再次调用才继续
     */
    public void startSpot() {
        mSpotAble = true;
        requestFrame();
    }

    public void startSpotDelay(int delay) {
        mHandler.removeCallbacks(mStartSpotRunnable);
        mHandler.postDelayed(mStartSpotRunnable, delay);
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(View.VISIBLE);
    }

    /**
     * 切换为二维码样式：方形扫描框，只识别二维码
     */
    public void changeToScanQRCodeStyle() {
        // This stub's style change only limits decoding to QR codes read as UTF-8 and leaves the
        // scan box as it is, since ScanBoxView is always the same square. The library's
        // changeToScanQRCodeStyle instead switches its scan box from the barcode look to the QR
        // code look.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
        mDecodeExecutor.shutdownNow();
    }

    private void stopSpot() {
        mSpotAble = false;
        mHandler.removeCallbacks(mStartSpotRunnable);
    }

    private void requestFrame() {
        if (mSpotAble && mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
            requestFrame();
        } catch (IOException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    private int findBackCamera() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new IllegalStateException("no camera");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mSpotAble || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        mDecodeExecutor.execute(() -> {
            String text = decode(data, width, height);
            mHandler.post(() -> {
                if (!mSpotAble) {
                    return;
                }
                if (text == null) {
                    requestFrame();
                } else {
                    mSpotAble = false;
                    if (mDelegate != null) {
                        mDelegate.onScanQRCodeSuccess(text);
                    }
                }
            });
        });
    }

    /**
     * 解码一帧 NV21 预览数据的亮度部分，识别不到返回 null
     */
    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 预览尺寸变化后重新开始预览
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public interface Delegate {
        /**
         * 处理扫描结果
         */
        void onScanQRCodeSuccess(String result);

        /**
         * 处理打开相机出错
         */
        void onScanQRCodeOpenCameraError();
    }

    /**
     * 居中的方形扫描框，框外半透明遮罩
     */
    private static class ScanBoxView extends View {

        private final Paint mMaskPaint = new Paint();
        private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanBoxView(Context context) {
            super(context);
            mMaskPaint.setColor(0x60000000);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int side = Math.min(width, height) * 2 / 3;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            canvas.drawRect(0, 0, width, top, mMaskPaint);
            canvas.drawRect(0, top, left, top + side, mMaskPaint);
            canvas.drawRect(left + side, top, width, top + side, mMaskPaint);
            canvas.drawRect(0, top + side, width, height, mMaskPaint);
            canvas.drawRect(left, top, left + side, top + side, mBorderPaint);
        }
    }
}
