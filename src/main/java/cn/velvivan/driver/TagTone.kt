/*
 * Six named tones a tag can take, from Neutral through Danger.
 */
package cn.velvivan.driver

enum class TagTone {
    Neutral,
    Blue,
    Success,
    Pending,
    Warning,
    Danger,
}
