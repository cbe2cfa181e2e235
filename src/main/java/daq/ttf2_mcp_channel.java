/*
 * Per-channel values in front of the data of a MCP spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_mcp_channel {
    public float mcp1, mcp2, mcp3, mcp4, phd1, phd2, mcp5, mcp6;

    public static int get_size_nodata() {
        return 8 * 4;
    }
}
