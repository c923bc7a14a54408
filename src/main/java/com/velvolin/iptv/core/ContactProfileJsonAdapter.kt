/*
 * Converts ContactProfile values to and from JSON objects for Moshi. fromJson looks up each name's
 * index in the options table, reads the value with a shared String or Boolean adapter, and clears
 * that index's bit in a mask. After the object ends, the mask picks between the primary
 * constructor and a reflectively found defaults constructor, which is cached once looked up.
 * toJson always writes all eight names in one fixed order.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContactProfileJsonAdapter(moshi: Moshi) : JsonAdapter<ContactProfile>() {

    /**
     * The order of this list matters: selectName returns a name's position here, and that position
     * is both the when branch and the bit cleared in mask0, so inserting a name shifts every
     * later branch and bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "email",
            "marketing",
            "notifications",
            "language",
            "notice_version",
            "phone",
            "sms_marketing",
            "sms_notice_version")

    /**
     * This one adapter is shared by all five String properties, and the Boolean adapter below is
     * shared by the three Boolean ones.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "email")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "marketing")

    /**
     * Holds the defaults constructor once it is found; concurrent first calls may each do the
     * reflective lookup, and the later write just replaces the earlier one.
     */
    @Volatile
    private var constructorRef: Constructor<ContactProfile>? = null

    override fun toString(): String = buildString(36) {
                append("GeneratedJsonAdapter(").append("ContactProfile").append(')') }

    /**
     * A JSON null for a known property throws at once through unexpectedNull, while an absent
     * property only leaves its bit set in mask0.
     */
    override fun fromJson(reader: JsonReader): ContactProfile {
        var email: String? = null
        var marketing: Boolean = false
        var notifications: Boolean = false
        var language: String? = null
        var notice_version: String? = null
        var phone: String? = null
        var sms_marketing: Boolean = false
        var sms_notice_version: String? = null
        // Each bit still set marks a property that was absent from the JSON.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    marketing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("marketing", "marketing", reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    notifications = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notifications", "notifications", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language", "language", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    notice_version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notice_version", "notice_version", reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone", reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    sms_marketing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sms_marketing", "sms_marketing", reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    sms_notice_version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sms_notice_version", "sms_notice_version", reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                -1 -> {
                    // selectName returned -1 for an unknown name, so both the name and its value
                    // are consumed and ignored, and extra fields in the input do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All properties present: use the primary constructor; otherwise the synthetic one fills in defaults.
        return if (mask0 == (-1 shl 8)) {
            // The mask -1 shl 8 has only bits 0 to 7 cleared, so this branch runs only when all
            // eight properties were read, which is why the casts of the placeholder values
            // succeed.
            ContactProfile(email as String, marketing, notifications, language as String,
                notice_version as String, phone as String, sms_marketing, sms_notice_version as String)
        } else {
            // Example: if phone is absent, bit 5 stays set and mask0 is -256 or 32, which is
            // -224. That mask is passed as the Int argument, so the synthetic constructor uses
            // ContactProfile's declared default wherever a bit is set; the trailing marker
            // argument is null.
            val localConstructor: Constructor<ContactProfile> = this.constructorRef
                ?: ContactProfile::class.java.getDeclaredConstructor(String::class.java,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
                    String::class.java, String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(
                email,
                marketing,
                notifications,
                language,
                notice_version,
                phone,
                sms_marketing,
                sms_notice_version,
                mask0,
                null
            )
        }
    }

    /**
     * Null is rejected before anything is written, so a failed call leaves the writer untouched;
     * wrap the adapter with nullSafe() to allow null.
     */
    override fun toJson(writer: JsonWriter, value_: ContactProfile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("marketing")
        booleanAdapter.toJson(writer, value_.marketing)
        writer.name("notifications")
        booleanAdapter.toJson(writer, value_.notifications)
        writer.name("language")
        stringAdapter.toJson(writer, value_.language)
        writer.name("notice_version")
        stringAdapter.toJson(writer, value_.notice_version)
        writer.name("phone")
        stringAdapter.toJson(writer, value_.phone)
        writer.name("sms_marketing")
        booleanAdapter.toJson(writer, value_.sms_marketing)
        writer.name("sms_notice_version")
        stringAdapter.toJson(writer, value_.sms_notice_version)
        writer.endObject()
    }
}
