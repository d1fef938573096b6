/*
 * Runs a map screen where the user picks a location, either the point under the fixed centre
 * marker or a place from a nearby or text-search list, and returns it as JSON in the activity
 * result. The mode field (NEARBY or SEARCH) decides the bottom sheet's heights, which views are
 * visible, the menu items and what a list click does. targetGeoPoint is the shared state: camera
 * moves, location updates and selections write it, and the info panel and the delayed query tasks
 * read it. Queries go through the UI handler, and every new request first removes both pending
 * tasks, so at most one is waiting. A size change of the root layout reruns switchOrientation,
 * which rebuilds the side panel for tablet landscape and then recomputes the sheet heights and the
 * map padding.
 */
package ellevio.geo

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

import com.pelmebex.talker.R

import kotlin.math.max
import kotlin.math.min

import kotlinx.serialization.encodeToString

import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.setItemsVisibility
import ellevio.utils.TAG
import ellevio.utils.addOnBackPressed
import ellevio.utils.colorById
import ellevio.utils.rootLayout
import ellevio.utils.hideKeyboard
import ellevio.utils.uiHandler

/**
 * On a pick, the activity finishes with RESULT_OK and an Intent whose "selected_place" extra holds
 * the place encoded by json.
 */
class PlacePickActivity : PlaceActivity(R.layout.activity_place_pick) {

	companion object {
		/**
		 * Debounce in milliseconds for typed searches and nearby requests. A request made within
		 * one second of an earlier one cancels it, so only the last one runs.
		 */
		private val SEARCH_DELAY = 1000L
		/**
		 * Delay in milliseconds used when the sheet changes state and its scroll position is
		 * reset. scrollToInfo resets at one and at two delays (300 and 600 ms).
		 */
		private val SCROLL_DELAY = 300L

		/**
		 * The intent carries no extras, because handleIntent ignores its contents and always
		 * resets to following the user.
		 */
		fun intent(context: Context): Intent {
			return Intent(context, PlacePickActivity::class.java)
		}
	}

	/**
	 * NEARBY shows the selected-place row, label, divider and location FAB. SEARCH hides them,
	 * keeps the sheet expanded and adds a clear item to the menu.
	 */
	enum class GeoViewState {
		NEARBY, SEARCH
	}

	private val handler = uiHandler

	/**
	 * The last place chosen from the list or a map marker. It is reused only while its target
	 * equals targetGeoPoint; otherwise callers fall back to bare coordinates.
	 */
	private var pickedPlace: JsonPlace? = null

	// While following the user, the last known device location takes precedence over the stored point
	private var targetGeoPoint: LatLng = LatLng(0.0, 0.0)
		get() {
			if (!this.followMe) return field
			// The setter writes only the backing field, so a value assigned while following is
			// hidden until followMe turns off.
			return PlacePicker.lastMyLocation().toLatLng() ?: field
		}

	private var bottomSheetLastState = BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED
	private lateinit var placesAdapter: PlacesAdapter

	private val placesApi = PlacesApi()

	/**
	 * Default values, replaced in configureUI by the pixel sizes of the dimension resources before
	 * any sheet callback can read them.
	 */
	private var static_margin_4: Int = 4
	private var static_margin_8: Int = 8

	/**
	 * Stays true until the user drags the sheet; while true, new nearby results move the sheet to
	 * the anchor state, or to expanded when it is always expanded.
	 */
	private var allowChangeNearbyStateOnData = true

	private var geoView = GeoViewState.NEARBY

	/**
	 * These view getters call findViewById on every access and cache nothing.
	 */
	private val marker: ImageView get() = findViewById(R.id.marker)

	private val places_container: NestedScrollView get() = findViewById(R.id.places_container)
	private val bottomSheetBehavior: BottomSheetBehaviorGoogleMapsLike<View> get() = BottomSheetBehaviorGoogleMapsLike.from(places_container)

	private val selected_place: LinearLayout get() = findViewById(R.id.selected_place)
	private val placeIcon: ImageView get() = findViewById(R.id.place_icon)
	private val placeTitle: TextView get() = findViewById(R.id.place_title)
	private val placeAddress: TextView get() = findViewById(R.id.place_address)

