/*
 * Contract for event property sets: conversion to JSON, flat maps and an Amplitude Identify, plus
 * the in-place edits, copy and translate used by Mapper and PropertyBlacklistFilter.
 */
package net.solbeno.zeppa.event.core

import com.amplitude.api.Identify
import org.json.JSONObject

interface Properties {

    fun toProperties(): JSONObject

    fun toSolbenoJson(): JSONObject

    fun toFlatJson(): JSONObject

    fun toFlatMap(): Map<String, Any>

    fun identifyUser(): Identify

    fun removeProperty(property: String)

    fun copy(): Properties

    fun translate(mapping: EventMapping): Properties

    fun intersect(other: Properties)

    fun addAll(valuesToOverwrite: Properties)
}
