/*
 * Runs the firmware downloads against the copy of the server that TestHost.serve sets up, with a
 * callback that records only how each download ends. end() clears the record, starts one download
 * and waits until exactly one ending is recorded, so a download that ends twice or never fails the
 * wait. The first test writes a zip with a folder entry and a broken zip into the served copy, and
 * it also requests a missing zip. The second fetches a served binary and a missing one.
 */
package com.dallelor.pamu.net

import com.dallelor.pamu.TestHost
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.utils.checkIsT10OrT10M
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The firmware downloads: each ends in downloadCompleted or downloadError, whatever the server sends. */
@RunWith(RobolectricTestRunner::class)
class DownloadTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The callbacks write this list and the waiting loop reads it, so every access locks it.
     */
    private val ends = mutableListOf<String>()

    private val callback = object : DownloadCallback {
        override fun downloadStart() {}
        override fun downloadProgress(progress: Float) {}
        // The path is kept so the test can check where the file went.
        override fun downloadCompleted(filePath: String) { synchronized(ends) { ends.add("completed $filePath") } }
        override fun downloadError(err: String) { synchronized(ends) { ends.add("error") } }
    }

    /** Waits for the end of one download and gives it. */
    private fun end(download: () -> Unit): String {
        // It is cleared first so that an ending left by an earlier download cannot count.
        synchronized(ends) { ends.clear() }
        download()
        // singleOrNull gives null for zero entries or two, and then runUntil fails after its
        // default of 10 s.
        return runUntil { synchronized(ends) { ends.singleOrNull() } }
    }

    @Test
    fun aT10MZipWithFolderEntriesIsUnpackedAndMissingOrBrokenFilesEndInAnError() {
        // The zip holds the folder entry T10M_V9/ before its two files, and each file's content is
        // its own name.
        TestHost.serve { data ->
            ZipOutputStream(File(data, "files/T10M_V9.zip").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("T10M_V9/"))
                for (name in listOf("T10M_L", "T10M_R")) {
                    zip.putNextEntry(ZipEntry("T10M_V9/$name"))
                    zip.write(name.toByteArray())
                }
            }
            // This is text with no zip structure, so unpacking it has to fail.
            File(data, "files/broken.zip").writeText("not a zip")
        }
        // Marks the device family from the name before downloading, as TestHost.save does.
        checkIsT10OrT10M(app, "T10M Earbuds")
        val folder = File(app.getExternalFilesDir(null), "T10M_V9")
        // The completed path is the unpacked folder under the external files dir, not the zip
        // itself.
        assertEquals("completed " + folder.path, end { DownloadTask(app, callback).downFile("https://downloads.example/files/T10M_V9.zip") })
        assertEquals("T10M_R", File(folder, "T10M_R").readText())
        assertEquals("error", end { DownloadTask(app, callback).downFile("https://downloads.example/files/broken.zip") })
        // none.zip is not in the served copy.
        assertEquals("error", end { DownloadTask(app, callback).downFile("https://downloads.example/files/none.zip") })
    }

    @Test
    fun aVersionFileIsSavedAndReportedOrItsAbsenceIsAnError() {
        TestHost.serve()
        // The reported path is read back and compared byte for byte with the source file.
        val saved = end { DownloadVersionTask(app, callback).downFile("https://downloads.example/myfiles/T10_Firmware/T10_1.0.2.bin") }
        assertTrue(saved.startsWith("completed "))
        assertEquals(File("stubs/server/files/T10_Firmware/T10_1.0.2.bin").readBytes().toList(),
            File(saved.removePrefix("completed ")).readBytes().toList())
        assertEquals("error", end { DownloadVersionTask(app, callback).downFile("https://downloads.example/myfiles/T10_Firmware/none.bin") })
    }
}
