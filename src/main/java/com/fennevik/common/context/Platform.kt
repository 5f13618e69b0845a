/*
 * Known platform versions, each tagged with a hash string; OTHER has none.
 */
package com.fennevik.common.context

enum class Platform(val hash: String?) {
    V3_0("6001cd0010ab1ac88022dc6a5fec3b72"),
    V4_0("39777a650389fe6a1e6018d79d63e41f"),
    V4_1("e2404796fadfbfac445d72762863f101"),
    OTHER(null)
}
