/*
 * One pair of a name/value block: an 80-byte name and a float value.
 */
package daq;

public class ttf2_name_value_channel {
    public byte[] name = new byte[Event_HH.STRING_LENGTH];
    public float value;
}
