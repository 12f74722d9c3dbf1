/*
 * Takes one screenshot of the device screen through MediaProjection and passes it to a listener as
 * a Bitmap. startScreenCapture first asks for storage permission, and once it is granted,
 * screenCapture opens the system consent screen. The host must forward its onActivityResult here,
 * which starts PLVMediaProjectionService, and the service calls back into onResult. startCapture
 * then mirrors the display into an ImageReader, converts the 24th frame into a Bitmap for the
 * listener, and tears down the projection, the reader and the service. While frames are read, the
 * Activity's FLAG_SECURE is cleared and then put back, and the static lastIsSecureFlagSet carries
 * that state from one capture to the next, across instances.
 */
package com.pelrinex.foundationsdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.pelrinex.foundationsdk.log.PLVCommonLog;
import com.pelrinex.foundationsdk.permission.PLVFastPermission;
import com.pelrinex.foundationsdk.permission.PLVOnPermissionCallback;
import com.blankj.utilcode.util.CloseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 获取屏幕截图数据
 * 调用 startScreenCapture(Activity activity) 开启截图，通过 setListener(PLVScreenshotListener listener) 监听获取截图
 */
public class PLVScreenshotUtil {
    /**
     * JPEG quality from 0 to 100, shared by every instance and read by saveBitmapToCustomPath.
     */
    public static int quality = 80;
    private static final String TAG = "PLVScreenshotUtil";
    /**
     * The host must route results with this code to onActivityResult. It is public and static so
     * that it can be changed if it clashes with other request codes.
     */
    public static int request_code_screen_capture = 3213;

    private PLVScreenshotListener listener;
    /**
     * When true, the Android 13 storage request of PLVFastPermission is used instead of
     * WRITE_EXTERNAL_STORAGE.
     */
    private boolean requestPermissionCompat13;// 标记 是否请求 Android 13+ 存储权限
    /**
     * Used for the permission request, the consent screen, the display metrics and the window
     * flags, so it must stay valid until the capture ends.
     */
    public Activity activity;
    private Fragment fragment;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Static, so the secure state of one capture's window affects the next capture made by any
     * instance.
     */
    private static boolean lastIsSecureFlagSet;

    public PLVScreenshotUtil() {
        this(false);
    }

    public PLVScreenshotUtil(boolean requestPermissionCompat13) {
        this.requestPermissionCompat13 = requestPermissionCompat13;
    }

    public void setListener(PLVScreenshotListener listener){
        this.listener = listener;
    }

    public void startScreenCapture(Activity activity){
        startScreenCapture(activity, null);
    }

    /**
     * 开启截图服务
     * @param activity 必须
     * @param fragment 非必须
     */
    public void startScreenCapture(Activity activity, Fragment fragment) {
        // Stored before the permission request because screenCapture and startCapture read them
        // later, from callbacks.
        this.activity = activity;
        this.fragment = fragment;

        PLVOnPermissionCallback callback = new PLVOnPermissionCallback() {
            @Override
            public void onAllGranted() {
                screenCapture();
            }

            @Override
            public void onPartialGranted(ArrayList<String> grantedList, ArrayList<String> deniedList, ArrayList<String> neverList) {
                PLVCommonLog.w(TAG, "storage permission denied");

                if (neverList != null && !neverList.isEmpty()) {
                    if (listener != null) {
                        listener.onPermissionDenied(true);
                    }
                } else {
                    if (listener != null) {
                        listener.onPermissionDenied(false);
                    }
                }
            }
        };

        if (!requestPermissionCompat13) {
            ArrayList<String> permissionList = new ArrayList<>(1);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            PLVFastPermission.getInstance().start(activity, permissionList, callback);
        } else {
            PLVFastPermission.getInstance().startStoragePermissionCompat13(activity, callback);
        }
    }

    /**
     * Only the screen-capture code is acted on. Every path returns false, so the outcome reaches
     * the caller only through the listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == request_code_screen_capture) {
            // A null manager means screenCapture never ran on this instance. The service is
            // stopped in case it is running.
            if (resultCode != Activity.RESULT_OK || data == null || mediaProjectionManager == null) {
                PLVMediaProjectionService.stopForegroundService();

                PLVCommonLog.w(TAG, "mediaProjection permission denied");
                return false;
            }

            // Here resultCode is RESULT_OK, and it is passed on as the code for
            // getMediaProjection.
            PLVMediaProjectionService.startForegroundService(this, resultCode, data);
        }
        return false;
    }

    /**
     * 将 Bitmap 对象保存到自定义路径
     *
     * @param bitmap      要保存的 Bitmap（非空）
     * @param customDirectoryPath 自定义目录路径（非空）
     * @param fileName    保存的文件名（如 "screenshot_20250101_123456.jpg"，非空）
     */
    public boolean saveBitmapToCustomPath(Bitmap bitmap, String customDirectoryPath, String fileName) {
        // Returns true only when the flush completes. Any exception, such as a directory that does
        // not exist, gives false, because the directory is not created here. The stream is closed
        // in finally on both paths.
        FileOutputStream fos = null;
        try {
            // 构建完整文件（父目录+文件名）
            File targetFile = new File(customDirectoryPath, fileName);

            // 将 Bitmap 写入文件流
            fos = new FileOutputStream(targetFile);
            // CompressFormat.JPEG：格式；quality：质量（1-100，值越大越清晰）
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush(); // 刷新流，确保数据写入文件
            PLVCommonLog.i(TAG,"saveBitmapToCustomPath success");
            return true;

        } catch (Exception e) {
            PLVCommonLog.exception(e);
            PLVCommonLog.e(TAG,"saveBitmapToCustomPath fail");
            return false;
        } finally {
            // 关闭流，避免资源泄漏
            CloseUtils.closeIO(fos);
        }
    }

