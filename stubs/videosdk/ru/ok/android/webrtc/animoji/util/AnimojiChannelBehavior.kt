// Stand-in for the video-call SDK (not served by any registry): whether animoji data is sent, received or neither.
package ru.ok.android.webrtc.animoji.util

enum class AnimojiChannelBehavior { NONE, RECEIVE, SEND_AND_RECEIVE }
