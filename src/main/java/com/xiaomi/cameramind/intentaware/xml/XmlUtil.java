/*
 * Parses rule XML text into a tree of XmlTag nodes under an XmlRoot, and records macro
 * definitions, app package names and priorities in a shared RuleMap along the way. Content comes
 * from a plain file or an encrypted file, and both go through the same private parse routine. A
 * stack of open container tags decides the parent of each new node: define, profile, activity,
 * case, config and app are pushed and popped on their end tags, while action, item, break and
 * macro attach to the current top without being pushed. A macro clones the children of a define
 * already registered in the RuleMap, so the define must be parsed before any macro that names it.
 * Errors mark the root as failed and append a message instead of throwing.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.RuleMap;
import com.xiaomi.cameramind.intentaware.ToolBoxMap;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUtil {
    private static final String TAG = "XmlUtil";

    /**
     * Treats whitespace-only text as empty as well, so "  " returns true, the same as null or "".
     */
    static boolean isEmpty(String s) {
        return (s == null) || (s.trim().length() == 0);
    }

    /**
     * Reads the file as plain text. If the content comes back empty, parse returns null instead of
     * a root.
     */
    public static XmlRoot parseText(String path, RuleMap ruleMap) {
        String content = FileUtil.readFileContent(path);
        return XmlUtil.parse(path, content, ruleMap);
    }

    /**
     * Same flow as parseText, but the content is read through the native encrypted-file reader
     * before parsing.
     */
    public  static XmlRoot parseXml(String path, RuleMap ruleMap) {
        String content  = TextFileNativeUtils.readEncryptedFile(path);
        return  XmlUtil.parse(path, content, ruleMap);
    }

    /**
     * The key joins the parent directory given by FileUtil.getParentDirPath with the name, so
     * defines are scoped per directory. If that directory is "a/b" and the name is "m", the key is
     * "a/b/m". A null or empty path yields just the bare name.
     */
    public static String genMacroKey(String path, String name) {
        if (path == null || path.isEmpty()) {
            return name;
        }
        String pathName = FileUtil.getParentDirPath(path).toString();
        return pathName + "/" + name;
    }

    /**
     * Tries keys from the most specific directory up to the bare name, and the first hit wins, so
     * a define near the file shadows one with the same name higher up. For path "a/b/f.xml", dirs
     * is [a, b, f.xml], and the keys tried are "a/b/m", "a/m", then "m". The path must not be
     * null, because it is split directly. Returns null after logging if no key matches.
     */
    public static XmlTag findMacroDefine(String path, String name, RuleMap ruleMap) {
        String[] dirs = path.split("/");
        StringBuilder  key = new StringBuilder();
        // Look up the macro from the deepest directory of the path up to the root.
        for (int i = dirs.length-1; i >=0; i--) {
            // Clears the builder so each candidate key is built from scratch and not appended to
            // the previous one.
            key.setLength(0);
            // Stops before index i, so on the first pass the last path component (the file name)
            // is left out, which matches the parent-directory keys made by genMacroKey.
            for  (int j = 0; j < i; j++) {
                key.append(dirs[j] + "/");
            }
            key.append(name);
            CamLog.i(TAG, "find macro:" + key.toString());
            XmlTag xmlTag = ruleMap.getMacroTag(key.toString());
            if (xmlTag != null) {
                return xmlTag;
            }
        }

        CamLog.i(TAG,"error,can not found macro, path:" + path + " name:" + name);
        return null;
    }

    /**
     * Returns null only for empty content. Otherwise it always returns the root, which on any
     * error holds the tags parsed so far, a failed state and the messages.
     */
    private static XmlRoot parse(String path, String content, RuleMap ruleMap) {
        XmlRoot xmlRoot = new XmlRoot();
        try {
            CamLog.i(TAG, "====================================================================");
            CamLog.i(TAG, "path :" + path);
            CamLog.i(TAG, "==================================================================");

            if (TextUtils.isEmpty(content)) {
                CamLog.w(TAG, "content was null.");
                return null;
            }

            // The string is encoded to UTF-8 bytes and the parser is told UTF-8, so decoding
            // matches encoding and non-ASCII text survives.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, StandardCharsets.UTF_8.name());

            // Read before the first next() call, when the parser is at the start of the document.
            int depth = parser.getDepth();


            // Seeding the stack with the root makes top-level container tags become children of
            // the root.
            Stack<XmlTag> xmlTagStack = new Stack<XmlTag>();
            xmlTagStack.push(xmlRoot);

            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser
                    .next()) {
                if (type == XmlPullParser.END_TAG && parser.getDepth() <= depth) {
                    break;
                }

                // Text, comments and other events carry nothing this parser uses.
                if (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG) {
                    continue;
                }

                String name = parser.getName().trim();
                int lineNum = parser.getLineNumber();
                // Only the tag types pushed on their start tag are popped here. Macro, action and
                // item end tags do nothing, because their start tags push nothing, and popping for
                // them would detach the enclosing container too early.
                if (type == XmlPullParser.END_TAG) {
                    if ("app".equals(name)) {
                        xmlTagStack.pop();
                    } else if ("case".equals(name)) {
                        xmlTagStack.pop();
                    } else if ("macro".equals(name)) {
                    } else if ("profile".equals(name)) {
                        xmlTagStack.pop();
                    } else if ("activity".equals(name)) {
                        xmlTagStack.pop();
                    } else if ("action".equals(name)) {
                    } else if ("config".equals(name)) {
                        xmlTagStack.pop();
                    } else if ("define".equals(name)) {
                        xmlTagStack.pop();
                    } else if ("item".equals(name)) {

                    }
                    continue;
                }

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                // The policy element's attributes go straight onto the root. It is not pushed, so
                // its children attach to the root.
                if ("policy".equals(name)) {
                    parseAllAttribute(xmlRoot, parser);
                    continue;
                } else if ("define".equals(name)) {
                    // The placeholder name stays in place if the define has no name attribute, and
                    // the define is then registered under a key built from it. The define is both
                    // a child of the current tag and an entry in the RuleMap, and it is pushed so
                    // that its contents collect under it.
                    Define define  = new Define("unknow");
                    define.setLineNum(lineNum);
                    define.setPath(path);
                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(define);
                    define.setParent(current);
                    int count = parser.getAttributeCount();

                    for (int i = 0; i < count; i++) {
                        Attr  TagAttr = new GenericAttr();
                        TagAttr.setName(parser.getAttributeName(i).trim());
                        TagAttr.setValue(parser.getAttributeValue(i).trim());
                        String attrName = TagAttr.getName();
                        String  value = TagAttr.getValue();
                        if (attrName.equals("name")) {
                            define.setName(value);
                        }
                    }
                    String key = genMacroKey(path, define.getName());
                    ruleMap.putMacroDef(key, define);
                    xmlTagStack.push(define);
                }  else if ("macro".equals(name)) {
                    // Each name attribute expands one macro in place by copying the matching
                    // define's direct children into the current container. A missing define is
                    // only logged and does not mark the parse as failed.
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        Attr  TagAttr = new GenericAttr();
                        TagAttr.setName(parser.getAttributeName(i).trim());
                        TagAttr.setValue(parser.getAttributeValue(i).trim());
                        String attrName = TagAttr.getName();
                        String  value = TagAttr.getValue();
                        if (attrName.equals("name")) {
                            XmlTag defineTag = findMacroDefine(path, value, ruleMap);
                            if (defineTag== null) {
                                CamLog.i(TAG, "Error,not found macro define:"  + value);
                                continue;
                            }
                            XmlTag current = xmlTagStack.peek();
                            for (int j = 0; j < defineTag.getSubTags().size(); j++) {
                                XmlTag tag = defineTag.getSubTags().get(j);
                                // Cloning gives each expansion its own nodes, so setting the
                                // parent here does not rewrite the parent of the define's
                                // originals or of other expansions.
                                tag = tag.clone();
                                tag.setParent(current);
                                current.addSubXmlTag(tag);
                            }
                        }
                    }

                } else if ("profile".equals(name)) {
                    // All attributes are kept as generic attrs. The name attribute also sets the
                    // profile name.
                    Profile policyProfile = new Profile();
                    policyProfile.setLineNum(lineNum);
                    policyProfile.setPath(path);
                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(policyProfile);
                    policyProfile.setParent(current);
                    int count = parser.getAttributeCount();

                    for (int i = 0; i < count; i++) {
                        Attr  profileAttr = new GenericAttr();
                        profileAttr.setName(parser.getAttributeName(i).trim());
                        profileAttr.setValue(parser.getAttributeValue(i).trim());
                        policyProfile.addAttr(profileAttr);
                        if (profileAttr.getName().equals("name")) {
                            policyProfile.setProfileName(profileAttr.getValue());
                        }
                        CamLog.i(TAG, "profile attr name:" + profileAttr.getName() + "  value:" + profileAttr.getValue());
                    }


                    xmlTagStack.push(policyProfile);
                } // <profile> tag end
                else if ("activity".equals(name)) {
                    // Built the same way as a profile: all attributes are stored, name sets the
                    // activity name, and the activity is pushed to collect children.
                    Activity policyActivity = new Activity();
                    policyActivity.setLineNum(lineNum);
                    policyActivity.setPath(path);
                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(policyActivity);
                    policyActivity.setParent(current);
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        Attr  activityAttr = new GenericAttr();
                        activityAttr.setName(parser.getAttributeName(i).trim());
                        activityAttr.setValue(parser.getAttributeValue(i).trim());
                        policyActivity.addAttr(activityAttr);
                        if (activityAttr.getName().equals("name")) {
                            policyActivity.setActivityName(activityAttr.getValue());
                        }
                        CamLog.i(TAG, "activity attr name:" + activityAttr.getName() + "  value:" + activityAttr.getValue());
                    }


                    xmlTagStack.push(policyActivity);
                }  // <activity> tag end

                else if ("case".equals(name)) {
                    // Case attributes are typed through ToolBoxMap instead of stored as generic
                    // attrs. An attribute it cannot build is dropped, and the root is marked
                    // failed with a path:line message, but parsing goes on with the remaining
                    // attributes and tags.
                    Case policyCase = new Case();
                    policyCase.setLineNum(lineNum);
                    policyCase.setPath(path);
                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(policyCase);
                    policyCase.setParent(current);
                    int count = parser.getAttributeCount();

                    for (int i = 0; i < count; i++) {
                        Attr  caseAttr = ToolBoxMap.createAttrByName( parser.getAttributeName(i).trim(),
                                parser.getAttributeValue(i).trim(),policyCase);
                        if (caseAttr == null) {
                            String msg = "parse Attr error:" + parser.getAttributeName(i).trim() + "=\"" + parser.getAttributeValue(i).trim() +
                                    "\" at "  + path + ":" + lineNum;
                            CamLog.e(TAG, msg);
                            xmlRoot.setParsedState(XmlRoot.PARSED_STATE_FAIL);
                            xmlRoot.appendParseMsg(msg);
                        } else {
                            policyCase.addAttr(caseAttr);
                            CamLog.i(TAG, "aCase attr name:" + caseAttr.getName() + "  value:" + caseAttr.getValue());
                        }

                    }


                    xmlTagStack.push(policyCase);
                } // case tag  end


                else if ("action".equals(name)) {
                    // An action is a leaf and is not pushed. Its name and value attributes become
                    // the action name and value, each defaulting to "" when absent, and every
                    // attribute is also kept with a back-link to the action.
                    Action action = new Action();
                    action.setLineNum(lineNum);
                    XmlTag  current = xmlTagStack.peek();
                    action.setParent(current);
                    action.setPath(path);
                    String actionNameValue = "";
                    String actionNmaeKey = "";
                    int  count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String actionName = parser.getAttributeName(i).trim();
                        String actionValue = parser.getAttributeValue(i).trim();
                        if (actionName.equals("name")) {
                            actionNmaeKey = actionValue;
                        } else if (actionName.equals("value")) {
                            actionNameValue = actionValue;
                        }
                        Attr  tagActionAttr = new GenericAttr();
                        tagActionAttr.setName(actionName);
                        tagActionAttr.setValue(actionValue);

                        tagActionAttr.setXmlTag(action);
                        action.addAttr(tagActionAttr);
                        CamLog.i(TAG, "action attr name:" + actionName + "  value:" + actionValue);
                    }
                    action.setActionName(actionNmaeKey);
                    action.setActionValue(actionNameValue);
                    current.addSubXmlTag(action);
                    action.setParent(current);
                } // action  tag end
                else if ("break".equals(name)) {
                    // A break is recorded both as a child and through setBreak on the current
                    // container. It is not pushed, and its end tag falls through every branch.
                    XmlTag current = xmlTagStack.peek();
                    Break mBreak = new Break();
                    mBreak.setLineNum(lineNum);
                    mBreak.setPath(path);
                    current.addSubXmlTag(mBreak);
                    current.setBreak( mBreak);
                    mBreak.setParent(current);
                } // break tag end
                else if ("config".equals(name)) {
                    // Attributes are read before the config is attached. It is pushed so that
                    // nested items become its children.
                    Config config = new Config();
                    config.setLineNum(lineNum);
                    config.setPath(path);
                    int  count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        Attr  attr = new GenericAttr();
                        attr.setName(parser.getAttributeName(i).trim());
                        attr.setValue(parser.getAttributeValue(i).trim());
                        config.addAttr(attr);
                        if (attr.getName().equals("name")) {
                            config.setConfigName(attr.getValue());
                        }
                    }
                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(config);
                    config.setParent(current);
                    xmlTagStack.push(config);
                } // config tag end
                else if ("item".equals(name)) {
                    // An item is a leaf that attaches to the current top, usually an open config.
                    // Absent name or value attributes leave those fields unset.
                    Item item = new Item();
                    item.setLineNum(lineNum);
                    item.setPath(path);
                    int  count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        Attr  attr = new GenericAttr();
                        String attrName = parser.getAttributeName(i).trim();
                        String attrValue = parser.getAttributeValue(i).trim();
                        if (attrName.equals("name")) {
                            item.setItemName(attrValue);
                        } else if (attrName.equals("value")) {
                            item.setItemValue(attrValue);
                        }
                        attr.setName(attrName);
                        attr.setValue(attrValue);
                        item.addAttr(attr);
                    }
                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(item);
                    item.setParent(current);
                } //<item> tag end

                else if ("app".equals(name)) {

                    // Prio defaults to 0 when the attribute is absent. Each prio is reported to
                    // the RuleMap, and each name is added to its package set.
                    App app = new App();
                    app.setLineNum(lineNum);
                    app.setPath(path);
                    int prio = 0;
                    int  count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        Attr  attr = new GenericAttr();
                        attr.setName(parser.getAttributeName(i).trim());
                        attr.setValue(parser.getAttributeValue(i).trim());
                        app.addAttr(attr);
                        if (attr.getName().equals("prio")) {
                            // A non-numeric prio throws NumberFormatException, which ends the
                            // whole parse in the catch below with a failed state.
                            prio = Integer.parseInt(attr.getValue().trim());
                            ruleMap.addNewPrio(prio);
                        } else if (attr.getName().equals("name")) {
                            ruleMap.mPackages.add(attr.getValue());
                            app.setPackageName(attr.getValue());
                        }
                        CamLog.i(TAG, "attr:" + attr.getName() + "  value:" + attr.getValue());
                    }

                    CamLog.i(TAG, "found app:" + app.toString() + "  prio:" + prio);
                    app.setPrio(prio);
                    // The source file path is stored on the app in addition to the path set above.
                    app.setXmlFile(path);

                    XmlTag current = xmlTagStack.peek();
                    current.addSubXmlTag(app);
                    app.setParent(current);
                    xmlTagStack.push(app);
                } // app tag end
            } // end for
        } catch (Exception e) {
            CamLog.e(TAG, "parseXml Error, error : " + e.getMessage());
            e.printStackTrace();
            xmlRoot.setParsedState(XmlRoot.PARSED_STATE_FAIL);
            xmlRoot.appendParseMsg(e.getMessage());
        }

        return xmlRoot;
    }

    /**
     * Returns defaultValue for "" and for unparsable text, logging the stack trace in that case:
     * "12" gives 12 and "abc" gives defaultValue. The value must be non-null, and it is not
     * trimmed, so " 12" also falls back to the default.
     */
    public static int parserInt(String value, int defaultValue) {
        int result = defaultValue;
        if (value.isEmpty()) {
            return result;
        }
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as parserInt, but for long values.
     */
    public static long parserLong(String value, long defaultValue) {
        long result = defaultValue;
        if (value.isEmpty()) {
            return result;
        }
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the element the parser is currently on, so it must be called while the parser sits on
     * a START_TAG. Names and values are trimmed before being added to the given tag.
     */
    public static void parseAllAttribute(XmlTag xmlRoot, XmlPullParser parser) {

        int count = parser.getAttributeCount();
        CamLog.i(TAG,"xmlroot attr size:" + (count));
        for (int j = 0; j < count; j++) {
            Attr attr = new GenericAttr();
            attr.setName(parser.getAttributeName(j).trim());
            attr.setValue(parser.getAttributeValue(j).trim());
            CamLog.i(TAG, "xmlroot add attr :" + attr.getName() + " " + attr.getValue());
            xmlRoot.addAttr(attr);
        }
    }


}
