/*
 * Integer codes for noise-suppression mode and camera background mode; each group is numbered from
 * zero.
 */
package ellevio.mango.vkcalls

const val NOISE_SUPPRESSOR_TYPE_DEFAULT = 0 // default NS
const val NOISE_SUPPRESSOR_TYPE_OFF = 1    // no NS

const val CAMERA_BACKGROUND_NONE = 0
const val CAMERA_BACKGROUND_BLUR = 1
const val CAMERA_BACKGROUND_IMAGE = 2
