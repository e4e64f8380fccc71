/*
 * Thin wrapper over one private SharedPreferences file holding the login token and the last chosen
 * node name. Writes use apply, so later gets see the value at once while the disk write happens in
 * the background. clear removes both keys, so logout also forgets the node.
 */
package com.torlato.app.data.local

import android.content.Context

/**
 * 保存登录令牌和上次选中的节点名（SharedPreferences）
 */
class TokenManager(context: Context) {
    private val prefs = context.getSharedPreferences("torlato", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun getSelectedNode(): String? = prefs.getString(KEY_NODE, null)

    fun saveSelectedNode(name: String) = prefs.edit().putString(KEY_NODE, name).apply()

    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_NODE = "selected_node"
    }
}
