/*
 * Checks that camera messages delivered through the host's HAL set the camera conditions the rules
 * test. Each test loads one case per action name, sends a sequence of messages, and after each
 * step waits until the decision picks the expected actions and none of the excluded ones. The
 * second test first polls the sticky messages under 2008 for a cameraserver entry before it sends
 * any message.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.intentaware.SocketServer;
import com.xiaomi.cameramind.intentaware.message.StickyMessage;

import java.util.ArrayList;

import org.junit.Test;

/** J10: camera state from the camera's messages, matched by the camera conditions. */
public class CameraStateTest extends ConditionTest {
    @Test
    public void cameraSessionSetsUsingIdModeRecordAndStreams() throws Exception {
        // The config maps the mode name video to app_module 162 and names camera id 1 front; most
        // conditions get two cases with opposite values, so each check sees both a match and a
        // miss.
        rules("<config name=\"camMode\"><item name=\"video\" value=\"162\"/></config>"
                + "<config name=\"camera_id_name\"><item name=\"front\" value=\"[1]\"/></config>",
                act("cameraUsing=\"true\"", "using") + act("cameraUsing=\"j10.cam\"", "usingPkg")
                + act("cameraUsing=\"false\"", "idle") + act("cameraId=\"1\"", "front")
                + act("cameraId=\"0\"", "rear") + act("camMode=\"video\"", "video")
                + act("recordState=\"start\"", "rec") + act("recordState=\"stop\"", "recStop")
                + act("videoFps=\"60\"", "vfps60") + act("frontPreviewResolution=\"1920x1080:-1\"", "fpr")
                + act("videoResolution=\"3840x2160:-1\"", "v4k") + act("frontPreviewFps=\"30:-1\"", "ffps")
                + act("appFpsInnerRange=\"24:30\"", "afr") + act("appFpsInnerRange=\"20:30\"", "afrWide")
                + act("appFpsInnerRange=\"25:30\"", "afrNarrow"));

        hal(1006, "\"package_name\":\"j10.cam\",\"camera_id\":\"1\"");
        // minFps 24 and maxFps 30 feed appFpsInnerRange, and the preview and video streams give
        // the 1920x1080 and 3840x2160 sizes that fpr and v4k match.
        hal(1008, "\"camera_id\":\"1\",\"app_module\":162,\"minFps\":24,\"maxFps\":30,\"streams\":["
                + "{\"usage\":\"preview\",\"width\":1920,\"height\":1080},"
                + "{\"usage\":\"video\",\"width\":3840,\"height\":2160}]");
        hal(1016, "\"state\":1");
        hal(1012, "\"camera_id\":1,\"fps\":30");
        hal(1021, "\"affairId\":\"2013\",\"videoFps\":60");
        // The camera's 24-30 range lies inside 20:30 but starts below 25:30.
        decides(on("using", "usingPkg", "front", "video", "rec", "vfps60", "fpr", "v4k", "ffps", "afr", "afrWide"),
                "idle", "rear", "recStop", "afrNarrow");

        // Settling first means decision("recordState#2") waits for the decision that the state 2
        // message asks for, not for one still pending from the messages above.
        settle();
        hal(1016, "\"state\":2");
        decision("recordState#2");
        decides(on("recStop"), "rec");
        // After 1007 for camera 1 the test expects idle, while front and fpr stay matched and
        // usingPkg and ffps clear.
        hal(1007, "\"camera_id\":\"1\"");
        decides(on("idle", "front", "fpr"), "using", "usingPkg", "ffps");
        // Camera 2 counts as rear; it is not named front, and its mode is not video.
        hal(1008, "\"camera_id\":\"2\",\"app_module\":163,\"streams\":["
                + "{\"usage\":\"preview\",\"width\":1920,\"height\":1080}]");
        decides(on("rear"), "front", "video", "fpr", "v4k");
        hal(1007, "\"camera_id\":\"2\"");
    }

    @Test
    public void captureSignalsMatchTheirRanges() throws Exception {
        rules("", act("faceDetect=\"1:-1\"", "face") + act("faceBeauty=\"-1:1\"", "noBeauty")
                + act("exposureTime=\"30:40\"", "exp") + act("sensitivity=\"200:300\"", "sens")
                + act("thumbnailClick=\"60000\"", "thumb") + act("thumbnailClick=\"1\"", "thumbNow")
                + act("cameraStage=\"taking_photo\"", "photo")
                + act("eventDetector=\"cameraModeToggle\" duration=\"60000\"", "toggled"));
        // The brightness thresholds of the rules wait for cameraserver.
        until(() -> {
            ArrayList<StickyMessage> sticky = SocketServer.STICKY_MESSAGE.get(2008);
            return sticky != null && sticky.stream().anyMatch(m -> "cameraserver".equals(m.getProcessName())
                    && m.getMessage().contains("\"brightnessLevels\":[200,300]"));
        });

        // face_detected 2 meets 1:-1 because -1 leaves the upper bound open.
        hal(1013, "\"face_detected\":2");
        hal(1014, "\"face_beauty\":0");
        hal(1029, "\"exposure_time\":33");
        hal(1019, "\"brightnessValue\":250");
        hal(1021, "\"affairId\":\"2014\"");
        decides(on("face", "noBeauty", "exp", "sens", "thumb"), "thumbNow", "photo", "toggled");
        // 300 and 40 sit on the upper bounds of 200:300 and 30:40, and both cases stop matching,
        // so the upper bound is exclusive.
        hal(1019, "\"brightnessValue\":300");
        hal(1029, "\"exposure_time\":40");
        decides(on("face"), "sens", "exp");

        // The same imageUniqueName turns photo on under 2008 and turns it off again under 2011.
        hal(1021, "\"affairId\":\"2008\",\"imageUniqueName\":\"j10.jpg\"");
        decides(on("photo"));
        hal(1021, "\"affairId\":\"2011\",\"imageUniqueName\":\"j10.jpg\"");
        decides(on(), "photo");
        hal(1021, "\"affairId\":\"2002\",\"cameraMode\":171");
        decides(on("toggled"));
    }
}
