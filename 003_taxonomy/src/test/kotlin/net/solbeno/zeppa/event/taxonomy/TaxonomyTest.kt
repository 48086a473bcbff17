/*
 * Checks how Taxonomy builds its JSON from MapPropertiesSetter classes: type, scope and lifecycle
 * for each property, and a field list for each enum. It also checks how a Production update of an
 * earlier taxonomy promotes properties a release uses, drops unreleased ones and retires unused
 * ones, which refusals guard scope and enum-type changes, how ThriftTaxonomy keeps Thrift values,
 * and how getTaxonomy and putTaxonomy talk to a server. Each small setter class below declares
 * just the keys one rule needs, and the helpers re-parse the JSON so assertions never share
 * objects with the taxonomy.
 */
package net.solbeno.zeppa.event.taxonomy

import java.util.concurrent.TimeUnit
import net.solbeno.zeppa.event.core.MapPropertiesSetter
import net.solbeno.zeppa.event.core.Scope
import net.solbeno.zeppa.event.core.testing.GeneralEnum
import net.solbeno.zeppa.event.core.testing.SupportedPropertyTypes
import net.solbeno.zeppa.event.core.testing.ThriftEnum
import net.solbeno.zeppa.event.taxonomy.Taxonomy.Lifecycle.Production
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.apache.thrift.TEnum
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Event-scope title, level and thrift_enum, plus platform in envelope scope.
 */
class Release : MapPropertiesSetter<Release>(Scope.Event) {
    fun title(value: String?) = set("title", value)
    fun level(value: Int?) = set("level", value)
    fun thrift(value: ThriftEnum?) = set("thrift_enum", value)
    fun platform(value: String?) = set("platform", value, Scope.Envelope)
}

/**
 * Only in the first, pre-production build, so neither its keys nor GeneralEnum constants reach a
 * release.
 */
class Extra : MapPropertiesSetter<Extra>(Scope.Event) {
    fun note(value: String?) = set("note", value)
    fun general(value: GeneralEnum) = set("general", value, GeneralEnum::class.java)
}

/**
 * Uses title alone, so a release built from it leaves Release's other keys unused.
 */
class Later : MapPropertiesSetter<Later>(Scope.Event) {
    fun title(value: String?) = set("title", value)
}

/**
 * Reuses title at user scope, which the taxonomy refuses.
 */
class AsUser : MapPropertiesSetter<AsUser>(Scope.User) {
    fun title(value: String?) = set("title", value)
}

/**
 * Reuses thrift_enum with a different enum type, which is refused.
 */
class OtherEnum : MapPropertiesSetter<OtherEnum>(Scope.Event) {
    fun thrift(value: GeneralEnum) = set("thrift_enum", value, GeneralEnum::class.java)
}

/**
 * Reuses thrift_enum as a String, which is accepted.
 */
class AsString : MapPropertiesSetter<AsString>(Scope.Event) {
    fun thrift(value: String?) = set("thrift_enum", value)
}

/**
 * Thrift values 10 and 20, which ThriftTaxonomy keeps and Taxonomy renumbers.
 */
enum class Sparse(private val value: Int) : TEnum {
    TEN(10),
    TWENTY(20);

    override fun getValue(): Int = value
}

class Sparsely : MapPropertiesSetter<Sparsely>(Scope.Event) {
    fun sparse(value: Sparse?) = set("sparse", value)
}

/**
 * Stores value.toString(), so the property's type is String.
 */
class Loose : MapPropertiesSetter<Loose>(Scope.Event) {
    fun anything(value: Any?) = set("anything", value.toString())
}

class TaxonomyTest {
    private val app = JSONObject().put("appid", "app")

    private fun build(vararg setters: MapPropertiesSetter<*>) = Taxonomy(app).apply { update(*setters) }.toJson()

    /**
     * Works on a fresh parse of the previous JSON, so earlier results stay valid for later
     * assertions.
     */
    private fun release(previous: JSONObject, vararg setters: MapPropertiesSetter<*>) =
        Taxonomy(JSONObject(previous.toString()), Production).apply { update(*setters) }.toJson()

    private fun properties(taxonomy: JSONObject) = JSONObject(taxonomy.toString()).getJSONArray("properties")
        .associate { (it as JSONObject).let { p -> p.getString("name") to p } }

    private fun lifecycles(taxonomy: JSONObject) = properties(taxonomy).mapValues { it.value.getString("lifecycle") }

    /**
     * Finds the named enum and maps each field name to the given attribute, its value or its
     * lifecycle.
     */
    private fun constants(taxonomy: JSONObject, enum: String, key: String = "value") =
        JSONObject(taxonomy.toString()).getJSONArray("enums").map { it as JSONObject }
            .single { it.getString("name") == enum }.getJSONArray("fields")
            .associate { (it as JSONObject).let { c -> c.getString("name") to c.get(key) } }

    @Test
    fun buildsTaxonomyFromSetters() {
        val taxonomy = build(SupportedPropertyTypes())
        val properties = properties(taxonomy)

        assertEquals("app", taxonomy.getString("appid"))
        // Besides name and last_modified, a newly built property has a type, a scope and lifecycle
        // PreProduction.
        assertEquals(
            mapOf("type" to "Int32", "scope" to "Event", "lifecycle" to "PreProduction"),
            properties.getValue("int").toMap().filterKeys { it != "name" && it != "last_modified" }
        )
        assertTrue(properties.getValue("int").has("last_modified"))
        assertEquals("Array(String)", properties.getValue("string_array").getString("type"))
        assertEquals("Enum:ThriftEnum", properties.getValue("thrift_enum").getString("type"))
        assertEquals("Enum:ThriftEnum", properties.getValue("extended_enum").getString("type"))
        assertEquals("Array(Int32)", properties.getValue("enum_to_int_values").getString("type"))
        assertEquals("Envelope", properties.getValue("envelope").getString("scope"))
        assertEquals(mapOf("FIRST" to 1, "SECOND" to 2, "THIRD" to 3), constants(taxonomy, "ThriftEnum"))
        assertEquals(
            mapOf("FIRST" to 1, "SECOND" to 2, "THIRD" to 3, "NAME_WITH_UNDERSCORE" to 4),
            constants(taxonomy, "GeneralEnum")
        )
    }

