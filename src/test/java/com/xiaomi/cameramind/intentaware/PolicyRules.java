/*
 * Writes the XML to intent_policy/policy.xml under the given folder. It then builds a new RuleMap
 * from it while holding the engine's private mRuleMapLock, and installs the map in the private
 * mRuleMap field by reflection. The ToolBoxMap and RuleMap hooks run in a fixed order: start of
 * parse, parse, build, install, position each tag, end of parse. Last, it refreshes the process
 * ids and queues a decision with the reason "reloadxml". It returns without waiting for that
 * decision.
 */
package com.xiaomi.cameramind.intentaware;

import com.xiaomi.cameramind.intentaware.xml.XmlRoot;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: builds a RuleMap from plain policy XML through XmlUtil.parseText, taking the steps
 * PolicyEngine.reloadXml takes, and puts it in place in PolicyEngine. Policy files here are never
 * decrypted, so this is the only way rules reach the engine in tests.
 */
public final class PolicyRules {
    private PolicyRules() {
    }

    /** Writes {@code xml} to {@code folder}/intent_policy/policy.xml and loads it. */
    public static RuleMap load(File folder, String xml) throws Exception {
        File dir = new File(folder, "intent_policy");
        // The folder may already exist from an earlier load in the same test; in that case
        // policy.xml is overwritten.
        dir.mkdirs();
        File file = new File(dir, "policy.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        PolicyEngine engine = PolicyEngine.getInstance();
        // The whole build and swap runs under the engine's rule-map lock, so code that takes that
        // lock never sees a map half built.
        synchronized (field("mRuleMapLock").get(engine)) {
            RuleMap map = new RuleMap();
            ToolBoxMap.onStartParse();
            XmlRoot root = XmlUtil.parseText(file.getPath(), map);
            // A parse failure throws with the parser's message, so a bad test policy fails at once
            // instead of leaving the old rules in place.
            if (root == null || !root.isParseSuccess()) {
                throw new AssertionError("policy parse failed: " + (root == null ? null : root.getParseMsg()));
            }
            root.setPath(file.getPath());
            map.mXmlRoots.add(root);
            map.buildMap();
            // The map is installed in the engine before the tag-position hooks run over it.
            field("mRuleMap").set(engine, map);
            map.traverse(ToolBoxMap::onTagTakePosition);
            map.onEndParsed();
            ToolBoxMap.onEndParsed();
            InfoCollector.getInstance().refreshProcPids();
            // The decision is only queued; tests that need its result wait for it, as
            // awaitReloadDecision does.
            engine.adjust("reloadxml");
            return map;
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField also finds private fields, and setAccessible lets the test read and
        // write them.
        Field field = PolicyEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
