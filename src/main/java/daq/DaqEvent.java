/*
 * Names of the DAQ event types and server-block (data) types, indexed by their codes in
 * Event_HH.TTF2_EVTYPE and Event_HH.TTF2_SUBBLOCK_TYPE, and the names of the accelerators whose
 * archives can be asked (TTF2_ADM_ROOT_DIR, in the order of RunCtlTags.TTF2_ROOT_DIR).
 */
package daq;

/**
 * Constants only; RunCtlTags extends this interface, so its implementers, such as daq_xml_request,
 * use these names without qualifying them.
 */
public interface DaqEvent {
    /**
     * A linac's index is its position here, as returned by EventUtil.GetLinacIndex (any case), and
     * it selects the same slot of RunCtlTags.TTF2_ROOT_DIR. For example, "xfel" gives 1, which
     * gives "/daq/xfel/", so both arrays must keep the same order.
     */
    String[] TTF2_ADM_ROOT_DIR = {"FLASH", "XFEL", "TEST", "ALPS"};
    /**
     * Always element 0, so reordering TTF2_ADM_ROOT_DIR changes this default.
     */
    String DESY_LINAC_SELECT = TTF2_ADM_ROOT_DIR[0];

    /**
     * Each row is {short name, description}, and the row index is the event type code. There are
     * 32 rows for codes 0 to 31, and codes 28 to 31 have only generic names and empty
     * descriptions.
     */
    String[][] event_types_a = {
        {"HB", "Heartbeat"}, {"NORMAL", "Normal event"}, {"BOR", "Begin of run"}, {"EOR", "End of run"},
        {"ENV", "Environment slow data"}, {"UPD", "Update event"}, {"IMAGE", "Camera image"},
        {"WS", "Wire scanner"}, {"MCP", "MCP"}, {"WSS", "Wire scanner server"}, {"BL1", "Beam loss monitor 1"},
        {"BL2", "Beam loss monitor 2"}, {"BL3", "Beam loss monitor 3"}, {"PG0", "Wave generator 0"},
        {"PG1", "Wave generator 1"}, {"PG2", "Wave generator 2"}, {"GMD", "Gas monitor detector"},
        {"PHOTEN", "Photon energy"}, {"PHOTWL", "Photon wavelength"}, {"BEAM_ENERGY", "Beam energy"},
        {"LLRF_ML", "LLRF machine learning"}, {"BEAM_ENERGY_BYPASS", "Beam energy bypass"},
        {"SPECTR_1", "Spectrometer 1"}, {"SPECTR_2", "Spectrometer 2"}, {"SPECTR_3", "Spectrometer 3"},
        {"SPECTR_4", "Spectrometer 4"}, {"SPECTR_5", "Spectrometer 5"}, {"TOROID_ML", "Toroids"},
        {"EV28", ""}, {"EV29", ""}, {"EV30", ""}, {"EV31", ""}};

    /**
     * Row index is the block type code, with 64 rows. EventUtil.block_name_from_mask maps mask bit
     * j (below 31) to row j, or to row j+32 when the sign bit is set. For example, 0x40 gives row
     * 6 "BPM", and 0x80000040 gives row 38 "BPM_2010", so rows 31 and 63 are never named from a
     * mask.
     */
    String[][] sblock_types_a = {
        {"NONE", ""}, {"UPD", "Update"}, {"ENV_DICT", "Environment dictionary"}, {"ENV", "Environment data"},
        {"BOR", "Begin of run"}, {"EOR", "End of run"}, {"BPM", "BPM"}, {"BPM_Z", "BPM zero suppressed"},
        {"BPM_S", "BPM sectors"}, {"SINGLE", "Single channel"}, {"TOROID", "Toroid"}, {"RF_250K", "RF"},
        {"ENERGY", "Beam energy"}, {"IMAGE", "Image"}, {"WS_FAST", "Wire scanner fast"},
        {"WS_SLOW", "Wire scanner slow"}, {"CPLINTL", "Coupler interlock"}, {"GUNINTL", "Gun interlock"},
        {"MCP", "MCP"}, {"PHM", "Photo monitor"}, {"WSS_RAW", "Wire scanner raw"}, {"WSS_COR", "Wire scanner results"},
        {"NAME_VALUE", "Name/value pairs"}, {"EQDATA", "Equipment data"}, {"IMG_ROI1", "Image ROI 1"},
        {"IMG_ROI2", "Image ROI 2"}, {"IMG_ROI3", "Image ROI 3"}, {"IMAGE_EXT", "Image extended"},
        {"GENERIC_SPECT", "Generic spectra"}, {"B29", ""}, {"B30", ""}, {"UPD_31", "Update (old)"}, {"B32", ""},
        {"UPD_2010", "Update"}, {"ENV_DICT_2010", "Environment dictionary"}, {"ENV_2010", "Environment data"},
        {"BOR_2010", "Begin of run"}, {"EOR_2010", "End of run"}, {"BPM_2010", "BPM"}, {"BPM_Z_2010", "BPM zero suppressed"},
        {"BPM_S_2010", "BPM sectors"}, {"1CHAN_2010", "One channel"}, {"TOROID_2010", "Toroid"}, {"RF_250K_2010", "RF"},
        {"ENERGY_2010", "Beam energy"}, {"2CHAN_2010", "Two channels"}, {"WS_2010", "Wire scanner"},
        {"4CHAN_2010", "Four channels"}, {"CPLINTL_2010", "Coupler interlock"}, {"GUNINTL_2010", "Gun interlock"},
        {"MCP_2010", "MCP"}, {"PHM_2010", "Photo monitor"}, {"6CHAN_2010", "Six channels"}, {"8CHAN_2010", "Eight channels"},
        {"B54", ""}, {"B55", ""}, {"B56", ""}, {"B57", ""}, {"B58", ""}, {"B59", ""},
        {"3CHAN_2010", "Three channels"}, {"5CHAN_2010", "Five channels"}, {"7CHAN_2010", "Seven channels"},
        {"EXTRA_AMPL_PHASE", "Amplitude and phase"}};
}
