package com.selbenor.devicemanager.authentication


/**
 * Where the signed-in user's token is kept; the one it replaced is kept as the old token.
 */
interface StorageRepository {
    fun loadToken(): AccessToken?
    fun saveToken(token: AccessToken)
    fun deleteToken()
    fun loadOldToken(): AccessToken?
}
