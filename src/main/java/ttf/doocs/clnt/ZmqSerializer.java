/*
 * Encodes and decodes a binary field-list format for message headers and data payloads. A
 * structure is a field count followed by fields, and each field holds a name, a type code equal to
 * an ordinal of the type enum, an element count and the values. Lengths from 128 up use a marker
 * byte plus an 8-byte aligned length, and fixed-width values are little-endian and padded to a
 * multiple of their own width. writeHeader and writeData build ZmqField lists and pass them to
 * fillBaos, which appends them to a ByteArrayOutputStream. readHeader and readData call
 * readFields, which maps each field name to a list of decoded values, and readData then copies
 * those entries onto an EqData according to its type code. Most decoding problems are printed to
 * standard error and give a null map or a partly filled result, but readData does no null checks,
 * so a missing field there surfaces as an exception.
 */
package ttf.doocs.clnt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * All methods are static, and the only shared mutable state is max_fields_per_structure.
 */
public class ZmqSerializer {

    /**
     * Upper bound on the number of fields readFields accepts in one structure, counting the fields
     * added by nested FIELD entries. A larger count makes readFields print a message and return
     * null. The field is public and not final, so changing it affects every later decode.
     */
    public static int max_fields_per_structure = 1000;

    /**
     * Wire type codes: the ordinal of each constant is the byte written after a field name.
     * fillBaos switches on the raw numbers 1 to 13, so inserting or reordering constants changes
     * the format and breaks that switch.
     */
    public enum type {
        /**
         * NULL has no width in getByteLength, so readFields rejects a field of this type as
         * unknown.
         */
        NULL,
        BOOLEAN,
        INT8,
        UINT8,
        INT16,
        UINT16,
        INT32,
        UINT32,
        INT64,
        UINT64,
        FLOAT32,
        FLOAT64,
        TIMESTAMP,
        EVENT_ID,
        /**
         * Strings carry a length prefix per element instead of a fixed width, which is why
         * getByteLength has no entry for them and both fillBaos and readFields handle them before
         * asking for a width.
         */
        STRING,
        /**
         * Marks a nested structure: readFields adds its element count to the number of fields
         * still to read, so the nested fields are read into the same map.
         */
        FIELD,
        STRING_VIEW;
    };

    /**
     * Returns the width in bytes of one element of a fixed-width type code, which is also the
     * alignment that fillBaos and readFields pad to. NULL, STRING, FIELD, STRING_VIEW and any
     * number outside the enum give 0 after a message on standard error, and readFields treats 0 as
     * an unknown type.
     */
    public static int getByteLength(int datatype) {
        if (datatype == type.BOOLEAN.ordinal()) {
            return 1;
        } else if (datatype == type.INT8.ordinal()) {
            return 1;
        } else if (datatype == type.UINT8.ordinal()) {
            return 1;
        } else if (datatype == type.INT16.ordinal()) {
            return 2;
        } else if (datatype == type.UINT16.ordinal()) {
            return 2;
        } else if (datatype == type.INT32.ordinal()) {
            return 4;
        } else if (datatype == type.UINT32.ordinal()) {
            return 4;
        } else if (datatype == type.INT64.ordinal()) {
            return 8;
        } else if (datatype == type.UINT64.ordinal()) {
            return 8;
        } else if (datatype == type.FLOAT32.ordinal()) {
            return 4;
        } else if (datatype == type.FLOAT64.ordinal()) {
            return 8;
        } else if (datatype == type.TIMESTAMP.ordinal()) {
            // Timestamps and event ids are 64-bit integers on the wire, decoded as Long just like
            // INT64.
            return 8;
        } else if (datatype == type.EVENT_ID.ordinal()) {
            return 8;
        } else {
            System.err.println("ZmqSerializer.getByteLength: unknown datatype " + datatype);
            return 0;
        }
    }

    /**
     * Serializes a header as one structure of six fields. readHeader looks the fields up by name,
     * so their order only fixes the byte layout. fillBaos casts UINT16 values to Short and UINT32
     * values to Integer, so the header members must box to those classes.
     */
    public static byte[] writeHeader(ZmqMessageHeader mh) {

        ArrayList<ZmqField> list = new ArrayList<ZmqField>();
        list.add(new ZmqField("version", type.UINT16.ordinal(), 1, mh.version));
        list.add(new ZmqField("type", type.UINT16.ordinal(), 1, mh.type));
        list.add(new ZmqField("uid", type.UINT32.ordinal(), 1, mh.uid));
        list.add(new ZmqField("gid", type.UINT32.ordinal(), 1, mh.gid));
        // Strings under 128 bytes take a one-byte length; longer ones use the padded long form in
        // fillBaos.
        list.add(new ZmqField("address", type.STRING.ordinal(), 1, mh.address));
        list.add(new ZmqField("server", type.STRING.ordinal(), 1, mh.server));

        // A fresh stream starts at size 0, so alignment padding for the header is measured from
        // the first header byte.
        ByteArrayOutputStream out = fillBaos(new ByteArrayOutputStream(), list);
        return out.toByteArray();
    }

