package ellevio.serialization

import ellevio.errors.AuthExceptionProvider
import ellevio.messenger.TextMessage
import ellevio.serialization.xson.SerializerImpl
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JSON helpers on a server answer as the API queues receive it (the models need the app). */
@RunWith(RobolectricTestRunner::class)
class JsonHelpersTest {

    private val answer = """{"statusCode":200,"status":"OK","data":{"account":"alice@users.messenger.example",
        |"devices":[{"id":1}],"muted":null,"unread":3000000000}}""".trimMargin()

    @Test
    fun lookupsGiveNullForMissingKeysAndOtherKindsInsteadOfThrowing() {
        val root = json.toJsonObjectOrNull(answer)!!
        val data = root.obj("data")
        assertEquals("alice@users.messenger.example", data["account"]!!.asString)
        assertNull(data["muted"]!!.asString)
        assertNull(data["unread"]!!.asInt)
        assertEquals(3000000000L, data["unread"]!!.asLong)
        assertNull(data["devices"]!!["id"])
        assertNull(root["missing"])
        assertNull(data.objOrNull("account"))
        assertTrue(runCatching { root.obj("status") }.isFailure)

        // Text that is no JSON object gives null, where an element is still found for an array.
        assertNull(json.toJsonObjectOrNull("[1,2]"))
        assertNull(json.toJsonObjectOrNull("{\"broken\":"))
        assertNull(json.toJsonObjectOrNull(""))
        assertNotNull(json.toJsonElementOrNull("[1,2]"))
    }

    @Test
    fun putAndRemoveReturnNewObjectsAndLeaveTheReceiver() {
        val root = json.toJsonObjectOrNull(answer)!!
        val changed = root.put("status", JsonPrimitive("FAIL")).remove("data")
        assertEquals("""{"statusCode":200,"status":"FAIL"}""", changed.toString())
        assertEquals("OK", root["status"]!!.asString)
        assertEquals(root, root.remove("absent"))
    }

    @Test
    fun modelsDecodeLenientlyAndOnlyTheWithNullsTwinWritesNulls() {
        val payload = """{"body":"Hi","link":null,"sentBy":"bob"}""".convertToModel<TextMessage.Payload>()
        assertEquals("Hi", payload.body)
        assertEquals("""{"body":"Hi"}""", json.toJson(payload))
        assertEquals("""{"body":"Hi","attributes":null,"link":null}""", jsonWithNulls.toJson(payload))
        assertTrue(runCatching { """{"text":"Hi"}""".convertToModel<TextMessage.Payload>() }.isFailure)

        // The queues' xson serializer reads the same text into a tree and back into the model.
        val xson = SerializerImpl(json)
        val tree = xson.deserialize("""{"body":"Hi","link":null}""")
        assertTrue(tree is JsonObject)
        assertEquals("Hi", xson.fromJsonTree(tree, TextMessage.Payload::class.java).body)
    }

    @Test
    fun secondFactorHintListsArrayTargetsAsPlainText() {
        // the server may send each target as a list; empty and null entries are left out
        val answer = AuthExceptionProvider.AuthWith2FA(token = "t",
            email = JsonArray(listOf(JsonPrimitive("bob@company.test"), JsonNull, JsonPrimitive(""))),
            sms = JsonArray(listOf(JsonPrimitive("+79990000002"))))
        assertEquals("bob@company.test, +79990000002", answer.toSecondFactor()!!.hint)
    }
}
