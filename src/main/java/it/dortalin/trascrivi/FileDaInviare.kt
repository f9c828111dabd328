/*
 * Holds a File, two strings and a JSONObject in read-only properties.
 */
package it.dortalin.trascrivi

import java.io.File

import org.json.JSONObject

class FileDaInviare(val file: File, val nome: String, val kind: String, val meta: JSONObject)