    /**
     * Builds a data message as two consecutive structures in one stream: a fixed envelope of type,
     * error, time and event, then a payload whose field names and types are chosen by the numeric
     * type code. readFields(ba, true) depends on this layout, reading the envelope first and the
     * payload from the bytes after it. The names written for each code are the names readData
     * looks up for that code, so renaming a field on one side alone breaks decoding.
     */
    public static byte[] writeData(EqData data) {

        ArrayList<ZmqField> list = new ArrayList<ZmqField>();
        list.add(new ZmqField("type", type.INT32.ordinal(), 1, data.type()));
        list.add(new ZmqField("error", type.INT32.ordinal(), 1, data.error()));
        // Current wall-clock time in nanoseconds since the epoch, computed as milliseconds times
        // 1,000,000; for example 1,500 ms becomes 1,500,000,000 ns. readData divides by 10^9 to
        // recover whole seconds.
        list.add(new ZmqField("time", type.TIMESTAMP.ordinal(), 1, System.currentTimeMillis() * 1000000L));
        // The event id is always sent as 0, as a long so fillBaos can cast it to Long.
        list.add(new ZmqField("event", type.EVENT_ID.ordinal(), 1, 0L));

        // The envelope is written first. The payload fields are appended to this same stream
        // below, so their padding counts from the first byte of the envelope.
        ByteArrayOutputStream out = fillBaos(new ByteArrayOutputStream(), list);
        ArrayList<ZmqField> datalist = new ArrayList<ZmqField>();

        switch (data.type()) {
            case 0:
                // no payload: empty field list
                out.write(0);
                // Returning here skips the second fillBaos call, so the payload consists only of
                // the zero count byte written above. readFields still finds an empty structure
                // after the envelope.
                return out.toByteArray();
            case 1:
                // Scalar payloads are single-element fields. fillBaos casts the value according to
                // the declared type, so the getter's result must box to the matching class:
                // Integer for INT32, Float for FLOAT32, Double for FLOAT64.
                datalist.add(new ZmqField("int32", type.INT32.ordinal(), 1, data.get_int()));
                break;
            case 2:
                datalist.add(new ZmqField("float32", type.FLOAT32.ordinal(), 1, data.get_float()));
                break;
            case 6:
                datalist.add(new ZmqField("float64", type.FLOAT64.ordinal(), 1, data.get_double()));
                break;
            case 14:
                int ivalues[] = new int[4];
                for (int i = 0; i < 4; i++) {
                    ivalues[i] = data.get_int(i);
                }
                // Four integers go out as one INT32 field with four elements. readData reads
                // indices 0 to 3 back from the list under "integers".
                datalist.add(new ZmqField("integers", type.INT32.ordinal(), 4, ivalues));
                break;
            case 15:
                // Element 0 of the EqData is sent as the integer, and elements 1 to 3 as a
                // three-element float field.
                datalist.add(new ZmqField("integer", type.INT32.ordinal(), 1, data.get_int(0)));
                float fvalues[] = new float[3];
                for (int i = 0; i < 3; i++) {
                    fvalues[i] = data.get_float(i + 1);
                }
                datalist.add(new ZmqField("floats", type.FLOAT32.ordinal(), 3, fvalues));
                break;
            case 16:
                // The single dUSTR is split into separate integer, two-float, timestamp and string
                // fields, which readData reassembles by name.
                dUSTR ustr = data.get_ustr();
                datalist.add(new ZmqField("integer", type.INT32.ordinal(), 1, ustr.i1_data));
                fvalues = new float[2];
                fvalues[0] = ustr.f1_data;
                fvalues[1] = ustr.f2_data;
                datalist.add(new ZmqField("floats", type.FLOAT32.ordinal(), 2, fvalues));
                // The seconds value is scaled by 10^9 to the nanosecond scale of the envelope
                // time, so 7 becomes 7,000,000,000. The L suffixes make the product a long, so
                // large second counts do not overflow int.
                datalist.add(new ZmqField("timestamp", type.TIMESTAMP.ordinal(), 1, ustr.tm.value*1000L*1000L*1000L));
                // new String(byte[]) decodes with the platform default charset, the same one
                // getBytes uses in fillBaos.
                datalist.add(new ZmqField("string", type.STRING.ordinal(), 1, new String(ustr.str_data)));
                break;
            case 18:
                // Two timestamps and two integers are each packed into a two-element field, scaled
                // to nanoseconds as in case 16.
                long tvalues[] = new long[2];
                ivalues = new int[2];
                dTTII ttii = data.get_ttii();
                ivalues[0] = ttii.i1_data;
                ivalues[1] = ttii.i2_data;
                tvalues[0] = ttii.tm1.value*1000L*1000L*1000L;
                tvalues[1] = ttii.tm2.value*1000L*1000L*1000L;
                datalist.add(new ZmqField("timestamps", type.TIMESTAMP.ordinal(), 2, tvalues));
                datalist.add(new ZmqField("integers", type.INT32.ordinal(), 2, ivalues));
                break;
            case 100:
                // Array types send array_length() elements as one field named "array". readData
                // sizes its array from the length of the list it receives, so an empty array
                // travels as a zero-element field.
                int al = data.array_length();
                fvalues = new float[al];
                for (int i = 0; i < al; i++) {
                    fvalues[i] = data.get_float(i);
                }
                datalist.add(new ZmqField("array", type.FLOAT32.ordinal(), al, fvalues));
                break;
            case 103:
                // An array of dUSTR is sent column by column: five parallel fields of length al,
                // one per member. readData rebuilds element i from index i of each field.
                al = data.array_length();
                ivalues = new int[al];
                float fvalues1[] = new float[al];
                float fvalues2[] = new float[al];
                tvalues = new long[al];
                String strings[] = new String[al];
                for (int i = 0; i < al; i++) {
                    ustr = data.get_ustr(i);
                    ivalues[i] = ustr.i1_data;
                    fvalues1[i] = ustr.f1_data;
                    fvalues2[i] = ustr.f2_data;
                    // Each element's seconds become nanoseconds, as in case 16.
                    tvalues[i] = ustr.tm.value*1000L*1000L*1000L;
                    strings[i] = new String(ustr.str_data);
                }
                datalist.add(new ZmqField("integers", type.INT32.ordinal(), al, ivalues));
                datalist.add(new ZmqField("floats1", type.FLOAT32.ordinal(), al, fvalues1));
                datalist.add(new ZmqField("floats2", type.FLOAT32.ordinal(), al, fvalues2));
                datalist.add(new ZmqField("timestamps", type.TIMESTAMP.ordinal(), al, tvalues));
                // A String[] value makes fillBaos write a separate length prefix before each
                // string.
                datalist.add(new ZmqField("strings", type.STRING.ordinal(), al, strings));
                break;
            case 110:
                al = data.array_length();
                double dvalues[] = new double[al];
                for (int i = 0; i < al; i++) {
                    dvalues[i] = data.get_double(i);
                }
                datalist.add(new ZmqField("array", type.FLOAT64.ordinal(), al, dvalues));
                break;
            case 105:
                al = data.array_length();
                int values[] = new int[al];
                for (int i = 0; i < al; i++) {
                    values[i] = data.get_int(i);
                }
                datalist.add(new ZmqField("array", type.INT32.ordinal(), al, values));
                break;
            case 3:
                datalist.add(new ZmqField("string", type.STRING.ordinal(), 1, data.get_string()));
                break;
            case 4:
                // The boolean goes out as the int from get_int(). fillBaos writes only its low 8
                // bits, and readFields returns that byte as a sign-extended Integer.
                datalist.add(new ZmqField("boolean", type.BOOLEAN.ordinal(), 1, data.get_int()));
                break;
            case 25:
                // fillBaos requires a Short for INT16 and UINT16, so this depends on get_short()
                // returning short.
                datalist.add(new ZmqField("int16", type.INT16.ordinal(), 1, data.get_short()));
                break;
            case 27:
                // Same value path as case 25; only the type code on the wire differs.
                datalist.add(new ZmqField("uint16", type.UINT16.ordinal(), 1, data.get_short()));
                break;
            case 28:
                // UINT32 carries the signed int from get_int(). The bits are written unchanged and
                // come back as a signed Integer, so 4,294,967,295 round-trips as -1.
                datalist.add(new ZmqField("uint32", type.UINT32.ordinal(), 1, data.get_int()));
                break;
            case 26:
                // Both 64-bit codes need a Long, so this depends on get_long() returning long.
                datalist.add(new ZmqField("int64", type.INT64.ordinal(), 1, data.get_long()));
                break;
            case 29:
                // Same value path as case 26, with the unsigned type code.
                datalist.add(new ZmqField("uint64", type.UINT64.ordinal(), 1, data.get_long()));
                break;
            case 7:
                datalist.add(new ZmqField("text", type.STRING.ordinal(), 1, data.get_string()));
                break;
            case 117:
                al = data.array_length();
                int ivalues1[] = new int[al];
                for (int i = 0; i < al; i++) {
                    ivalues1[i] = data.get_int(i);
                }
                // UINT32 array built from signed ints; only the type code marks the values as
                // unsigned.
                datalist.add(new ZmqField("array", type.UINT32.ordinal(), al, ivalues1));
                break;
            case 118:
                al = data.array_length();
                long lvalues[] = new long[al];
                for (int i = 0; i < al; i++) {
                    lvalues[i] = data.get_long(i);
                }
                // UINT64 array built from signed longs, decoded back as Long.
                datalist.add(new ZmqField("array", type.UINT64.ordinal(), al, lvalues));
                break;
            case 20:
                datalist.add(new ZmqField("xml", type.STRING.ordinal(), 1, data.get_string()));
                break;
            case 113:
                al = data.array_length();
                short svalues[] = new short[al];
                for (int i = 0; i < al; i++) {
                    svalues[i] = data.get_short(i);
                }
                // INT16 array from shorts; fillBaos writes each element as 2 little-endian bytes.
                datalist.add(new ZmqField("array", type.INT16.ordinal(), al, svalues));
                break;
            case 116:
                al = data.array_length();
                short svalues1[] = new short[al];
                for (int i = 0; i < al; i++) {
                    svalues1[i] = data.get_short(i);
                }
                // UINT16 array; identical bytes to case 113 except for the type code.
                datalist.add(new ZmqField("array", type.UINT16.ordinal(), al, svalues1));
                break;
            case 114:
                al = data.array_length();
                lvalues = new long[al];
                for (int i = 0; i < al; i++) {
                    lvalues[i] = data.get_long(i);
                }
                datalist.add(new ZmqField("array", type.INT64.ordinal(), al, lvalues));
                break;
            default:
                // For an unhandled code only a message is printed. datalist stays empty, so the
                // message still ends with a payload structure of zero fields.
                System.err.println("Datatype " + data.type() + " not yet implemented in ZmqSerializer.writeData");
        }
        // Appends the payload count and fields after the envelope in the same stream.
        out = fillBaos(out, datalist);
        return out.toByteArray();
    }

