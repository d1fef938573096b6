/*
 * Declares an Application subclass that adds no behavior.
 */
package test

import android.app.Application

class TestApp: Application() {
}
