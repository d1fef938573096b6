/*
 * Binds avatar images to image views or to callbacks through the Universal Image Loader singleton,
 * which `init` configures and which must exist before any load runs. Each bind call stores a
 * binding under a new id in `bindings`, then runs `performBinding`. `performBinding` picks a
 * size-suffixed server uri, may first show a cached optimal-size preview, and then loads the
 * largest variant. Load failures go to `handleBindingFailure`, which records unusable uris in
 * `notFoundUris` so they are skipped, or queues the binding id until connectivity returns.
 * `invalidateCached` and `setAvatar` change the caches and `notFoundUris` for every size variant
 * of a uri, then re-run the account's bindings through `updateBindings`.
 */
package ellevio.api

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.pelmebex.talker.App
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.nostra13.universalimageloader.utils.DiskCacheUtils
import com.nostra13.universalimageloader.utils.L
import com.nostra13.universalimageloader.utils.MemoryCacheUtils

import java.io.FileNotFoundException

import javax.net.ssl.SSLHandshakeException

import ellevio.serverApi
import ellevio.log.BaseLogger
import ellevio.messenger.AuthStorage
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FullName
import ellevio.messenger.isDeviceAvatarUri
import ellevio.singletons.Log
import ellevio.ui.avatar.withDefaultAvatar
import ellevio.utils.async
import ellevio.utils.openContentInputStream
import ellevio.utils.uiThread

/**
 * Implements `Avatars` on top of the image loader; `bindings`, `notFoundUris`,
 * `invalidatingAccounts` and `retryOnNetworkAvailable` are the state shared by all of its methods.
 */
