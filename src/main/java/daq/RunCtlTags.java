/*
 * Element and attribute names of the DAQ archive's XML: channel descriptions, the request sent to
 * the archive server and its reply, and the archive root folders of the accelerators. The reply
 * and request tables hold text prefixes that end just before a value closed by "'/>" (see
 * daq_xml_reply.get_xml_reply and daq_xml_request.get_xml_request); daq_reply_tags_s holds the
 * element names and daq_reply_attrs the attribute names behind those prefixes.
 */
package daq;

public interface RunCtlTags extends DaqEvent {
    String[] TTF2_ROOT_DIR = {"/daq/ttf2/", "/daq/xfel/", "/daq/test/", "/daq/alps/"};

    String[] TTF2_CHAN_DESCR_TAGS = {
        "DAQChannels", "DAQChannel", "EvType", "Stream", "Prop", "DAQName", "Desc", "Units", "MaxSize",
        "Bit", "BitName", "BitDesc", "Dim", "DimName", "DimDesc", "DimUnits", "SBName", "DType", "Count",
        "SetPoint", "Subsystem", "DBKey", "Stat", "StatName", "StatDesc", "StatUnits"};

    String[] daq_reply_tags_s = {
        "DAQReply", "Port", "Reason", "Statistics", "TStart", "TStop", "Files", "FIds", "Events", "DataLoc",
        "FoundFile", "NFChannel", "NFFile", "Avail"};

    String[] daq_reply_attrs = {
        "", "rep", "text", "", "time", "time", "num", "num", "num", "num", "name", "name", "name", "num"};

    String[] daq_reply_tags = {
        "<DAQReply>", "<Port rep='", "<Reason text='", "<Statistics>", "<TStart time='", "<TStop time='",
        "<Files num='", "<FIds num='", "<Events num='", "<DataLoc num='", "<FoundFile name='",
        "<NFChannel name='", "<NFFile name='", "<Avail num='", "</Statistics>", "</DAQReply>"};

    /** [0] and [15] open and close a request; the others prefix one value each. */
    String[] daq_request_tags = {
        "<DAQRequest>", "<ReqType type='", "<ReqStart time='", "<ReqStop time='", "<RunFirst run='",
        "<RunLast run='", "<Exp name='", "<DDir name='", "<CDir name='", "<Chan name='", "<File name='",
        "<CommMode mode='", "<ScanMode mode='", "<Linac name='", "<ReqId id='", "</DAQRequest>"};
}
