/*
 * Holds the rules parsed from one or more XML roots and resolves them into the actions and config
 * items that apply at a given moment. Callers fill mXmlRoots, mPackages and the priority ids via
 * addNewPrio, then call buildMap. buildMap groups App tags by package and ascending priority into
 * mMap, and folds Config tags that share a name into mConfigs. pickAction reads that map for the
 * "__DEFAULT__" entry and the current top app and merges the result, so it only reflects data
 * present at the last buildMap. getConfigItem and getOpcode read mConfigs.
 */
package com.xiaomi.cameramind.intentaware;

import android.util.ArrayMap;
import android.util.ArraySet;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.App;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Config;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.intentaware.xml.TraverseCallback;
import com.xiaomi.cameramind.intentaware.xml.XmlRoot;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RuleMap {
    public static final String TAG = "RuleMap";
    public static String mSelectedProfile = "normal";
    /**action同名，合并、覆盖*/
    private static final ArraySet<String> NEED_MERGE_ACTION = new ArraySet<>(
            Arrays.asList("halConfig"));

    public ArrayList<XmlRoot> mXmlRoots = new ArrayList<>();
    /**
     * Distinct priority values, sorted ascending by buildMap; index i of each inner list in mMap
     * belongs to mPrioIds.get(i).
     */
    public ArrayList<Integer> mPrioIds = new ArrayList<>();
    public ArrayList<String> mPackages = new ArrayList<>();
    /**
     * Package name to one App list per priority, in mPrioIds order; each list holds matching Apps
     * in root order, then tag order within a root.
     */
    public HashMap<String, ArrayList<ArrayList<App>>> mMap = new HashMap<>();
    /**
     * Config name to the first Config seen with that name; later Configs with the same name have
     * their items appended to this first object's list.
     */
    public HashMap<String, Config> mConfigs = new HashMap<>();
    /**
     * Macro name to its tag; putting an existing name replaces the earlier tag.
     */
    private HashMap<String, XmlTag> mMacros = new HashMap<>();

    public void putMacroDef(String name, XmlTag macro) {
        mMacros.put(name, macro);
    }
    public XmlTag getMacroTag(String name) {
        return mMacros.get(name);
    }

    /**
     * Removes items with repeated names in place, keeping the survivors in their relative order.
     * With laterFirst an item is dropped when a later one shares its name, so the last occurrence
     * wins; otherwise the first wins. Example names [a, b, a]: true gives [b, a], false gives [a,
     * b].
     */
    public static void margeItems(ArrayList<Item> items, boolean laterFirst) {
        ArrayList<Item> newItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Item candidateItem = items.get(i);
            boolean isContain = false;
            if (laterFirst) {
                for (int j = i + 1; j < items.size(); j++) {
                    Item fatherItem = items.get(j);
                    if (fatherItem.getItemName().equals(candidateItem.getItemName())) {
                        isContain = true;
                        break;
                    }
                }
            } else {
                for (int j = 0; j < i; j++) {
                    Item fatherItem = items.get(j);
                    if (fatherItem.getItemName().equals(candidateItem.getItemName())) {
                        isContain = true;
                        break;
                    }
                }
            }
            if (!isContain) {
                newItems.add(candidateItem);
            }
        }
        items.clear();
        items.addAll(newItems);
    }

    /**
     * 整理action集合，针对不同action做不同处理，例如：
     * NEED_MERGE_ACTIONS需作合并处理，覆盖顺序由laterFirst决定；普通action则同名覆盖
     * @return 整理后的action集合
     */
    public static ArrayList<Action> margeActions(ArrayList<Action> actions, boolean laterFirst) {
        ArrayList<Action> newActions = new ArrayList<>();
        //action处理
        for (int i = 0; i < actions.size(); i++) {
            Action candidateAction = actions.get(i);
            if (NEED_MERGE_ACTION.contains(candidateAction.getActionName())) {
                continue;
            }
            boolean isContain = false;
            if (laterFirst) {
                for (int j = i + 1; j < actions.size(); j++) {
                    Action fatherAction = actions.get(j);
                    if (fatherAction.getActionName().equals(candidateAction.getActionName())) {
                        isContain = true;
                        break;
                    }
                }
            } else {
                for (int j = 0; j < i; j++) {
                    Action fatherAction = actions.get(j);
                    if (fatherAction.getActionName().equals(candidateAction.getActionName())) {
                        isContain = true;
                        break;
                    }
                }
            }
            if (!isContain) {
                newActions.add(candidateAction);
            }
        }

        // The merge pass builds one action per merge-name. The first usable occurrence in the walk
        // order is dup'ed as the accumulator, and each later one applies its attrs through
        // replaceAttr.
        ArrayMap<String, Action> tempArrayMap = new ArrayMap<>(NEED_MERGE_ACTION.size());
        // A forward walk applies later attrs last, so later occurrences win. The backward walk in
        // the else branch applies earlier attrs last, so earlier occurrences win.
        if (laterFirst) {
            for (int i = 0; i < actions.size(); i++) {
                if (NEED_MERGE_ACTION.contains(actions.get(i).getActionName())) {
                    Action exactAction = tempArrayMap.get(actions.get(i).getActionName());
                    if (exactAction == null) {
                        Action newAction = actions.get(i).dup();
                        // If dup returns null, this occurrence is ignored and the next occurrence
                        // with that name becomes the accumulator instead.
                        if(newAction == null){
                            continue;
                        }
                        tempArrayMap.put(actions.get(i).getActionName(), newAction);
                    } else {
                        for (Attr attr : actions.get(i).getAttrs()) {
                            exactAction.replaceAttr(attr);
                        }
                    }
                }
            }
        } else {
            for (int i = actions.size() - 1; i >= 0; i--) {
                if (NEED_MERGE_ACTION.contains(actions.get(i).getActionName())) {
                    Action exactAction = tempArrayMap.get(actions.get(i).getActionName());
                    if (exactAction == null) {
                        Action newAction = actions.get(i).dup();
                        if(newAction == null){
                            continue;
                        }
                        tempArrayMap.put(actions.get(i).getActionName(), newAction);
                    } else {
                        for (Attr attr : actions.get(i).getAttrs()) {
                            exactAction.replaceAttr(attr);
                        }
                    }
                }
            }
        }

        // Merged actions always come after all plain actions in the result, whatever their
        // original positions were.
        if (!tempArrayMap.isEmpty()) {
            newActions.addAll(tempArrayMap.values());
            tempArrayMap.clear();
        }

        return newActions;
    }

    /**
     * Linear scan keeps mPrioIds free of duplicates; the list order is only fixed later by the
     * sort in buildMap.
     */
    public void addNewPrio(int prio) {
        boolean isContain = false;
        for (int i = 0; i < mPrioIds.size(); i++) {
            if (mPrioIds.get(i) == prio) {
                isContain = true;
                break;
            }
        }

        if (!isContain) {
            mPrioIds.add(prio);
        }
    }

    public void buildMap() {
        // Ascending order puts the lowest priority at index 0, so later stages see higher
        // priorities later.
        mPrioIds.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });

        // Both maps are rebuilt from scratch, so buildMap can be called again after roots,
        // packages or priorities change.
        mMap.clear();
        mConfigs.clear();
        for (int i = 0; i < mPackages.size(); i++) {
            String packageName = mPackages.get(i);
            ArrayList<ArrayList<App>> prios = new ArrayList<>();
            mMap.put(mPackages.get(i), prios);
            for (int j = 0; j < mPrioIds.size(); j++) {
                int prio = mPrioIds.get(j);
                ArrayList<App> apps = new ArrayList<>();
                prios.add(apps);
                // Apps whose package is not in mPackages, or whose prio is not in mPrioIds, never
                // reach mMap.
                for (int k = 0; k < mXmlRoots.size(); k++) {
                    XmlRoot root = mXmlRoots.get(k);
                    for (int m = 0; m < root.getSubTags().size(); m++) {
                        XmlTag tag = root.getSubTags().get(m);
                        if (tag instanceof App) {
                            App app = (App) root.getSubTags().get(m);
                            if (app.getPackageName().equals(packageName) && app.getPrio() == prio) {
                                apps.add(app);
                            }
                        }
                    }
                }
            }
        }

        for (int k = 0; k < mXmlRoots.size(); k++) {
            XmlRoot root = mXmlRoots.get(k);
            for (int m = 0; m < root.getSubTags().size(); m++) {
                XmlTag tag = root.getSubTags().get(m);
                if (tag instanceof Config) {
                    Config config = (Config) tag;
                    Config oldConfig = mConfigs.get(config.getConfigName());
                    if (oldConfig == null) {
                        mConfigs.put(config.getConfigName(), config);
                    } else {
                        // Later same-named Configs are merged into the first one, and then
                        // margeItems(true) lets the later definition of an item win. Example:
                        // root1 opcode [a=1], root2 opcode [a=2, b] gives [a=1, a=2, b], which
                        // becomes [a=2, b].
                        oldConfig.getItems().addAll(config.getItems());
                        CamLog.i(TAG, "items size : " + oldConfig.getItems().size());
                        margeItems(oldConfig.getItems(), true);
                    }
                }
            }
        }

    }

    /**
     * Walks priorities from low to high and concatenates each level's actions. The index into
     * prios is also used on mPrioIds, so both must come from the same buildMap.
     */
    public ArrayList<Action> pickActionInPrios(ArrayList<ArrayList<App>> prios) {
        ArrayList<Action> selectedActions = new ArrayList<>();
        for (int i = 0; i < prios.size(); i++) {
            CamLog.i(TAG, "    prio  " + String.valueOf(mPrioIds.get(i)));
            ArrayList<App> apps = prios.get(i);
            if (apps.size() > 0) {
                ArrayList<Action> selectedActionsInApp = new ArrayList<>();
                // Apps at one priority are visited from last to first. After each pickAction,
                // margeActions(false) keeps the earliest occurrence, so actions from later-listed
                // Apps beat same-named ones from earlier Apps.
                for (int j = apps.size() - 1; j >= 0; j--) {
                    App app = apps.get(j);
                    boolean overwriteLowPrio = app.pickAction(
                            selectedActionsInApp);
                    //同一个app内，排列整理action
                    selectedActionsInApp = margeActions(selectedActionsInApp, false);
                    // A true return from pickAction stops the walk, so the earlier Apps at this
                    // priority add nothing.
                    if (overwriteLowPrio) {
                        break;
                    }
                }
                //同prio合并app
                selectedActions.addAll(selectedActionsInApp);
            }
        }
        return selectedActions;
    }

    public ArrayList<Action> pickAction() {
        ArrayList<Action> selectedActions = new ArrayList<>();
        try {
            String topAppPackageName = InfoCollector.getInstance().getTopAppPackageName();
            String topAppActivityName = InfoCollector.getInstance().getTopAppActivityName();
            CamLog.i(TAG, "top : " + topAppPackageName + "/" + topAppActivityName);

            //Step1: 对于__DEFAULT__类型，先拿出来
            for (Map.Entry<String, ArrayList<ArrayList<App>>> entry : mMap.entrySet()) {
                String packageName = entry.getKey();
                ArrayList<ArrayList<App>> prios = entry.getValue();
                if (!"__DEFAULT__".equals(packageName)) continue;
                CamLog.i(TAG, "packageName:" + packageName);
                ArrayList<Action> selectedActionsInPrios = pickActionInPrios(prios);
                //整理actions，__DEFUALT__类型不做整理
                selectedActions.addAll(selectedActionsInPrios);
            }

            //Step2: 对于top app，再拿出对应的app
            for (Map.Entry<String, ArrayList<ArrayList<App>>> entry : mMap.entrySet()) {
                String packageName = entry.getKey();
                ArrayList<ArrayList<App>> prios = entry.getValue();
                CamLog.i(TAG, "packageName:" + packageName);
                // When the top package name is null or not in mMap, only the default actions are
                // used.
                if (!packageName.equals(topAppPackageName)) continue;
                ArrayList<Action> selectedActionsInPrios = pickActionInPrios(prios);
                //这样保证处理顺序：__DEFUALT__的action在前、app内部越上面的action约靠前
                selectedActions.addAll(selectedActionsInPrios);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Here the last occurrence wins. Top-app actions therefore override same-named default
        // ones, and higher priorities override lower ones.
        return margeActions(selectedActions, true);
    }

    /**
     * Looks up the item named opcodeName in the "opcode" config and converts its value with
     * AttrValueUtil.getArray. An empty name or a missing item returns AttrValueUtil.EMPTY.
     */
    public int[] getOpcode(String opcodeName) {
        if (TextUtils.isEmpty(opcodeName)) {
            return AttrValueUtil.EMPTY;
        }
        Item opItem = getConfigItem("opcode", opcodeName);
        if (opItem != null) {
            return AttrValueUtil.getArray(opItem.getItemValue());
        }
        return AttrValueUtil.EMPTY;
    }

    /**
     * Returns the first item in the named config whose name equals itemTag. It returns null for
     * empty arguments, an unknown config, or no match.
     */
    public Item getConfigItem(String configTag, String itemTag) {
        if (TextUtils.isEmpty(configTag) || TextUtils.isEmpty(itemTag)) {
            return null;
        }

        Config config = mConfigs.get(configTag);
        if (config != null) {
            ArrayList<Item> items = config.getItems();

            if (items != null && items.size() > 0) {
                for (Item item : items) {
                    if (itemTag.equals(item.getItemName())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public Config getConfig(String configTag) {
        return mConfigs.get(configTag);
    }

    /**
     * Passes the end-of-parse notice to every root, in list order.
     */
    public void onEndParsed() {
        for (int i = 0; i < mXmlRoots.size(); i++) {
            mXmlRoots.get(i).onEndParsed();
        }
    }

    public void traverse(TraverseCallback tc) {
        for (int i = 0; i < mXmlRoots.size(); i++) {
            mXmlRoots.get(i).traverse(tc);
        }
    }

    /**
     * Writes the macros, then each root's tag tree, then the merged config map with every item's
     * name and value.
     */
    public void dump(StringBuilder sb) {
        sb.append("-------------defined macros---------------\n");
        for (Map.Entry<String, XmlTag> entry : mMacros.entrySet()) {
            String key = entry.getKey();
            XmlTag value = entry.getValue();
            sb.append("key:" + key + " value:" + value.toString() + "\n");
        }
        sb.append("------------------------------------------\n");

        for (int i = 0; i < mXmlRoots.size(); i++) {
            mXmlRoots.get(i).dump(sb, 0);
        }

        sb.append("\n------------parsed config map----------------\n");
        for (Map.Entry<String, Config> entry : mConfigs.entrySet()) {
            String key = entry.getKey();
            Config config = entry.getValue();
            ArrayList<Item> items = config.getItems();
            sb.append("config " + key + " item size:" + items.size() + "\n");
            for (int i = 0; i < items.size(); i++) {
                sb.append("    " + items.get(i).getItemName() + " : " +
                        items.get(i).getItemValue() + "\n");
            }
        }
    }
}
