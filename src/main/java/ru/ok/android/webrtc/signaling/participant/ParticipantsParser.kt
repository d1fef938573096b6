package ru.ok.android.webrtc.signaling.participant
