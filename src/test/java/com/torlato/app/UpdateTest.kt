package com.torlato.app

import android.content.Intent
import com.torlato.app.update.HotPatcher
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    private val dir: File = Files.createTempDirectory("update").toFile()

    /** Puts a newer version on the stub server; [file] is written beside it unless null. */
    private fun serve(type: String, file: ByteArray?, force: Boolean = false) {
        val name = if (type == "patch") "patch.dex" else "app.apk"
        File(dir, "update.json").writeText(
            """{"version_code": 7, "latest_version": "1.6.0", "type": "$type", "force_update": $force,
               "changelog": "修复若干问题", "file": "$name"}"""
        )
        file?.let { File(dir, name).writeBytes(it) }
        System.setProperty("torlato.stub.update", File(dir, "update.json").path)
    }

    @Test
    fun fullUpdateDownloadsAndOpensTheInstallerThroughTheFileProvider() {
        serve("full", ByteArray(300_000) { (it % 251).toByte() })
        launch()
        waitFor("发现新版本")
        waitFor("修复若干问题")
        click("立即更新")
        var install: Intent? = null
        waitUntil { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content://com.torlato.app.fileprovider/updates/TorlaTo-1.6.0.apk", install!!.data.toString())
        waitFor("下载完成，正在安装")
    }

    @Test
    fun laterClosesAnOptionalUpdateAndAForcedOneHasNoLater() {
        serve("full", ByteArray(10))
        launch()
        waitFor("发现新版本")
        click("稍后再说")
        waitUntil { "发现新版本" !in screenTexts() }

        scenario.close()
        serve("full", ByteArray(10), force = true)
        launch()
        waitFor("立即更新")
        assertFalse("稍后再说" in screenTexts())
    }

    @Test
    fun patchIsCheckedAndSavedThenRefusedByTheHostAtStart() {
        serve("patch", "patched classes".toByteArray())
        launch()
        waitFor("发现新补丁")
        click("下载补丁")
        waitFor("补丁已下载")
        val patch = File(app.filesDir, "patches/patch.dex")
        assertEquals("patched classes", patch.readText())

        HotPatcher.applyPatchIfExists(app)
        assertFalse(patch.exists())
    }

    @Test
    fun wrongChecksumAndDeadUrlShowTheErrorAndRetry() {
        serve("patch", "patch v1".toByteArray())
        launch()
        waitFor("下载补丁")
        File(dir, "patch.dex").writeText("tampered")
        click("下载补丁")
        waitFor("补丁下载失败")
        waitFor("重试")
        assertFalse(File(app.filesDir, "patches/patch.dex").exists())

        scenario.close()
        serve("full", null)
        launch()
        click("立即更新".also { waitFor(it) })
        waitFor("下载失败")
        waitFor("重试")
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }
}
