/*
 * Edits an existing contact in the server address book, or creates a new one there. The companion
 * factories encode the input as JSON extras. dataFromBundle decodes them into contact and
 * insertData, and updateContactInfo builds a fresh AddressBookContactEditAdapter from them. Edits
 * live in the adapter items until rebuildContact copies them back into contact, before a save or a
 * state save. Save and delete queue calls on MangoAddressBook and show a blocking overlay; the
 * activity then waits in abListener for a matching callback to finish, or for an error that
 * reopens the UI. Listeners are attached between onResume and onPause, and the avatar is bound
 * between onStart and onStop.
 */
package com.pelmebex.talker.main.details.contact.editors

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.google.android.material.appbar.AppBarLayout
import com.pelmebex.talker.R

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import ellevio.config.BuildType
import ellevio.errors.ApiException
import ellevio.http.QueueEndpoint
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABContactType
import ellevio.mango.AddressBook.ABEndpoints
import ellevio.mango.AddressBook.ABPhoneType
import ellevio.mango.AddressBook.JsonAB
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.BaseContact
import ellevio.messenger.FullName
import ellevio.messenger.MessageContact
import ellevio.messenger.Profile
import ellevio.messenger.UserPermissions
import ellevio.messenger.WebChatContact
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.RecyclerViewActivity
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.getLogged
import ellevio.ui.helpers.CollapsingAppBarAvatarListener
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.TAG
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.hideKeyboard
import ellevio.utils.isInternetAvailable

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Редактирование контакта в серверной адресной книге
 */
class AddressBookContactEditActivity : RecyclerViewActivity(R.layout.activity_addressbook_contact_edit) {
  /**
   * Shared singletons are resolved through Injekt when the activity is constructed.
   */
  private val ab: MangoAddressBook = Injekt.get()
  private val avatars: Avatars = Injekt.get()
  /**
   * Holds the handle returned by avatars.bindAvatarToView, which unbindAvatar must hand back.
   */
  private var avatarBinding = -1L // -1, пока аватар не привязан
  private val profile: Profile = Injekt.get()
  /**
   * This snapshot is taken once; profileListener compares it against a fresh read of
   * profile.permissions to detect a change in access.
   */
  private val permissions: UserPermissions = profile.permissions

  /**
   * These views are looked up on every access, and the !! throws if the layout has no view with
   * that id.
   */
  private val avatar
    get() = findViewById<MaterialAvatarView>(R.id.avatar)!!

  private val blockingOverlay
    get() = findViewById<View>(R.id.blockingOverlay)!!

  private val toolbar: Toolbar
    get() = this.findViewById(R.id.toolbar)!!

  private val appBarLayout: AppBarLayout
    get() = this.findViewById(R.id.app_bar)!!

  /**
   * An empty id means a new contact that is not yet on the server; null means there is nothing to
   * show, and updateContactInfo then closes the activity.
   */
  private var contact: AB.Contact? = null
  private var currentAccount = "" // аккаунт чата, на котором показываем этот конакт
  /**
   * Prefill data from a call or a web chat, which is passed to the adapter.
   */
  private var insertData: BaseContact? = null

  // внутреннее состояние для сохранения
  private var saveEnabled: Boolean = false

  // состояние ожидания сервера (блокировки UI)
  private var isWaiting: Boolean = false

  // меню ActionBar (обновляется в зависимости от режима редактирования/просмотра/загрузки)
  private var menu: Menu? = null

  private val adapterListener = object : AddressBookContactEditAdapter.Listener {
    override fun setAppBarCollapsed() {
      appBarLayout.setExpanded(false)
    }

    // Called by the adapter and by onCreateOptionsMenu, so the flag is recomputed on each menu
    // rebuild.
    override fun setSaveEnabled(enable: Boolean) {
      // автоматически выключаем возможность сохранения
      // если нет разрешения на создание контакта
      // или если имя пустое
      val aboutItem = (rv.adapter as AddressBookContactEditAdapter).items.first { it.viewType == 1 }
        as AddressBookContactEditAdapter.AboutItem
      // For example, enable = true with a name of "   " still gives false, and so does any input
      // without create permission.
      saveEnabled = enable && aboutItem.name.isNotBlank() && permissions.addressbookCanCreate
      menu?.findItem(R.id.action_ok)?.enable(saveEnabled)
    }
  }

