/*
 * Fetches and caches tile layer definitions, one per map URL and base map pair.
 * getMapTileLayerDefinition first scans the cache; on a miss it sends a blocking HTTP request that
 * asks the map cache server for its client config in JSON, parses it with Gson, and keeps the
 * first entry. A returned definition has mapUrl and baseMap set to the requested values, and the
 * cache lookup relies on these values.
 */
package tr.com.obvatra.itmapview.tilelayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ITMapTileLayerDefinitionFactory {

    private OkHttpClient client = new OkHttpClient();
    private static ITMapTileLayerDefinitionFactory sharedInstance = null;
    private ArrayList<ITMapTileLayerDefinition> mapTileLayerDefinitions = new ArrayList<ITMapTileLayerDefinition>();

    private ITMapTileLayerDefinitionFactory() {
    }

    public static ITMapTileLayerDefinitionFactory getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ITMapTileLayerDefinitionFactory();
        }
        return sharedInstance;
    }

    public ITMapTileLayerDefinition getMapTileLayerDefinition(String mapUrl, String baseMap) throws IOException {

        ITMapTileLayerDefinition definition = null;

        for (ITMapTileLayerDefinition tempDefinition : mapTileLayerDefinitions) {
            // Both strings must match, so the same base map on two servers is cached as two
            // entries.
            if (tempDefinition.mapUrl.equals(mapUrl) && tempDefinition.baseMap.equals(baseMap)) {
                definition = tempDefinition;
                break;
            }
        }

        if (definition == null) {
            // On a miss, the URL-encoded XML query names baseMap and asks for JSON. The call
            // blocks on the network, so it cannot run on Android's main thread.
            definition = parseJSON(getStringFromUrl(mapUrl + "mcserver?xml_request=%3C%3Fxml%20version%3D%221.0%22%20standalone%3D%22yes%22%3F%3E%3Cmap_cache_admin_request%3E%3Cget_client_config%20map_cache_names%3D%22" + baseMap + "%22%20format%3D%22JSON%22%2F%3E%3C%2Fmap_cache_admin_request%3E"));
        }

        if (definition != null) {
            // The lookup keys are written onto the parsed object because the cache loop compares
            // these fields and not the JSON content.
            definition.mapUrl = mapUrl;
            definition.baseMap = baseMap;
            // contains compares with equals, which this class does not override, so it checks
            // identity: a cache hit is never added twice.
            if (!mapTileLayerDefinitions.contains(definition)) {
                mapTileLayerDefinitions.add(definition);
            }
        }

        return definition;
    }

    private ITMapTileLayerDefinition parseJSON(String json) {
        List<ITMapTileLayerDefinition> result = new Gson().fromJson(json, new TypeToken<List<ITMapTileLayerDefinition>>() {
        }.getType());
        // An empty JSON array gives null, which the caller returns without caching, so the next
        // call asks the server again.
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    private String getStringFromUrl(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        // Reads the whole body as a string without checking the HTTP status.
        return response.body().string();
    }

}
