/*
 * Checks how Properties are turned into a Solbeno payload, flat JSON and an Amplitude Identify,
 * and how they survive serialize and deserialize. It also covers copy, merge, remove and
 * intersect, both on the SupportedPropertyTypes setter and on JsonProperties rebuilt from a
 * serialized form. The Identify operations are read by reflection and compared as JSON regardless
 * of key order. A last test covers how Impression measures time between its show and hide
 * timestamps.
 */
package net.solbeno.zeppa.event.core.testing

import com.amplitude.api.Identify
import net.solbeno.zeppa.event.core.Impression
import net.solbeno.zeppa.event.core.JsonProperties
import net.solbeno.zeppa.event.core.Properties
import net.solbeno.zeppa.event.core.Scope
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PropertiesTest {
    /**
     * similar ignores key order; the actual JSON is the failure message.
     */
    private fun assertJson(expected: String, actual: JSONObject) =
        assertTrue("$actual", JSONObject(expected).similar(actual))

    /**
     * Reads the private userPropertiesOperations JSON of the Identify built by identifyUser,
     * giving the "$set", "$add", "$append" and "$unset" groups.
     */
    private fun operations(properties: Properties): JSONObject =
        Identify::class.java.getDeclaredField("userPropertiesOperations")
            .apply { isAccessible = true }
            .get(properties.identifyUser()) as JSONObject

    @Test
    fun typedEventPayloads() {
        // The same key "string" is set in both scopes: "top" goes to the top level and "plain"
        // under "properties", and flat JSON shows the envelope value.
        val event = TestEvent()
            .with(SupportedPropertyTypes(Scope.Envelope).stringValue("top").envelopeBooleanArray(booleanArrayOf(true)))
            .with(
                SupportedPropertyTypes().stringValue("plain").booleanValue(true).thriftEnum(ThriftEnum.SECOND)
                    .nativeArray(booleanArrayOf(true, false)).nativeArray(intArrayOf(1, 2))
                    .appendNativeArray(intArrayOf(9)).incrementInt(2).doubleValue(null)
            )

        assertEquals("shown", event.eventString)
        // toProperties holds event-scope keys only, so the envelope "event" and the null "double"
        // are absent.
        assertFalse(event.toProperties().has("event"))
        assertFalse(event.toProperties().has("double"))
        assertEquals("top", event.toFlatJson().getString("string"))
        assertJson(
            """{"event":"shown","string":"top","envelope_boolean_array":[1],"properties":{"string":"plain",
            "boolean":1,"thrift_enum":"SECOND","boolean_array":[1,0],"int_array":[1,2],"increment_int":2}}""",
            event.toSolbenoJson()
        )
    }

    @Test
    fun identifyUserSetsAddsAppendsAndUnsets() {
        // An empty string becomes "$unset" with "-". Plain values and arrays go to "$set", the
        // increment to "$add", and appends to "$append", keyed by each array's element type.
        val properties = SupportedPropertyTypes().stringValue("").intValue(3).nativeArray(intArrayOf(7, 8))
            .incrementInt(2).appendString("x").appendNativeArray(longArrayOf(5))
            .appendNativeArray(shortArrayOf(3)).appendNativeArray(byteArrayOf(4))

        assertJson(
            """{"${'$'}unset":{"string":"-"},"${'$'}set":{"int":3,"int_array":[7,8]},"${'$'}add":{"increment_int":2},
            "${'$'}append":{"append_string":"x","long_array":[5],"short_array":[3],"byte_array":[4]}}""",
            operations(properties)
        )

        // Serialized append operations survive deserialization into both property classes.
        val serialized = SupportedPropertyTypes().appendNativeArray(intArrayOf(4, 5))
            .appendKotlinArray(arrayOf("a", "b")).appendString("x").serialize()
        val appended = """{"${'$'}append":{"int_array":[4,5],"string_array":["a","b"],"append_string":"x"}}"""
        assertJson(appended, operations(SupportedPropertyTypes().apply { deserialize(serialized) }))
        assertJson(appended, operations(JsonProperties().apply { deserialize(serialized) }))
    }

    @Test
    fun serializedPropertiesRestoreEqual() {
        val original = SupportedPropertyTypes().envelopeBooleanArray(booleanArrayOf(true, false))
            .nativeArray(booleanArrayOf(false, true)).thriftEnum(ThriftEnum.FIRST).incrementInt(1)
        // A serialize and deserialize round trip yields an equal object, including envelope
        // arrays, the enum and the increment.
        val restored = SupportedPropertyTypes().apply { deserialize(original.serialize()) }

        assertEquals(original, restored)
    }

    @Test
    fun copyMergeRemoveAndIntersect() {
        val original = SupportedPropertyTypes().stringValue("a")
        // The copy is independent: removing from it leaves the original's "a".
        val copy = original.copy()
        copy.removeProperty("string")
        assertEquals("a", original.toFlatJson().getString("string"))

        // addAll overwrites an existing key with the incoming value.
        original.addAll(SupportedPropertyTypes().stringValue("b"))
        assertEquals("b", original.toFlatJson().getString("string"))

        val everywhere = SupportedPropertyTypes().nativeArray(intArrayOf(1)).appendNativeArray(intArrayOf(2))
            .apply { addAll(SupportedPropertyTypes(Scope.Envelope).nativeArray(intArrayOf(3))) }
        // Removing "int_array" clears it from the event set, the append operation and the envelope
        // alike.
        everywhere.removeProperty("int_array")
        assertJson("""{"properties":{}}""", everywhere.toSolbenoJson())

        // intersect keeps the keys whose values are equal on both sides: int differs and boolean
        // is missing from the other, so only string and the array stay.
        val left = SupportedPropertyTypes().stringValue("a").intValue(1).nativeArray(intArrayOf(1, 2)).booleanValue(true)
        left.intersect(SupportedPropertyTypes().stringValue("a").intValue(2).nativeArray(intArrayOf(1, 2)))
        assertJson("""{"properties":{"string":"a","int_array":[1,2]}}""", left.toSolbenoJson())
    }

    @Test
    fun jsonBackedProperties() {
        val source = SupportedPropertyTypes().envelopeProperty("e").booleanValue(true)
            .nativeArray(booleanArrayOf(true, false)).nativeArray(intArrayOf(7, 8)).stringValue("s").incrementInt(2)
        // Rebuilt from serialized data, the JSON-backed form gives the same payload shape, lists
        // from toFlatMap, and true or false booleans in "$set", envelope key included.
        val json = JsonProperties().apply { deserialize(source.serialize()) }

        assertJson(
            """{"envelope":"e","properties":{"boolean":1,"boolean_array":[1,0],"int_array":[7,8],"string":"s",
            "increment_int":2}}""",
            json.toSolbenoJson()
        )
        assertEquals("e", json.toFlatMap()["envelope"])
        assertEquals(listOf(7, 8), json.toFlatMap()["int_array"])
        assertJson(
            """{"${'$'}set":{"envelope":"e","boolean":true,"boolean_array":[true,false],"int_array":[7,8],"string":"s"},
            "${'$'}add":{"increment_int":2}}""",
            operations(json)
        )

        val other = SupportedPropertyTypes().stringValue("s").booleanValue(false).nativeArray(intArrayOf(7, 8))
        // Across JsonProperties, the differing boolean drops out and the matching string and array
        // stay.
        json.intersect(JsonProperties().apply { deserialize(other.serialize()) })
        assertJson("""{"properties":{"string":"s","int_array":[7,8]}}""", json.toSolbenoJson())
    }

    @Test
    fun impressionTime() {
        // With both timestamps set, the time is hide minus show: 4_000 − 1_000 = 3_000.
        val impression = Impression(1, "item", "home", 0, showTimestamp = 1_000, hideTimestamp = 4_000)
        assertEquals(3_000, impression.getImpressionTime())

        // With no hide timestamp the time runs up to now, so it is at least 5_000.
        val visible = Impression(1, "item", "home", 0, showTimestamp = System.currentTimeMillis() - 5_000)
        assertTrue(visible.getImpressionTime() >= 5_000)
        // Restarting the show timestamp before hiding shortens the time; clearing both gives 0.
        visible.updateShowTimestamp()
        visible.updateHideTimestamp()
        assertTrue(visible.getImpressionTime() < 5_000)
        visible.clearTimestamps()
        assertEquals(0, visible.getImpressionTime())
    }
}