  /**
   * Receives the results of the operations queued by saveServerContact and deleteServerContact; it
   * is registered only while the activity is resumed.
   */
  private val abListener = object : MangoAddressBook.Listener {
    override fun onError(action: QueueEndpoint, error: Throwable) {
      val c = this@AddressBookContactEditActivity.contact
      when {
        // добавление того же контакта, как и текущий - показываем ошибку
        action is ABEndpoints.ContactAdd && action.sourceId == c?.sourceId && action.contact.id == c?.id -> {
          // Any other throwable is reported with code 0.
          val errorCode = if (error is ApiException) error.apiCode else 0 // либо ошибка сервера, либо какое-то исключение
          val text = getString(R.string.login_api_error, errorCode)
          ErrorDialog.newInstance(text).show(supportFragmentManager, "ErrorDialog")
        }

        // обновление или удаление того же самого контакта (из действующих) - показываем ошибку
        (action is ABEndpoints.ContactUpd && action.contact == contact)
        || (action is ABEndpoints.ContactDel && action.sourceId == c?.sourceId && action.contactId == c?.id)
        -> {
          val errorCode = if (error is ApiException) error.apiCode else 0 // либо ошибка сервера, либо какое-то исключение
          val text = getString(R.string.login_api_error, errorCode)
          ErrorDialog.newInstance(text).show(supportFragmentManager, "ErrorDialog")
        }
        else -> {
          // ничего не делаем
        }
      }
    }

    // This only closes the activity while an operation is pending, and it matches on account
    // alone.
    override fun onGotContact(contact: AB.Contact) {
      if (isWaiting && this@AddressBookContactEditActivity.contact?.account == contact.account) {
        // дождались обновления - закрываемся
        finish()
      }
    }

    // An update goes through the same account check as a fetched contact.
    override fun onContactUpdated(contact: AB.Contact) {
      onGotContact(contact)
    }

    override fun onContactAdded(contact: AB.Contact) {
      if (this@AddressBookContactEditActivity.contact != null && isWaiting) {
        val myContact = this@AddressBookContactEditActivity.contact
        // A new contact has no server id yet, so the added contact is recognised by its source and
        // its name.
        if (myContact!!.id.isEmpty() && myContact.sourceId.id == contact.sourceId.id && myContact.name == contact.name) {
          // дождались добавления контакта - закрываемся
          finish()
        }
      }
    }

    override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) {
      // Ignored unless an operation is pending and both the source id and the contact id match.
      if (!isWaiting || contact?.sourceId?.id != sourceId.id || contact?.id != contactId) return

      if (contact?.id == contactId) {
        // дождались удаления контакта - закрываемся
        contact = null
        finish()
      }
    }
  }

  private val appbarOffsetListener = CollapsingAppBarAvatarListener()

  private val profileListener = object : Profile.Listener {
    // Only a change in the create or delete flags closes the screen; other permission changes are
    // ignored.
    override fun onUserPermissionsChanged() {
      if (permissions.addressbookCanCreate != profile.permissions.addressbookCanCreate
        || permissions.addressbookCanDelete != profile.permissions.addressbookCanDelete
      ) {
        // если изменился доступ к ЗККЗ, и закрываемся
        finish()
      }
    }
  }

  // пустая или неразбираемая строка дает null, ошибка разбора пишется в лог
  private inline fun <reified T : Any> decodeOrNull(string: String): T? {
    // Skips parsing, so a missing value and an empty one behave alike.
    if (string.isEmpty()) return null
    return try {
      // Decoding into a nullable type lets a JSON null yield null instead of throwing.
      json.decodeFromString<T?>(string)
    } catch (e: Exception) {
      // Any decoding exception is logged under the class name of T, and the value is dropped.
      Log.w(T::class.java.name, e)
      BuildType.devFeatures.logs.showValidationExceptions
      null
    }
  }

  /**
   * Serves both the launch extras and the saved state. insertData is read first, then CONTACT;
   * SOURCE_ID is consulted only when no contact was decoded.
   */
  private fun dataFromBundle(bundle: Bundle?) {
    val dataType = (bundle?.getString(INSERT_DATA_TYPE) ?: "")
    bundle?.getString(INSERT_DATA)?.let {
      // An unknown or missing type string leaves insertData null, even when data is present.
      insertData = when (dataType) {
        "MessageContact" -> decodeOrNull<MessageContact>(it)
        "WebChatContact" -> decodeOrNull<WebChatContact>(it)
        else -> null
      }
    }

    bundle?.getString(CONTACT)?.let {
      contact = decodeOrNull<JsonAB.Contact>(it)?.toAB(null)
    }

    // With neither CONTACT nor SOURCE_ID present, contact stays null.
    if (contact == null) {
      bundle?.getString(SOURCE_ID)?.let {
        val sourceId =
          decodeOrNull<JsonAB.SourceId>(it)?.toAB()
            ?: AB.SourceId.DEFAULT

        // The blank template has an empty id and an empty account, which marks it as new and makes
        // bindAvatar skip binding.
        contact = AB.Contact(
          account = "",
          sourceId = sourceId,
          id = "",
          type = ABContactType.PERSON,
          avatar = "",
          org = AB.Organization(sourceId, "", ""),
          position = "",
          website = "",
          comment = "",
          phones = emptyList(),
          emails = emptyList(),
          name = "",
          birthday = null,
        )
      }
    }

    currentAccount = contact?.account ?: ""
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    adjustActivityInsets(StatusStyle.dark, null, appBarLayout, rv, false)
    // кнопка Назад в тулбаре
    toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        backPressed()
      }
    })

    supportActionBar?.title = null

    appbarOffsetListener.avatar = avatar
    appBarLayout.addOnOffsetChangedListener(appbarOffsetListener)

    rv.isNestedScrollingEnabled = false
    rv.itemAnimator = null

    // A null bundle means a first launch; otherwise the activity is being recreated.
    if (savedInstanceState == null) {
      // сразу после открытия
      dataFromBundle(intent.extras)
      // Saving starts enabled only when the prefill has a non-blank first name and the user may
      // create contacts, so a prefilled contact can be saved without edits.
      saveEnabled = insertData?.name?.firstName?.isNotBlank() == true && permissions.addressbookCanCreate
    }
    else {
      // The saved flag is ANDed with the current permission. The saved state holds only
      // SAVE_ENABLED and CONTACT, so insertData stays null after recreation.
      saveEnabled = savedInstanceState.getBoolean(SAVE_ENABLED) && permissions.addressbookCanCreate
      dataFromBundle(savedInstanceState)
    }

    // This runs after the data is loaded, so a null contact closes the activity right away.
    updateContactInfo()
  }

  override fun finish() {
    // Hides the keyboard for every way of closing, including the listener callbacks and the
    // dialogs.
    toolbar.hideKeyboard()
    super.finish()
  }

  override fun onPause() {
    super.onPause()
    // Callbacks that arrive while paused are not seen here; onResume re-requests the contact
    // instead.
    ab.removeListener(abListener)
    profile.removeListener(profileListener)
  }

  override fun onResume() {
    super.onResume()
    profile.addListener(profileListener)

    ab.addListener(abListener)
    contact?.let {
      // Refreshing an existing contact triggers onGotContact, which closes the screen only if an
      // operation is pending.
      if (it.id.isNotEmpty()) { // ничего не запрашиваем для нового контакта
        ab.getContact(it.sourceId, it.id)
      }
    }
  }

  override fun onSaveInstanceState(savedInstanceState: Bundle) {
    savedInstanceState.putBoolean(SAVE_ENABLED, saveEnabled)
    if (contact != null) {
      // The adapter's edits are folded into contact first, so the recreated adapter shows them.
      rebuildContact()
      savedInstanceState.putString(CONTACT, contact?.toJsonAB()?.let { json.encodeToString(it) })
    }
    super.onSaveInstanceState(savedInstanceState)
  }

  private fun backPressed() {
    // saveEnabled serves as the unsaved-changes flag, so a disabled OK closes without asking.
    if (saveEnabled) {
      ConfirmCloseDialog().show(supportFragmentManager, "ConfirmCloseDialog")
    }
    else {
      finish()
    }
  }

  /**
   * создание нового [contact] из сохраненных изменений (РЕДАКТИРУЕМЫХ полей контакта) из [rv.adapter]
   */
  private fun rebuildContact() {
    // Without a contact it logs, stops in debug builds and returns, leaving contact unchanged.
    val contact = contact ?: run {
      val msg = "contact is not ready yet"
      Log.wtf("assert", msg + "\n" + getCurrentStackTrace())
      breakInDebug()
      return
    }

    // Without the expected adapter, contact keeps its previous values.
    val adapter = rv.adapter as? AddressBookContactEditAdapter ?: return
    // The about item is viewType 1 and the description item is viewType 4; first throws if either
    // is missing.
    val about = adapter.items.first { it.viewType == 1 }
      as AddressBookContactEditAdapter.AboutItem
    val other = adapter.items.first { it.viewType == 4 }
      as AddressBookContactEditAdapter.DescriptionItem
    // Rows left blank are dropped, so an empty phone or email field is never sent.
    val phones = adapter.items.filterIsInstance<AddressBookContactEditAdapter.PhoneItem>()
      .filter { it.phone.phone.isNotBlank() }
    val emails = adapter.items.filterIsInstance<AddressBookContactEditAdapter.EmailItem>()
      .filter { it.email.email.isNotBlank() }

    this.contact = contact.copy(
      name = about.name,
      org = if (about.company.isBlank()) null
            else AB.Organization(contact.org?.sourceId
                                 ?: contact.sourceId,
                                 contact.org?.id ?: "",
                                 about.company),
      position = about.position,
      website = about.website,
      birthday = other.birthday,
      comment = other.comment,
      phones = phones.map { it.phone },
      emails = emails.map { it.email },
    )
  }

  private fun showBlockingOverlay() {
    // isWaiting is set before invalidateOptionsMenu, so the rebuilt menu is menu_waiting.
    isWaiting = true
    invalidateOptionsMenu()
    appBarLayout.setExpanded(false)
    toolbar.hideKeyboard()
    blockingOverlay.visibility = View.VISIBLE
  }

  private fun hideBlockingOverlay() {
    // Clearing the flag restores the edit or OK menu on the next menu build.
    isWaiting = false
    invalidateOptionsMenu()
    blockingOverlay.visibility = View.GONE
  }

  /**
   * Сохранить/отредактировать контакт в адресной книге
   */
  fun saveServerContact() {
    // Rebuilds first, so the checks below see the edited name and phones.
    rebuildContact()
    var contact = this.contact ?: return
    // When offline, the dialog is shown before any overlay, so the UI stays editable.
    if (!isInternetAvailable()) {
      ServiceAlertDialog.show(this, R.string.error_no_internet_connection)
      return
    }
    showBlockingOverlay()

    // тут мы уже имеет актуальный contact, см. rebuildContact
    if (contact.name.isBlank()) {
      // The overlay shown above is taken down again, and the adapter is rebuilt from the edited
      // contact.
      Log.w(TAG, "name не может быть пустым")
      hideBlockingOverlay()
      updateContactInfo()
      return
    }

    // Only new contacts get a first phone. Phones are scanned in list order, and the first one
    // whose type is in the set wins, not the highest-ranked type. For example, phones of types
    // MOBILE then LANDLINE give i = 0, and the second phone gets first = false.
    if (contact.id.isEmpty()) {
      // ищем номер с подходящим типом среди телефонов, по порядку
      val possibleFirst = listOf(ABPhoneType.LANDLINE, ABPhoneType.MOBILE, ABPhoneType.OTHER, ABPhoneType.SIP)
      val i = contact.phones.indexOfFirst { possibleFirst.contains(it.type) }
      if (i > -1) {
        contact = contact.copy(phones = contact.phones.mapIndexed { index: Int, phone: AB.Phone ->
          phone.copy(first = index == i)
        })
      }
      // The result arrives through onContactAdded or onError, and the overlay stays up until then.
      ab.addContact(contact)
      Metrica.reportEvent(Metrica.Events.AK_NEW)
    }
    else {
      // Success comes back through onContactUpdated, which closes the screen once the account
      // matches.
      ab.updateContact(contact)
      Metrica.reportEvent(Metrica.Events.AK_UPDATE)
    }
  }

  /**
   * Удалить контакт с сервера (только если контакт - из адресной книги сервера, и НЕ НОВЫЙ)
   */
  fun deleteServerContact() {
    // Contacts without a server id are never deleted.
    val contact = this.contact ?: return
    if (contact.id.isEmpty()) return
    if (!isInternetAvailable()) {
      ServiceAlertDialog.show(this, R.string.error_no_internet_connection)
      return
    }
    showBlockingOverlay()
    // The activity closes when onContactRemoved reports this source and id.
    ab.deleteContact(contact)
    Metrica.reportEvent(Metrica.Events.AK_DELETE)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        backPressed()
        true
      }
      R.id.action_ok -> {
        // сохранеить контакт
        saveServerContact()
        true
      }
      R.id.action_del -> {
        // удалить контакт
        contact?.let {
          // The dialog names the address book the contact belongs to; deletion happens only after
          // confirmation.
          DeleteDialog.newInstance(AB.getSourceName(resources, ab.availableSources, it.sourceId))
            .show(supportFragmentManager, "DeleteDialog")
        }
        true
      }
      else -> {
        super.onOptionsItemSelected(item)
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Waiting takes precedence over everything else. For example, an existing contact with an id
    // gets menu_edit_delete, but after a save request it gets menu_waiting.
    val menuId = if (isWaiting) {
      // ждем ответа от сервера
      R.menu.menu_waiting
    } else if (contact?.id?.isNotEmpty() == true) {
      // открыт действующий контакт
      R.menu.menu_edit_delete
    } else {
      // открыт новый контакт и др. варианты
      R.menu.menu_ok
    }
    menuInflater.inflate(menuId, menu)
    // Create permission governs the OK button for both new and existing contacts.
    menu.findItem(R.id.action_ok)?.isVisible = permissions.addressbookCanCreate
    menu.findItem(R.id.action_del)?.apply {
      setTitle(R.string.personal_delete)
      isVisible = contact != null && permissions.addressbookCanDelete // показываем удаление, если у нас уже есть контакт
    }

    this.menu = menu
    // The menu is stored first, so setSaveEnabled can reach action_ok; this call also recomputes
    // saveEnabled from the name and the permission.
    adapterListener.setSaveEnabled(saveEnabled) // включить кнопку ОК если надо
    return true
  }

  /**
   * Обновить всю информацию в адаптере
   */
  private fun updateContactInfo() {
    val contact = this.contact
    if (contact == null) {
      finish()
      return
    }
    // A new adapter replaces the old one, so any unsaved adapter edits are lost unless
    // rebuildContact ran before.
    rv.swapAdapter(AddressBookContactEditAdapter(ab, contact, adapterListener, insertData), false)
    // Without create permission the overlay stays visible while isWaiting remains false, so the
    // fields cannot be edited.
    if (!permissions.addressbookCanCreate) {
      appBarLayout.setExpanded(false)
      toolbar.hideKeyboard()
      blockingOverlay.visibility = View.VISIBLE
    }
    bindAvatar()
  }

  private fun unbindAvatar() {
    // The -1 sentinel keeps this idempotent between onStop and repeated bind calls.
    if (avatarBinding != -1L) {
      avatars.unbindAvatar(avatarBinding)
      avatarBinding = -1L
    }
  }

  private fun bindAvatar() {
    unbindAvatar()
    // New contacts have no account, so no binding is made.
    if (currentAccount.isEmpty()) {
      return
    }
    // The binding uses the contact's avatar id and the name split on spaces, with
    // R.drawable.empty_avatar_128 passed as the drawable resource.
    avatarBinding = avatars.bindAvatarToView(
      currentAccount,
      AvatarType.CONTACT,
      AvatarSize.PROFILE_EDIT,
      avatar,
      contact?.avatar ?: "",
      FullName.fromStringBySpace(contact?.name ?: ""),
      R.drawable.empty_avatar_128
    )
  }

  override fun onStart() {
    super.onStart()
    // Paired with onStop, so a binding exists only while the activity is visible.
    bindAvatar()
  }

  override fun onStop() {
    super.onStop()
    unbindAvatar()
  }

  /**
   * Asks what to do with unsaved edits: cancel stays, negative closes without saving, and positive
   * saves. Each action first checks that the host is this activity.
   */
  class ConfirmCloseDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      val builder = AlertDialog.Builder(requireContext())
        .setMessage(getString(R.string.addressbook_edit_confirm))
        .setNeutralButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
        .setNegativeButton(R.string.addressbook_edit_confirm_no) { dialog, _ ->
          dialog.dismiss()
          val activity = activity
          if (activity is AddressBookContactEditActivity) {
            activity.finish()
          }
        }
        .setPositiveButton(R.string.addressbook_edit_confirm_yes) { dialog, _ ->
          dialog.dismiss()
          val activity = activity
          if (activity is AddressBookContactEditActivity) {
            activity.saveServerContact()
          }
        }
      return builder.createThemedYesNo()
    }
  }

  class DeleteDialog : DialogFragment() {
    private val sourceName: String?
      get() {
        // An empty Bundle is created when arguments are missing, so the getter returns null
        // instead of throwing.
        if (arguments == null) arguments = Bundle()
        return arguments!!.getString(ARG_SOURCE_NAME)
      }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      val builder = AlertDialog.Builder(requireContext())
        .setTitle(getString(R.string.personal_delete))
        .setMessage(getString(R.string.addressbook_delete_warning, sourceName))
        .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
        .setPositiveButton(R.string.btn_delete) { dialog, _ ->
          dialog.dismiss()
          val activity = activity
          if (activity is AddressBookContactEditActivity) {
            activity.deleteServerContact()
          }
        }
      return builder.createThemedYesNo()
    }

    companion object {
      private const val ARG_SOURCE_NAME = "book"

      fun newInstance(sourceName: String): DeleteDialog {
        val f = DeleteDialog()
        val b = Bundle()
        b.putString(ARG_SOURCE_NAME, sourceName)
        f.arguments = b
        return f
      }
    }
  }

  /**
   * Every way of closing this dialog — OK, cancel or dismiss — calls hideBlockingOverlay, which
   * only sets isWaiting false, rebuilds the menu and hides the overlay.
   */
  class ErrorDialog : DialogFragment() {
    private val error: String?
      get() {
        if (arguments == null) arguments = Bundle()
        return arguments!!.getString(ARG_ERROR)
      }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      // getLogged is applied to the builder before the message and the OK action are set.
      val sb = AlertDialog.Builder(requireContext()).getLogged()
        .setMessage(error).setCancelable(true)
        .setPositiveButton(R.string.action_ok) { _, _ ->
          // разблокируем интерфейс
          val activity = activity
          if (activity is AddressBookContactEditActivity) {
            activity.hideBlockingOverlay()
          }
        }
      return sb.createThemedYesNo()
    }

    override fun onCancel(dialog: DialogInterface) {
      super.onCancel(dialog)
      val activity = activity
      if (activity is AddressBookContactEditActivity) {
        activity.hideBlockingOverlay()
      }
    }

    override fun onDismiss(dialog: DialogInterface) {
      super.onDismiss(dialog)
      val activity = activity
      if (activity is AddressBookContactEditActivity) {
        activity.hideBlockingOverlay()
      }
    }

    companion object {
      private const val ARG_ERROR = "error"

      fun newInstance(error: String): ErrorDialog {
        val f = ErrorDialog()
        val b = Bundle()
        b.putString(ARG_ERROR, error)
        f.arguments = b
        return f
      }
    }
  }

  companion object {
    /**
     * These keys are shared by the intent extras and the saved instance state; the values are JSON
     * strings.
     */
    private const val SOURCE_ID = "sourceId" // serializable JsonAB.SourceId
    private const val CONTACT = "contact" // serializable JsonAB.Contact
    private const val INSERT_DATA = "newData" // serializable MessageContact или WebChatContact
    private const val INSERT_DATA_TYPE = "newDataType"  // String тип serializable передаваемого контакта ( MessageContact или WebChatContact )
    private const val SAVE_ENABLED = "saveEnabled"

    /**
     * Открытие контакта для редактирования
     */
    fun editIntent(context: Context, contact: AB.Contact) = Intent(context, AddressBookContactEditActivity::class.java).also {
      // The contact is carried as JSON of its JsonAB form, which dataFromBundle decodes back.
      it.putExtra(CONTACT, json.encodeToString(contact.toJsonAB()))

      // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
      if (context !is Activity) {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    }

    /**
     * Создание нового контакта в адресной книге [source]
     */
    fun newIntent(context: Context, source: AB.SourceId) = Intent(context, AddressBookContactEditActivity::class.java).also {
      // Only the source is sent, so dataFromBundle builds a blank new contact for it.
      it.putExtra(SOURCE_ID, json.encodeToString(source.toJsonAB()))

      if (context !is Activity) {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    }

    /**
     * Создание нового контакта с самого начала из вызова
     */
    fun newIntent(context: Context, source: AB.SourceId, newData: MessageContact) = newIntent(context, source).apply {
      // The type string must match a branch in dataFromBundle, or the data is ignored.
      putExtra(INSERT_DATA_TYPE, "MessageContact")
      putExtra(INSERT_DATA, json.encodeToString(newData))
    }


    /**
     * Создание нового контакта с самого начала из веб-чата
     */
    fun newIntent(context: Context, source: AB.SourceId, newData: WebChatContact) = newIntent(context, source).apply {
      putExtra(INSERT_DATA_TYPE, "WebChatContact")
      putExtra(INSERT_DATA, json.encodeToString(newData))
    }

    /**
     * Открытие контакта для редактирования с нужными данными из вызова
     */
    fun editIntent(activity: Activity, contact: AB.Contact?, newData: MessageContact) =
      (if (contact != null) editIntent(activity, contact) else Intent(activity, AddressBookContactEditActivity::class.java))
        .also {
          // With a null contact, the intent carries neither CONTACT nor SOURCE_ID, so
          // dataFromBundle leaves contact null and updateContactInfo finishes.
          it.putExtra(INSERT_DATA_TYPE, "MessageContact")
          it.putExtra(INSERT_DATA, json.encodeToString(newData))
        }


    /**
     * Открытие контакта для редактирования с нужными данными из веб-чата
     */
    fun editIntent(activity: Activity, contact: AB.Contact?, newData: WebChatContact) =
      (if (contact != null) editIntent(activity, contact) else Intent(activity, AddressBookContactEditActivity::class.java))
        .also {
          // Same as the call variant, but the type string selects WebChatContact decoding.
          it.putExtra(INSERT_DATA_TYPE, "WebChatContact")
          it.putExtra(INSERT_DATA, json.encodeToString(newData))
        }

  }
}
