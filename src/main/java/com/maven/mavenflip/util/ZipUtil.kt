/*
 * Downloads zip archives into memory and writes them under the app's external Downloads folder,
 * per edition, or under the cache folder. Each archive is extracted beside itself and then
 * deleted. The folder name is the file name with ".zip" removed, and the path helpers rebuild the
 * same paths so callers can open index.html or delete the folder. A failed download leaves the
 * file system untouched; extraction errors are logged and may leave a partial folder.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.os.Environment
import android.util.Log
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.zip.ZipInputStream

class ZipUtil {

    fun delete(context: Context, url: String, ed: String) {
        val fileName = PdfFileExecute.extractFileName(url)
        // Every ".zip" occurrence is removed, not only the suffix; a null file name makes the !!
        // throw NullPointerException.
        val completePath = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$ed${File.separator}${
            fileName!!.replace(
                ".zip",
                ""
            )
        }${File.separator}"
        val downloadedFile = File(completePath)
        downloadedFile.deleteRecursively()
    }

    fun getPathHtml(context: Context, url: String, ed: String): String {
        val fileName = PdfFileExecute.extractFileName(url)
        // Example: if extractFileName yields "book.zip" and ed is "12", this gives
        // <Downloads>/12/book/index.html, the folder unzip extracts into.
        return "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$ed${File.separator}${
            fileName!!.replace(
                ".zip",
                ""
            )
        }${File.separator}index.html"
    }

    fun getPathHtmlCache(context: Context, url: String): String {
        val fileName = PdfFileExecute.extractFileName(url)
        return "${context.cacheDir}${File.separator}${
            fileName!!.replace(
                ".zip",
                ""
            )
        }${File.separator}index.html"
    }

    /**
     * Same flow as unzip but under cacheDir, with no edition folder and no mkdirs.
     */
    fun unzipCache(context: Context, url: String) {
        val byteArray = downloadBytes(url)
        byteArray?.let {
            val fileName = PdfFileExecute.extractFileName(url)

            // RECUPERA OS CAMINHOS
            val completeNamePath = "${context.cacheDir}${File.separator}"
            val filePath = completeNamePath + fileName
            val folderPath =
                completeNamePath + fileName!!.replace(".zip", "") + File.separator

            // SALVA O ZIP EM PASTA LOCAL
            val downloadedFile = File(filePath)
            downloadedFile.writeBytes(it)

            // EXTRAI
            unzipLocal(filePath, folderPath)

            // REMOVE O ZIP
            downloadedFile.delete()
        }
    }


    fun unzip(context: Context, url: String, ed: String) {
        // The whole archive is held in memory; a null result skips all file work.
        val byteArray = downloadBytes(url)
        byteArray?.let {
            val fileName = PdfFileExecute.extractFileName(url)

            // RECUPERA OS CAMINHOS
            val completeNamePath =
                "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$ed${File.separator}"
            val filePath = completeNamePath + fileName
            val folderPath =
                completeNamePath + fileName!!.replace(".zip", "") + File.separator

            // SALVA O ZIP EM PASTA LOCAL
            val downloadedFile = File(filePath)
            // Creates <Downloads>/<ed>/ first, because writeBytes does not create parent folders.
            downloadedFile.parentFile?.mkdirs()
            downloadedFile.writeBytes(it)

            // EXTRAI
            unzipLocal(filePath, folderPath)

            // REMOVE O ZIP
            downloadedFile.delete()
        }
    }

    /**
     * targetDirectory must end with a separator, since entry names are appended to it by plain
     * concatenation; both callers pass such a folderPath. Any exception stops extraction, is
     * logged and is not rethrown.
     */
    fun unzipLocal(zipFile: String, targetDirectory: String) {
        var zis: ZipInputStream? = null
        try {
            val fis = FileInputStream(zipFile)
            zis = ZipInputStream(fis)
            val buffer = ByteArray(1024)
            var count: Int
            var filename: String
            // With target /x/book/, an entry resolving to /x/bookX/f is skipped, because
            // /x/bookX/f/ does not start with /x/book/; /x/book/a/f is kept.
            val targetPath = File(targetDirectory).canonicalPath + File.separator
            while (true) {
                val ze = zis.nextEntry ?: break
                filename = ze.name
                Log.v("Decompress", "Unzipping " + ze.name + " is directory? " + ze.isDirectory)
                // Skip entries that would resolve outside the target directory
                if (!File(targetDirectory + filename).canonicalPath.let { it + File.separator }.startsWith(targetPath)) {
                    continue
                }
                if (ze.isDirectory) {
                    dirChecker(targetDirectory + ze.name)
                    continue
                }
                val file = File(targetDirectory + filename)
                // File entries may come before their folder entries, so parents are created here
                // too.
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }

                val fout = FileOutputStream(targetDirectory + filename)

                try {
                    /* get the content and write out the file */while (zis.read(buffer).also {
                            count = it
                        } != -1) {
                        fout.write(buffer, 0, count)
                    }
                } finally {
                    fout.close()
                }
            }
            zis.close()
        } catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
        } finally {
            zis?.close()
        }
    }

    private fun dirChecker(dir: String) {
        val file = File(dir)
        if (!file.isDirectory) {
            file.mkdirs()
        }
    }

    /**
     * Ensures <Downloads>/<edition> exists and returns where a file with the url's name would sit
     * there; nothing is downloaded.
     */
    fun getPdfPath(context: Context, uri: String?, edition: String): String {
        val fileName = PdfFileExecute.extractFileName(uri)
        //New File instance give the path where you want to save it
        val file = File("${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$edition")
        //Create the parent directory
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        //Check if folder exists
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath + File.separator + fileName
    }

    private fun downloadBytes(uri: String): ByteArray? {
        try {
            val url = URL(uri)
            val connection = url.openConnection()
            // 30-second limits for connecting and for each read; a timeout throws and becomes a
            // null result.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            val inputStream = connection.getInputStream()
            val inputDataStream = DataInputStream(inputStream)
            val byteArray = try {
                getBytesFromInputStream(inputDataStream)
            } finally {
                inputDataStream.close()
            }
            return byteArray
        } catch (e: Exception) {
            Log.e("Debug", "FileUtil::downloadImage::URL: " + uri + " message: " + e.message)
            return null
        }
    }

    private fun getBytesFromInputStream(inputStream: InputStream): ByteArray? {
        // Reads chunks of up to 65535 bytes until end of stream, building the whole body in
        // memory.
        val readBufferSize = 65535
        val byteBuff = ByteArrayOutputStream()
        val buffer = ByteArray(readBufferSize)
        var len = inputStream.read(buffer)
        while (len != -1) {
            byteBuff.write(buffer, 0, len)
            len = inputStream.read(buffer)
        }
        return byteBuff.toByteArray()
    }

}
