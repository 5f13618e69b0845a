/*
 * Declares an empty class with no members, fields or behaviour.
 */
package com.fennevik.sqoolcommon.configuration.model

class ConfigurationServicesKt
