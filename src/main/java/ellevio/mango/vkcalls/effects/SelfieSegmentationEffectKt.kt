@file:JvmName("SelfieSegmentationEffectKt")

package ellevio.mango.vkcalls.effects

// update mask not each frame
var segmentationDelta = 10L

// halve image resolution for mask update
var segmentationSubsample = 2
