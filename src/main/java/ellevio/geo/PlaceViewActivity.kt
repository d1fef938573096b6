/*
 * Shows a received geolocation message on the map, with the sender's name and avatar, the place
 * address, a marker at the target point and the distance from the device's location. The
 * companion's intent carries the message as JSON. handleIntent parses it and closes the activity
 * if parsing fails or the result is not a GeolocationMessage; otherwise it fills the info panel,
 * adds the marker and moves the camera. Location updates from the base class refresh the distance
 * text. The avatar binding stored in avatarBinding is released before each rebind and in
 * onDestroy. The toolbar share action opens a dialog that forwards the message or shares it as
 * text.
 */
package ellevio.geo

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelmebex.talker.R
import com.pelmebex.talker.pick.ForwardingActivity
import ellevio.api.JsonDraft
import ellevio.config.BuildType
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.Message
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.rootLayout
import ellevio.utils.TAG
import ellevio.utils.senderAccount
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.Injekt

class PlaceViewActivity: PlaceActivity(R.layout.activity_place_view) {
    companion object {
        /**
         * The message is serialized with toJson under INTENT_MESSAGE, so handleIntent can rebuild
         * it with Message.fromJson.
         */
        fun intentDistanceTo(context: Context, message: GeolocationMessage): Intent {
            val intent = Intent(context, PlaceViewActivity::class.java)
            intent.putExtra(INTENT_MESSAGE, message.toJson())
            return intent
        }

        private const val INTENT_MESSAGE = "message"
    }

    /**
     * Each of these view properties calls findViewById on every access instead of caching, so they
     * can only be read after the layout is set.
     */
    private val fabRoute: FloatingActionButton get() = findViewById(R.id.fab_route)
    private val avatar: MaterialAvatarView get() = findViewById(R.id.avatar)
    private val name: TextView get() = findViewById(R.id.name)
    private val placeName: TextView get() = findViewById(R.id.placeName)
    private val routeLength: TextView get() = findViewById(R.id.routeLength)
    private val infoPanel: LinearLayout get() = findViewById(R.id.info)
    private val infoContainer: LinearLayout get() = findViewById(R.id.info_container)

    private var message: GeolocationMessage? = null
    /**
     * Holds (0,0) until handleIntent replaces it with the message's coordinates, so a route or
     * bounds built before then use that point.
     */
    private var targetGeoPoint = LatLng(0.0, 0.0)
    private val vcards: VcardStorage = Injekt.get()
    private val chats: ChatStorage = Injekt.get()
    /**
     * Set in handleIntent from the chat type; it stays empty when senderAccount yields null.
     */
    private var account = ""
    private val avatars: Avatars = Injekt.get()
    /**
     * -1 means no avatar binding is held; any other value is the handle from bindAvatarToView that
     * must later go to unbindAvatar.
     */
    private var avatarBinding = -1L

    override fun configureUI(savedInstanceState: Bundle?) {
        adjustActivityInsets(
            StatusStyle.light,
            topBound = toolbar,
            bottomBound = infoContainer,
            navigationBarStyle = NavigationStyle.light
        )
        toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
        // The route intent is started only when some activity resolves it; any throwable while
        // building or starting it is swallowed, and the tap then does nothing.
        fabRoute.setOnClickListener {
            try {
                val intent = intentRouteWithGoogle(targetGeoPoint)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            } catch (_: Throwable) {}
        }
        // Cancels a pending enableFollowMeTask, turns follow-me off at the centre of a box holding
        // both the device location and the target, then fits the camera to that box.
        infoPanel.setOnClickListener {
            fabMyLocation.removeCallbacks(enableFollowMeTask)
            val bounds =
                LatLngBounds.builder().include(myLocationGeoPoint()).include(targetGeoPoint)
                    .build()
            disableFollowMe(bounds.center)
            moveCameraToBounds(bounds)
        }
    }

    override fun onDestroy() {
        unbindAvatar()
        super.onDestroy()
    }

