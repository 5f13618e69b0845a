/*
 * Takes no arguments, so its message is fixed and no cause is attached.
 */
package com.selbenor.devicemanager.authentication.models

class MissingRealmException : Exception("Realm is null or blank")
