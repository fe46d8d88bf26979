/*
 * Copies a sealed file into the stream in 64 KiB chunks and deletes it afterwards, even when the
 * copy fails.
 */
package com.example.restaurantpos.net

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/** Streams a sealed file body then deletes the file. */
private suspend fun OutputStream.writeSealedFile(sealedFile: File) {
        try {
            FileInputStream(sealedFile).use { it.copyTo(this, 64 * 1024) }
        } finally {
            sealedFile.delete()
        }
    }