    override fun handleIntent(intent: Intent) {
        try {
            // A missing extra becomes an empty string for fromJson; a parse exception and a result
            // that is not a GeolocationMessage both leave message null.
            message = (Message.fromJson(intent.extras?.getString(INTENT_MESSAGE) ?: ""))
                    as? GeolocationMessage
        } catch (e: Exception) {
            Log.w(GeolocationMessage::class.java.name, e)
            if (BuildType.devFeatures.logs.showValidationExceptions) {
            }
            message = null
        }
        // Every later step reads the message's data, so a null message closes the activity at
        // once.
        if (message == null) {
            finish()
        } else {
            Log.p(TAG, "show place : " + message!!.text(ChatType.PRIVATE_CHAT, vcards))
            targetGeoPoint = message!!.data.let { LatLng(it.lat, it.long) }
            // For an unknown chat, a copy of Chat.EMPTY with the message's chatId still supplies a
            // chat type for picking the sender account.
            val chat = chats.get(message!!.chatId) ?: Chat.EMPTY.copy(chatId = message!!.chatId)
            account = message?.senderAccount(chat.type) ?: ""
            name.text = vcards.vcard(account).displayName.toString()
            bindAvatar()
            // Label shown in parentheses after the address: the "my location" string while
            // followMe is on, otherwise the message's place name; a null name becomes empty, and
            // then no parentheses are added.
            val myLoc = if (followMe) {
                resources.getString(R.string.geo_my_location)
            } else {
                message!!.data.name
            } ?: ""
            // Without an address, the target coordinates fill geo_latitude_longitude, so a point
            // at 59.33, 18.06 shows those two numbers.
            val address = message!!.data.address.let {
                if (it.isNullOrEmpty()) {
                    resources.getString(
                        R.string.geo_latitude_longitude,
                        targetGeoPoint.latitude,
                        targetGeoPoint.longitude
                    )
                } else {
                    it
                }
            }
            placeName.text = if (myLoc.isNotEmpty()) "$address ($myLoc)" else address
            // When map is still null, no marker is added, but the text fields above are already
            // filled.
            map?.addMarker(MarkerOptions().position(targetGeoPoint))
            moveCameraToPoint(targetGeoPoint)
            updateDistance()
            updateMapPadding()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The string resource id also serves as the menu item id, which onOptionsItemSelected
        // compares against.
        menu.add(Menu.NONE, R.string.action_share, Menu.FIRST, R.string.action_share)
            .setIcon(R.drawable.toolbar_icon_share)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.action_share -> {
                showMessageMenu()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateMapPadding() {
        // post defers the work until after layout, when the root height and infoContainer.top are
        // measured. The bottom padding is the part of the root covered by the panel; for example,
        // a 2000 px root with the panel top at 1600 gives 400.
        infoPanel.post {
            rootLayout?.run {
                mapPadding.bottom = this.height - infoContainer.top
                map?.setPadding(
                    mapPadding.left,
                    mapPadding.top,
                    mapPadding.right,
                    mapPadding.bottom
                )
            }
        }
    }

    /**
     * Runs from handleIntent and on every location change, measuring from the current device
     * location to the target.
     */
    private fun updateDistance() {
        val lng = myLocationGeoPoint()
        routeLength.text = PlacePicker.distanceAsString(this, lng, targetGeoPoint)
    }

    private fun bindAvatar() {
        // Any earlier binding is released first, so at most one binding is held at a time.
        unbindAvatar()
        val vcard = vcards.vcard(account)
        avatarBinding = avatars.bindAvatarToView(
            account = account,
            type = AvatarType.CONTACT,
            size = AvatarSize.CHAT,
            imageView = avatar,
            uri = vcard.avatarUri,
            name = vcard.displayName
        )
    }

    private fun unbindAvatar() {
        if (avatarBinding != -1L) {
            avatars.unbindAvatar(avatarBinding)
            // Resetting to -1 makes a second call, such as the one from onDestroy, a no-op.
            avatarBinding = -1
        }
    }

    override fun onMyLocationChanged(location: Location?) {
        super.onMyLocationChanged(location)
        updateDistance()
    }

    override fun defaultGeoPoint() = LatLng(0.0, 0.0)

    private fun showMessageMenu() {
        // The dialog opens only for a parsed message that has a sid; otherwise the share action
        // does nothing.
        val message = this.message ?: return
        if (message.sid == null) return
        val menuItems = intArrayOf(
            R.string.action_forward,
            R.string.action_share
        )
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.message_location))
            .setItems(menuItems.map { resources.getString(it) }.toTypedArray()) { _, which ->
                when (menuItems[which]) {
                    // Forwarding passes the message to ForwardingActivity as a forward-list draft.
                    R.string.action_forward ->
                        ForwardingActivity.show(
                            this@PlaceViewActivity,
                            JsonDraft.ForwardList.fromMessage(message)
                        )
                    R.string.action_share -> {
                        // Shares the message's text, rendered as for a private chat, as plain text
                        // through the system chooser.
                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(
                                Intent.EXTRA_TEXT,
                                message.text(ChatType.PRIVATE_CHAT, vcards)
                            )
                            type = "text/plain"
                        }
                        val shareIntent =
                            Intent.createChooser(sendIntent, resources.getString(R.string.action_share))
                        startActivity(shareIntent)
                    }
                }
            }.create().show()
    }
}
