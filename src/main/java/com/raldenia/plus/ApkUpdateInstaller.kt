/*
 * Checks a downloaded APK before install and builds the install intent. verify reads signing data
 * for both the installed app and the archive, then hands both to validateIdentity.
 * validateIdentity requires the fixed package name, a version equal to the expected code and above
 * the installed one, and an identical non-empty set of SHA-256 signer digests. It throws
 * IOException on any mismatch, while hasPermission and intent serve the install step itself.
 */
package com.raldenia.plus

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest

internal object ApkUpdateInstaller {
    private fun flags() = when {
        // From Android P this flag fills signingInfo, and on older releases the signatures array
        // is filled instead.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> PackageManager.GET_SIGNING_CERTIFICATES
        else -> @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }

    @Suppress("DEPRECATION")
    internal fun version(info: PackageInfo) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()

    private fun signers(information: PackageInfo): Set<String> {
        val signatures = when {
            // A missing signingInfo falls through to an empty array and so to an empty set.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> information.signingInfo
                ?.apkContentsSigners
            else -> @Suppress("DEPRECATION") information.signatures
        } ?: emptyArray()
        // Each certificate is hashed so that the sets compare by content.
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    internal fun validateIdentity(
        installed: PackageInfo,
        candidate: PackageInfo,
        expectedCode: Long
    ) {
        if (installed.packageName != "com.raldenia.plus" ||
            candidate.packageName != installed.packageName
        ) {
            throw IOException("Este APK não pertence ao RaldeNia Plus")
        }
        // With installed 40, expected 41 and candidate 41 the check passes, but a candidate of 42,
        // or an expected code of 40, is rejected.
        if (version(candidate) != expectedCode || expectedCode <= version(installed)) {
            throw IOException("A versão do APK não corresponde à atualização")
        }
        val installedSigners = signers(installed)
        // An empty installed set is rejected so that two empty sets cannot count as a match.
        if (installedSigners.isEmpty() || installedSigners != signers(candidate)) {
            throw IOException("A assinatura do APK não corresponde à instalação atual")
        }
    }

    @Suppress("DEPRECATION")
    fun verify(context: Context, file: File, expectedCode: Long) {
        val packageManager = context.packageManager
        val installed = packageManager.getPackageInfo(context.packageName, flags())
        val candidate = packageManager.getPackageArchiveInfo(file.absolutePath, flags())
            ?: throw IOException("O arquivo não é um APK válido")
        validateIdentity(installed, candidate, expectedCode)
    }

    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    fun intent(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            file
        )
        @Suppress("DEPRECATION")
        return Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // The URI is also placed in ClipData so the read grant covers it.
            clipData = ClipData.newRawUri("RaldeNia Plus", uri)
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            // Asks the installer to report its result back to the caller.
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
    }
}
