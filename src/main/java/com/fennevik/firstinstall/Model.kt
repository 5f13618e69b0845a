/*
 * Gson type token used to parse JSON into a list of InstallationUnit.
 */
package com.fennevik.firstinstall

import com.google.gson.reflect.TypeToken

val UnitsToken = object : TypeToken<List<InstallationUnit>>() {}
