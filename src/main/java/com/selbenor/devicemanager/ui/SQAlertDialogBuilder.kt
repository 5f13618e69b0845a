/*
 * Declares an empty class with no members, constructor parameters or behaviour.
 */
package com.selbenor.devicemanager.ui

class SQAlertDialogBuilder
