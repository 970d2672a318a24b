/*
 * Stand-in for the vendor framework's android.provider.MiuiSettings, which only the device's
 * framework carries. Only the cloud-data lookup that CloudManager calls is here: the records of a
 * module are read from a JSON file, named by the system property "cameramind.cloud_data_file"
 * (default: "cloud_data.json" in the working folder). The file holds
 * {"MODULE": [record, ...], ...}, each record the JSON object that CloudData.json() answers.
 */
package android.provider;

import android.content.ContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiuiSettings {
    public static class SettingsCloudData {
        public static final String FILE_PROPERTY = "cameramind.cloud_data_file";

        public static List<CloudData> getCloudDataList(ContentResolver resolver, String moduleName) {
            File file = new File(System.getProperty(FILE_PROPERTY, "cloud_data.json"));
            if (!file.isFile()) {
                return null;
            }
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                JSONArray records = new JSONObject(text).optJSONArray(moduleName);
                if (records == null) {
                    return null;
                }
                List<CloudData> list = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    list.add(record == null ? null : new CloudData(record));
                }
                return list;
            } catch (Exception e) {
                return null;
            }
        }

        public static class CloudData {
            private final JSONObject mJson;

            CloudData(JSONObject json) {
                mJson = json;
            }

            public JSONObject json() {
                return mJson;
            }

            @Override
            public String toString() {
                return mJson.toString();
            }
        }
    }
}
