package ru.ok.android.webrtc.animoji.render
