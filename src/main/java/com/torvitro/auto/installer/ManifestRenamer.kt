package com.torvitro.auto.installer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Gives a compiled (binary XML) AndroidManifest.xml a new package name. Component class names
 * stay where the code is: relative ones are written out in full under the old package. Names the
 * system keeps unique per device (declared permissions, provider authorities, task affinities)
 * move from the old package's prefix to the new one, so the copy installs beside the original.
 */
internal object ManifestRenamer {
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    private const val STRING_POOL = 0x0001
    private const val START_ELEMENT = 0x0102
    private const val TYPE_STRING = 0x03
    private const val UTF8 = 0x100
    private val COMPONENTS = setOf("application", "activity", "activity-alias", "service", "receiver",
        "provider", "instrumentation")
    private val PERMISSION_ELEMENTS = setOf("permission", "permission-group", "permission-tree",
        "uses-permission")
    private val UNIQUE_NAMES = setOf("authorities", "permission", "readPermission", "writePermission",
        "taskAffinity")

    private class Attr(val element: String, val ns: String?, val name: String, val pos: Int, val value: String?)

    private class Doc(bytes: ByteArray) {
        val buf: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val poolStart = buf.getShort(2).toInt()
        val poolSize = buf.getInt(poolStart + 4)
        val count = buf.getInt(poolStart + 8)
        val styles = buf.getInt(poolStart + 12)
        val utf8 = buf.getInt(poolStart + 16) and UTF8 != 0
        val stringsStart = buf.getInt(poolStart + 20)
        val stylesStart = buf.getInt(poolStart + 24)
        val strings: MutableList<String> = MutableList(count) { string(it) }
        val attrs = mutableListOf<Attr>()

        init {
            require(buf.getShort(poolStart).toInt() == STRING_POOL) { "no string pool" }
            var at = poolStart + poolSize
            while (at < buf.limit()) {
                val type = buf.getShort(at).toInt() and 0xffff
                val header = buf.getShort(at + 2).toInt()
                val size = buf.getInt(at + 4)
                if (type == START_ELEMENT) {
                    val ext = at + header
                    val element = strings[buf.getInt(ext + 4)]
                    val first = ext + (buf.getShort(ext + 8).toInt() and 0xffff)
                    val step = buf.getShort(ext + 10).toInt() and 0xffff
                    for (i in 0 until (buf.getShort(ext + 12).toInt() and 0xffff)) {
                        val pos = first + i * step
                        val ns = buf.getInt(pos).let { if (it < 0) null else strings[it] }
                        val raw = buf.getInt(pos + 8)
                        val value = if (raw >= 0) strings[raw]
                            else if (buf.get(pos + 15).toInt() == TYPE_STRING) strings[buf.getInt(pos + 16)] else null
                        attrs.add(Attr(element, ns, strings[buf.getInt(pos + 4)], pos, value))
                    }
                }
                at += size
            }
        }

        private fun string(i: Int): String {
            var p = poolStart + stringsStart + buf.getInt(poolStart + buf.getShort(poolStart + 2) + i * 4)
            return if (utf8) {
                p += if (buf.get(p).toInt() and 0x80 != 0) 2 else 1          // length in UTF-16 units
                var n = buf.get(p).toInt() and 0xff
                if (n and 0x80 != 0) { n = (n and 0x7f shl 8) or (buf.get(p + 1).toInt() and 0xff); p += 2 } else p += 1
                String(buf.array(), p, n, Charsets.UTF_8)
            } else {
                var n = buf.getShort(p).toInt() and 0xffff
                if (n and 0x8000 != 0) { n = (n and 0x7fff shl 16) or (buf.getShort(p + 2).toInt() and 0xffff); p += 4 } else p += 2
                String(buf.array(), p, n * 2, Charsets.UTF_16LE)
            }
        }

