/*
 * Drives PLVScreenshotUtil through a HostActivity and answers each Android step itself: the
 * permission result, the consent result for request code 3213, the service start and the frames on
 * the virtual display's surface. Recorder logs each listener callback by name, so assertions
 * compare whole call sequences. ShadowConfigBuilder keeps the display's surface for frames(), and
 * ShadowPlanesImage fills every image with COLOUR so pixels can be checked.
 */
package com.pelrinex.foundationsdk.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.VirtualDisplayConfig;
import android.media.Image;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.Surface;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the capture jobs the way an app does; the test plays only Android's part: the permission
 * answer, the consent token and the frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PLVScreenshotUtilTest.ShadowConfigBuilder.class, PLVScreenshotUtilTest.ShadowPlanesImage.class})
public class PLVScreenshotUtilTest {
    // Red equals blue: LEGACY copyPixelsFromBuffer swaps the two.
    private static final int COLOUR = Color.argb(255, 0x40, 0x90, 0x40);

    // A fresh directory for each test, deleted afterwards; only the JPEG save test writes into it.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ShadowApplication shadowApp;
    private final Recorder recorder = new Recorder();
    // Set by the consent proxy's stop method, so a test can see that the capture closed its
    // projection.
    private boolean projectionStopped;

    // Utils.init runs before any host activity is built; the first test later calls
    // ActivityUtils.finishAllActivities through that library.
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        Utils.init(app);
    }

    // With storage already granted, startScreenCapture goes straight to the consent prompt. After
    // consent the service must run in the foreground as a media-projection service, and only the
    // 24th posted frame moves the listener from prepared to success.
    @Test
    public void capturesTheTwentyFourthFrame() throws Exception {
        HostActivity activity = host(new PLVScreenshotUtil());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.util.startScreenCapture(activity);
        // peek leaves the prompt queued, so consentAndStartService can still take it with getNext.
        assertEquals(3213, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        PLVMediaProjectionService service = consentAndStartService(activity);

        assertEquals("MediaProjectionChannel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        assertEquals(List.of("prepared"), recorder.calls);
        frames(23);
        // After 23 frames the listener has still heard only prepared, so a bitmap before the 24th
        // frame would fail here.
        assertEquals(List.of("prepared"), recorder.calls);
        ActivityUtils.finishAllActivities(); // the user leaves before the last frame
        // The 24th frame must still give success after every activity has finished, so the result
        // cannot depend on a live host.
        frames(1);
        assertEquals(List.of("prepared", "success"), recorder.calls);
        // The bitmap must be 320 by 470, with COLOUR at (100, 200), the value ShadowPlanesImage
        // writes into every pixel.
        assertEquals(320, recorder.bitmap.getWidth());
        assertEquals(470, recorder.bitmap.getHeight());
        assertEquals(COLOUR, recorder.bitmap.getPixel(100, 200));
        // Success must close the projection through the proxy's stop and also stop the service.
        assertTrue(projectionStopped);
        assertNotNull(shadowApp.getNextStoppedService());
    }

    // Checks that a capture ends even when the screen never changes: after the first frame, the
    // test posts another frame only while the util keeps the decor view invalidated.
    @Test
    public void stillScreenStillCompletes() throws Exception {
        HostActivity activity = host(new PLVScreenshotUtil());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.util.startScreenCapture(activity);
        consentAndStartService(activity);

        // After the first frame, a still screen gives the mirror a frame only when the window redraws.
        ShadowView decor = shadowOf(activity.getWindow().getDecorView());
        // Cleared first, so wasInvalidated reports only invalidations made while the next frame is
        // handled.
        decor.clearWasInvalidated();
        frames(1);
        // At most 31 frames in all, one and then up to 30 more; if the util stops invalidating
        // early, the loop ends and success must already have arrived.
        for (int i = 0; i < 30 && decor.wasInvalidated(); i++) {
            decor.clearWasInvalidated();
            frames(1);
        }
        assertEquals(List.of("prepared", "success"), recorder.calls);
        assertTrue(projectionStopped);
    }

    // With a fragment passed, the prompt still shows up as the activity's started intent, but its
    // result reaches HostFragment, which must see request code 3213 and forward it to the util.
    @Test
    public void asksConsentThroughTheFragment() throws Exception {
        HostActivity activity = host(new PLVScreenshotUtil());
        HostFragment fragment = new HostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.util.startScreenCapture(activity, fragment);

        consentAndStartService(activity);
        assertEquals(3213, fragment.requestCode);
        assertEquals(List.of("prepared"), recorder.calls);
    }

    // Two refusals: while the rationale is still shown the listener gets "denied false", once it
    // is withheld it gets "denied true", and neither leads to a consent prompt.
    @Test
    public void refusedStoragePermissionAsksNoConsent() {
        HostActivity activity = host(new PLVScreenshotUtil());
        answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true);
        answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false, false);

        assertEquals(List.of("denied false", "denied true"), recorder.calls);
        // answerPermission took each permission request off the queue, so any intent left here
        // would be a consent prompt.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // A util built with true asks for READ_MEDIA_IMAGES, where the no-arg util asks for
    // WRITE_EXTERNAL_STORAGE, and granting it leads straight to the consent prompt.
    @Test
    public void compat13AsksReadMediaImages() {
        HostActivity activity = host(new PLVScreenshotUtil(true));
        answerPermission(activity, Manifest.permission.READ_MEDIA_IMAGES, true, true);

        assertEquals(3213, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    // Neither a result for another request code nor a cancelled consent may start the service or
    // reach the listener.
    @Test
    public void refusedConsentCapturesNothing() throws Exception {
        HostActivity activity = host(new PLVScreenshotUtil());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.util.startScreenCapture(activity);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();

        // Request code 1 is not 3213, so even an OK result with a valid token must start and stop
        // nothing.
        activity.util.onActivityResult(1, Activity.RESULT_OK, consent());
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());

        // Delivered with the prompt's own code through HostActivity; a cancel starts no service,
        // but the test expects a stop request.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowApp.getNextStartedService());
        assertNotNull(shadowApp.getNextStoppedService());

        // A service started with an empty intent, so with no consent data, must stop itself
        // without posting a foreground notification.
        ServiceController<PLVMediaProjectionService> bare =
                Robolectric.buildService(PLVMediaProjectionService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(shadowOf(bare.get()).isStoppedBySelf());
        assertNull(shadowOf(bare.get()).getLastForegroundNotification());
        assertTrue(recorder.calls.isEmpty());
    }

    // disableScreenCAP(true) sets FLAG_SECURE; the capture must clear it by the first frame and
    // restore it once success arrives, and disableScreenCAP(false) must still clear it afterwards.
    @Test
    public void secureWindowIsClearedForTheCaptureOnly() throws Exception {
        HostActivity activity = host(new PLVScreenshotUtil());
        activity.util.disableScreenCAP(activity, true);
        assertTrue(isSecure(activity));
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.util.startScreenCapture(activity);
        consentAndStartService(activity);

        frames(1);
        assertFalse(isSecure(activity));
        // 1 + 23 = 24 frames, the same count at which the first test reaches success.
        frames(23);
        assertEquals(List.of("prepared", "success"), recorder.calls);
        assertTrue(isSecure(activity));
        activity.util.disableScreenCAP(activity, false);
        assertFalse(isSecure(activity));
    }

    // saveBitmapToCustomPath must return true and write a file starting with 0xFF 0xD8, the JPEG
    // start-of-image marker, into an existing folder; for a folder that does not exist it must
    // return false.
    @Test
    public void savesAJpegIntoAnExistingFolder() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOUR);
        PLVScreenshotUtil util = new PLVScreenshotUtil();
        File dir = folder.getRoot();

        assertTrue(util.saveBitmapToCustomPath(bitmap, dir.getPath(), "shot.jpg"));
        byte[] data = Files.readAllBytes(new File(dir, "shot.jpg").toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{data[0], data[1]});
        assertFalse(util.saveBitmapToCustomPath(bitmap, new File(dir, "missing").getPath(), "shot.jpg"));
    }

    // setup() takes the activity through create, start and resume; util must be set before any
    // result arrives, since HostActivity.onActivityResult forwards to it.
    private HostActivity host(PLVScreenshotUtil util) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.util = util;
        util.setListener(recorder);
        return activity;
    }

    /** Starts a capture; the user answers the storage request through the system's dialog. */
    private void answerPermission(HostActivity activity, String permission, boolean grant, boolean askAgain) {
        activity.util.startScreenCapture(activity);
        // Idling runs the posted work that issues the permission request, so the intent is queued
        // before it is read.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{permission},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (grant) {
            shadowApp.grantPermissions(permission);
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(getMainLooper()).idle();
    }

    /** The user gives consent; the system then starts the service the library asked for. */
    private PLVMediaProjectionService consentAndStartService(HostActivity activity) throws Exception {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, consent());
        Intent started = shadowApp.getNextStartedService();
        return Robolectric.buildService(PLVMediaProjectionService.class, started).create().startCommand(0, 1).get();
    }

    /** The system's consent token, a binder for a projection that the test can see stopped. */
    private Intent consent() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object[] callback = new Object[1];
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                // The framework registers its callback through start; the proxy keeps it so that
                // stop can call onStop on it.
                case "start":
                    callback[0] = args[0];
                    return null;
                // Records the stop, then calls the registered callback's onStop, which it finds by
                // reflection.
                case "stop":
                    projectionStopped = true;
                    callback[0].getClass().getMethod("onStop").invoke(callback[0]);
                    return null;
                default:
                    return null;
            }
        });
        // Attaching the proxy under the interface's name lets an in-process asInterface lookup on
        // this binder return the proxy directly.
        binder.attachInterface((IInterface) projection, type.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** The compositor draws into the virtual display's surface. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowConfigBuilder.surface.unlockCanvasAndPost(ShadowConfigBuilder.surface.lockCanvas(null));
            shadowOf(getMainLooper()).idle();
        }
    }

    private static boolean isSecure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    public static class HostActivity extends FragmentActivity {
        PLVScreenshotUtil util;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            util.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class HostFragment extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            ((HostActivity) requireActivity()).util.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Stores each callback as a name, e.g. onPermissionDenied(true) as "denied true", so tests
    // compare whole sequences.
    static class Recorder extends PLVScreenshotUtil.PLVScreenshotListener {
        final List<String> calls = new ArrayList<>();
        Bitmap bitmap;

        @Override
        public void onCapturePrepared() {
            calls.add("prepared");
        }

        @Override
        public void onCaptureSuccess(Bitmap bitmap) {
            calls.add("success");
            // Keeps its own immutable ARGB_8888 copy, so pixels read after the callback returns do
            // not depend on the util's bitmap.
            this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public void onPermissionDenied(boolean neverAsk) {
            calls.add("denied " + neverAsk);
        }
    }

    /** Keeps the surface the virtual display draws into. */
    @Implements(VirtualDisplayConfig.Builder.class)
    public static class ShadowConfigBuilder {
        static Surface surface;
        @RealObject
        VirtualDisplayConfig.Builder realBuilder;

        @Implementation
        protected VirtualDisplayConfig.Builder setSurface(Surface surface) {
            ShadowConfigBuilder.surface = surface;
            return reflector(BuilderReflector.class, realBuilder).setSurface(surface);
        }

        @ForType(VirtualDisplayConfig.Builder.class)
        interface BuilderReflector {
            @Direct
            VirtualDisplayConfig.Builder setSurface(Surface surface);
        }
    }

    /** LEGACY images have no planes: one RGBA plane of COLOUR. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPlanesImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int rowStride = getWidth() * 4;
            // Little-endian putInt writes COLOUR, 0xFF409040, as the bytes 40 90 40 FF, one 4-byte
            // pixel per int.
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * getHeight()).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.hasRemaining()) {
                buffer.putInt(COLOUR); // as red equals blue, these are COLOUR's RGBA bytes
            }
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
