package com.fennevik.common.log

/**
 * Where a log call was made. The class names the logger (the tag); toString() gives the method and
 * line, which the log calls pass as the source method. An empty LogData stands for an unknown caller.
 */
class LogData(val className: String = "", private val methodName: String = "", private val lineNumber: Int = -1) {

    constructor(element: StackTraceElement) : this(element.className, element.methodName, element.lineNumber)

    /**
     * The logger's name: the calling class without its inner or anonymous class part.
     */
    val tag: String
        get() = className.substringBefore('$')

    override fun toString() = if (lineNumber < 0) methodName else "$methodName:$lineNumber"
}
