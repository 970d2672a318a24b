/*
 * Holds the steps every condition test uses. Each runs under Robolectric with a fresh host per
 * test: it loads policy XML from a temp folder, feeds input, and reads the engine's state back
 * from dumpsys text. All waits poll that text through host.waitFor for up to 10 s and fail the
 * test by assertion. Tests call rules first, then alternate input with decides, and use settle
 * before a message whose decision title they check with decision.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import static org.junit.Assert.assertTrue;

import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.PolicyRules;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared steps of the condition tests: rules in, real input in, the decision out. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConditionTest {
    /**
     * Takes the name from entries such as "{Action  name:x}"; \\s+ also covers the two spaces that
     * asked searches for.
     */
    private static final Pattern ACTION = Pattern.compile("\\{Action\\s+name:([^\\s}]+)");

    /**
     * Static, so every title is new across all tests in the JVM, and a title from a timed-out try
     * can never satisfy a later one.
     */
    private static int sMarks;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected CameraMindHost host;

    @Before
    public void startHost() {
        host = CameraMindHost.start();
    }

    /** Loads {@code config} and, under the __DEFAULT__ app, {@code body} (cases and actions). */
    protected void rules(String config, String body) throws Exception {
        policy(config + "<app name=\"__DEFAULT__\" prio=\"0\"><profile name=\"normal\">"
                + "<activity name=\"__DEFAULT__\">" + body + "</activity></profile></app>");
    }

    /** A case on {@code condition} that picks the action {@code name}. */
    protected static String act(String condition, String name) {
        return "<case " + condition + "><action name=\"" + name + "\"/></case>";
    }

    protected void policy(String content) throws Exception {
        // Settling after the load makes later checks see a decision run under the new rules.
        PolicyRules.load(tmp.getRoot(), "<policy path=\"test\">" + content + "</policy>");
        settle();
    }

    /**
     * Waits until the engine has run every decision asked for so far: a decision asked for last is
     * run under its own title, unless an earlier one still waiting takes it over.
     */
    protected void settle() {
        until(() -> {
            // Each try asks for a new title and waits 1 s for it. If an earlier pending decision
            // takes the request over, that title never appears and until retries with the next
            // number.
            String title = "settled#" + ++sMarks;
            PolicyEngine.getInstance().adjust(title);
            return host.waitFor(() -> dump().contains("======================" + title + "="), 1_000);
        });
    }

    /** Waits until the engine's last decision picked {@code action}. */
    protected void asked(String action) {
        until(() -> dump().contains("{Action  name:" + action + "}"));
    }

    /** Waits until the engine has run a decision asked for as {@code title}. */
    protected void decision(String title) {
        boolean done = host.waitFor(() -> dump().contains("======================" + title + "="), 10_000);
        String dump = dump();
        assertTrue(title + " in " + dump.substring(dump.indexOf("last actions:")), done);
    }

    /** Writes a reading to the skin temperature file and waits until the monitor has it. */
    protected void skinTemp(File file, int value) throws Exception {
        Files.write(file.toPath(), (value + "\n").getBytes());
        // The newline keeps a reading such as 420000 from satisfying the wait for 42000.
        until(() -> dump().contains("CurrentSkinTemp : " + value + "\n"));
    }

    protected void hal(int what, String data) throws Exception {
        // data holds JSON members without the outer braces, which are added here around them.
        host.getHal().deliver("{\"what\":" + what + ",\"data\":{" + data + "}}");
    }

    /** The names of the actions that `dumpsys -decision` picks now. */
    protected Set<String> decide() {
        Set<String> names = new HashSet<>();
        Matcher m = ACTION.matcher(host.dumpsys("-decision"));
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** Waits until the decision picks all of {@code on} and none of {@code off}. */
    protected void decides(String[] on, String... off) {
        // A one-slot list lets the lambda keep the last names it saw for the failure message; it
        // stays null if no poll ran.
        List<Set<String>> last = new ArrayList<>(Collections.singleton(null));
        boolean done = host.waitFor(() -> {
            Set<String> names = decide();
            last.set(0, names);
            // With on() empty, only the absence of the off names is checked.
            return names.containsAll(Arrays.asList(on)) && Arrays.stream(off).noneMatch(names::contains);
        }, 10_000);
        assertTrue("want " + Arrays.toString(on) + " not " + Arrays.toString(off) + ", got " + last.get(0), done);
    }

    protected static String[] on(String... names) {
        return names;
    }

    protected String dump() {
        return host.dumpsys("-dump");
    }

    protected void until(BooleanSupplier done) {
        assertTrue(host.waitFor(done, 10_000));
    }
}
