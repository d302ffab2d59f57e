/*
 * Holds the app's integer version code and display name as constants.
 */
package net.dalrivik.assistant

/** 应用版本号与版本名 */
object AppVer {
    const val CODE = 6
    const val NAME = "0.6-assistant"
}