    @Test
    fun updatesLifecyclesAcrossReleases() {
        // The first taxonomy is a plain build, and each later one is a Production update of the
        // one before.
        val first = build(Release(), Extra())
        val second = release(first, Release())
        val third = release(second, Later())
        val fourth = release(third, Release())

        assertEquals(
            mapOf("title" to "Production", "level" to "Production", "thrift_enum" to "Production", "platform" to "Production"),
            lifecycles(second)
        )
        assertEquals(emptyMap<String, Any>(), constants(second, "GeneralEnum"))
        // title, still used by Later, stays Production. level and thrift_enum become
        // ProductionEndOfLife with ThriftEnum's constants, while the envelope platform stays
        // Production.
        assertEquals(
            mapOf("title" to "Production", "level" to "ProductionEndOfLife", "thrift_enum" to "ProductionEndOfLife", "platform" to "Production"),
            lifecycles(third)
        )
        assertEquals(mapOf("FIRST" to "ProductionEndOfLife", "SECOND" to "ProductionEndOfLife"), constants(third, "ThriftEnum", "lifecycle"))
        // Using the retired properties again returns them and their constants to Production.
        assertEquals(lifecycles(second), lifecycles(fourth))
        assertEquals(mapOf("FIRST" to "Production", "SECOND" to "Production"), constants(fourth, "ThriftEnum", "lifecycle"))
        val sacred = release(build(Release()), Later())
        // An unused envelope property keeps its lifecycle, even PreProduction.
        assertEquals("PreProduction", lifecycles(sacred)["platform"])
    }

    @Test
    fun refusesScopeAndEnumTypeChanges() {
        val taxonomy = Taxonomy(app).apply { update(Release()) }

        // Scope change is refused with a message that asks for another property name.
        val scope = assertThrows(RuntimeException::class.java) { taxonomy.update(AsUser()) }
        assertEquals(
            "Property \"title\" cannot be a user property because it is, or has been, an event property. " +
                "Consider choosing a different property name.",
            scope.message
        )
        val type = assertThrows(RuntimeException::class.java) { taxonomy.update(OtherEnum()) }
        // A change between enum types is refused, yet the later move to String is accepted.
        assertTrue(type.message!!.startsWith("Cannot change property \"thrift_enum\" from Enum:ThriftEnum to Enum:GeneralEnum."))
        taxonomy.update(AsString())
        assertEquals("String", properties(taxonomy.toJson()).getValue("thrift_enum").getString("type"))
    }

    @Test
    fun thriftConstantsKeepTheirValues() {
        val thrift = ThriftTaxonomy("app").apply { update(SupportedPropertyTypes(), Sparsely(), Loose()) }.toJson()

        assertEquals(mapOf("FIRST" to 1, "SECOND" to 2, "THIRD" to 3), constants(thrift, "ThriftEnum"))
        assertEquals(mapOf("TEN" to 10, "TWENTY" to 20), constants(thrift, "Sparse"))
        // Plain Taxonomy numbers Sparse from 1, while ThriftTaxonomy keeps 10 and 20.
        assertEquals(mapOf("TEN" to 1, "TWENTY" to 2), constants(build(Sparsely()), "Sparse"))
        assertEquals("String", properties(thrift).getValue("anything").getString("type"))
    }

    @Test
    fun fetchesAndPublishesThroughTaxman() {
        // Responses are used in order: the GET body, a 201 for the first PUT, then a plain-text
        // 400 and a JSON 422.
        val server = MockWebServer()
        val url = server.url("/taxonomy").url()
        server.enqueue(MockResponse().setBody("""{"appid":"app"}"""))
        server.enqueue(MockResponse().setResponseCode(201))
        server.enqueue(MockResponse().setResponseCode(400).setHeader("Content-Type", "text/plain").setBody("bad taxonomy"))
        server.enqueue(
            MockResponse().setResponseCode(422).setHeader("Content-Type", "application/json")
                .setBody("""{"issues":["renamed enum"]}""")
        )

        assertTrue(getTaxonomy(url).similar(app))
        // Both the GET and the PUT carry the apikey header checked here.
        assertEquals("test-api-key", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("apikey"))
        putTaxonomy(app, url)
        val put = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT", put.method)
        assertEquals("test-api-key", put.getHeader("apikey"))
        assertTrue(JSONObject(put.body.readUtf8()).similar(app))
        val plain = assertThrows(RuntimeException::class.java) { putTaxonomy(app, url) }
        // A plain-text error body is appended to the message after a newline.
        assertTrue(plain.message!!.endsWith("\nbad taxonomy"))
        val json = assertThrows(RuntimeException::class.java) { putTaxonomy(app, url) }
        // From a JSON error body, the issue texts appear in the message without the "issues" key.
        assertTrue(json.message!!.contains("renamed enum"))
        assertFalse(json.message!!.contains("issues"))
        server.shutdown()
    }
}
