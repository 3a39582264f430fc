/*
 * Three calls a map view makes on its host; only onEvent answers, and it answers with a boolean.
 */
package callback;

import com.alibaba.fastjson.JSONObject;

/** The map view's host: map events out, Flutter asset keys in. */
public interface AssetResolver {
    boolean onEvent(JSONObject data);

    void onCameraChange(JSONObject data);

    String resolveAssetKey(String asset);
}