class AvatarsImpl(
    private val context: Context,
    authStorage: AuthStorage,
    connectivityMonitor: ConnectivityMonitor
) : Avatars {

    /**
     * Runs once per instance: it initializes the global ImageLoader and hooks connectivity changes
     * before any binding can be requested.
     */
    init {
        L.writeLogs(true)
        // Three worker threads at below-normal priority, with LIFO ordering so the newest requests
        // run first; images are cached on disk only when `App.readOnly` is false, and every
        // request goes through `AvatarImageDownloader` with the auth storage.
        val config = ImageLoaderConfiguration.Builder(context)
            .threadPoolSize(3)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .imageDownloader(AvatarImageDownloader(authStorage, context))
            .defaultDisplayImageOptions(
                DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(App.readOnly == false)
                    .considerExifParams(true)
                    .build()
            )
                 .build()

        // Every later `ImageLoader.getInstance()` call in this class relies on this configuration
        // being applied here.
        ImageLoader.getInstance().init(config);

        connectivityMonitor.addListener(object : ConnectivityMonitor.Listener {
            override fun onConnectivityStateChanged(connected: Boolean) {
                // Only the transition to connected triggers a retry; going offline leaves the
                // queued ids untouched.
                if (connected) {
                    retryStalledQueries()
                }
            }
        })
    }

    /**
     * Appends "/N" to uris under the server avatar base, where N is the avatar size.
     * Any other uri is returned unchanged.
     */
    private fun String.toFastAvatarUri(bindingSize: AvatarSize) =
        if (!this.startsWith(serverApi.URI_AVATAR_BASE)) this else "$this/${bindingSize.size}"

    companion object {
        private val TAG = AvatarsImpl::class.java.name
    }

    /**
     * Maps binding ids to bindings; load callbacks look their id up again, so removing an entry
     * makes late results for it be dropped.
     */
    private val bindings = mutableMapOf<Long, BaseAvatarBinding>()

    /**
     * Accounts whose avatar was invalidated; while an account is here, `performBinding` keeps the
     * current picture instead of showing the default, and the entry is removed when a full load
     * completes or fails.
     */
    internal val invalidatingAccounts = mutableSetOf<String>()

    /**
     * Declared `var` so that `retryStalledQueries` can swap in a fresh set before retrying.
     */
    private var retryOnNetworkAvailable = mutableSetOf<Long>()

    /**
     * Post-incremented in `addBinding`, so the first id handed out is 1 and ids are never reused
     * within one instance.
     */
    private var nextBindingId = 1L

    /**
     * Uris that failed with a missing file or a decoding error; a binding whose resolved uri is
     * here gets the default avatar without any request.
     */
    private val notFoundUris = mutableSetOf<String>()

    private fun addBinding(binding: BaseAvatarBinding): Long {
        val currentBindingId = nextBindingId++
        bindings[currentBindingId] = binding
        return currentBindingId
    }

    /**
     * Resolves the uri and size to load. A device uri keeps its uri, and only its size is raised
     * to the optimal size. A server uri with a smaller size is raised to the optimal size, gaining
     * a "/<optimal>" suffix. Otherwise the largest variant is loaded, preceded by the optimal one
     * as a preview when that is already on disk.
     */
    private fun performBinding(bindingIdentifier: Long, binding: ImageViewAvatarBinding) {
        val imageLoader = ImageLoader.getInstance()
        val isInvalidating = invalidatingAccounts.contains(binding.account)

        var bindingSize = binding.size
        var actualUri = binding.uri
        var largeLoaded = false

        // Device uris get no size suffix, because `toFastAvatarUri` only changes uris under the
        // server avatar base.
        if (actualUri.isDeviceAvatarUri()) {
            if (bindingSize.size < Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size) {
                bindingSize = Avatars.AVATAR_BINDING_OPTIMAL_SIZE
            }
        } else if (bindingSize.size < Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size) {
            bindingSize = Avatars.AVATAR_BINDING_OPTIMAL_SIZE
            actualUri = actualUri.toFastAvatarUri(bindingSize)
        } else {
            // The preview is shown only if the optimal variant is already on disk, so it never
            // adds a network request.
            with(Avatars.AVATAR_BINDING_OPTIMAL_SIZE) {
                val uri = actualUri.toFastAvatarUri(this)
                if (DiskCacheUtils.findInCache(uri, imageLoader.diskCache) != null) {

                    imageLoader.loadImage(
                        uri,
                        ImageSize(
                            Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size,
                            Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size
                        ),
                        object : SimpleImageLoadingListener() {
                            override fun onLoadingComplete(
                                imageUri: String?,
                                view: View?,
                                loadedImage: Bitmap?
                            ) {
                                // Shown only while the larger load for this binding is still pending.
                                binding.imageView.post {
                                    // Rebuilds the memory-cache key that the pending large display
                                    // uses for this view, so the next check can tell whether the
                                    // view is still waiting for this binding's large image.
                                    val largestKey = MemoryCacheUtils.generateKey(
                                        actualUri,
                                        ImageSize(bindingSize.size, bindingSize.size)
                                    )
                                    // The preview is skipped if the large image already arrived,
                                    // if the binding was unbound or replaced, or if the view was
                                    // reused for another uri.
                                    if (!largeLoaded && bindings[bindingIdentifier] === binding &&
                                        imageLoader.getLoadingUriForView(binding.imageView) == largestKey
                                    ) {
                                        binding.imageView.setImageBitmap(loadedImage)
                                    }
                                }
                            }
                        }
                    )
                }
            }

            // From here the uri is the LARGEST variant, while `bindingSize` stays the requested
            // size, which is at least the optimal size; the decoded bitmap is sized to that.
            actualUri = actualUri.toFastAvatarUri(AvatarSize.LARGEST)
        }

        // A blank uri comes from a null `uri` passed to the bind methods through `orEmpty`.
        if (actualUri.isBlank() || actualUri in notFoundUris) {
            // no avatar for the account or not found -> just use default values
            bindDefaultAvatarToImageView(binding)
        } else {
            // The default is shown as a placeholder only for a fresh download; during invalidation
            // the old picture stays until the new one loads or fails.
            if (!isInvalidating && DiskCacheUtils.findInCache(actualUri, imageLoader.diskCache) == null) {
                bindDefaultAvatarToImageView(binding)
            }

            imageLoader.displayImage(
                actualUri,
                ImageViewAware(binding.imageView),
                null,
                ImageSize(bindingSize.size, bindingSize.size),
                object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(
                        imageUri: String?,
                        view: View?,
                        loadedImage: Bitmap?
                    ) {
                        // Ends the invalidating state for the account and blocks any preview that
                        // is posted later from overwriting the full image.
                        invalidatingAccounts.remove(binding.account)
                        largeLoaded = true
                    }

                    override fun onLoadingFailed(
                        imageUri: String?,
                        view: View?,
                        failReason: FailReason
                    ) {
                        if ((imageUri != null) && imageUri.startsWith("content://avatar-pseudo-uri/")) {
                            return
                        }

                        invalidatingAccounts.remove(binding.account)

                        // The placeholder was skipped because the account was invalidating, so the
                        // default has to be put in place here.
                        if (isInvalidating) {
                            bindDefaultAvatarToImageView(binding)
                        }

                        Log.p(
                            TAG,
                            "#avatar – bind-error #$bindingIdentifier, ${binding.account}, " +
                                "[$imageUri] ${DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) != null}, " +
                                "${failReason.cause?.message}"
                        )
                        // Decides whether this uri is blacklisted or this binding id is retried
                        // later.
                        handleBindingFailure(imageUri, bindingIdentifier, failReason)
                    }
                },
                null
            )
        }
    }

    /**
     * Returns the new binding id for `unbindAvatar`; a null uri binds the default avatar, and a
     * null name becomes an empty `FullName`.
     */
    override fun bindAvatarToView(
        account: String,
        type: AvatarType,
        size: AvatarSize,
        imageView: ImageView,
        uri: String?,
        name: FullName?,
        defaultResourceId: Int
    ) = ImageViewAvatarBinding(
        account,
        type,
        size,
        imageView,
        uri.orEmpty(),
        name ?: FullName(""),
        defaultResourceId
    ).let { binding ->
        addBinding(binding).also {
            performBinding(it, binding)
        }
    }

    /**
     * Same as `bindAvatarToView`, but results go to `updateBlock` (a null bitmap means use the
     * default) and default refreshes go to `updateDefault`.
     */
    override fun bindAvatarWithListener(
        account: String,
        type: AvatarType,
        size: AvatarSize,
        updateBlock: (account: String, bitmap: Bitmap?) -> Unit,
        updateDefault: (account: String) -> Unit,
        uri: String?,
        name: FullName?
    ) = CallbackAvatarBinding(
        account,
        type,
        size,
        updateBlock,
        updateDefault,
        uri.orEmpty(),
        name ?: FullName("")
    ).let { binding ->
        addBinding(binding).also {
            performBinding(it, binding)
        }
    }

    /**
     * Unknown or already removed ids are ignored; removal alone makes pending callback loads
     * discard their results.
     */
    override fun unbindAvatar(bindingId: Long) {
        val binding = bindings.remove(bindingId) ?: return
        val imageLoader = ImageLoader.getInstance()

        when (binding) {
            is ImageViewAvatarBinding -> imageLoader.cancelDisplayTask(binding.imageView)
            is CallbackAvatarBinding -> Unit
        }
    }

    override fun loadBatch(size: AvatarSize, accounts: Array<String>) {
        throw UnsupportedOperationException()
    }

    override fun avatarForAccount(
        account: String,
        size: AvatarSize,
        completion: (account: String, image: Bitmap?) -> Unit
    ) {
        throw UnsupportedOperationException()
    }

    /**
     * Clears `notFoundUris` for the new uri and all of its size variants, so a previously missing
     * avatar is requested again. Drops every cached variant of the old `cachedUri`. Marks the
     * account invalidating only for a non-empty new uri. Then rebinds the account. For example, a
     * server uri gets one removal for each `AvatarSize` suffix.
     */
    override fun invalidateCached(account: String, avatarUri: String, cachedUri: String?) {
        notFoundUris.remove(avatarUri)

        AvatarSize.values().forEach {
            val alternativeUri = avatarUri.toFastAvatarUri(it)
            if (alternativeUri != avatarUri) {
                notFoundUris.remove(alternativeUri)
            }
        }

        // A null or empty `cachedUri` means there is no old cache entry to drop.
        if (!cachedUri.isNullOrEmpty()) {
            invalidateCacheEntry(cachedUri)
            AvatarSize.values().forEach {
                val alternativeUri = cachedUri.toFastAvatarUri(it)
                if (alternativeUri != cachedUri) {
                    invalidateCacheEntry(alternativeUri)
                }
            }
        }

        if (avatarUri.isNotEmpty()) {
            invalidatingAccounts.add(account)
        }

        updateBindings(account, avatarUri)
    }

    /**
     * Calls `action` on `baseUri` and then on each size variant that differs from it; a uri
     * outside the server base is passed only once.
     */
    private fun forEachSize(baseUri: String, action: (uriWithSize: String) -> Unit) {
        action.invoke(baseUri)
        AvatarSize.values().forEach {
            val alternativeUri = baseUri.toFastAvatarUri(it)
            if (alternativeUri != baseUri) {
                action.invoke(alternativeUri)
            }
        }
    }

    /**
     * Shows the generated default avatar for the binding's account in its image view.
     */
    internal fun bindDefaultAvatarToImageView(binding: ImageViewAvatarBinding) {
        binding.imageView.withDefaultAvatar(
            binding.type,
            binding.account,
            binding.name,
            binding.defaultResourceId
        )
    }

    /**
     * Refreshes only the default picture for the account's bindings; no images are loaded.
     */
    override fun invalidateDefaultAvatar(account: String) {
        bindings.values.filter { it.account == account }.forEach {
            when (it) {
                is ImageViewAvatarBinding -> bindDefaultAvatarToImageView(it)
                is CallbackAvatarBinding -> it.updateDefault.invoke(it.account)
            }
        }
    }

    /**
     * Writes the local image into the disk cache under `avatarUri` and under each size variant,
     * drops their memory entries, and then refreshes the account's bindings on the UI thread.
     */
    override fun setAvatar(account: String, avatarUri: String, localUri: Uri) {
        Log.p(TAG, "#avatar set $account, $localUri")

        async {
            Log.p(TAG, "#avatar – set-avatar $account, {$avatarUri}, exists: ${DiskCacheUtils.findInCache(avatarUri, ImageLoader.getInstance().diskCache) != null}")
            val updatedUris = ArrayList<String>()

            try {
                // Added before the attempt, so the uri leaves `notFoundUris` even if this save
                // fails.
                updatedUris.add(avatarUri)
                // The stream is reopened for each cache entry because each `save` reads it fully;
                // a failure is logged and does not stop the other variants.
                localUri.openContentInputStream().use { inputStream ->
                    val imageLoader = ImageLoader.getInstance()
                    imageLoader.diskCache.save(avatarUri, inputStream, null)
                    Log.p(TAG, "#avatar – set-avatar-saved {$avatarUri} ${DiskCacheUtils.findInCache(avatarUri, ImageLoader.getInstance().diskCache) != null}")
                    // Without this, a stale bitmap in the memory cache would be shown instead of
                    // the new disk entry.
                    MemoryCacheUtils.removeFromCache(avatarUri, imageLoader.memoryCache)
                }
            } catch (e: Exception) {
                Log.e(TAG, "#changeavatar ContentResolver failed: $e")
            }

            AvatarSize.values().forEach {
                val uriWithSize = avatarUri.toFastAvatarUri(it)
                if (uriWithSize != avatarUri) {
                    try {
                        updatedUris.add(uriWithSize)
                        localUri.openContentInputStream().use { inputStream ->
                            val imageLoader = ImageLoader.getInstance()
                            imageLoader.diskCache.save(uriWithSize, inputStream, null)
                            Log.p(TAG, "#avatar – set-avatar-saved {$uriWithSize} ${DiskCacheUtils.findInCache(uriWithSize, ImageLoader.getInstance().diskCache) != null}")
                            MemoryCacheUtils.removeFromCache(uriWithSize, imageLoader.memoryCache)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "#changeavatar ContentResolver failed: $e")

                    }
                }
            }

            // `notFoundUris` and `bindings` are updated here on the UI thread rather than in the
            // background block.
            uiThread {
                Log.p(TAG, "#avatar – set-avatar-refresh {$account}, $updatedUris")
                notFoundUris.removeAll(updatedUris)
                updateBindings(account, avatarUri)
            }
        }
    }

    /**
     * Removes entry from cache, so that it can be reloaded.
     */
    private fun invalidateCacheEntry(uri: String) {
        // Also removes the uri from `notFoundUris`, so the next binding requests it again instead
        // of showing the default.
        val imageLoader = ImageLoader.getInstance()
        MemoryCacheUtils.removeFromCache(uri, imageLoader.memoryCache)
        DiskCacheUtils.removeFromCache(uri, imageLoader.diskCache)
        notFoundUris.remove(uri)
        Log.p(TAG, "#avatar – invalidate-entry $uri")
    }

    /**
     * Points each binding of the account at `avatarUri` and runs `performBinding` again; `filter`
     * builds a new map, so the loop reads a copy of `bindings`.
     */
    private fun updateBindings(account: String, avatarUri: String) {
        bindings
            .filter { it.value.account == account }.entries
            .forEach {
                val bindingIdentifier = it.key
                val binding = it.value
                val uri = binding.uri
                if (uri != avatarUri) {
                    Log.p(TAG, "#avatar change url {$uri} -> {$avatarUri}")
                    binding.uri = avatarUri
                }

                Log.v(TAG, "#avatar refresh avatar for $account to $binding")
                // The explicit `when` is needed because the `performBinding` overload is chosen by
                // static type.
                when (binding) {
                    is ImageViewAvatarBinding -> performBinding(bindingIdentifier, binding)
                    is CallbackAvatarBinding -> performBinding(bindingIdentifier, binding)
                }
            }
    }

    /**
     * Clears the caches, cancels pending displays and drops all bindings.
     */
    fun eraseAll() {
        // Clears both caches, but `notFoundUris`, `invalidatingAccounts` and the retry queue are
        // left as they are.
        val imageLoader = ImageLoader.getInstance()
        imageLoader.memoryCache.clear()
        imageLoader.diskCache.clear()

        // Iterates a copy of the values, and then empties the map, so the callbacks still pending
        // find no binding.
        bindings.values.toList().forEach {
            when (it) {
                is ImageViewAvatarBinding -> imageLoader.cancelDisplayTask(it.imageView)
                is CallbackAvatarBinding -> Unit
            }
        }
        bindings.clear()
    }

    /**
     * Uses the same uri and size resolution as the image-view overload, but delivers bitmaps to
     * `updateBlock` and keeps no view or placeholder state.
     */
    private fun performBinding(bindingIdentifier: Long, binding: CallbackAvatarBinding) {
        val imageLoader = ImageLoader.getInstance()

        var bindingSize = binding.size
        var actualUri = binding.uri

        if (actualUri.isDeviceAvatarUri()) {
            if (bindingSize.size < Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size) {
                bindingSize = Avatars.AVATAR_BINDING_OPTIMAL_SIZE
            }
        } else if (bindingSize.size < Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size) {
            bindingSize = Avatars.AVATAR_BINDING_OPTIMAL_SIZE
            actualUri = actualUri.toFastAvatarUri(bindingSize)
        } else {
            with(Avatars.AVATAR_BINDING_OPTIMAL_SIZE) {
                val uri = actualUri.toFastAvatarUri(this)
                if (DiskCacheUtils.findInCache(uri, imageLoader.diskCache) != null) {

                    imageLoader.loadImage(
                        uri,
                        ImageSize(
                            Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size,
                            Avatars.AVATAR_BINDING_OPTIMAL_SIZE.size
                        ),
                        object : SimpleImageLoadingListener() {
                            override fun onLoadingComplete(
                                imageUri: String?,
                                view: View?,
                                loadedImage: Bitmap?
                            ) {
                                // Leaves the callback if the id has been unbound or now holds
                                // another binding type; in that case the preview is dropped.
                                val appeared =
                                    with(bindings[bindingIdentifier]) {
                                        (this as? CallbackAvatarBinding)
                                            ?: return
                                    }

                                appeared.updateBlock.invoke(appeared.account, loadedImage)
                            }
                        }
                    )
                }
            }

            actualUri = actualUri.toFastAvatarUri(AvatarSize.LARGEST)
        }

        // A null bitmap tells the callback to use its default avatar.
        if (actualUri.isBlank() || actualUri in notFoundUris) {
            // no avatar for the account or not found -> just use default values
            binding.updateBlock.invoke(binding.account, null)
        } else {
            imageLoader.loadImage(
                actualUri,
                ImageSize(bindingSize.size, bindingSize.size),
                object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) = Unit

                    override fun onLoadingCancelled(imageUri: String?, view: View?) = Unit

                    // Looks the binding up by id when the result arrives, so a binding that was
                    // unbound during the load receives nothing.
                    fun notify(newBitmap: Bitmap?) {
                        val appeared =
                            with(bindings[bindingIdentifier]) { (this as? CallbackAvatarBinding) ?: return }
                        appeared.updateBlock.invoke(appeared.account, newBitmap)
                    }

                    override fun onLoadingComplete(
                        imageUri: String?,
                        view: View?,
                        loadedImage: Bitmap?
                    ) = notify(loadedImage)

                    override fun onLoadingFailed(
                        imageUri: String?,
                        view: View?,
                        failReason: FailReason
                    ) {
                        if ((imageUri != null) && imageUri.startsWith("content://avatar-pseudo-uri/")) {
                            return
                        }

                        Log.e(
                            TAG,
                            "#avatar binding #failed ${binding.account}, $binding, " +
                                    "${failReason.type}, ${failReason.cause?.message} for $imageUri"
                        )

                        // The callback first receives null, so it can show its default, and then
                        // the failure is recorded.
                        notify(null)
                        handleBindingFailure(imageUri, bindingIdentifier, failReason)
                    }
                }
            )
        }
    }

    /**
     * Sorts load failures: they are remembered, queued for retry, or ignored.
     */
    internal fun handleBindingFailure(
        imageUri: String?,
        bindingIdentifier: Long,
        failReason: FailReason
    ) {
        // Missing or undecodable images are remembered so they are not requested again;
        // network errors are queued for a retry once connectivity returns.

        when (failReason.type) {
            // Any `FileNotFoundException` blacklists the uri; an exception class whose name starts
            // with "java.net", such as `java.net.UnknownHostException`, queues the binding id; any
            // other IO error, including the SSL case, is dropped.
            FailReason.FailType.IO_ERROR ->
                if (failReason.cause is FileNotFoundException) {
                    if (imageUri != null) {
                        notFoundUris.add(imageUri)
                    }
                }
                // Don't reload on SSL errors
                else if (failReason.cause is SSLHandshakeException) {
                } else if ((failReason.cause?.javaClass?.name ?: "").startsWith("java.net")) {
                    // Retry when the connection is reestablished
                    retryOnNetworkAvailable.add(bindingIdentifier)
                }
            // An undecodable image is blacklisted; a null or empty uri is not recorded.
            FailReason.FailType.DECODING_ERROR ->
                if (imageUri != null && imageUri.isNotEmpty()) {
                    // Save so that we don't reload it
                    notFoundUris.add(imageUri)
                }
            else -> Unit
        }
    }

    /**
     * Swaps in a new set before iterating, so bindings that fail again during this retry are
     * queued in the new set. Ids that were unbound in the meantime are skipped.
     */
    override fun retryStalledQueries() {
        val stalledBindingIds = retryOnNetworkAvailable
        retryOnNetworkAvailable = mutableSetOf()
        stalledBindingIds.forEach {
            val binding = bindings[it] ?: return@forEach
            when (binding) {
                is ImageViewAvatarBinding -> performBinding(it, binding)
                is CallbackAvatarBinding -> performBinding(it, binding)
            }
        }
    }
}
