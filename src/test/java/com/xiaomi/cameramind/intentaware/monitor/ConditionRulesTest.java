/*
 * Checks the value rules shared by the conditions: -1 leaves a bound open, the upper bound is
 * exclusive, and camera ids and names missing from the config never match. Malformed values or
 * unknown attribute names make loading the rules fail with a parse error that names the attribute.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/** The rules under the conditions: open (-1) and exclusive bounds, unknown ids, bad values. */
public class ConditionRulesTest extends ConditionTest {
    @Test
    public void openBoundsFoldedAndUnknownCameraIds() throws Exception {
        rules("<config name=\"camMode\"><item name=\"video\" value=\"162\"/></config>",
                act("rearPreviewFps=\"-1:31\"", "rear31") + act("frontPreviewFps=\"-1:-1\"", "frontAny")
                + act("cameraId=\"5\"", "id5") + act("cameraId=\"0\"", "rearId") + act("camMode=\"night\"", "night")
                + act("videoResolution=\"-1:-1\"", "anyVideo") + act("rearVideoResolution=\"-1:-1\"", "rearVideo"));
        hal(1007, "\"camera_id\":1");
        hal(1012, "\"camera_id\":3,\"fps\":30");
        hal(1008, "\"camera_id\":\"5\",\"app_module\":162,\"streams\":[{\"usage\":\"video\",\"width\":640,\"height\":480}]");
        // Camera 3 reports as rear, camera 5 is no front camera, and names missing from the config
        // (camMode "night", camera_id_name "rear") never match.
        decides(on("rear31", "id5", "rearId", "anyVideo"), "frontAny", "night", "rearVideo");
        // fps 31 equals the exclusive upper bound of -1:31, so rear31 stops matching while id5
        // holds.
        hal(1012, "\"camera_id\":3,\"fps\":31");
        decides(on("id5"), "rear31");
        hal(1007, "\"camera_id\":\"5\"");
    }

    @Test
    public void badValuesAndUnknownNamesFailThePolicy() throws Exception {
        // Each condition breaks the form in a different way: one number where the other tests give
        // min:max, three fields, a size without a second bound, and an unknown name.
        for (String condition : new String[] {"batteryLevel=\"40\"", "cpuLoading=\"1:2:3\"",
                "memTotal=\"2G\"", "noSuchCondition=\"1\""}) {
            try {
                rules("", act(condition, "x"));
                // The AssertionError from fail is caught by the same handler, but its message
                // lacks the parse text, so the check below still fails the test.
                fail(condition);
            } catch (AssertionError e) {
                assertTrue(condition + ": " + e.getMessage(), e.getMessage().contains("parse Attr error:"
                        + condition.substring(0, condition.indexOf('='))));
            }
        }
    }

    @Test
    public void skinTempBandWithMinAboveMaxMatchesOnlyOnTheWayDown() throws Exception {
        File temp = tmp.newFile("temp");
        String config = "<config name=\"system_configuration\"><item name=\"skinTemp\" path=\""
                + temp.getPath() + "\" intervalTime=\"100\"/></config>";
        try {
            rules(config, "<action name=\"skinTempMonitorSetting\" enable=\"1\" interval=\"100\"/>"
                    + act("skinTemp=\"45:40\"", "cooling") + act("skinTemp=\"-1:41\"", "cool"));
            // A reading of 42000 lies between the two bands. Met on the way up it matches nothing,
            // but after 46000 the same 42000 matches 45:40.
            skinTemp(temp, 38000);
            decides(on("cool"), "cooling");
            skinTemp(temp, 42000);
            decides(on(), "cool", "cooling");
            skinTemp(temp, 46000);
            decides(on(), "cool", "cooling");
            skinTemp(temp, 42000);
            decides(on("cooling"), "cool");
        } finally {
            // Turns the skin temperature sampler off even when an assertion above fails.
            rules(config, "<action name=\"skinTempMonitorSetting\" enable=\"0\"/>");
        }
    }
}