    /**
     * 添加或移除 FLAG_SECURE，屏蔽或恢复截屏、录屏操作
     */
    public void disableScreenCAP(Activity activity, boolean disable) {
        // true adds FLAG_SECURE, which blocks capture of this window; false clears it.
        Window window = activity.getWindow();
        if (disable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Only onCapturePrepared has a default, and it is empty.
     */
    public abstract static class PLVScreenshotListener{
        public void onCapturePrepared(){
        }
        /**
         * The bitmap is recycled as soon as this returns, so a listener must copy it or finish
         * with it inside the call.
         */
        public abstract void onCaptureSuccess(Bitmap bitmap);
        public abstract void onPermissionDenied(boolean neverAsk);
    }

    /**
     * A null projection stops the service and logs, and nothing is reported to the listener.
     */
    public void onResult(final MediaProjection mediaProjection) {
        if (mediaProjection != null) {
            startCapture(mediaProjection);
        } else {
            PLVMediaProjectionService.stopForegroundService();
            PLVCommonLog.w(TAG, "mediaProjection is null");
        }
    }

    private void screenCapture() {
        // Fetched once and kept; onActivityResult also treats a null manager as a failed request.
        if (mediaProjectionManager == null) {
            mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        Intent intent = this.mediaProjectionManager.createScreenCaptureIntent();
        // A fragment, when given, launches the intent so that the result arrives in its own
        // onActivityResult.
        if (fragment != null) {
            fragment.startActivityForResult(intent, request_code_screen_capture);
        } else {
            activity.startActivityForResult(intent, request_code_screen_capture);
        }
    }

    private void startCapture(final MediaProjection mediaProjection) {
        if (listener != null) {
            listener.onCapturePrepared();
        }

        // Width and height are in pixels and density in dpi. The same sizes go to both the virtual
        // display and the reader, so each image matches the display.
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;
        final int screenDensity = metrics.densityDpi;

        // Registered before createVirtualDisplay, which newer Android versions require. The
        // callback removes itself once the projection stops, and new Handler() binds to the
        // calling thread's looper.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
                                             @Override
                                             public void onStop() {
                                                 mediaProjection.unregisterCallback(this);
                                             }
                                         }
                , new Handler());

        @SuppressLint("WrongConstant")
        // 注意：ImageReader.newInstance 宽和高为像素（px）
        final ImageReader imageReader = ImageReader.newInstance(screenWidth,
                screenHeight, PixelFormat.RGBA_8888, 1);

        // AUTO_MIRROR shows the default display's content on the reader's surface.
        mediaProjection.createVirtualDisplay(activity.getPackageName(),
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(),
                null, null);

        // One-element arrays so the anonymous listener can change the values across frames.
        final int[] frameCount = {0};
        final boolean[] isSecureFlagSet = {false};
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }

                // always set these on first frame
                if (frameCount[0] == 0) {
                    isSecureFlagSet[0] = isSecureFlagSet(activity.getWindow());

                    // if last capture had FLAG_SECURE set but current window doesn't, set it again and keep the last state
                    if (lastIsSecureFlagSet && !isSecureFlagSet[0]) {
                        disableScreenCAP(activity, true);
                        isSecureFlagSet[0] = true;
                    }

                    lastIsSecureFlagSet = isSecureFlagSet[0];

                    if (isSecureFlagSet[0]) {
                        disableScreenCAP(activity, false);
                    }
                }

                // Skip the first frames and grab the 24th frame
                if (++frameCount[0] >= 24) {
                    // Detached first so that no frame arrives while the projection and reader are
                    // torn down.
                    imageReader.setOnImageAvailableListener(null, null);

                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image. Example: width 1080, pixelStride 4,
                    // rowStride 4352 gives 32 bytes of padding, so the bitmap is 1088 px wide and
                    // copyPixelsFromBuffer reads each row whole, padding columns included.
                    int rowPadding = rowStride - pixelStride * width;

                    // 创建Bitmap
                    Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride,
                            height, Bitmap.Config.ARGB_8888);
                    // Rewound so that the copy starts at the first byte of the plane.
                    buffer.rewind();
                    bitmap.copyPixelsFromBuffer(buffer);

                    if (listener != null) {
                        listener.onCaptureSuccess(bitmap);
                    }

                    // The image and bitmap are released only after the listener returns.
                    image.close();
                    bitmap.recycle();

                    // 截屏完成后，停止截屏和 service
                    mediaProjection.stop();
                    imageReader.close();
                    PLVMediaProjectionService.stopForegroundService();

                    if (isSecureFlagSet[0]) {
                        disableScreenCAP(activity, true);
                    }
                } else {
                    image.close();
                    // A still screen gives the mirror no new frame, so the window is redrawn to
                    // bring the next one.
                    activity.getWindow().getDecorView().postInvalidate();
                }
            }
        }, null);
    }

    /**
     * Reads the window's current flags and tests the FLAG_SECURE bit.
     */
    private boolean isSecureFlagSet(Window window) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int flags = layoutParams.flags;

        return (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

}
