/*
 * Stores each token as Gson JSON, encrypted into a file in the app's files directory. Each save
 * first copies the current file over the old-token file, so loadOldToken returns the token from
 * before the last save.
 */
package com.selbenor.devicemanager.authentication

import android.content.Context
import com.google.gson.Gson
import com.fennevik.common.encryption.SqoolCrypter
import com.fennevik.common.encryption.SslCrypter
import java.io.File

/**
 * Keeps the tokens in the app's files, encrypted with the app's own key as its other secrets are.
 */
class StorageRepositoryImpl(context: Context) : StorageRepository {
    private val crypter = SslCrypter(String(SqoolCrypter().secretKeySpec.encoded))
    private val gson = Gson()
    private val tokenFile = File(context.filesDir, "token")
    private val oldTokenFile = File(context.filesDir, "token.old")

    override fun loadToken() = read(tokenFile)

    override fun saveToken(token: AccessToken) {
        // On a first save there is no current file, so the old-token file is left as it was.
        if (tokenFile.exists()) tokenFile.copyTo(oldTokenFile, overwrite = true)
        tokenFile.writeText(crypter.encrypt(gson.toJson(token)))
    }

    /**
     * Only the current file is deleted, so the old token stays readable.
     */
    override fun deleteToken() {
        tokenFile.delete()
    }

    override fun loadOldToken() = read(oldTokenFile)

    /**
     * A missing, unreadable or undecryptable file yields null instead of throwing.
     */
    private fun read(file: File): AccessToken? =
        runCatching { gson.fromJson(crypter.decrypt(file.readText()), AccessToken::class.java) }.getOrNull()
}
