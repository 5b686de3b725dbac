/*
 * Robolectric tests of camera capture and MediaCodec transcoding in the phone service. Shadow
 * cameras are registered with addCamera before launch. openedCamera reaches the Camera inside the
 * service's first ActiveCamera through reflection, so preview callbacks can be run by hand. For
 * transcoding, addEncoder and an inline decoder register shadow codecs that copy or repeat bytes
 * in a fixed way, so the frames handed to the engine can be traced byte by byte. Results are read
 * from AppStart.events by code: 5 and 7 for detection, 8 for a failed start, 9 for camera frames,
 * 10 for a webcam start and 11 for transcoder output.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pridebex.androidlib.ActiveCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * The orientation is 90 times the id, so camera 0 reports 0 and camera 1 reports 90, the
     * values the detection test expects.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90 * id;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Reads the service's private activeCameras list and the private camera field of its first
     * entry. This only works after a webcam was started, since get(0) needs an entry.
     */
    private static Camera openedCamera(AppStart run) throws ReflectiveOperationException {
        Field cameras = PhoneAndroidService.class.getDeclaredField("activeCameras");
        cameras.setAccessible(true);
        ActiveCamera active = ((List<ActiveCamera>) cameras.get(run.service)).get(0);
        Field camera = ActiveCamera.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(active);
    }

    @Test
    public void detectWebcamsReportsFrontFirstThenTheEnd() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        AppStart run = AppStart.fresh().grantAll().launch();
        // The front camera is listed first although it has the higher id. Each entry holds id,
        // front flag, orientation, query id and label, and the list ends with a code-7 event for
        // the query.
        run.service.forms_detect_webcams(1, "q1");
        List<Object[]> added = AppStart.events(5);
        assertArrayEquals(new Object[] { "1", true, 90, "q1", "Webcam1 (front)" }, added.get(0));
        assertArrayEquals(new Object[] { "0", false, 0, "q1", "Webcam0 (back)" }, added.get(1));
        assertArrayEquals(new Object[] { "q1" }, AppStart.events(7).get(0));

        android.content.pm.PackageInfo info = shadowOf(run.app.getPackageManager()).getInternalMutablePackageInfo(run.app.getPackageName());
        // Robolectric's package manager grants whatever the app requests: without CAMERA requested, it is not granted.
        info.requestedPermissions[java.util.Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.CAMERA)] = "none";
        // With CAMERA no longer requested, the second detection adds no entry (code 5 stays at 2)
        // but still ends with its own code-7 event for q2.
        run.service.forms_detect_webcams(1, "q2");
        assertEquals(2, AppStart.events(5).size());
        assertArrayEquals(new Object[] { "q2" }, AppStart.events(7).get(1));
    }

    @Test
    public void webcamSendsFramesBlanksAndStops() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        AppStart run = AppStart.fresh().grantAll().launch();
        // resumeCameras comes before the start; the start gives one code-10 event for camera 0,
        // and the shadow camera is previewing.
        run.service.resumeCameras();
        run.service.forms_start_webcam(1, "0", "ctx", 640, 480, true);
        Object[] sample = AppStart.events(10).get(0);
        assertEquals("0", sample[0]);
        Camera camera = openedCamera(run);
        assertTrue(shadowOf(camera).isPreviewing());

        // A 640x480 4:2:0 frame is 640 * 480 * 3 / 2 = 460800 bytes. Byte 0 is set to 99 so the
        // copy in the code-9 event can be matched; index 5 is true for this first frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        frame[0] = 99;
        shadowOf(camera).invokePreviewCallback(frame);
        Object[] data = AppStart.events(9).get(0);
        assertEquals(640 * 480 * 3 / 2, data[2]);
        assertEquals(true, data[5]);
        assertEquals(99, ((byte[]) data[1])[0]);

        Field cameras = PhoneAndroidService.class.getDeclaredField("activeCameras");
        cameras.setAccessible(true);
        ((List<ActiveCamera>) cameras.get(run.service)).get(0).blankOutVideo(true);
        shadowOf(camera).invokePreviewCallback(frame);
        data = AppStart.events(9).get(1);
        assertEquals(16, ((byte[]) data[1])[0]);
        assertEquals(false, data[5]);

        run.service.forms_webcam_full_intra_request(1, "0");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(true, AppStart.events(9).get(2)[5]);

        // Leaving the main window pauses the cameras; stopping the webcam then forgets it.
        run.activityController.pause();
        assertTrue(shadowOf(camera).isReleased());
        run.service.forms_stop_webcam(1, "0");
        run.activityController.resume();
        AppStart.idle();
        // Resuming after the stop starts the camera no more, so the single code-10 event from the
        // first start is all there is.
        assertEquals(1, AppStart.events(10).size());
    }

    @Test
    public void unknownCameraFails() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.service.resumeCameras();
        // Camera id 5 was never added, so the start fails with a code-8 event carrying the id and
        // the context string.
        run.service.forms_start_webcam(1, "5", "ctx5", 640, 480, false);
        assertArrayEquals(new Object[] { "5", "ctx5" }, AppStart.events(8).get(0));
    }

    /** An encoder of the test: its "bitstream" is the first 16 bytes of the picture; configured sees its output format. */
    private static void addEncoder(String mime, String name, Consumer<MediaFormat> configured) {
        // Input buffers hold one 64x48 picture of 64 * 48 * 3 / 2 = 4608 bytes and outputs are 16
        // bytes. process copies the first 16 input bytes, so picture byte 0 reappears as output
        // byte 0.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 64, 48);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build()).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) {
                byte[] b = new byte[16];
                in.get(b);
                out.put(b);
            }
            // onConfigured hands the output format to the caller, which is how the H.264 test adds
            // its csd-0 and csd-1 buffers.
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                configured.accept(f);
            }
        }));
    }

    @Test
    public void transcodingEncodesFramesInOrderAndCloses() {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_VP8, "test.vp8.encoder", f -> { });
        AppStart run = AppStart.fresh().grantAll().launch();
        byte[] picture = new byte[64 * 48 * 3 / 2];
        picture[0] = 1;
        // Stream 7 gets two pictures at timestamps 1000 and 1033, marked 1 and 2 in byte 0. The
        // array is changed after the first call, so the first output still holding 1 shows its
        // bytes were taken before the change.
        run.service.forms_video_transcode(1, 7, 1000, 33, 1, picture, 0, picture.length, 64, 48, 64, 0, 0, 1);
        picture[0] = 2;
        run.service.forms_video_transcode(1, 7, 1033, 33, 1, picture, 0, picture.length, 64, 48, 64, 0, 0, 1);
        AppStart.idle();

        List<Object[]> frames = AppStart.events(11);
        assertEquals(2, frames.size());
        assertEquals(1000, frames.get(0)[1]);
        assertEquals(1, ((byte[]) frames.get(0)[6])[0]);
        assertEquals(1033, frames.get(1)[1]);
        assertEquals(2, ((byte[]) frames.get(1)[6])[0]);

        // A call with a null picture and zero lengths closes stream 7, seen as a third code-11
        // event with null data.
        run.service.forms_video_transcode(1, 7, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 1);
        Object[] closing = AppStart.events(11).get(2);
        assertEquals(7, closing[0]);
        assertNull(closing[6]);
    }

    @Test
    public void transcodingSendsH264ParameterSetsWithKeyFramesOnly() {
        // The AVC encoder's output format gains two 6-byte codec-specific buffers, csd-0 and
        // csd-1.
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, "test.avc.encoder", f -> {
            f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67, 1 }));
            f.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x68, 2 }));
        });
        AppStart run = AppStart.fresh().grantAll().launch();
        byte[] picture = new byte[64 * 48 * 3 / 2];
        // Bytes 0 to 3 form the start code 0 0 0 1 and byte 4 follows it; all of them land in the
        // 16 encoded bytes. Byte 4 is 0x65 on the first picture and 0x41 on the second.
        picture[3] = 1;
        picture[4] = 0x65;
        run.service.forms_video_transcode(1, 9, 1000, 33, 1, picture, 0, picture.length, 64, 48, 64, 0, 0, 2);
        picture[4] = 0x41;
        run.service.forms_video_transcode(1, 9, 1033, 33, 1, picture, 0, picture.length, 64, 48, 64, 0, 0, 2);
        AppStart.idle();

        List<Object[]> frames = AppStart.events(11);
        // Only the first frame is flagged at index 10 and grows to 12 + 16 bytes: both 6-byte csd
        // buffers precede the 16 encoded bytes, so its byte 4 is csd-0's 0x67. The second frame
        // stays at 16 bytes with its own 0x41.
        assertEquals(1, frames.get(0)[10]);
        assertEquals(12 + 16, frames.get(0)[5]);
        assertEquals(0x67, ((byte[]) frames.get(0)[6])[4]);
        assertEquals(0, frames.get(1)[10]);
        assertEquals(16, frames.get(1)[5]);
        assertEquals(0x41, ((byte[]) frames.get(1)[6])[4]);
    }

    @Test
    public void transcodingDecodesFrames() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 3840, 2160);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.vp8.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build()).build());
        // The decoder stand-in of the test: it reports a 4x2 planar picture and fills it with the first input byte.
        ShadowMediaCodec.addDecoder("test.vp8.decoder", new ShadowMediaCodec.CodecConfig(64, 12, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                // The 12-byte output buffer is one 4x2 4:2:0 picture, 4 * 2 * 3 / 2 = 12. The loop
                // fills all of it with the first input byte.
                byte b = in.get();
                while (out.hasRemaining()) out.put(b);
            }
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                f.setInteger(MediaFormat.KEY_WIDTH, 4);
                f.setInteger(MediaFormat.KEY_HEIGHT, 2);
            }
        }));
        AppStart run = AppStart.fresh().grantAll().launch();
        // Stream 8 gets a 3-byte input starting with 5 at time 2000; zero width and height here,
        // with the flags that follow, select decoding. The code-11 event keeps stream id and time,
        // reports width 4 at index 7, and its picture starts with 5.
        run.service.forms_video_transcode(1, 8, 2000, 33, 1, new byte[] { 5, 0, 0 }, 0, 3, 0, 0, 0, 0, 1, 0);
        AppStart.idle();
        Object[] frame = AppStart.events(11).get(0);
        assertEquals(8, frame[0]);
        assertEquals(2000, frame[1]);
        assertEquals(4, frame[7]);
        assertEquals(5, ((byte[]) frame[6])[0]);
    }
}