	private val search: EditText get() = findViewById(R.id.place_autocomplete_search_input)
	private val rv_places: RecyclerView get() = findViewById(R.id.places_list)
	private val places_container_card: CardView get() = findViewById(R.id.places_container_card)
	private val toolbar_background: View get() = findViewById(R.id.toolbar_background)
	private val nearby_label: View get() = findViewById(R.id.nearby_label)
	private val nearby_divider: View get() = findViewById(R.id.nearby_divider)

	override fun configureUI(savedInstanceState: Bundle?) {
		this.enableEdgeToEdge(StatusStyle.light, NavigationStyle.light)
		window.decorView.rootView.adjustSystemInsets(horizontalMargins = true)

		addOnBackPressed {
			this.backPressed()
		}

		static_margin_4 = this.resources.getDimensionPixelSize(R.dimen.static_margin_4)
		static_margin_8 = this.resources.getDimensionPixelSize(R.dimen.static_margin_8)

		places_container.elevation = this.resources.getDimension(R.dimen.static_margin_4)
		toolbar_background.elevation = this.resources.getDimension(R.dimen.static_margin_4)

		search.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				// Text changes matter only in SEARCH mode. Blank text requests nearby places
				// instead of searching for an empty string.
				if (geoView == GeoViewState.SEARCH) {
					if (s.isNullOrBlank()) updateNearby()
					else startSearch(withDelay = true)
				}
			}
		})
		search.setOnFocusChangeListener { _, hasFocus ->
			if (hasFocus) switchToSearch()
		}
		search.setOnEditorActionListener { _, actionId, event ->
			if (actionId == EditorInfo.IME_ACTION_SEARCH && (event == null || event.action == KeyEvent.ACTION_DOWN)) {
				startSearch(withDelay = false)
				return@setOnEditorActionListener true
			}
			return@setOnEditorActionListener false
		}

		selected_place.setOnClickListener {
			// A picked place is returned only if it sits on the current target; otherwise a place
			// is built from the coordinates alone, with the other two arguments null.
			val pickedPlace = pickedPlace?.takeIf { it.target == targetGeoPoint }
				?: JsonPlace.fromPosition(targetGeoPoint, null, null)
			doPick(place = pickedPlace)
		}

		updateBottomSheetPadding()

		bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback() {
			override fun onStateChanged(bottomSheet: View, newState: Int) {
				// Once STATE_DRAGGING is seen, onPlaceCountChanged no longer moves the sheet to the
				// anchor state. Nothing here sets the flag back.
				if (newState == BottomSheetBehaviorGoogleMapsLike.STATE_DRAGGING) allowChangeNearbyStateOnData = false

				// Only settled states are recorded, never dragging or settling.
				if (newState == BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT
					|| newState == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED
					|| newState == BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED
					|| newState == BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN
				) {
					bottomSheetLastState = newState
				}

				// places_container.background acts as the flag for the expanded look: it is
				// non-null only while expanded, so each colour and margin change runs once per
				// transition.
				if (newState == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED || isAlwaysExpanded()) {
					if (places_container.background == null) {
						val expandedColor = colorById(R.color.geo_search_background)
						places_container.setBackgroundColor(expandedColor)
						startBackgroundColorAnimator(colorTo = expandedColor)
						// When expanded, the card gets positive side margins and no inner padding.
						// Otherwise it gets negative margins that widen it past both sheet edges,
						// plus inner padding of static_margin_8.
						updateBottomSheetBackground(margin = static_margin_4, innerPadding = 0)
					}
					updateBottomSheetOutline()
				} else {
					if (places_container.background != null) {
						places_container.background = null
						startBackgroundColorAnimator(colorTo = colorById(R.color.geo_search_background_dim))
						updateBottomSheetOutline()
						updateBottomSheetBackground(margin = -static_margin_4, innerPadding = static_margin_8)
					}

					// When the sheet settles low, its scroll resets and the FAB returns. The map
					// padding and camera are updated after a post, so they use the sheet's settled
					// position.
					if (newState == BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT || newState == BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED) {
						places_container.scrollY = 0
						fabMyLocation.show()

						handler.post {
							updateMapPadding()
							moveCameraToPoint(targetGeoPoint)
						}
					}
				}
			}

			override fun onSlide(bottomSheet: View, slideOffset: Float) {
				// The FAB hides once the sheet slides above the anchor offset; the anchor and
				// collapsed states show it again.
				if (slideOffset > bottomSheetBehavior.anchorPointSlideOffset) {
					fabMyLocation.hide()
				}
			}
		})

		placesAdapter = PlacesAdapter(placesApi, this@PlacePickActivity, object : PlacesAdapter.Listener {

			override fun onPlaceClick(place: JsonPlace) {
				// In SEARCH mode a click selects the place on the map and returns to the nearby
				// list instead of finishing. In NEARBY mode the click finishes with that place.
				if (geoView == GeoViewState.SEARCH) {
					selectPlace(place = place)
					bottomSheetBehavior.state = getStateAnchorPointIfAvailable()
					switchToNearby()
				} else {
					Log.i(TAG, "#onPlaceClick > pick")
					pickedPlace = place
					doPick(place)
				}
			}

			override fun onPlaceLongClick(place: JsonPlace) {
				onPlaceClick(place = place)
			}

			override fun onPlaceCountChanged(count: Int) {
				// Search results never move the sheet.
				if (geoView == GeoViewState.SEARCH) return

				// Example: zero results while the sheet is not expanded gives COLLAPSED. Results
				// before any drag give the anchor state (or expanded). After a drag the current
				// state is kept.
				val targetState = when {
					// An empty result with the sheet not expanded moves the sheet to STATE_COLLAPSED.
					count == 0 && !isExpanded() -> BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED
					allowChangeNearbyStateOnData -> getStateAnchorPointIfAvailable()
					else -> bottomSheetBehavior.state
				}

				updateNearbyHeights()

				handler.post {
					updateMapPadding()
				}

				// The state change waits 300 ms and the scroll reset another 300 ms, so the list
				// reaches the top about 600 ms after the data arrives.
				if (bottomSheetBehavior.state != targetState) {
					handler.postDelayed({
						bottomSheetBehavior.setState(targetState)
						handler.postDelayed({
							places_container.scrollY = 0
						}, SCROLL_DELAY)
					}, SCROLL_DELAY)
				}
			}
		})

		// Nested scrolling is off and the layout manager adds no animations; the list scrolls
		// inside the NestedScrollView sheet.
		rv_places.setHasFixedSize(true)
		rv_places.isNestedScrollingEnabled = false
		val manager = LinearLayoutManager(this@PlacePickActivity).also {
			it.recycleChildrenOnDetach = true
		}
		rv_places.layoutManager = manager
		rv_places.itemAnimator = null
		rv_places.adapter = placesAdapter

		this@PlacePickActivity.rootLayout?.addOnLayoutChangeListener { view, _, _, _, _, oldLeft, oldTop, oldRight, oldBottom ->
			if (view.width == (oldRight - oldLeft) && view.height == (oldBottom - oldTop)) {
				return@addOnLayoutChangeListener
			}
			handler.post {
				switchOrientation()
			}
		}
	}

	/**
	 * Cancelling the animator and both pending tasks stops them from touching views or the adapter
	 * after destruction.
	 */
	override fun onDestroy() {
		colorAnimation?.cancel()
		colorAnimation = null
		handler.removeCallbacks(searchTask)
		handler.removeCallbacks(requestNearbyTask)
		rv_places.adapter = null

		super.onDestroy()
	}

	private fun doPick(place: JsonPlace) {
		val data = Intent()
		val placeJson = json.encodeToString(place)
		Log.iP(TAG, "picked place : $placeJson")
		data.putExtra("selected_place", placeJson)
		setResult(Activity.RESULT_OK, data)
		finish()
	}

	/**
	 * While following, this is the last known device location, because of the targetGeoPoint
	 * getter.
	 */
	override fun defaultGeoPoint(): LatLng = targetGeoPoint

	override fun handleIntent(intent: Intent) {
		// The intent's contents are ignored: the target resets to (0,0) and following turns on, so
		// the getter supplies the device location once one is known.
		targetGeoPoint = LatLng(0.0, 0.0)
		enableFollowMe()
		updateMapPadding()
	}

	var colorAnimation: ValueAnimator? = null

	@SuppressLint("SetTextI18n")
	private fun updateInfo() {
		placeIcon.setImageResource(if (followMe) R.drawable.chat_map_view_location_active else R.drawable.chat_map_location_nearme_active)

		val place = pickedPlace?.takeIf { it.target == targetGeoPoint }
			?: placesApi.getPlace(targetGeoPoint)

		if (place == null) {
			placeTitle.setText(if (followMe) R.string.geo_my_location else R.string.geo_selected_location)
			placeAddress.text = resources.getString(R.string.geo_latitude_longitude, targetGeoPoint.latitude, targetGeoPoint.longitude)
		} else {
			placeTitle.text = if (followMe) {
				resources.getString(R.string.geo_my_location)
			} else {
				place.name
			}

			// A null or empty address falls back to the latitude/longitude text.
			placeAddress.text = place.address?.takeUnless { it.isNullOrEmpty() }
				?: resources.getString(R.string.geo_latitude_longitude, targetGeoPoint.latitude, targetGeoPoint.longitude)
		}
	}

	private fun updateMapPadding() {
		this@PlacePickActivity.rootLayout?.let { rootLayout ->
			Log.d(TAG, "#updateMapPadding do isTabletLandscape=${isTabletLandscape}, w=${rootLayout.measuredWidth}, h=${rootLayout.measuredHeight}")

			// In tablet landscape the panel sits at the left, so only mapPadding.left (set in
			// switchOrientation) applies. Otherwise the bottom padding is the height covered by
			// the sheet, e.g. root 2000 px with sheet top 1400 gives 600; it keeps its old value
			// while expanded.
			if (isTabletLandscape) {
				mapPadding.top = 0
				mapPadding.bottom = 0
			} else {
				mapPadding.top = mapPaddingTop + this@PlacePickActivity.resources.getDimensionPixelSize(R.dimen.static_margin_16)
				if (!isExpanded()) {
					mapPadding.bottom = rootLayout.height - places_container.top
				}
			}
			map?.setPadding(mapPadding.left, mapPadding.top, mapPadding.right, mapPadding.bottom)

			// Centre the marker inside the visible (padded) map area
			marker.x = (mapPadding.left + (rootLayout.width - mapPadding.left - mapPadding.right - marker.width) / 2).toFloat()
			// The marker's bottom edge sits at the centre of the padded area. Example: top 100,
			// bottom 600, root 2000 puts the centre at 100 + 650 = 750, so y = 750 minus the
			// marker height.
			marker.y = (mapPadding.top + (rootLayout.height - mapPadding.top - mapPadding.bottom) / 2 - marker.height).toFloat()
			map?.moveCamera(CameraUpdateFactory.newLatLng(targetGeoPoint))
		}
	}

	private fun updateBottomSheetPadding() {
		// The padding is the smaller of the toolbar height and mapPaddingTop + static_margin_12.
		// Before the toolbar is laid out its height is 0, which gives 0; switchOrientation
		// recomputes the padding after layout.
		val sheetPadding = min(toolbar_background.height, mapPaddingTop + this.resources.getDimensionPixelSize(R.dimen.static_margin_12))
		bottomSheetBehavior.setExtraPadding(sheetPadding)
		places_container.setPadding(0, 0, 0, sheetPadding)
	}

	private fun updateBottomSheetBackground(margin: Int, innerPadding: Int) {
		(places_container_card.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
			lp.leftMargin = margin
			lp.rightMargin = margin
			places_container_card.setContentPadding(innerPadding, 0, innerPadding, 0)
			places_container_card.requestLayout()
		}
	}

	private fun updateBottomSheetOutline() {
		// The outline (and so the shadow) exists only while the sheet is always expanded. The
		// comparison avoids reassigning it on every state callback.
		val provider = if (isAlwaysExpanded()) {
			ViewOutlineProvider.BACKGROUND
		} else {
			null
		}
		if (places_container.outlineProvider != provider) {
			places_container.outlineProvider = provider
			toolbar_background.outlineProvider = provider
		}
	}

	private fun scrollToInfo(
		state: Int,
		ignoreCurrentState: Boolean = false,
	) {
		// The scroll is reset twice, at one and at two SCROLL_DELAYs, after the state request.
		bottomSheetBehavior.setStateHack(state, ignoreCurrentState)

		handler.postDelayed({
			places_container.scrollY = 0
		}, SCROLL_DELAY)

		handler.postDelayed({
			places_container.scrollY = 0
		}, SCROLL_DELAY * 2)
	}

	private fun switchOrientation() {
		Log.d(TAG, "#switchOrientation")

		val rootLayout = this@PlacePickActivity.rootLayout ?: return
		updateBottomSheetPadding()

		val bottomSheetLayoutParams = places_container.layoutParams as CoordinatorLayout.LayoutParams
		val fabLayoutParams = fabMyLocation.layoutParams as CoordinatorLayout.LayoutParams
		val panelLayoutParams = toolbar_background.layoutParams as CoordinatorLayout.LayoutParams

		// The FAB being anchored to the map marks the landscape layout already in place, so widths
		// and anchors are rebuilt only when the orientation mode actually differs.
		val fabAnchor = fabLayoutParams.anchorId == R.id.map
		if (isTabletLandscape != fabAnchor) {
			if (isTabletLandscape) {
				// A third of the root width, clamped to the panel's min and max, e.g. root 2400,
				// max 600, min 320 gives 800, clamped to 600.
				val width = max(
					min(
						rootLayout.width / 3,
						this.resources.getDimensionPixelSize(R.dimen.geo_info_panel_max_width)
					),
					this.resources.getDimensionPixelSize(R.dimen.geo_info_panel_min_width)
				)
				panelLayoutParams.width = width
				bottomSheetLayoutParams.width = width
				mapPadding.left = width
				fabLayoutParams.anchorId = R.id.map
				// When the anchor gravity holds TOP, this swaps it for BOTTOM (and the reverse in
				// the portrait branch).
				fabLayoutParams.anchorGravity = (fabLayoutParams.anchorGravity xor Gravity.TOP) or Gravity.BOTTOM
				scrollToInfo(BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED, ignoreCurrentState = true)
			} else {
				panelLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
				bottomSheetLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
				mapPadding.left = 0
				fabLayoutParams.anchorId = R.id.places_container
				fabLayoutParams.anchorGravity = (fabLayoutParams.anchorGravity xor Gravity.BOTTOM) or Gravity.TOP
				scrollToInfo(BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT)
			}
		}

		// The views are laid out again and the heights recomputed, then padding is updated after a
		// post so it reads the new positions.
		toolbar_background.requestLayout()
		places_container.requestLayout()
		fabMyLocation.requestLayout()
		updateNearbyHeights()

		handler.post {
			updateMapPadding()
		}
	}

	@Suppress("DEPRECATION")
	private fun switchToSearch() {
		// Calling this again while already searching does nothing; the guard keeps focus changes
		// from rerunning the layout work.
		if (geoView == GeoViewState.SEARCH) return
		geoView = GeoViewState.SEARCH

		Log.d(TAG, "#switchToSearch")

		if (!search.hasFocus()) search.requestFocus()
		fabMyLocation.visibility = View.GONE
		selected_place.visibility = View.GONE
		nearby_divider.visibility = View.GONE
		nearby_label.visibility = View.GONE
		places_container_card.requestLayout()
		updateNearbyHeights()
		placesAdapter.switchTo(false)
		scrollToInfo(BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED)
		// Rebuilding the menu hides the inherited items and adds the clear button.
		invalidateOptionsMenu()
	}

	private fun updateNearbyHeights() {
		Log.d(TAG, "#updateNearbyHeights")

		val rootLayout = this@PlacePickActivity.rootLayout ?: return
		// In NEARBY, peek is the larger of the panel height and the measured info row. The anchor
		// height adds list space for at most two rows, e.g. info 200, panel 150, powered-by 40 and
		// 5 items gives 200 + 40 + 300 + 40 = 580. SEARCH uses the full height for both.
		val (peekHeight, anchorPoint) = if (geoView == GeoViewState.NEARBY) {
			val bottomPanelHeight = this.resources.getDimensionPixelSize(R.dimen.geo_bottom_panel_height)
			val poweredByHeight = this.resources.getDimensionPixelSize(R.dimen.place_autocomplete_powered_by_google_height)
			val infoSize = selected_place.measuredHeight
			val peekHeight = if (isAlwaysExpanded()) rootLayout.height else max(bottomPanelHeight, infoSize)
			val anchorPoint = if (isAlwaysExpanded()) rootLayout.height else {
				if (placesAdapter.items.isEmpty()) infoSize else {
					infoSize + poweredByHeight + bottomPanelHeight * min(2, placesAdapter.items.size) + poweredByHeight
				}
			}
			Pair(peekHeight, anchorPoint)
		} else {
			Pair(rootLayout.height, rootLayout.height)
		}
		bottomSheetBehavior.setPeekHeight(peekHeight)
		// The anchor is stored as an offset from the top, e.g. root 2000 and height 580 gives
		// 1420.
		bottomSheetBehavior.mAnchorPoint = (rootLayout.height - anchorPoint)
		places_container.requestLayout()
	}

	@Suppress("DEPRECATION")
	private fun switchToNearby() {
		if (geoView == GeoViewState.NEARBY) return
		geoView = GeoViewState.NEARBY

		Log.d(TAG, "#switchToNearby")

		// Mode is already NEARBY here, so the watcher ignores this clearing and starts no search.
		search.setText("")
		if (search.hasFocus()) {
			search.clearFocus()
			// The keyboard is hidden in a post, after the focus change has been processed.
			handler.post {
				search.hideKeyboard()
			}
		}

		fabMyLocation.show()
		selected_place.visibility = View.VISIBLE
		nearby_divider.visibility = View.VISIBLE
		nearby_label.visibility = View.VISIBLE
		places_container_card.requestLayout()
		updateNearbyHeights()
		// The sheet leaves the expanded state only if it was expanded when search ended.
		if (isExpanded()) {
			scrollToInfo(getStateAnchorPointIfAvailable(), ignoreCurrentState = true)
		}
		placesAdapter.switchTo(true)
		invalidateOptionsMenu()
	}

	override fun enableFollowMe() {
		// Only an actual switch on dims the marker and requests nearby places. updateInfo runs
		// after super, so it reads the state super leaves.
		if (!followMe) {
			marker.alpha = 0.7f
			updateNearby()
		}
		super.enableFollowMe()

		updateInfo()
	}

	override fun disableFollowMe(newGeoPoint: LatLng?) {
		if (followMe) {
			marker.alpha = 1f
		}
		super.disableFollowMe(newGeoPoint)

		// With no new point, the target becomes the camera centre, or stays unchanged when there
		// is no map.
		if (newGeoPoint == null) {
			targetGeoPoint = map?.cameraPosition?.target ?: targetGeoPoint
		}

		updateInfo()

		// The nearby refresh is skipped while the target still matches the picked place, so
		// selecting a listed place does not at once replace the list.
		if (!followMe && targetGeoPoint != pickedPlace?.target) updateNearby()
	}

	private fun selectPlace(place: JsonPlace) {
		pickedPlace = place
		disableFollowMe(place.target)

		// With no map this returns before moving the camera. It zooms in to 16 only when the map
		// is farther out, and moveCameraToPoint also updates the target.
		if ((map?.cameraPosition?.zoom ?: return) < 16) {
			moveCameraToPoint(place.target, newZoom = 16f)
		}
	}

	@Suppress("DEPRECATION")
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		super.onCreateOptionsMenu(menu)

		// Inherited items are shown only outside SEARCH mode.
		menu.setItemsVisibility(0, geoView != GeoViewState.SEARCH)

		if (geoView == GeoViewState.SEARCH) {
			// The string resource id doubles as the item id, which onOptionsItemSelected matches.
			menu.add(Menu.NONE, R.string.place_autocomplete_clear_button, 1, R.string.place_autocomplete_clear_button)
				.setIcon(R.drawable.places_ic_clear)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}

		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Home steps back one level: search returns to nearby, expanded drops to the anchor, any
		// other state to collapsed. Collapsed or always-expanded falls through to super.
		when (item.itemId) {
			android.R.id.home -> {
				when {
					geoView == GeoViewState.SEARCH -> {
						switchToNearby()
						return true
					}

					!isAlwaysExpanded() -> {
						when {
							isExpanded() -> {
								bottomSheetBehavior.state = BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT
								return true
							}

							bottomSheetBehavior.state != BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED -> {
								bottomSheetBehavior.state = BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED
								return true
							}

							else -> {}
						}
					}

					else -> {}
				}
			}

			R.string.place_autocomplete_clear_button -> {
				switchToNearby()
				return true
			}

			else -> {}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun backPressed() {
		if (geoView == GeoViewState.SEARCH) {
			switchToNearby()
		} else {
			finish()
		}
	}

	override fun moveCameraToPoint(latLng: LatLng, newZoom: Float?) {
		// Every camera move made through this override updates the target first, which the info
		// panel and query tasks then read.
		targetGeoPoint = latLng
		super.moveCameraToPoint(latLng, newZoom)
	}

	override fun onMyLocationChanged(location: Location?) {
		// While following, the device location becomes the stored target as well.
		if (followMe && location != null) targetGeoPoint = LatLng(location.latitude, location.longitude)
		super.onMyLocationChanged(location)
	}

	override fun onConfigureMap(map: GoogleMap) {
		// Markers tagged with a JsonPlace select that place. Returning false leaves the map's
		// default marker handling in place.
		map.setOnMarkerClickListener { marker ->
			try {
				(marker.tag as? JsonPlace)?.let { place ->
					selectPlace(place = place)
				}
			} catch (e: Throwable) {
				Log.e(TAG, "#setOnMarkerClickListener exception: ${e.message}")
			}
			return@setOnMarkerClickListener false
		}

		// The first nearby request is made once the map is ready; tablet landscape layout is
		// applied in a later post.
		updateNearby()

		if (isTabletLandscape) {
			handler.post {
				switchOrientation()
			}
		}
	}

	private fun startBackgroundColorAnimator(colorTo: Int) {
		// The animation runs from the toolbar's current colour (transparent when it is not a
		// ColorDrawable) over 200 ms. Any running animator is cancelled first, and none starts
		// when the colours already match.
		val colorFrom = (toolbar_background.background as? ColorDrawable)?.color ?: Color.TRANSPARENT
		colorAnimation?.cancel()
		colorAnimation = null
		if (colorFrom != colorTo) {
			colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo).apply {
				duration = 200
				addUpdateListener { animator ->
					toolbar_background.setBackgroundColor(animator.animatedValue as Int)
				}
				start()
			}
		}
	}

	private fun isExpanded(): Boolean {
		return bottomSheetBehavior.state == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED
	}

	private fun isAlwaysExpanded(): Boolean {
		// Tablet landscape and search both keep the sheet fully open and make the anchor state
		// unavailable.
		return isTabletLandscape || geoView == GeoViewState.SEARCH
	}

	private fun updateNearby() {
		// Removing both tasks means a pending text search is dropped in favour of the nearby
		// request.
		handler.removeCallbacks(searchTask)
		handler.removeCallbacks(requestNearbyTask)
		handler.postDelayed(requestNearbyTask, SEARCH_DELAY)
	}

	private fun startSearch(withDelay: Boolean) {
		handler.removeCallbacks(searchTask)
		handler.removeCallbacks(requestNearbyTask)
		if (withDelay) {
			handler.postDelayed(searchTask, SEARCH_DELAY)
		} else {
			handler.post(searchTask)
		}
	}

	/**
	 * Both tasks read the target and the text when they run, not when they are posted.
	 */
	private val searchTask = Runnable {
		placesAdapter.searchText(targetGeoPoint, search.text.toString())
	}

	private val requestNearbyTask = Runnable {
		placesAdapter.searchNearby(targetGeoPoint)
	}

	private fun getStateAnchorPointIfAvailable(): Int {
		// This is the state used wherever the code wants the anchor, because the anchor is not
		// used while the sheet is always expanded.
		return if (isAlwaysExpanded()) BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED else BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT
	}
}
