/*
 * Decodes the binary XML in an APK's manifest entry into indented XML text. readAndroidManifest
 * copies the entry into a little-endian buffer, and decode walks its chunks in order. The string
 * pool fills mStrings and the resource map fills mResIds, which str, name and value use to resolve
 * indexes. A namespace start records a prefix by URI and queues an xmlns attribute for the next
 * element. A start tag stays open until a child, text or end chunk decides between ">" and " />",
 * and the pool must come before any chunk that refers to it.
 */
package scd.atools;

import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns the binary AndroidManifest.xml of an APK back into readable XML text.
 */
public class XmlDecoding {
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int RES_XML_CDATA_TYPE = 0x0104;
    private static final int RES_XML_RESOURCE_MAP_TYPE = 0x0180;

    private String[] mStrings = new String[0];
    private int[] mResIds = new int[0];
    private final HashMap<String, String> mPrefixes = new HashMap<>();
    private final ArrayList<String> mNewNs = new ArrayList<>();

    /** Returns the manifest as XML text, or "" when the file is missing or no APK. */
    public String readAndroidManifest(String apkPath) {
        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] buf = new byte[8192];
                // Copies the entry in 8 KiB pieces until read signals the end.
                for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            }
            // The format stores its numbers little-endian, so the buffer order must be set before
            // decoding.
            return decode(ByteBuffer.wrap(bos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
        } catch (Exception e) {
            return "";
        }
    }

    private String decode(ByteBuffer bb) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        int depth = 0;
        boolean open = false;    // a start tag still waits for ">" or "/>"
        // The file header (RES_XML_TYPE) is skipped by its header size; chunks follow.
        int pos = bb.getShort(2) & 0xFFFF;
        // end uses the size stated at offset 4 but never passes the buffer's limit.
        int end = Math.min(bb.getInt(4), bb.limit());
        // Each chunk starts with its type, header size and total size; its own fields begin at
        // ext, right after the header.
        while (pos + 8 <= end) {
            int type = bb.getShort(pos) & 0xFFFF;
            int headerSize = bb.getShort(pos + 2) & 0xFFFF;
            int size = bb.getInt(pos + 4);
            // A size under 8 would never advance pos, so it ends the loop.
            if (size < 8) break;
            int ext = pos + headerSize;
            if (type == RES_STRING_POOL_TYPE) {
                readStringPool(bb, pos);
            } else if (type == RES_XML_RESOURCE_MAP_TYPE) {
                // The map holds one 4-byte resource id per pool index after the header.
                mResIds = new int[(size - headerSize) / 4];
                for (int i = 0; i < mResIds.length; i++) mResIds[i] = bb.getInt(ext + i * 4);
            } else if (type == RES_XML_START_NAMESPACE_TYPE) {
                // Prefix and URI are pool indexes; name looks prefixes up by URI.
                String prefix = str(bb.getInt(ext));
                String uri = str(bb.getInt(ext + 4));
                mPrefixes.put(uri, prefix);
                mNewNs.add(" xmlns:" + prefix + "=\"" + esc(uri) + "\"");
            } else if (type == RES_XML_END_NAMESPACE_TYPE) {
                mPrefixes.remove(str(bb.getInt(ext + 4)));
            } else if (type == RES_XML_START_ELEMENT_TYPE) {
                if (open) sb.append('>');
                // After the header, an element has a namespace index and a name index, then the
                // attribute start, size and count as 16-bit values.
                sb.append('\n').append(indent(depth)).append('<').append(name(bb.getInt(ext), bb.getInt(ext + 4)));
                for (String ns : mNewNs) sb.append(ns);
                mNewNs.clear();
                int attrStart = bb.getShort(ext + 8) & 0xFFFF;
                int attrSize = bb.getShort(ext + 10) & 0xFFFF;
                int attrCount = bb.getShort(ext + 12) & 0xFFFF;
                for (int i = 0; i < attrCount; i++) {
                    // Each attribute record has the namespace at 0, the name at 4, the raw string
                    // at 8, and a typed value whose type byte is at 15 and data at 16.
                    int a = ext + attrStart + i * attrSize;
                    // Each attribute goes on its own line, two levels deeper than the tag.
                    sb.append('\n').append(indent(depth + 2))
                            .append(name(bb.getInt(a), bb.getInt(a + 4))).append("=\"")
                            .append(esc(value(bb.getInt(a + 8), bb.get(a + 15) & 0xFF, bb.getInt(a + 16)))).append('"');
                }
                // open and the raised depth let the next chunk decide how this tag closes.
                open = true;
                depth++;
            } else if (type == RES_XML_END_ELEMENT_TYPE) {
                depth--;
                if (open) {
                    // An element with no child or text closes itself, as in <a b="c" />.
                    sb.append(" />");
                } else {
                    // Otherwise the end tag goes on a new line at the element's own depth.
                    sb.append('\n').append(indent(depth)).append("</").append(name(bb.getInt(ext), bb.getInt(ext + 4))).append('>');
                }
                open = false;
            } else if (type == RES_XML_CDATA_TYPE) {
                if (open) sb.append('>');
                open = false;
                // Text follows the open tag directly, with no line break or indent.
                sb.append(esc(str(bb.getInt(ext))));
            }
            // Chunks lie back to back, so the next one starts size bytes later.
            pos += size;
        }
        return sb.append('\n').toString();
    }

    private void readStringPool(ByteBuffer bb, int chunk) {
        // The pool header has the string count at 8, flags at 16 (0x100 for UTF-8) and the string
        // data start at 20, relative to the chunk; the offset table follows the header.
        int count = bb.getInt(chunk + 8);
        boolean utf8 = (bb.getInt(chunk + 16) & 0x100) != 0;
        int stringsStart = chunk + bb.getInt(chunk + 20);
        int offsets = chunk + (bb.getShort(chunk + 2) & 0xFFFF);
        mStrings = new String[count];
        for (int i = 0; i < count; i++) {
            int p = stringsStart + bb.getInt(offsets + i * 4);
            if (utf8) {
                // Length in characters, then in bytes; each is one byte, or two with the high bit set.
                p += ((bb.get(p) & 0x80) != 0) ? 2 : 1;
                int len = bb.get(p) & 0xFF;
                // Bytes 0x81 0x05 give (1 << 8) | 5 = 261 bytes, and the string starts after the
                // last length byte.
                if ((len & 0x80) != 0) len = ((len & 0x7F) << 8) | (bb.get(++p) & 0xFF);
                // bb.array() can be used because the buffer wraps a whole array at offset 0.
                mStrings[i] = new String(bb.array(), p + 1, len, StandardCharsets.UTF_8);
            } else {
                // Length in UTF-16 units; one unit, or two with the high bit set.
                int len = bb.getShort(p) & 0xFFFF;
                p += 2;
                if ((len & 0x8000) != 0) {
                    // Units 0x8001 then 0x0002 give (1 << 16) | 2 = 65538 units.
                    len = ((len & 0x7FFF) << 16) | (bb.getShort(p) & 0xFFFF);
                    p += 2;
                }
                // Each UTF-16 unit takes two bytes.
                mStrings[i] = new String(bb.array(), p, len * 2, StandardCharsets.UTF_16LE);
            }
        }
    }

    private String str(int index) {
        // An index out of range, including -1, gives "".
        return (index >= 0 && index < mStrings.length) ? mStrings[index] : "";
    }

    /** prefix:name; a name missing from the pool is shown as its resource id. */
    private String name(int ns, int index) {
        String n = str(index);
        // When the pool string is empty, the resource id is shown as eight hex digits.
        if (n.isEmpty() && index >= 0 && index < mResIds.length) n = String.format("0x%08X", mResIds[index]);
        // ns -1 means no namespace; otherwise the prefix is found through the namespace URI's
        // string.
        String prefix = (ns == -1) ? null : mPrefixes.get(str(ns));
        return (prefix == null) ? n : prefix + ":" + n;
    }

    private String value(int raw, int dataType, int data) {
        // A raw string is shown as written. Otherwise the type decides: references get @ and
        // attributes get ? before eight hex digits, and other types are formatted by TypedValue,
        // with "" when it gives null.
        if (raw != -1) return str(raw);
        if (dataType == TypedValue.TYPE_STRING) return str(data);
        if (dataType == TypedValue.TYPE_REFERENCE) return String.format("@0x%08X", data);
        if (dataType == TypedValue.TYPE_ATTRIBUTE) return String.format("?0x%08X", data);
        String s = TypedValue.coerceToString(dataType, data);
        return (s == null) ? "" : s;
    }

    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        // Four spaces per level.
        for (int i = 0; i < depth; i++) sb.append("    ");
        return sb.toString();
    }

    private static String esc(String s) {
        // & is replaced first, so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
