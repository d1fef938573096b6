package ru.ok.android.webrtc.rotation;

/**
 * Rotation provider abstraction that supplies the current local rotation.
 */
public interface RotationProvider {

    /**
     * Rotation Provider that always returns rotation 0
     */
    RotationProvider DISABLED = new RotationProvider() {
        @Override
        public final float currentRotation() {
            return 0f;
        }
    };

    /**
     * Should return current rotation
     * @return current rotation
     */
    default float currentRotation() {
        // Implementations that do not override this report the same 0 as DISABLED.
        return 0f;
    }

}
