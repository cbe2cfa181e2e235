/*
 * Pairs a payload with a data type and a device type. The payload is either an EqData, set by the
 * default and EqData constructors, or a slow-data block of the 2010 or 2024 layout, kept as given.
 * The constructor used decides which references are null, and set_data works only when data is
 * present.
 */
package daq;

import ttf.doocs.clnt.EqData;

//-------------------------------------------------------------------------------------
/**
 * <CODE>EqDataDtype</CODE> is container class for keeping data and type for <CODE>EqData</CODE>
 * it is used for optimizing Pack-Unpack speed
 *
 */
public class EqDataDtype {
    /** Reference to data object
     */
    public ttf2_slow_data_block_2010  slblock;
    /** Reference to 2024 data object
   */
public ttf2_slow_data_block_2024  slblock2024;

    /** Reference to <CODE>EqData</CODE>
     */
    public EqData  data;
    /** Data type
     */
    public int dtype;
    /** Device type
     */
    public int devtype;

    /** Default constructor
     */
    public EqDataDtype()
    {
        // Allocates every payload, so no reference field is null after this constructor.
        slblock = new ttf2_slow_data_block_2010();
        slblock2024= new ttf2_slow_data_block_2024();
        data = new EqData();
        data.init();
        dtype   = 0;
        devtype = 0;
    }
    /** Constructor with parameters
     * @param dat <CODE>EqData</CODE>
     * @param dt data type
      * @param dvt device type
      */
    public EqDataDtype(EqData dat, int dt, int dvt)
    {
        // The field holds a new EqData filled through copy_from, not the dat reference itself.
        this.data = new EqData();
        this.data.init();
        this.data.copy_from(dat);
        // A dt of 0 means take the type from the copied data. dvt falls back to the dt argument,
        // not to the derived dtype, so dt 0 and dvt 0 give devtype 0.
        if(dt == 0) this.dtype = this.data.type();
        else       this.dtype = dt;
        if(dvt > 0) this.devtype = dvt;
        else        this.devtype = dt;
        this.slblock = null;
        this.slblock2024 = null;
    }
    /** Constructor with parameters
     * @param dat ttf2_slow_data_block
     */
    public EqDataDtype(ttf2_slow_data_block_2010 dat)
    {
        // The block is kept by reference, and both type fields are fixed at 33 for slow-data
        // blocks.
        this.slblock = dat;
        this.slblock2024 = null;
        this.data = null;
        this.dtype = 33;
        this.devtype = 33;
    }
    /** Constructor with parameters
     * @param dat ttf2_slow_data_block_2024
     */
    public EqDataDtype(ttf2_slow_data_block_2024 dat)
    {
        this.slblock2024 = dat;
        this.slblock = null;
        this.data = null;
        this.dtype = 33;
        this.devtype = 33;
    }
    /** Set type
      * @param type New type
      */
    public void  set_dtype(int type)
    {
        this.dtype = type;
    }
    /** Set device type
      * @param type New type
      */
    public void  set_devtype(int type)
    {
        this.devtype = type;
    }
    /** Set Data
      * @param dat New data
      */
    public void  set_data(EqData dat)
    {
        // Fills the existing data object, so data must be non-null; both slow-data constructors
        // leave it null, and this call then throws NullPointerException.
        this.data.copy_from(dat);
    }
}
