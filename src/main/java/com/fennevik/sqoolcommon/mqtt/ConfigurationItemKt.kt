/*
 * Declares an empty class with no members or behaviour.
 */
package com.fennevik.sqoolcommon.mqtt

class ConfigurationItemKt
