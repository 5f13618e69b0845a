/*
 * Exception recording a resource's expected and actual lengths in its message.
 */
package com.fennevik.common.services

class UnexpectedLengthException(
    val resource: String,
    val expected: Long,
    val actual: Long
) : Exception("BAD length on $resource. Expecting $expected, got $actual")