        fun set(attr: Attr, value: String) {
            val idx = strings.indexOf(value).takeIf { it >= 0 } ?: strings.size.also { strings.add(value) }
            buf.putInt(attr.pos + 8, idx)
            if (buf.get(attr.pos + 15).toInt() == TYPE_STRING) buf.putInt(attr.pos + 16, idx)
        }

        /** The document with the string pool rebuilt to hold the strings [set] added. */
        fun bytes(): ByteArray {
            val header = buf.getShort(poolStart + 2).toInt()
            val oldDataEnd = if (styles > 0) stylesStart else poolSize
            val data = ByteArrayOutputStream()
            data.write(buf.array(), poolStart + stringsStart, oldDataEnd - stringsStart)
            val offsets = (0 until count).map { buf.getInt(poolStart + header + it * 4) }.toMutableList()
            for (s in strings.drop(count)) { offsets.add(data.size()); data.write(encode(s)) }
            while (data.size() % 4 != 0) data.write(0)
            val newStringsStart = header + (offsets.size + styles) * 4
            val styleData = if (styles > 0) buf.array().copyOfRange(poolStart + stylesStart, poolStart + poolSize) else ByteArray(0)
            val pool = ByteBuffer.allocate(newStringsStart + data.size() + styleData.size).order(ByteOrder.LITTLE_ENDIAN)
            pool.put(buf.array(), poolStart, header)
            pool.putInt(4, pool.capacity()).putInt(8, offsets.size)
            pool.putInt(20, newStringsStart).putInt(24, if (styles > 0) newStringsStart + data.size() else 0)
            pool.position(header)
            offsets.forEach { pool.putInt(it) }
            for (i in 0 until styles) pool.putInt(buf.getInt(poolStart + header + (count + i) * 4))
            pool.put(data.toByteArray()).put(styleData)
            val rest = buf.array().copyOfRange(poolStart + poolSize, buf.limit())
            val out = ByteBuffer.allocate(poolStart + pool.capacity() + rest.size).order(ByteOrder.LITTLE_ENDIAN)
            out.put(buf.array(), 0, poolStart).put(pool.array()).put(rest)
            out.putInt(4, out.capacity())
            return out.array()
        }

        private fun encode(s: String): ByteArray {
            val out = ByteArrayOutputStream()
            fun len8(n: Int) { if (n > 0x7f) out.write(0x80 or (n shr 8)); out.write(n and 0xff) }
            if (utf8) {
                val b = s.toByteArray(Charsets.UTF_8)
                len8(s.length); len8(b.size); out.write(b); out.write(0)
            } else {
                val b = s.toByteArray(Charsets.UTF_16LE)
                out.write(s.length and 0xff); out.write(s.length shr 8 and 0xff)
                out.write(b); out.write(0); out.write(0)
            }
            return out.toByteArray()
        }
    }

    fun packageOf(axml: ByteArray): String = packageOf(Doc(axml))

    private fun packageOf(doc: Doc): String =
        doc.attrs.first { it.element == "manifest" && it.ns == null && it.name == "package" }.value!!

    fun rename(axml: ByteArray, newPackage: String): ByteArray {
        val doc = Doc(axml)
        val old = packageOf(doc)
        for (a in doc.attrs) {
            val v = a.value ?: continue
            val android = a.ns == ANDROID_NS
            when {
                a.element == "manifest" && a.ns == null && a.name == "package" -> doc.set(a, newPackage)
                android && a.element in COMPONENTS && (a.name == "name" || a.name == "targetActivity") ->
                    if (v.startsWith(".")) doc.set(a, old + v) else if ('.' !in v) doc.set(a, "$old.$v")
                android && (a.name in UNIQUE_NAMES || (a.name == "name" && a.element in PERMISSION_ELEMENTS)) &&
                    (v == old || v.startsWith("$old.")) -> doc.set(a, newPackage + v.removePrefix(old))
            }
        }
        return doc.bytes()
    }
}
