/*
 * Process-wide application object: it publishes itself through the companion instance first, then
 * runs the hot-patch step, then creates the TokenManager that other code reads through
 * tokenManager.
 */
package com.torlato.app

import android.app.Application
import com.torlato.app.data.local.TokenManager
import com.torlato.app.update.HotPatcher

class TorlaToApp : Application() {
    lateinit var tokenManager: TokenManager
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        // 先加载已下载的热补丁
        HotPatcher.applyPatchIfExists(this)
        tokenManager = TokenManager(this)
    }

    companion object {
        lateinit var instance: TorlaToApp
            private set
    }
}
