package ellevio.classes

import android.content.ContentResolver
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowContentResolver

/*
 * The host answering as a phone does where Robolectric's answer differs, registered for every test in
 * robolectric.properties.
 */

/** queryContentProviders lists the providers that run in the named process under the uid (Robolectric's answers null). */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PhonePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun queryContentProviders(processName: String?, uid: Int, flags: Int): List<ProviderInfo> =
        RuntimeEnvironment.getApplication().packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS or flags)
            .flatMap { it.providers.orEmpty().asList() }
            .filter { (processName == null || it.processName == processName) && it.applicationInfo.uid == uid }
}

/** openInputStream of a uri that no provider serves fails at once with FileNotFoundException (Robolectric's hands out a stream that fails on reading). */
@Implements(ContentResolver::class)
class PhoneContentResolver : ShadowContentResolver() {
    @Implementation
    override fun openInputStream(uri: Uri): InputStream? = super.openInputStream(uri).also {
        if (it?.javaClass?.simpleName == "UnregisteredInputStream") throw FileNotFoundException("No content provider: $uri")
    }
}
