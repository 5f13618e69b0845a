/*
 * Reports an MD5 mismatch on a resource, with the expected and actual digests.
 */
package com.fennevik.common.services

class RequestHashException(
  val resource: String,
  val expected: String,
  val actual: String
) : Exception("BAD MD5 on $resource. Expecting $expected, got $actual")
