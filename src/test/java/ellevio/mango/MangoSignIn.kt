package ellevio.mango

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmebex.talker.login.LoginAuthorizer
import com.pelmebex.talker.login.activity.LoginStandIn
import com.pelmebex.talker.main.MainActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.details.chat.PickAttachmentFragment
import org.robolectric.Robolectric
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.Profile
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Test helpers: idle the main looper until [done], and sign the app in to the back-end stand-in. */
fun await(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < until) {
        // the main looper's clock moves on too, so posted delays run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    assertTrue("no answer in time", done())
}

/** The SIP proxy's port 5060 on loopback, bound once another test class, run beside this one, lets it go. */
fun bindSipProxy(): DatagramSocket {
    var socket: DatagramSocket? = null
    await { socket = socket ?: runCatching { DatagramSocket(5060, InetAddress.getLoopbackAddress()) }.getOrNull(); socket != null }
    return socket!!
}

/** The telephony account's password login, as the login screen runs it; the product id as /register stores it. */
fun signInMango(login: String = "alice", password: String = "alice-pass") {
    var productId: String? = null
    var error: Throwable? = null
    LoginAuthorizer().login(login, password, { error = it }) { productId = it.orEmpty() }
    await { productId != null || error != null }
    Injekt.get<Profile>().productId = productId!!
}

/** The messenger registration (account and hash) of this device, as MessengerSessionTest does it. */
fun signInMessenger(backend: stubserver.BackendServer, login: String = "alice", password: String = "alice-pass") {
    val data = (URL(backend.apiBase + "/register?deviceId=" + Injekt.get<Profile>().deviceId).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
        Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
    }
    Injekt.get<AuthStorage>().updateEllevioAuthorization(data["account"]!!.jsonPrimitive.content, data["hash"]!!.jsonPrimitive.content)
}

/**
 * The main screen as a signed-in user meets it: the app pointed at [backend] with the host's
 * network up (LoginStandIn), signed in to telephony and the messenger, then MainActivity started.
 * Call [LoginStandIn.stop] after the test.
 */
fun openMainScreen(backend: stubserver.BackendServer, login: String = "alice", password: String = "alice-pass"): Pair<LoginStandIn, MainActivity> {
    val standIn = LoginStandIn(backend)
    signInMango(login, password)
    signInMessenger(backend, login, password)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return standIn to main
}

/** The chat [chatId] opened on [main] as the chats list opens it, once the app holds it; its fragment once shown. */
fun openChatScreen(main: MainActivity, chatId: String): ChatFragment {
    await { Injekt.get<ChatStorage>()[chatId] != null }
    main.openChat(chatId, null)
    await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null } }
    return main.supportFragmentManager.fragments.first { it is ChatFragment } as ChatFragment
}

/** The web chat [chatId] opened on [main] as its notification opens it; its fragment once resumed. */
fun openWebchatScreen(main: MainActivity, chatId: String): ChatFragment {
    main.startActivity(MainActivity.openWebchatIntent(main, chatId))
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(main).nextStartedActivity)
    fun chat() = main.supportFragmentManager.findFragmentById(R.id.details_content) as? ChatFragment
    await { chat()?.arguments?.getString("arg1") == chatId && chat()!!.isResumed }
    return chat()!!
}

/** [f] and every fragment under it. */
fun allFragments(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { allFragments(it) }

/** Taps [buttonId] on the attachments sheet that the chat's attach button opens. */
fun tapAttachButton(chat: Fragment, buttonId: Int) {
    chat.requireView().findViewById<View>(R.id.select_attach_button).performClick()
    await { allFragments(chat).any { (it as? PickAttachmentFragment)?.dialog?.isShowing == true } }
    (allFragments(chat).first { it is PickAttachmentFragment } as PickAttachmentFragment).dialog!!.findViewById<View>(buttonId).performClick()
}

/** The first TextView under [view] that shows [text]. */
fun textView(view: View, text: String): TextView? = when (view) {
    is TextView -> view.takeIf { it.text?.toString() == text }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
    else -> null
}

/**
 * Waits for the text view showing [text] under [view]; until it shows, the first list under it is
 * scrolled to its end, where a section that comes late (the address book's) is added.
 */
fun awaitListed(view: () -> View, text: String) {
    fun list(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    await { textView(view(), text) != null || list(view())!!.run { scrollToPosition(adapter!!.itemCount - 1); false } }
}

/** Every text under [view], depth first. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
