/*
 * Reads and writes ContactRequest JSON for Moshi. fromJson maps each name to an index through the
 * options table and stores its value in a nullable local, but it clears a bit in mask0 only
 * for the three properties that have defaults. The eight required properties are checked after the
 * object ends, and missingProperty is thrown if one is absent. If all three defaulted properties
 * were read, the primary constructor is called; otherwise a cached defaults constructor receives
 * the mask.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContactRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ContactRequest>() {

  /**
   * Positions here drive the when branches and, for phone, sms_marketing and sms_notice_version,
   * bits 8 to 10 of the mask, so reordering breaks both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_id",
      "key",
      "email", "marketing",
      "notifications",
      "language",
      "notice_version",
      "app_version",
      "phone",
      "sms_marketing",
      "sms_notice_version")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "device_id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "marketing")

  /**
   * Caches the defaults constructor once it is found; concurrent first calls may each do the
   * reflective lookup, and the later write replaces the earlier one.
   */
  @Volatile
  private var constructorRef: Constructor<ContactRequest>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ContactRequest").append(')') }

  override fun fromJson(reader: JsonReader): ContactRequest {
    var device_id: String? = null
    var key: String? = null
    var email: String? = null
    var marketing: Boolean? = null
    var notifications: Boolean? = null
    var language: String? = null
    var notice_version: String? = null
    var app_version: String? = null
    var phone: String? = null
    // sms_marketing starts as a non-null false because its bit, not a null check, records whether
    // it was read; the required Booleans are nullable so that their absence can be detected.
    var sms_marketing: Boolean = false
    var sms_notice_version: String? = null
    // Only the properties with defaults (phone, sms_marketing, sms_notice_version) are tracked here.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for any property throws unexpectedNull here, while a missing name is
          // reported only after endObject.
          device_id = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("device_id", "device_id", reader)
        }
        1 -> key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key", reader)

        2 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)

        3 -> {
          marketing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("marketing",
              "marketing", reader)
        }

        4 -> {
          notifications = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notifications",
              "notifications", reader)
        }

        5 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
            "language", reader)

        6 -> notice_version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notice_version",
            "notice_version", reader)

        7 -> app_version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("app_version",
            "app_version", reader)

        8 -> {
          phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone",
              "phone", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }

        9 -> {
          sms_marketing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sms_marketing",
              "sms_marketing", reader)
          mask0 = mask0 and (1 shl 9).inv()
        }

        10 -> {
          sms_notice_version = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("sms_notice_version", "sms_notice_version", reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        -1 -> {
          // Unknown names and their values are skipped, so extra fields are ignored.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1793 is the all-ones mask with bits 8, 9 and 10 cleared (256 + 512 + 1024 = 1792), so this
    // branch means all three defaulted properties were present.
    return if (mask0 == -1793) {
      // Required properties are checked left to right, so when several are absent the exception
      // names the first one in this order, device_id before key and so on.
      ContactRequest(device_id ?: throw Util.missingProperty("device_id", "device_id", reader),
          key ?: throw Util.missingProperty("key", "key", reader), email ?:
              throw Util.missingProperty("email", "email", reader), marketing ?:
              throw Util.missingProperty("marketing", "marketing", reader), notifications ?:
              throw Util.missingProperty("notifications", "notifications", reader), language ?:
              throw Util.missingProperty("language", "language", reader), notice_version ?:
              throw Util.missingProperty("notice_version", "notice_version", reader), app_version ?:
              throw Util.missingProperty("app_version", "app_version", reader), phone as String,
          sms_marketing, sms_notice_version as String)
    } else {
      // Example: with sms_marketing absent, bit 9 stays set and mask0 is -1793 or 512, which
      // is -1281. The synthetic constructor then uses the declared default for sms_marketing
      // instead of the false passed in, while phone and sms_notice_version are used as read.
      val localConstructor: Constructor<ContactRequest> = this.constructorRef
          ?: ContactRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
              String::class.java, String::class.java, String::class.java, String::class.java,
              Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          device_id ?: throw Util.missingProperty("device_id", "device_id", reader),
          key ?: throw Util.missingProperty("key", "key", reader),
          email ?: throw Util.missingProperty("email", "email", reader),
          marketing ?: throw Util.missingProperty("marketing", "marketing", reader),
          notifications ?: throw Util.missingProperty("notifications", "notifications", reader),
          language ?: throw Util.missingProperty("language", "language", reader),
          notice_version ?: throw Util.missingProperty("notice_version", "notice_version", reader),
          app_version ?: throw Util.missingProperty("app_version", "app_version", reader),
          phone,
          sms_marketing,
          sms_notice_version,
        mask0,
          null
      )
    }
  }

  /**
   * Null is rejected before any output; all eleven properties are written in declaration order,
   * including phone and the sms values when they equal their defaults.
   */
  override fun toJson(writer: JsonWriter, value_: ContactRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_id")
    stringAdapter.toJson(writer, value_.device_id)
    writer.name("key")
    stringAdapter.toJson(writer, value_.key)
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
    writer.name("app_version")
    stringAdapter.toJson(writer, value_.app_version)
    writer.name("phone")
    stringAdapter.toJson(writer, value_.phone)
    writer.name("sms_marketing")
    booleanAdapter.toJson(writer, value_.sms_marketing)
    writer.name("sms_notice_version")
    stringAdapter.toJson(writer, value_.sms_notice_version)
    writer.endObject()
  }
}
