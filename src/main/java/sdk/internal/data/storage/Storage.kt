/*
 * Per-app data kept in SharedPreferences. Mini app key-value storage lives in a separate file for
 * each app id. Camera and location grants live in one file. Tokens and last URLs share a third
 * file, keyed by app id. Writes use apply, so they reach disk asynchronously, while reads in the
 * same process see them at once.
 */
package sdk.internal.data.storage

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

interface StorageApi {
    /** Each key with its value, in the order asked; a missing key with [JSONObject.NULL]. */
    fun get(keys: Array<String>): Map<String, Any>
    fun getKeys(index: Int, count: Int): List<String>
    fun set(key: String, value: Any)
    fun remove(key: String)
    fun clear()
}

interface PermissionChecker {
    fun isCameraAllowed(appId: String): Boolean
    fun allowCamera(appId: String)
    fun isLocationAllowed(appId: String): Boolean
    fun allowLocation(appId: String)
}

interface TokenStore {
    fun getToken(appId: String): String?
    fun saveToken(appId: String, token: String)
    fun clearToken(appId: String)
}

class LocalStorage(context: Context, appId: String) : StorageApi {
    private val prefs = context.getSharedPreferences("garmevia_storage_$appId", Context.MODE_PRIVATE)

    /**
     * Each value is stored as a one-element JSON array so that numbers, booleans, strings and
     * objects all round-trip; for example, set("n", 5) stores [5] and get then returns 5.
     */
    override fun get(keys: Array<String>) = keys.associateWith { key -> prefs.getString(key, null)?.let { JSONArray(it).get(0) } ?: JSONObject.NULL }
    /**
     * Keys are sorted before paging: with keys c, a and b, an index of 1 and a count of 5 return b
     * and c. A negative index or count throws.
     */
    override fun getKeys(index: Int, count: Int) = prefs.all.keys.sorted().drop(index).take(count)
    override fun set(key: String, value: Any) = prefs.edit().putString(key, JSONArray().put(value).toString()).apply()
    override fun remove(key: String) = prefs.edit().remove(key).apply()
    override fun clear() = prefs.edit().clear().apply()
}

class ResourceLoader(context: Context) : PermissionChecker {
    private val prefs = context.getSharedPreferences("garmevia_permissions", Context.MODE_PRIVATE)

    /**
     * Grants are flags named camera_ or location_ plus the app id, and this class only ever sets
     * them to true.
     */
    override fun isCameraAllowed(appId: String) = prefs.getBoolean("camera_$appId", false)
    override fun allowCamera(appId: String) = prefs.edit().putBoolean("camera_$appId", true).apply()
    override fun isLocationAllowed(appId: String) = prefs.getBoolean("location_$appId", false)
    override fun allowLocation(appId: String) = prefs.edit().putBoolean("location_$appId", true).apply()
}

class CacheManager(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("garmevia_cache", Context.MODE_PRIVATE)

    /**
     * Tokens use the token_ prefix and last URLs use url_, so both kinds share one file without
     * clashing.
     */
    override fun getToken(appId: String) = prefs.getString("token_$appId", null)
    override fun saveToken(appId: String, token: String) = prefs.edit().putString("token_$appId", token).apply()
    override fun clearToken(appId: String) = prefs.edit().remove("token_$appId").apply()
    fun getLastUrl(appId: String) = prefs.getString("url_$appId", null)
    fun saveLastUrl(appId: String, url: String) = prefs.edit().putString("url_$appId", url).apply()
}