    /**
     * Appends one structure to out and returns that same stream, so calls can be chained to place
     * structures back to back. Each field is written as a byte with name.length(), the name's
     * bytes, a byte with the type code, the element count from writeLength, and then the values.
     * Padding uses the current size of the whole stream, so alignment is relative to the start of
     * the stream, not of this structure.
     */
    private static ByteArrayOutputStream fillBaos(ByteArrayOutputStream out, ArrayList<ZmqField> al) {
        int bl, padding;
        // The field count is written as a single byte with no long form.
        out.write(al.size());
        // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
        // IOException, hence the try. An exception would end the loop and leave a partly written
        // structure in out.
        try {
            for (ZmqField zf : al) {
                // One byte with the name length, then the name's bytes in the platform default
                // charset.
                out.write(zf.name.length());
                out.write(zf.name.getBytes());
                // Every ZmqField built in this class uses an enum ordinal of at most 16, so the
                // type code fits in one byte.
                out.write(zf.type);
                // Counts from 128 up switch to the padded long form, which readFields reads back
                // through read_length.
                writeLength(out, zf.size);
                Object obj = zf.value;
                // Strings skip the width padding, because each one has its own length prefix
                // instead of a fixed size.
                if (zf.type == type.STRING.ordinal()) {
                    // Each array element gets its own writeLength prefix, so a string of 128 bytes
                    // or more is preceded by the marker, padding and an 8-byte length.
                    if (obj instanceof String[]) {
                        String[] svalues = (String[]) obj;
                        for (String svalue : svalues) {
                            writeLength(out, svalue.getBytes().length);
                            out.write(svalue.getBytes());
                        }
                    }
                    // A single String is encoded in place with the same two forms as writeLength,
                    // except that its long length is written as a 4-byte int followed by padding.
                    if (obj instanceof String) {
                        if (((String) obj).getBytes().length < 128) {
                            out.write(((String) obj).getBytes().length);
                            out.write(((String) obj).getBytes());
                        } else {
                            // long strings: marker byte 128, then an 8-byte aligned length
                            out.write(128);
                            // Worked layout: if out.size() is 13 after the marker, padding is
                            // (8-5)%8 = 3, bringing it to 16. The 4-byte little-endian length
                            // fills 16 to 19, a further 4 zero bytes bring it to 24, and the text
                            // starts there. read_length reads bytes 16 to 23 as one little-endian
                            // long, which equals the int length because the upper four bytes are
                            // zero.
                            bl = getByteLength(type.INT64.ordinal());
                            padding = (bl - out.size() % bl) % bl;
                            for (int i = 0; i < padding; i++) {
                                out.write(0);
                            }
                            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(((String) obj).getBytes().length).array());
                            padding = (bl - out.size() % bl) % bl;
                            for (int i = 0; i < padding; i++) {
                                out.write(0);
                            }
                            out.write(((String) obj).getBytes());
                        }
                    }
                } else {
                    // Fixed-width values are padded to the element width first. For example,
                    // out.size() 10 with width 4 gives (4-2)%4 = 2 zero bytes, and an already
                    // aligned size gives (4-0)%4 = 0.
                    bl = getByteLength(zf.type);
                    padding = (bl - out.size() % bl) % bl;
                    for (int i = 0; i < padding; i++) {
                        out.write(0);
                    }
                    // The case labels are the enum ordinals written as numbers, matching the
                    // comments beside them.
                    switch (zf.type) {
                        case 1: // boolean
                        case 2: // int8
                        case 3: // uint8
                            // Width-1 types accept only a boxed Integer scalar and have no array
                            // form. write(int) keeps the low 8 bits of the value.
                            out.write((Integer) obj);
                            break;
                        case 4: // int16
                        case 5: // uint16
                            // Each multi-byte branch accepts either a primitive array, written
                            // element by element, or a single value of the matching wrapper class.
                            // Any other object fails its cast with a ClassCastException, which the
                            // IOException handler does not catch.
                            if (obj instanceof short[]) {
                                short[] svalues = (short[]) obj;
                                for (short svalue : svalues) {
                                    out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(svalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((Short) obj).array());
                            }
                            break;
                        case 6: // int32
                        case 7: // uint32
                            if (obj instanceof int[]) {
                                int[] ivalues = (int[]) obj;
                                for (int ivalue : ivalues) {
                                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ivalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) obj).array());
                            }
                            break;
                        case 8: // int64
                        case 9: // uint64
                        // Timestamps and event ids share the 64-bit long path.
                        case 12: // timestamp
                        case 13: // event id
                            if (obj instanceof long[]) {
                                long[] lvalues = (long[]) obj;
                                for (long lvalue : lvalues) {
                                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(lvalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long) obj).array());
                            }
                            break;
                        case 10: // float
                            if (obj instanceof float[]) {
                                float[] fvalues = (float[]) obj;
                                for (float fvalue : fvalues) {
                                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(fvalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((Float) obj).array());
                            }
                            break;
                        case 11: // double
                            if (obj instanceof double[]) {
                                double[] dvalues = (double[]) obj;
                                for (double dvalue : dvalues) {
                                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(dvalue).array());
                                }
                            } else {
                                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble((Double) obj).array());
                            }
                            break;
                        default:
                            // An unrecognised code writes no values, but the field's name, type
                            // and count are already in the stream.
                            System.err.println("ZmqSerializer.fillBaos: unknown object type");
                    }
                }
            }
        } catch (IOException ios) {
            // The message is printed and the stream is still returned with whatever was written
            // before the failure.
            System.err.println("ZmqSerializer.fillBaos: " + ios);
        }
        // The same instance that was passed in is returned, so callers may ignore the return value
        // or chain on it.
        return out;
    }

    /**
     * Decodes a header written by writeHeader. Each map entry is a list, so element 0 is taken and
     * cast to the class readFields produces for that wire type: Short for UINT16, Integer for
     * UINT32 and String for STRING. A missing field, or a null map from a failed parse, raises
     * NullPointerException, which is caught so the header comes back with only the members
     * assigned before the failure. A type mismatch throws ClassCastException, which is not caught.
     */
    public static ZmqMessageHeader readHeader(byte[] ba) {
        HashMap<String, Object> map = readFields(ba, false);
        ZmqMessageHeader header = new ZmqMessageHeader();
        try {
            header.version = (Short) ((ArrayList<Object>) map.get("version")).get(0);
            header.type = (Short) ((ArrayList<Object>) map.get("type")).get(0);
            header.uid = (Integer) ((ArrayList<Object>) map.get("uid")).get(0);
            header.gid = (Integer) ((ArrayList<Object>) map.get("gid")).get(0);
            header.address = (String) ((ArrayList<Object>) map.get("address")).get(0);
            header.server = (String) ((ArrayList<Object>) map.get("server")).get(0);
        } catch (NullPointerException ne) {
            System.err.println("ZmqSerializer.readHeader: missing header data");
        }
        return header;
    }

    /**
     * Decodes a data message with the layout writeData produces. readFields(ba, true) returns the
     * envelope and the payload fields in one map, and the switch on the type code picks which
     * names to read and which EqData setter to call. Nothing is caught here: a missing name or a
     * failed parse throws NullPointerException, and a wrong wire type throws ClassCastException.
     */
    public static EqData readData(byte[] ba) {

        HashMap<String, Object> map = readFields(ba, true);
        EqData ed = new EqData();

        // The type must be set first, because the switch below reads it back through ed.type().
        ed.set_type((Integer) ((ArrayList<Object>) map.get("type")).get(0));
        ed.set_error((Integer) ((ArrayList<Object>) map.get("error")).get(0));
        // The error text is looked up from the same error code just stored.
        ed.set_errorText(EqErrors.getErrorString((Integer)((ArrayList<Object>)map.get("error")).get(0)));
        // Nanoseconds are turned into whole seconds by three divisions by 1000, so 5,250,000,000
        // becomes 5. The remainder is dropped before the cast to int.
        ed.set_time((int)((Long)((ArrayList<Object>)map.get("time")).get(0)/1000/1000/1000));

        switch (ed.type()) {
            case 0:
                break;
            case 1:
                ed.set((Integer) ((ArrayList<Object>) map.get("int32")).get(0));
                break;
            case 2:
                ed.set((Float) ((ArrayList<Object>) map.get("float32")).get(0));
                break;
            case 6:
                ed.set((Double) ((ArrayList<Object>) map.get("float64")).get(0));
                break;
            case 14:
                ArrayList<Object> il = (ArrayList<Object>) map.get("integers");
                // Needs at least four elements under "integers"; fewer throw
                // IndexOutOfBoundsException from ArrayList.get.
                ed.set((Integer) il.get(0), (Integer) il.get(1), (Integer) il.get(2), (Integer) il.get(3));
                break;
            case 15:
                // i1_data is declared here but stays in scope for the later case labels, because
                // all cases share one switch block. Cases 19 and 24 reuse it as a loop counter and
                // assign it before reading it.
                int i1_data = (Integer) ((ArrayList<Object>) map.get("integer")).get(0);
                ArrayList<Object> fl = (ArrayList<Object>) map.get("floats");
                ed.set(i1_data, (Float) fl.get(0), (Float) fl.get(1), (Float) fl.get(2));
                break;
            case 16:
                dUSTR ustr = new dUSTR();
                ustr.i1_data = (Integer) ((ArrayList<Object>) map.get("integer")).get(0);
                ustr.f1_data = (Float) ((ArrayList<Object>) map.get("floats")).get(0);
                ustr.f2_data = (Float) ((ArrayList<Object>) map.get("floats")).get(1);
                // The string is turned back into bytes with the platform default charset.
                ustr.str_data = ((String) ((ArrayList<Object>) map.get("string")).get(0)).getBytes();
                // The nanosecond timestamp becomes whole seconds for time_t, mirroring the
                // multiplication in writeData.
                ustr.tm = new time_t((int)((Long) ((ArrayList<Object>) map.get("timestamp")).get(0)/1000/1000/1000));
                ed.set(ustr, 0);
                break;
            case 18:
                ArrayList<Object> tl = (ArrayList<Object>) map.get("timestamps");
                il = (ArrayList<Object>) map.get("integers");
                // Both timestamps are reduced to seconds before being passed with the two
                // integers.
                ed.set(new time_t((int)((Long) tl.get(0) / 1000 / 1000 / 1000)),
                        new time_t((int)((Long) tl.get(1) / 1000 / 1000 / 1000)),
                        (Integer) il.get(0),
                        (Integer) il.get(1));
                break;
            case 100:
                fl = (ArrayList<Object>) map.get("array");
                // The array size comes from the length of the received list, not from a separately
                // sent count, and each element is then set by index.
                ed.allocate_array(100, fl.size(), 0);
                for (int i = 0; i < fl.size(); i++) {
                    ed.set((Float) fl.get(i), i);
                }
                break;
            case 110:
                fl = (ArrayList<Object>) map.get("array");
                ed.allocate_array(110, fl.size(), 0);
                for (int i = 0; i < fl.size(); i++) {
                    ed.set((Double) fl.get(i), i);
                }
                break;
            case 105:
                il = (ArrayList<Object>) map.get("array");
                ed.allocate_array(105, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    ed.set((Integer) il.get(i), i);
                }
                break;
            case 3:
                ed.set_from_string((String) ((ArrayList<Object>) map.get("string")).get(0));
                break;
            case 4:
                ed.set_bool((Integer) ((ArrayList<Object>) map.get("boolean")).get(0));
                break;
            case 25:
                ed.set((Short) ((ArrayList<Object>) map.get("int16")).get(0));
                break;
            case 27:
                ed.set((Short) ((ArrayList<Object>) map.get("uint16")).get(0));
                break;
            case 28:
                ed.set((Integer) ((ArrayList<Object>) map.get("uint32")).get(0));
                break;
            case 26:
                ed.set((Long) ((ArrayList<Object>) map.get("int64")).get(0));
                break;
            case 29:
                ed.set((Long) ((ArrayList<Object>) map.get("uint64")).get(0));
                break;
            case 102:
                // Reads parallel FLOAT32 lists "x" and "y". The length of "x" sets the array size,
                // and "y" must be at least as long.
                dXY xy = new dXY();
                il = (ArrayList<Object>) map.get("x");
                fl = (ArrayList<Object>) map.get("y");
                ed.allocate_array(102, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    xy.x_data = (Float) il.get(i);
                    xy.y_data = (Float) fl.get(i);
                    ed.set(xy, i);
                }
                break;
            case 7:
                ed.set((String) ((ArrayList<Object>) map.get("text")).get(0));
                break;
            case 117:
                il = (ArrayList<Object>) map.get("array");
                ed.allocate_array(117, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    ed.set((Integer) il.get(i), i);
                }
                break;
            case 103:
                il = (ArrayList<Object>) map.get("integers");
                ArrayList<Object> sl = (ArrayList<Object>) map.get("strings");
                ArrayList<Object> f1l = (ArrayList<Object>) map.get("floats1");
                ArrayList<Object> f2l = (ArrayList<Object>) map.get("floats2");
                tl = (ArrayList<Object>) map.get("timestamps");
                ed.allocate_array(103, sl.size(), 0);
                for (int i = 0; i < sl.size(); i++) {
                    dUSTR ustr1 = new dUSTR();
                    ustr1.i1_data = (Integer)il.get(i);
                    ustr1.f1_data = (Float)f1l.get(i);
                    ustr1.f2_data = (Float)f2l.get(i);
                    ustr1.str_data = ((String)sl.get(i)).getBytes();
                    ustr1.tm = new time_t((int)((Long)tl.get(i) / 1000 / 1000 / 1000));
                    ed.set(ustr1, i);
                }
                break;
            case 19:
                dSPECTRUM spec = new dSPECTRUM();
                // The spectrum comment, values, step, start, status and timestamp each come from
                // their own field; "x_step" and "x_start" fill s_inc and s_start.
                spec.comment = ((String) ((ArrayList<Object>) map.get("comment")).get(0)).getBytes();
                fl = (ArrayList<Object>) map.get("array");
                spec.d_spect_array = new float[fl.size()];
                for (i1_data = 0; i1_data < fl.size(); i1_data++) {
                    spec.d_spect_array[i1_data] = (Float) fl.get(i1_data);
                }
                spec.s_inc = (Float) ((ArrayList<Object>) map.get("x_step")).get(0);
                spec.s_start = (Float) ((ArrayList<Object>) map.get("x_start")).get(0);
                spec.status = (Integer) ((ArrayList<Object>) map.get("status")).get(0);
                spec.tm = new time_t((int)((Long)((ArrayList<Object>)map.get("timestamp")).get(0)/1000/1000/1000));
                ed.set(spec);
                break;
            case 106:
                dA_BYTE abyte = new dA_BYTE();
                // Image dimensions and offsets must be INT32 fields, because each is cast to
                // Integer.
                abyte.x_dim = (Integer)((ArrayList<Object>)map.get("width")).get(0);
                abyte.y_dim = (Integer)((ArrayList<Object>)map.get("height")).get(0);
                abyte.x_offset = (Integer)((ArrayList<Object>)map.get("x_offset")).get(0);
                abyte.y_offset = (Integer)((ArrayList<Object>)map.get("y_offset")).get(0);
                abyte.option = (Integer)((ArrayList<Object>)map.get("options")).get(0);
                // The "array" entries must be Byte values, as readFields produces for INT8 and
                // UINT8 fields; the (byte) cast below unboxes each one.
                il = (ArrayList<Object>) map.get("array");
                abyte.d_byte_array = new byte[il.size()];
                for (int i=0; i<il.size(); i++) {
                    abyte.d_byte_array[i] = (byte)il.get(i);
                }
                ed.set_byte(abyte);
                break;
            case 114:
                il = (ArrayList<Object>) map.get("array");
                ed.allocate_array(114, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    ed.set((Long) il.get(i), i);
                }
                break;
            case 108:
                il = (ArrayList<Object>) map.get("x");
                fl = (ArrayList<Object>) map.get("y");
                tl = (ArrayList<Object>) map.get("z");
                // Five parallel lists are indexed by i, with the length of "x" setting the array
                // size. "z" is cast to Float even though it is read into tl.
                ArrayList<Object> il1 = (ArrayList<Object>) map.get("status");
                sl = (ArrayList<Object>) map.get("locations");
                ed.allocate_array(108, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    dXYZS xyzs = new dXYZS();
                    xyzs.x = (Float) il.get(i);
                    xyzs.y = (Float) fl.get(i);
                    xyzs.z = (Float) tl.get(i);
                    xyzs.status = (Integer) il1.get(i);
                    // loc is assigned only for a non-empty location string, so an empty string
                    // leaves it as the new dXYZS has it.
                    if (!((String) sl.get(i)).isEmpty()) {
                        xyzs.loc = ((String) sl.get(i)).getBytes();
                    }
                    ed.set(xyzs, i);
                }
                break;
            case 116:
                il = (ArrayList<Object>) map.get("array");
                ed.allocate_array(116, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    ed.set((Short) il.get(i), i);
                }
                break;
            case 118:
                il = (ArrayList<Object>) map.get("array");
                ed.allocate_array(118, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    ed.set((Long) il.get(i), i);
                }
                break;
            case 113:
                il = (ArrayList<Object>) map.get("array");
                ed.allocate_array(113, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    ed.set((Short) il.get(i), i);
                }
                break;
            case 20:
                ed.set_xml((String) ((ArrayList<Object>) map.get("xml")).get(0));
                break;
            case 24:
                dGSPECTRUM gspec = new dGSPECTRUM();
                gspec.comment = ((String) ((ArrayList<Object>) map.get("comment")).get(0)).getBytes();
                fl = (ArrayList<Object>) map.get("array");
                gspec.d_gspect_array = new float[fl.size()];
                for (i1_data = 0; i1_data < fl.size(); i1_data++) {
                    gspec.d_gspect_array[i1_data] = (Float) fl.get(i1_data);
                }
                gspec.group_inc = (Float) ((ArrayList<Object>) map.get("group_inc")).get(0);
                gspec.group_size = (Integer) ((ArrayList<Object>) map.get("group_size")).get(0);
                gspec.groups = (Integer) ((ArrayList<Object>) map.get("groups")).get(0);
                gspec.id = (Integer) ((ArrayList<Object>) map.get("id")).get(0);
                gspec.s_inc = (Float) ((ArrayList<Object>) map.get("x_step")).get(0);
                gspec.s_start = (Float) ((ArrayList<Object>) map.get("x_start")).get(0);
                gspec.stat_mask = (Integer) ((ArrayList<Object>) map.get("stat_mask")).get(0);
                fl = (ArrayList<Object>) map.get("statistics");
                gspec.statistics = new float[fl.size()];
                for (i1_data = 0; i1_data < fl.size(); i1_data++) {
                    gspec.statistics[i1_data] = (Float) fl.get(i1_data);
                }
                gspec.status = (Integer) ((ArrayList<Object>) map.get("status")).get(0);
                il = (ArrayList<Object>) map.get("timing_param");
                gspec.timing_params = new int[il.size()];
                for (i1_data = 0; i1_data < il.size(); i1_data++) {
                    gspec.timing_params[i1_data] = (Integer) il.get(i1_data);
                }
                gspec.tm = new time_t((int)((Long)((ArrayList<Object>)map.get("time")).get(0)/1000/1000/1000));
                ed.set(gspec);
                break;
            case 120:
                dTHUMBNAIL dth = new dTHUMBNAIL();
                // Every thumbnail member list is read at index i, and the length of "count" sets
                // the array size; all those lists must be at least that long.
                il = (ArrayList<Object>) map.get("count");
                ed.allocate_array(120, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    dth.average = (Double)((ArrayList<Object>)map.get("average")).get(i);
                    dth.count = (Integer)il.get(i);
                    dth.data_max = (Double)((ArrayList<Object>)map.get("data_max")).get(i);
                    dth.data_min = (Double)((ArrayList<Object>)map.get("data_min")).get(i);
                    dth.deviation = (Double)((ArrayList<Object>)map.get("deviation")).get(i);
                    dth.time_sec_0 = (Integer)((ArrayList<Object>)map.get("time_sec_0")).get(i);
                    dth.time_sec_max = (Integer)((ArrayList<Object>)map.get("time_sec_max")).get(i);
                    dth.time_sec_min = (Integer)((ArrayList<Object>)map.get("time_sec_min")).get(i);
                    ed.set(dth, i);
                }
                break;
            case 1001:
                // Time-series integers: "status" and "msec" must be INT16 fields (Short), and
                // "sec" and "values" INT32 fields (Integer), each at least as long as "status".
                dTS_INT tsi = new dTS_INT();
                dTSH tsh = new dTSH();
                sl = (ArrayList<Object>) map.get("status");
                ed.allocate_array(1001, sl.size(), 0);
                for (int i = 0; i < sl.size(); i++) {
                    tsh.status = (Short)sl.get(i);
                    tsh.tmsec = (Short)((ArrayList<Object>)map.get("msec")).get(i);
                    tsh.tsec = (Integer)((ArrayList<Object>)map.get("sec")).get(i);
                    tsi.hdr = tsh;
                    tsi.val = (Integer)((ArrayList<Object>)map.get("values")).get(i);
                    ed.set(tsi, i);
                }
                break;
            case 1002:
                // Time-series floats: the length of "values" sets the array size, and each element
                // gets a fresh dTSH built from the status, msec and sec lists at the same index.
                dTS_FLOAT flo = new dTS_FLOAT();
                fl = (ArrayList<Object>) map.get("values");
                ed.allocate_array(1002, fl.size(), 0);
                for (int i = 0; i < fl.size(); i++) {
                    flo.val = (Float)fl.get(i);
                    tsh = new dTSH();
                    tsh.status = (Short)((ArrayList<Object>)map.get("status")).get(i);
                    tsh.tmsec = (Short)((ArrayList<Object>)map.get("msec")).get(i);
                    tsh.tsec = (Integer)((ArrayList<Object>)map.get("sec")).get(i);
                    flo.hdr = tsh;
                    ed.set(flo, i);
                }
                break;
            case 1006:
                // Time-series dUSTR elements read column by column as in case 103, plus
                // per-element status, msec and sec. The "strings" list may be shorter than the
                // others, and elements past its end get no str_data.
                tsh = new dTSH();
                tl = (ArrayList<Object>) map.get("time");
                il = (ArrayList<Object>) map.get("integers");
                f1l = (ArrayList<Object>) map.get("floats1");
                f2l = (ArrayList<Object>) map.get("floats2");
                sl = (ArrayList<Object>) map.get("strings");
                ed.allocate_array(1006, il.size(), 0);
                for (int i = 0; i < il.size(); i++) {
                    dUSTR ustr1 = new dUSTR();
                    ustr1.i1_data = (Integer)il.get(i);
                    ustr1.f1_data = (Float)f1l.get(i);
                    ustr1.f2_data = (Float)f2l.get(i);
                    // The size check lets a short "strings" list pass without an
                    // IndexOutOfBoundsException.
                    if (sl.size() > i)
                        ustr1.str_data = ((String)sl.get(i)).getBytes();
                    ustr1.tm = new time_t((int)((Long)tl.get(i) / 1000 / 1000 / 1000));
                    tsh.status = (Short)((ArrayList<Object>)map.get("status")).get(i);
                    tsh.tmsec = (Short)((ArrayList<Object>)map.get("msec")).get(i);
                    tsh.tsec = (Integer)((ArrayList<Object>)map.get("sec")).get(i);
                    dTS_USTR tsu = new dTS_USTR();
                    tsu.val = ustr1;
                    tsu.hdr = tsh;
                    ed.set(tsu, i);
                }
                break;
            case 22:
                dIMAGE img = new dIMAGE();
                img.hdr = new dIMH();
                // One nanosecond "time" value is split into whole seconds and microseconds within
                // the second: 3,250,000,000 ns gives sec 3, and usec is 3,250,000 % 1,000,000 =
                // 250,000.
                img.sec = new time_t((int)((Long)((ArrayList<Object>)map.get("time")).get(0)/1000/1000/1000));
                img.usec = new time_t((int)((Long)((ArrayList<Object>)map.get("time")).get(0)/1000%1000000));
                img.hdr.width = (Integer)((ArrayList<Object>)map.get("width")).get(0);
                img.hdr.height = (Integer)((ArrayList<Object>)map.get("height")).get(0);
                img.hdr.aoi_width = (Integer)((ArrayList<Object>)map.get("aoi_width")).get(0);
                img.hdr.aoi_height = (Integer)((ArrayList<Object>)map.get("aoi_height")).get(0);
                img.hdr.event = (Integer)((ArrayList<Object>)map.get("event")).get(0);
                img.hdr.bpp = (Integer)((ArrayList<Object>)map.get("bpp")).get(0);
                img.hdr.ebitpp = (Integer)((ArrayList<Object>)map.get("ebitpp")).get(0);
                img.hdr.frame = (Integer)((ArrayList<Object>)map.get("frame")).get(0);
                img.hdr.fspare2 = (Float)((ArrayList<Object>)map.get("fspare2")).get(0);
                img.hdr.fspare3 = (Float)((ArrayList<Object>)map.get("fspare3")).get(0);
                img.hdr.fspare4 = (Float)((ArrayList<Object>)map.get("fspare4")).get(0);
                img.hdr.hbin = (Integer)((ArrayList<Object>)map.get("hbin")).get(0);
                img.hdr.image_flags = (Integer)((ArrayList<Object>)map.get("image_flags")).get(0);
                img.hdr.image_format = (Integer)((ArrayList<Object>)map.get("image_format")).get(0);
                img.hdr.image_rotation = (Float)((ArrayList<Object>)map.get("image_rotation")).get(0);
                img.hdr.ispare2 = (Integer)((ArrayList<Object>)map.get("ispare2")).get(0);
                img.hdr.ispare3 = (Integer)((ArrayList<Object>)map.get("ispare3")).get(0);
                img.hdr.ispare4 = (Integer)((ArrayList<Object>)map.get("ispare4")).get(0);
                img.hdr.length = (Integer)((ArrayList<Object>)map.get("length")).get(0);
                img.hdr.scale_x = (Float)((ArrayList<Object>)map.get("scale_x")).get(0);
                img.hdr.scale_y = (Float)((ArrayList<Object>)map.get("scale_y")).get(0);
                img.hdr.source_format = (Integer)((ArrayList<Object>)map.get("source_format")).get(0);
                img.hdr.vbin = (Integer)((ArrayList<Object>)map.get("vbin")).get(0);
                img.hdr.x_start = (Integer)((ArrayList<Object>)map.get("x_start")).get(0);
                img.hdr.y_start = (Integer)((ArrayList<Object>)map.get("y_start")).get(0);
                // hdr.length is checked against the received image elements before copying. A
                // header claiming more bytes than were sent fails with IndexOutOfBoundsException,
                // and a smaller length copies only that prefix.
                il = (ArrayList<Object>) map.get("image");
                if (img.hdr.length > il.size()) {
                    throw new IndexOutOfBoundsException("image length " + img.hdr.length +
                            " exceeds received data size " + il.size());
                }
                byte[] val = new byte[img.hdr.length];
                for (int i=0; i<img.hdr.length; i++) {
                    // Each image element must be a Byte, as readFields produces for INT8 and UINT8
                    // fields.
                    val[i] = (byte)il.get(i);
                }
                ed.set_image(val, img.hdr.length, img.hdr);
                // Status must be an INT32 field; it is applied together with the split seconds and
                // microseconds.
                int status = (Integer)((ArrayList<Object>)map.get("status")).get(0);
                ed.set_timestamp(img.sec, img.usec, status);
                ed.set_image_comm(((String)((ArrayList<Object>)map.get("comment")).get(0)).getBytes());
                break;
            default:
                // Unhandled codes leave ed with only the envelope values set.
                System.err.println("Datatype " + ed.type() + " not yet implemented in ZmqSerializer.readData");
        }
        return ed;
    }

    /**
     * Parses one structure starting at byte 0 into a map from field name to an ArrayList of
     * decoded values. It walks an offset that must follow the writer's layout exactly, with
     * padding computed from the absolute position in ba. It returns null after a message on a
     * negative or oversized field count, a negative element count, an out-of-range string length,
     * an unknown fixed type, or values running past the end of the array. A later field with the
     * same name replaces the earlier entry.
     */
    private static HashMap readFields(byte[] ba, boolean isData) {

        int offset, field_type;
        // The count may use the long form, so offset starts after however many bytes read_length
        // consumed.
        int[] offsetAndLength = read_length(ba, 0);
        offset = offsetAndLength[0];
        int num_fields = offsetAndLength[1];
        // A negative count comes from a first byte between 129 and 255, which read_length returns
        // as a negative value.
        if (num_fields < 0) {
            System.err.println("Deserialization: number of fields < 0");
            return null;
        }
        // The limit is checked before any field is read, so an oversized count costs no allocation
        // beyond this point.
        if (num_fields > max_fields_per_structure) {
            System.err.println("Deserialization: max number of fields exceeded (" + num_fields +
                    " > " + max_fields_per_structure + ")");
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();

        for (int i = 0; i < num_fields; i++) {

            ArrayList<Object> value = new ArrayList<>();
            // Worked header: a name of length 4 at offset 1 occupies 2 to 5, the type byte is at 6
            // and the count starts at 7. With a one-byte count, offset becomes 1+4+2+1 = 8.
            int len_name = read_int(ba[offset]);
            String name = new String(Arrays.copyOfRange(ba, offset + 1, offset + len_name + 1));
            field_type = read_int(ba[offset + len_name + 1]);
            offsetAndLength = read_length(ba, offset + len_name + 2);
            // offsetAndLength[0] is 1 for a short count, or 1 + padding + 8 for the long form.
            offset = offset + len_name + 2 + offsetAndLength[0];
            int num_elements = offsetAndLength[1];
            if (num_elements < 0) {
                System.err.println("Deserialization: number of elements < 0");
                return null;
            }

            // String elements are read one after another, each with its own read_length prefix;
            // the offset moves past prefix and text for each.
            if (field_type == type.STRING.ordinal()) {
                for (int k = 0; k < num_elements; k++) {
                    offsetAndLength = read_length(ba, offset);
                    offset = offset + offsetAndLength[0];
                    int length = offsetAndLength[1];
                    // The length is checked against the bytes left, so a corrupt prefix is
                    // rejected instead of producing a string cut short or padded with zero bytes
                    // by copyOfRange.
                    if (length < 0 || length > ba.length - offset) {
                        System.err.println("Deserialization: string length out of range (" + length + ")");
                        return null;
                    }
                    value.add(new String(Arrays.copyOfRange(ba, offset, offset + length)));
                    offset = offset + length;
                }
                map.put(name, value);
            } else if (field_type == type.FIELD.ordinal()) {
                // nested structure: its fields follow inline
                if ((long) num_fields + num_elements > max_fields_per_structure) {
                    System.err.println("Deserialization: max number of fields exceeded (" +
                            ((long) num_fields + num_elements) + " > " + max_fields_per_structure + ")");
                    return null;
                }
                // The nested entry itself gets no map key. Its element count is added to the
                // fields still to read, so its children are parsed by this same loop into the same
                // flat map. The sum is checked as a long above, so a huge count cannot wrap past
                // the limit.
                num_fields += num_elements;
            } else {
                // STRING and FIELD were handled above, so a width of 0 here means NULL,
                // STRING_VIEW or an unknown code.
                int bl = getByteLength(field_type);
                if (bl == 0) {
                    System.err.println("Deserialization: unknown field type " + field_type);
                    return null;
                }
                // Padding is computed from the absolute offset in ba, mirroring fillBaos, which
                // pads by the writer stream's size. An offset of 13 with width 8 gives (8-5)%8 =
                // 3.
                int padding = (bl - offset % bl) % bl;
                // The end position is computed as a long, so a large element count times the width
                // cannot overflow int and slip past the check. Zero elements skip the check, but
                // the offset below still moves past the padding, as the writer also pads before an
                // empty field.
                if (num_elements > 0 && (long) offset + padding + (long) bl * num_elements > ba.length) {
                    System.err.println("Deserialization: number of elements exceeds message size (" +
                            num_elements + ")");
                    return null;
                }
                // Decoded classes per type: BOOLEAN gives Integer, INT8 and UINT8 give Byte, the
                // 16-bit types Short, the 32-bit integer types Integer, the 64-bit integer types
                // including TIMESTAMP and EVENT_ID Long, FLOAT32 Float and FLOAT64 Double.
                // Unsigned types come back as the same signed class, so a UINT16 of 65535 reads as
                // -1.
                for (int k = 0; k < num_elements; k++) {
                    int koffset = offset + padding + (bl * k);
                    byte[] bb = Arrays.copyOfRange(ba, koffset, koffset + bl);
                    // The cast sign-extends, so a stored byte of 255 reads as -1.
                    if (field_type == type.BOOLEAN.ordinal()) {
                        value.add((int) bb[0]);
                    }
                    if (field_type == type.INT8.ordinal()) {
                        value.add(bb[0]);
                    }
                    if (field_type == type.UINT8.ordinal()) {
                        value.add(bb[0]);
                    }
                    if (field_type == type.INT16.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getShort());
                    }
                    if (field_type == type.UINT16.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getShort());
                    }
                    if (field_type == type.INT32.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    }
                    if (field_type == type.UINT32.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    }
                    if (field_type == type.INT64.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                    if (field_type == type.UINT64.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                    if (field_type == type.FLOAT32.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    }
                    if (field_type == type.FLOAT64.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getDouble());
                    }
                    if (field_type == type.TIMESTAMP.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                    if (field_type == type.EVENT_ID.ordinal()) {
                        value.add(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong());
                    }
                }
                map.put(name, value);
                // Skips the padding and every element in one step, ready for the next field
                // header.
                offset = offset + padding + bl * num_elements;
            }
        }
        // For a data message, the bytes after the first structure form a second structure. Copying
        // them restarts offsets at 0, so that structure's padding is measured from its own first
        // byte. The nested call passes false, so at most two structures are read.
        if (isData) {
            ba = Arrays.copyOfRange(ba, offset, ba.length);
            // Requires a "type" entry in the first structure, decoded as an Integer so that
            // equals(99) can match. Type 99 stores the second structure's map under "structure";
            // any other type merges it into this map, where a payload field with the same name as
            // an envelope field replaces it.
            if (((ArrayList<Object>) map.get("type")).get(0).equals(99)) {
                map.put("structure", readFields(ba, false));
            } else {
                map.putAll(readFields(ba, false));
            }
        }
        return map;
    }

    // lengths below 128 take one byte; longer ones marker byte 128, then an 8-byte aligned length
    private static void writeLength(ByteArrayOutputStream out, int length) throws IOException {
        // A length below 128 is written as one byte holding the length itself; 0 takes this path
        // too.
        if (length < 128) {
            out.write(length);
            return;
        }
        // Example: with 8 bytes already in out, the marker makes 9, seven zeros bring it to 16,
        // and the 8-byte little-endian length fills 16 to 23, so 16 bytes are used in all. Padding
        // follows the stream size, as in fillBaos.
        out.write(128);
        while (out.size() % 8 != 0) {
            out.write(0);
        }
        // The int length is widened to a long, so the upper four bytes are zero for any
        // non-negative length.
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(length).array());
    }

    // returns {bytes consumed, length}; marker byte 128 means an 8-byte aligned length follows
    private static int[] read_length(byte[] ba, int offset) {

        // Index 0 is the number of bytes consumed and index 1 the length. The defaults {1, 1}
        // describe a one-byte length.
        int[] length = {1, 1};
        // (byte) 128 is -128 as a signed Java byte, so the marker is compared against that value.
        if (ba[offset] == (byte) 128) {
            int bl = 8;
            // Mirrors writeLength: with the marker at offset 8, padding is (8-9%8)%8 = 7, the long
            // is read from 16 to 23, and 1+7+8 = 16 bytes are consumed.
            int padding = (bl - (offset + 1) % bl) % bl;
            byte[] bb = Arrays.copyOfRange(ba, offset + 1 + padding, offset + 1 + padding + bl);
            // The cast to int keeps only the low 32 bits of the decoded long.
            length[1] = (int) ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).getLong();
            length[0] = 1 + padding + 8;
        } else if (ba[offset] < 128) {
            // Every byte other than the marker lands here: 0 to 127 give the length itself, and
            // 129 to 255 give -127 to -1, which readFields rejects as negative counts or lengths.
            length[1] = ba[offset];
        } else {
            // The message prints ba[0] rather than the byte at offset; the default {1, 1} is
            // returned in this case.
            System.err.println("ZmqSerializer.read_length: Unsupported storage mode " + ba[0]);
        }
        return length;
    }

    /**
     * Widens a name-length or type-code byte to int, keeping the byte's signed value.
     */
    private static int read_int(byte b) {

        int length = 0;
        // A Java byte is at most 127, so this test compares the signed value and returns it
        // unchanged.
        if (b < 128) {
            length = b;
        } else {
            System.err.println("ZmqSerializer.read_int: wrong header byte length");
        }
        return length;
    }
}
