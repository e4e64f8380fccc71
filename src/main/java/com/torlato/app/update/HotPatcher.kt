/*
 * Downloads a dex file into app-private storage, keeps it only if its SHA-256 matches the expected
 * hex digest, and later loads it and splices its dex elements ahead of the app's own so its
 * classes are found first. Saving writes a temporary file, hashes it, then renames it to
 * patches/patch.dex, the same path that applying reads and clearPatch deletes. A patch that fails
 * to load is deleted.
 */
package com.torlato.app.update

import android.content.Context
import android.util.Log
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Field
import java.net.URL
import java.security.MessageDigest

object HotPatcher {
    private const val TAG = "HotPatcher"
    private const val PATCH_DIR = "patches"
    private const val PATCH_FILE = "patch.dex"

    /**
     * Loads the saved file through its own DexClassLoader parented to the app loader, then merges
     * its elements into the app loader; any exception deletes the patch.
     */
    fun applyPatchIfExists(context: Context) {
        val patchFile = File(context.filesDir, "$PATCH_DIR/$PATCH_FILE")
        if (!patchFile.exists()) return
        try {
            val dexOutputDir = context.codeCacheDir
            val patchClassLoader = DexClassLoader(
                patchFile.absolutePath,
                dexOutputDir.absolutePath,
                null,
                context.classLoader
            )
            val appClassLoader = context.classLoader
            injectDexAtFront(appClassLoader, patchClassLoader)
            Log.i(TAG, "Patch applied: ${patchFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply patch", e)
            patchFile.delete()
        }
    }

    /**
     * Returns true only when download, hash check and rename all succeed; each failing path
     * deletes the temporary file.
     */
    fun downloadAndSavePatch(context: Context, patchUrl: String, expectedSha256: String): Boolean {
        if (expectedSha256.isEmpty()) {
            Log.e(TAG, "Missing SHA256 for patch, refusing to save it")
            return false
        }
        val patchDir = File(context.filesDir, PATCH_DIR)
        val tempFile = File(patchDir, "$PATCH_FILE.tmp")
        return try {
            patchDir.mkdirs()
            val patchFile = File(patchDir, PATCH_FILE)
            val input = URL(patchUrl).openConnection().apply {
                // Milliseconds: 15 s to connect, 30 s per read.
                connectTimeout = 15000
                readTimeout = 30000
            }.getInputStream()
            input.use { stream ->
                FileOutputStream(tempFile).use { output ->
                    stream.copyTo(output)
                }
            }
            val actualHash = sha256(tempFile)
            // Ignoring case lets an uppercase expected digest match the lowercase output of
            // sha256.
            if (!actualHash.equals(expectedSha256, ignoreCase = true)) {
                Log.e(TAG, "SHA256 mismatch: expected=$expectedSha256, actual=$actualHash")
                tempFile.delete()
                return false
            }
            patchFile.delete()
            if (!tempFile.renameTo(patchFile)) {
                Log.e(TAG, "Failed to move patch into place")
                tempFile.delete()
                return false
            }
            Log.i(TAG, "Patch saved: ${patchFile.length()} bytes")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download patch", e)
            tempFile.delete()
            false
        }
    }

    fun clearPatch(context: Context) {
        val patchFile = File(context.filesDir, "$PATCH_DIR/$PATCH_FILE")
        patchFile.delete()
    }

    // Prepends the patch's dex elements to the app's path list so patched classes are found first.
    private fun injectDexAtFront(appClassLoader: ClassLoader, patchClassLoader: ClassLoader) {
        // The same Field object is read from both loaders, so the patch loader must be an instance
        // of the class that declares it.
        val pathListField = findField(appClassLoader.javaClass, "pathList")
        pathListField.isAccessible = true
        val appPathList = pathListField.get(appClassLoader)
        val patchPathList = pathListField.get(patchClassLoader)

        val dexElementsField = findField(appPathList!!.javaClass, "dexElements")
        dexElementsField.isAccessible = true
        val appElements = dexElementsField.get(appPathList) as Array<*>
        val patchElements = dexElementsField.get(patchPathList) as Array<*>

        // With 1 patch element and 3 app elements, the array has length 4 and the patch element
        // sits at index 0.
        val combined = java.lang.reflect.Array.newInstance(
            appElements.javaClass.componentType,
            patchElements.size + appElements.size
        )
        System.arraycopy(patchElements, 0, combined, 0, patchElements.size)
        System.arraycopy(appElements, 0, combined, patchElements.size, appElements.size)

        // Classes the app loader has already loaded are unaffected; only later lookups see the new
        // order.
        dexElementsField.set(appPathList, combined)
    }

    /**
     * getDeclaredField sees only the exact class, so the loop climbs superclasses and throws once
     * it passes the top.
     */
    private fun findField(clazz: Class<*>, name: String): Field {
        var c: Class<*>? = clazz
        while (c != null) {
            try {
                return c.getDeclaredField(name)
            } catch (_: Exception) {
                c = c.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /**
     * Reads in 8 KiB chunks and returns 64 lowercase hex characters, two per byte.
     */
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            var read: Int
            while (input.read(buf).also { read = it } != -1) {
                digest.update(buf, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
