/*
 * Collects the numeric codes, limits and bit masks shared by the data-acquisition event stream. It
 * covers default periods, image format and flag codes, stream marker words, statistic indices with
 * their printable names, subblock and event type codes, and small record classes for image
 * headers. Nothing here runs: other code compares values against these constants or uses them as
 * bounds and indices. Values in the nested classes are of two kinds. Some are sequential codes,
 * where one value fills a field; others are single-bit flags that are ORed into one word and
 * tested with a mask.
 */
package daq;

/**
 * Every member is a compile-time constant or a nested type, so the class keeps no state. An
 * instance is only needed to create the non-static image record classes.
 */
public class Event_HH {

	public static final int STRING_LENGTH=80;
	/**
	 * Sizes are counted in 4K DMA pages, so the default of 1000 pages amounts to 4,096,000 bytes
	 * with 4096-byte pages.
	 */
	public static final int TTF2_SBLOCK_LENGTH_DEF=1000;	/* Maximum standard subblock length in 4K DMA pages	*/
	public static final int TTF2_SVR_LNAME=48;				/* Name length for databases etc.,NOT USED IN USER CODE */
	/**
	 * All the _2010 lengths are 256, the same width as the server name field that SBHeader_2024
	 * reads. The unsuffixed lengths (48, 32, 80) are shorter.
	 */
	public static final int TTF2_SVR_LNAME_2010=256;		/* New parameter for test waveform server     NOT USED in USER CODE */
	public static final int TTF2_CHAN_LNAME=32;			/* Extended name length for channels		*/
	public static final int TTF2_CHAN_LNAME_2010=256;		/* New parameter for test waveform server			*/
	
	public static final int TTF2_EVRATE_MAX=20;			/* Maximum clock frequency (Hz) - used for testing only */
	public static final int TTF2_PROP_LNAME=80;			/* Channel name full length			*/
	public static final int TTF2_PROP_LNAME_2010=256;		/* New parameter for test waveform server			*/

	public static final int TTF2_MAX_EV_STREAMS=32;		/* Maximum number of streams per event	*/
	public static final int TTF2_MAX_CHAN_DEV=64;		/* Maximum number of channels per device	*/
	public static final int TTF2_BUNCH_MAX=8192;			/* Maximum number of bunches per MacroPulse */
	/**
	 * A period is split into a seconds part and a microseconds part that add up. Here 0 s + 100000
	 * us = 0.1 s, which is one update per cycle at the 10 Hz default frequency below.
	 */
	public static final int TTF2_PERIOD_DEF_S=0;			/* Default update PERIOD (s_part) */
	public static final int TTF2_PERIOD_DEF_US=100000;		/* Default update PERIOD (us_part) */
	public static final int TTF2_FREQUENCY_DEF_HZ=10;		/* Default clocking frequency	*/
	public static final int TTF2_FREQUENCY_CUR_HZ=10;		/* Default clocking frequency	*/
	/**
	 * A packed channel word keeps the data type in its low 16 bits and a second value above them.
	 * For example, 0x00030002 gives type 0x00030002 & 0xffff = 2 and, after an unsigned shift by
	 * 16, the value 3.
	 */
	public static final int TTF2_DATA_TYPE_MASK=0xffff;	/* Channel data type mask */
	public static final int TTF2_DATA_TYPE_DEV_SHIFT=16;	/* Parameter index shift */

	/**
	 * Same seconds-plus-microseconds split as the fast period: 1 s + 0 us gives one environment
	 * update per second, ten times slower than the 0.1 s default above.
	 */
	public static final int TTF2_ENV_PERIOD_DEF_S=1;		/* Default Env update PERIOD (s_part)		*/
	public static final int TTF2_ENV_PERIOD_DEF_US=0;		/* Default Env update PERIOD (us_part)		*/
	/**
	 * Counted in 4K pages like TTF2_SBLOCK_LENGTH_DEF: 4 pages are 16384 bytes with 4096-byte
	 * pages.
	 */
	public static final int TTF2_ENV_SBLOCK_LENGTH_DEF=4;	/* Default environment subblock length (4K pages)	*/
	public static final int TTF2_ENV_VALUE_DELTA_DEF=0;	/* Default ENV absolute change notification value */
	public static final int TTF2_ENV_VALUE_RDELTA_DEF=0;	/* Default ENV relative change notification value */
	/**
	 * The mask covers bits 16 to 23. A board error pattern is taken out with (word & mask) >>> 16,
	 * which gives a value from 0 to 255.
	 */
	public static final int TTF2_VME_BOARD_ERR_MASK=0x00ff0000;	/* High mask which shift error pattern over the index */

	/**
	 * Format codes 0x0 to 0xc are sequential values, not bits. Exactly one of them goes in a
	 * format field and they must not be ORed together. The stated pixel widths give the raw size,
	 * e.g. RGB at 640x480 is 640*480*3 = 921600 bytes.
	 */
	public static final int TTF2_IMAGE_FORMAT_GRAY=0x0;	/* Pixel width is 1 byte	*/
	public static final int TTF2_IMAGE_FORMAT_RGB=0x1;		/* Pixel width is 3 bytes	*/
	public static final int TTF2_IMAGE_FORMAT_RGBA=0x2;	/* Pixel width is 4 byte	*/
	public static final int TTF2_IMAGE_FORMAT_RGB15=0x3;	/* Pixel width is 2 bytes,MSB is 0	*/
	public static final int TTF2_IMAGE_FORMAT_RGB16=0x4;	/* Pixel width is 2 bytes	*/
	public static final int TTF2_IMAGE_FORMAT_JPEG=0x5;	/* JPEG, quality/compression ratio  */
	public static final int TTF2_IMAGE_FORMAT_TIFF=0x6;	/* TIFF, pixel size 1 2 or 3 bytes  */
	public static final int TTF2_IMAGE_FORMAT_YUV411=0x7;	/* 4-1-1 in beg,v,u byte order  */
	public static final int TTF2_IMAGE_FORMAT_YUV422=0x8;	/*4-2-2 byte order: 0-y0 u1 y1 u2 y2 u3 y3 u4..  */
	public static final int TTF2_IMAGE_FORMAT_YUV444=0x9;	/* Lab byte order  */
	public static final int TTF2_IMAGE_FORMAT_HUFFYUV=0xa;	/* HUFFYUV byte order  */
	public static final int TTF2_IMAGE_FORMAT_BMP=0xb;		/* Windows BMP l-e	*/
	public static final int TTF2_IMAGE_FORMAT_BAYER=0xc;	/* Bayer, 1 byte per pixel	*/

	/**
	 * These four flags use distinct bits 0x1, 0x2, 0x4 and 0x8, so they can be combined with OR
	 * and tested with AND. For example, lossless plus horizontal flip is 0x2 | 0x4 = 0x6.
	 */
	public static final int TTF2_IMAGE_LITTLE_ENDIAN_BYTE_ORDER=0x1;	/* If set (default) don't flip R and B	*/

	public static final int TTF2_IMAGE_LOSSLESS=0x2;	/* If set transmit image in lossless mode (if available)   */
	public static final int TTF2_IMAGE_HORIZONTAL_FLIP_180=0x4;	/* If set flip NxM image along the horizontal axis   */
	public static final int TTF2_IMAGE_VERTICAL_FLIP_180=0x8;	/* If set flip NxM image along the vertical axis */

	/**
	 * Content selection bits run from 0x1 to 0x40 and can be combined, e.g. full frame plus X
	 * statistics is 0x1 | 0x2 = 0x3. Their low four values repeat the image flag bits above, so
	 * the two sets must be kept in separate words.
	 */
	public static final int TTF2_IMAGE_DATA_FULL=(0x0001);	/* Transmit full frame */
	public static final int TTF2_IMAGE_ROI_STATX=(0x0002);	/* Transmit ROI Statistic along X axis */
	public static final int TTF2_IMAGE_ROI_STATY=(0x0004);	/* Transmit ROI Statistic along Y axis */
	public static final int TTF2_IMAGE_ROI_STATZ=(0x0008);	/* Transmit ROI Statistic along Z axis */
	public static final int TTF2_IMAGE_ROI_SPECTX=(0x0010);/* Transmit ROI Spectrum along X axis */
	public static final int TTF2_IMAGE_ROI_SPECTY=(0x0020);/* Transmit ROI Spectrum along Y axis */
	public static final int TTF2_IMAGE_ROI_SPECTZ=(0x0040);/* Transmit ROI Spectrum along Z axis */

	/**
	 * Both ROI parameter limits are 8. They are kept as separate constants, so the channel limit
	 * and the image block limit can change independently.
	 */
	public static final int TTF2_ROI_CHANNEL_MAX_PRM=8;	/* Max number of parameters in ROI channel */
	public static final int TTF2_ROI_MAX_PRM=8;			/* Max number of parameters in Image ROI block */

	/**
	 * Each SWAP constant holds the same four bytes as its partner in reverse order. Matching the
	 * SWAP value instead of the plain one therefore shows that the data was written in the other
	 * byte order. The literal is above 0x7FFFFFFF, so Java stores it as a negative int. Compare it
	 * with a 32-bit read: widened to long it sign-extends and no longer equals the same bits read
	 * as an unsigned value.
	 */
	public static final int TTF2_EVENT_PATTERN=0xFFEEFFEE;		/* Event pattern used in Event stream */
	public static final int TTF2_EVENT_PATTERN_SWAP=0xEEFFEEFF;/* Event pattern used in Event stream */

	/**
	 * The 2010 and 2024 event markers differ from the original and from each other. A reader can
	 * therefore tell the stream generation and the byte order apart from the first word.
	 */
	public static final int TTF2_EVENT_PATTERN_2010=0xFFEEFFDD;/* Event pattern used in Event stream */
	public static final int TTF2_EVENT_PATTERN_SWAP_2010=0xDDFFEEFF;/* Event pattern used in Event stream */

	public static final int TTF2_EVENT_PATTERN_2024=0xFFCCFFCC;/* Event pattern used in Event stream */
	public static final int TTF2_EVENT_PATTERN_SWAP_2024=0xCCFFCCFF;/* Event pattern used in Event stream */

	/**
	 * The slow-data markers are distinct from every event-stream marker above, so one word tells
	 * slow data from events. Each one again has a byte-reversed SWAP partner.
	 */
	public static final int TTF2_SLOW_DATA_PATTERN_2010=0xFFEEFFCC;/* Event pattern used in slow data stream */
	public static final int TTF2_SLOW_DATA_PATTERN_SWAP_2010=0xCCFFEEFF;/* Event pattern used in slow data stream */

	public static final int TTF2_SLOW_DATA_PATTERN_2024=0xFFEEFFFF;/* Event pattern used in slow data stream */
	public static final int TTF2_SLOW_DATA_PATTERN_SWAP_2024=0xFFFFEEFF;/* Event pattern used in slow data stream */

	/**
	 * Read as a rate in Hz, 10 allows at most one frame request every 100 ms.
	 */
	public static final int DAQ_WS_NOTBUSY=10;/*	If we request the frame from camera we must not poll it faster than 10Hz */

	/**
	 * The indices run from 0 to 31 with no gaps. Each one is the position of its name in
	 * daq_chan_statistics_a_2010, so adding or renumbering an index needs the same change in that
	 * array.
	 */
	public static final int SPEC_STAT_MIN=0;	/* Minimum 			*/
	public static final int SPEC_STAT_MAX=1;	/* Maximum			*/
	public static final int SPEC_STAT_MEAN=2;	/* Mean value			*/
	public static final int SPEC_STAT_RMS=3;	/* RMS			*/
	public static final int SPEC_STAT_SIGMA=4;	/* Standard deviation		*/
	public static final int SPEC_STAT_PP_ON=5;	/* Pulse present flag	*/
	public static final int SPEC_STAT_PP_A0=6;	/* Centroid fitting parameter	*/
	public static final int SPEC_STAT_PP_A1=7;	/* Centroid fitting parameter	*/
	public static final int SPEC_STAT_PP_A2=8;	/* Centroid fitting parameter	*/

	/**
	 * The spare indices fill every slot from 9 to 31, so the numbering stays contiguous up to the
	 * last array position.
	 */
	public static final int SPEC_STAT_SPARE0=9;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE1=10;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE2=11;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE3=12;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE4=13;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE5=14;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE6=15;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE7=16;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE8=17;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE9=18;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE10=19;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE11=20;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE12=21;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE13=22;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE14=23;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE15=24;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE16=25;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE17=26;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE18=27;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE19=28;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE20=29;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE21=30;	/* Spare statistic parameters	*/
	public static final int SPEC_STAT_SPARE22=31;/* Spare statistic parameters	*/

	/**
	 * Position i holds the printable name of statistic index i: SPEC_STAT_RMS = 3 maps to "RMS"
	 * and SPEC_STAT_SPARE22 = 31 maps to the last entry. The array has 32 entries, so a valid
	 * index lies between 0 and 31.
	 */
	public static final String daq_chan_statistics_a_2010[] = {
							"MIN",
							"MAX",
							"MEAN",
							"RMS",
							"SIGMA",
							"PP_ON",
							"PP_A0",
							"PP_A1",
							"PP_A2",
							"SPARE0",
							"SPARE1",
							"SPARE2",
							"SPARE3",
							"SPARE4",
							"SPARE5",
							"SPARE6",
							"SPARE7",
							"SPARE8",
							"SPARE9",
							"SPARE10",
							"SPARE11",
							"SPARE12",
							"SPARE13",
							"SPARE14",
							"SPARE15",
							"SPARE16",
							"SPARE17",
							"SPARE18",
							"SPARE19",
							"SPARE20",
							"SPARE21",
							"SPARE22"
								};

	/**
	 * A pair of ints: a marker word followed by a length or request number. As a non-static inner
	 * class it can only be created through an Event_HH instance, e.g. new Event_HH().new
	 * ttf2_image_head(). Its fields are package-private and it has no methods.
	 */
	public class ttf2_image_head{int pattern, length;}
	/**
	 * Same two-word shape as ttf2_image_head, with the requested frame number in place of the
	 * length.
	 */
	public class ttf2_image_request{int pattern,frame_req;}
	/**
	 * Ten int fields describing one frame. Width, height and bytes per pixel give the uncompressed
	 * size, e.g. 640x480 at 2 bytes is 614400 bytes. The time stamp is split into seconds and
	 * microseconds like the periods above.
	 */
	public class ttf2_image_header{
		int w;				/* Image width					*/
		int h;				/* Image height					*/
		int bpp;				/* Bytes per pixel (1,2,3)		*/
		int compr;			/* Image compression ratio		*/
		int usec;			/* Frame arrival timestamp (us)	*/
		int sec;				/* Frame arrival timestamp (s)	*/
		int frame;			/* Frame number					*/
		int frame_req;		/* Requested frame				*/
		int event_nm;		/* Event number                 */
		int error;			/* InperReturn error code		*/
	};
	/**
	 * Puts the short marker-and-length head in front of the full frame header, so both can be
	 * handled as one record.
	 */
	public class ttf2_image_intro{
		ttf2_image_head intro;
		ttf2_image_header head;
	};

	/**
	 * A shorter frame description without time stamps or error code. Its length field carries the
	 * byte count of the frame data, which can differ from w*h*bpp when compr is set.
	 */
	public class ttf2_image_frame_head{
		int w;				/* Image width					*/
		int h;				/* Image height					*/
		int bpp;				/* Bytes per pixel (1,2,3)		*/
		int compr;			/* Image compression ratio		*/
		/* This frame block is written by the image server */
		int frame;			/* Frame number					*/
		int event_nm;		/* Event number                 */
		int length;			/* Frame length					*/
	};

	/**
	 * An extended frame description: the full field of view, an area of interest placed at x_start
	 * and y_start inside it, binning, depths and formats. After these come float scaling and
	 * rotation values, spare slots and the frame length.
	 */
	public class ttf2_image_ext_frame_head{
		int width;			/* Field of View width		*/
		int height;			/* Field of View height		*/
		int aoi_width;		/* Area of Interest width	*/
		int aoi_height;		/* Area of Interest height	*/
		int x_start;			/* Horizontal AOI offset	*/
		int y_start;			/* Vertical AOI offset		*/
		int bpp;				/* Output picture depth		*/
		int ebitpp;			/* Effective depth			*/
		int hbin;
		int vbin;
		/**
		 * source_format describes the transmitted image and image_format the output image. They
		 * can hold different values when the image is converted in between.
		 */
		int source_format;	/* Depth of transmitted image	*/
		int image_format;	/* Output image format			*/

		int frame;			/* Frame number					*/
		int event;			/* Event number                 */
		float scale_x;		/* Electrical to Physical scale	*/
		float scale_y;		/* Electrical to Physical scale	*/
		float image_rotation;/* CW image rotation angle		*/
		float fspare2;
		float fspare3;
		float fspare4;
		/**
		 * Holds the TTF2_IMAGE_ flag bits 0x1 to 0x8 defined above, ORed together.
		 */
		int image_flags;		/* As defined above TTF2_IMAGE_	*/
		int ispare2;
		int ispare3;
		int ispare4;
		int length;			/* Frame length					*/
	};
	
	/**
	 * Event type codes run from 0 to 27 without gaps. TTF2_EV_EVMAX = 32 is their upper bound, so
	 * a new type must take a value from 28 to 31.
	 */
	public static class TTF2_EVTYPE{
		public static final int TTF2_EV_HB=0;			/* Heartbeat event			*/
		public static final int TTF2_EV_NORMAL=1;		/* Normal event					*/
		public static final int TTF2_EV_BOR=2;			/* Begin of run	*/
		public static final int TTF2_EV_EOR=3;			/* End of run	*/
		public static final int TTF2_EV_ENV=4;			/* Environment slow data	*/
		public static final int TTF2_EV_UPD=5;			/* Update event					*/
		public static final int TTF2_EV_IMAGE=6;		/* Camera Image					*/
		public static final int TTF2_EV_WS=7;			/* Wire Scanner test event		*/
		public static final int TTF2_EV_MCP=8;			/* MCP test event				*/
		public static final int TTF2_EV_WSS=9;			/* Dedicated Wire Scanner Server*/
		public static final int TTF2_EV_BL1=10;		/* BLM1  Az.19 beam loss monitor*/
		public static final int TTF2_EV_BL2=11;		/* BLM2  Az.24 beam loss monitor*/
		public static final int TTF2_EV_BL3=12;		/* BLM3  Az.3  beam loss monitor*/
		public static final int TTF2_EV_PG0=13;		/* Bunch compressor wave generator rms*/
		public static final int TTF2_EV_PG1=14;		/* Bunch compressor wave generator rms*/
		public static final int TTF2_EV_PG2=15;		/* Bunch compressor wave generator rms*/
		public static final int TTF2_EV_GMD=16;		/* Gas monitor detector test events (complex)*/
		public static final int TTF2_EV_PHOTEN=17;		/* Photo monitor test event Energy data*/
		public static final int TTF2_EV_PHOTWL=18;		/* Photo monitor test Wavelength data*/
		public static final int TTF2_EV_BEAM_ENERGY=19;	/* Beam energy only event			*/
		public static final int TTF2_EV_LLRF_ML=20;	/* LLRF MachineLearn event			*/
		public static final int TTF2_EV_BEAM_ENERGY_BYPASS=21;	/* Beam energy bypass		*/
		public static final int TTF2_EV_SPECTR_1=22;	/* Generic 1-st spectrometer event			*/
		public static final int TTF2_EV_SPECTR_2=23;	/* Generic 2-nd spectrometer event			*/
		public static final int TTF2_EV_SPECTR_3=24;	/* Generic 3-rd spectrometer event			*/
		public static final int TTF2_EV_SPECTR_4=25;	/* Generic 4-th spectrometer event			*/
		public static final int TTF2_EV_SPECTR_5=26;	/* Generic 5-th spectrometer event			*/
		public static final int TTF2_EV_TOROID_ML=27;/* New XFEL Torpoids towards Machine Learning Event */
		public static final int TTF2_EV_EVMAX=32;		/* Maximum number of events			*/
	};
	
	/**
	 * Subblock type codes form two ranges: 0x1 to 0x1c for the original layouts, and 31 plus 33 to
	 * 63 for the extended-name layouts. TTF2_BLOCK_MAX_2010 = 64 sets the size of the decoder
	 * array, so every code must stay below 64. TTF2_BLOCK_UNKNOWN = -1 can never collide with an
	 * array index.
	 */
	public static class TTF2_SUBBLOCK_TYPE {
		public static final int TTF2_UPD_BLOCK=0x1;		/*Update block - connect to updated header structure*/
		public static final int TTF2_ENV_DICT_BLOCK=0x2;	/*Environment dictionary block*/
		public static final int TTF2_ENV_BLOCK=0x3;		/*Environment data block*/
		public static final int TTF2_BOR_BLOCK=0x4;		/*Begin of Run block. In fact it is DAQ input buffer-holder*/
		public static final int TTF2_EOR_BLOCK=0x5;		/*End of Run block. JUST EMPTY*/
		public static final int TTF2_BLOCK_BPM=0x6;		/*BPM 25 button */
		public static final int TTF2_BLOCK_BPM_Z=0x7;		/*BPM 170 32 zero-suppressed buttons */
		public static final int TTF2_BLOCK_BPM_S=0x8;		/*BPM 170 24 sector buttons */
		public static final int TTF2_BLOCK_SINGLE=0x9;		/*Single channel block*/

		public static final int TTF2_BLOCK_TOROID=0xa;		/*Toroid 4 buckets, tilt and BPM */
		public static final int TTF2_BLOCK_RF_250K=0xb;	/*RF feed back 250k     */
		public static final int TTF2_BLOCK_ENERGY=0xc;		/*Beam Energy           */
		public static final int TTF2_BLOCK_IMAGE=0xd;		/*Image header block, first of 1,2,3,4 blocks*/

		public static final int TTF2_BLOCK_WS_FAST=0xe;	/*Mirror Stepper and Current, 4 bunches */
		public static final int TTF2_BLOCK_WS_SLOW=0xf;	/*Scope signal and background  10 bunches */

		public static final int TTF2_BLOCK_CPLINTL=0x10;	/*CPL interlocks 2 Av and distributed samples*/
		public static final int TTF2_BLOCK_GUNINTL=0x11;	/*Gun interlocks */
		public static final int TTF2_BLOCK_MCP=0x12;		/*XY position of spot on mcp in mm (lumi monitor) */
		public static final int TTF2_BLOCK_PHM=0x13;		/*tunnel photo monitor Nph Width*/
		
		public static final int TTF2_BLOCK_WSS_RAW=0x14;	/*Dedicated wire scanner server: RAW / Settings*/
		public static final int TTF2_BLOCK_WSS_COR=0x15;	/*Dedicated wire scanner server: COR / Results*/

		public static final int TTF2_BLOCK_NAME_VALUE=0x16;/*To be filled with Channel Name/Value string pairs*/

		public static final int TTF2_BLOCK_EQDATA=0x17;	/*Equipment data (bunch time stamp, ZMQ header etc)*/
		public static final int TTF2_BLOCK_IMG_ROI1=0x18;	/*Image ROI 0,1-st 4 phases*/
		public static final int TTF2_BLOCK_IMG_ROI2=0x19;	/*Image ROI 2,3-nd 4 phases*/
		public static final int TTF2_BLOCK_IMG_ROI3=0x1a;	/*Image ROI Reserved*/
		public static final int TTF2_BLOCK_IMAGE_EXT=0x1b;	/*Image Extended info 8 channels */
		
		public static final int TTF2_BLOCK_GENERIC_SPECT=0x1c;
		
		/*	Event stream blocks that use extended name length */
		public static final int TTF2_UPD_BLOCK_DONT_USE_31=31;		/*Update block*/
		/*	DO NOT USE for volatile devices */

		public static final int TTF2_UPD_BLOCK_2010=33;			/*Update block	*/
		public static final int TTF2_ENV_DICT_BLOCK_2010=34;/*Environment dictionary block	*/
		public static final int TTF2_ENV_BLOCK_2010=35;			/*Environment data block	*/
		public static final int TTF2_BOR_BLOCK_2010=36;			/*Begin of Run block. In fact it is DAQ input buffer-holder	*/
		public static final int TTF2_EOR_BLOCK_2010=37;			/*End of Run block. JUST EMPTY	*/
		public static final int TTF2_BLOCK_BPM_2010=38;			/*BPM 25 buttons	*/
		public static final int TTF2_BLOCK_BPM_Z_2010=39;		/*BPM 170 32 zero-suppressed buttons	*/
		public static final int TTF2_BLOCK_BPM_S_2010=40;		/*BPM 170 24 sector buttons	*/

		/**
		 * In the _2010 range the numbered names (1CHAN, 2CHAN, 4CHAN and so on) give the channel
		 * count of the block. The counts are not in numeric order: 3, 5 and 7 channels come later
		 * at 60 to 62.
		 */
		public static final int TTF2_BLOCK_1CHAN_2010=41;		/*Single channel block	*/
		public static final int TTF2_BLOCK_TOROID_2010=42;	/*Toroid 4 buckets, tilt and BPM	*/
		public static final int TTF2_BLOCK_RF_250K_2010=43;	/*RF feed back 250k	*/
		public static final int TTF2_BLOCK_ENERGY_2010=44;	/*Beam Energy	*/
		public static final int TTF2_BLOCK_2CHAN_2010=45;	/*Two channel block	*/

		public static final int TTF2_BLOCK_WS_2010=46;	/*Mirror Stepper and Current, 4 bunches	*/
		public static final int TTF2_BLOCK_4CHAN_2010=47;	/*Scope signal and background  10 bunches	*/

		public static final int TTF2_BLOCK_CPLINTL_2010=48;	/*CPL interlocks 2 Av and distributed samples	*/
		public static final int TTF2_BLOCK_GUNINTL_2010=49;	/*Gun interlocks	*/
		public static final int TTF2_BLOCK_MCP_2010=50;		/*XY position of spot on mcp in mm (lumi monitor)	*/
		public static final int TTF2_BLOCK_PHM_2010=51;		/*Tunnel photo monitor Nph Width	*/
		public static final int TTF2_BLOCK_6CHAN_2010=52;	/*Dedicated wire scanner server: RAW / Settings	*/
		public static final int TTF2_BLOCK_8CHAN_2010=53;	/*Dedicated wire scanner server: COR / Results	*/
		/*			Additional channel block types */
		public static final int TTF2_BLOCK_3CHAN_2010=60;	/*Three channel block	*/
		public static final int TTF2_BLOCK_5CHAN_2010=61;	/*5 channel block	*/
		public static final int TTF2_BLOCK_7CHAN_2010=62;	/*7 channel block	*/
		
		public static final int TTF2_BLOCK_EXTRA_AMPL_PHASE=63;
		
		/* Should be the last one to define the actual size of decoder array	*/
		public static final int TTF2_BLOCK_MAX_2010=64;
		/* Unknown or unsupported subblock type	*/
		public static final int TTF2_BLOCK_UNKNOWN=(-1);
	};

	
	/*------------------------------------------------------------------------------	*/
	/* Event Stream Block						*/
	/*------------------------------------------------------------------------------	*/
	
	public static class TTF2_TRIGGER_MASK_BITS{
		/**
		 * Each condition takes its own bit, so several can be set at once, e.g. single bunch plus
		 * interrupted is 0x2 | 0x10 = 0x12. Test a condition with (mask & bit) != 0.
		 */
		public static final int TTF2_TRIGGER_MASK_NO_BEAM=0x1;		/*No beam, if not set look for the beam detector	*/
		public static final int TTF2_TRIGGER_MASK_SINGLE_BUNCH=0x2;/*Single bunch	*/
		public static final int TTF2_TRIGGER_MASK_SHORT_BUNCH=0x4;	/*Short macropulse 	*/
		public static final int TTF2_TRIGGER_MASK_LONG_BUNCH=0x8;	/*Long (1ms) macropulse (40 microseconds default)	*/
		public static final int TTF2_TRIGGER_MASK_INTERRUPTED=0x10;/*Macropulse shape was interrupted, additional word is reserved	*/
		
		
	};
	
	/**
	 * Error flags use distinct bits, so one status word can report several problems at once. For
	 * example, 0x22 means out of memory on the server plus old data. A status of TTF2_SB_ERR_OK
	 * (0) means no bit is set.
	 */
	public static class TTF2_SBLOCK_ERROR {
		public static final int TTF2_SB_ERR_OK=0x0;				/*No errors					*/
		public static final int TTF2_SB_ERR_NOT_COLLECTED=0x1;		/*Has not been collected	*/
		public static final int TTF2_SB_ERR_OUT_MEMORY_SRV=0x2;	/*Out of memory on Server	*/
		public static final int TTF2_SB_ERR_OUT_MEMORY_COL=0x4;	/*Out of memory on Collector*/
		public static final int TTF2_SB_ERR_NO_DMA=0x8;			/*Can't setup DMA on arrival*/
		public static final int TTF2_SB_ERR_NO_SERVER=0x10;		/*Server busy				*/
		public static final int TTF2_SB_ERR_OLD_DATA=0x20;			/*Old data from the server	*/
		public static final int TTF2_SB_ERR_NO_FIRST=0x40;			/*Reserved					*/
		public static final int TTF2_SB_ERR_NOT_ASSM=0x80;			/*Has not been assembled	*/
		public static final int TTF2_CH_ERR_EVB_DATA=0x100;		/*Subblock or channel has	*/
		/*EventBuilder busy error  	*/
		public static final int TTF2_EP_ERR_EVB_SBLK=0x200;		/*EventBuilder border pattern corruption	*/
		/**
		 * Bits 0x400 to 0x4000 go on upward from the subblock error bits without overlapping them.
		 * The front-end flags can therefore share the same word.
		 */
		public static final int TTF2_SB_ERR_ML_SKIPPED=0x400;		/*MachineLearn skipped 	*/
		public static final int TTF2_SB_ERR_ML_NOOUT=0x800;		/*MachineLearn no PULSES	*/
		public static final int TTF2_FE_ADC_OVERLOAD=0x1000;	/* ADC SPACEC2 or CANADA overload 		*/
		public static final int TTF2_FE_OUTSIDE_SL=0x2000;		/* Signal lost 	*/
		public static final int TTF2_FE_OUTSIDE_LR=0x4000;		/* Loop is not Locked 	*/
		/**
		 * Bit 30 sits far above the error bits, so a zip-packed channel can still carry error
		 * flags in the same word.
		 */
		public static final int TTF2_CHAN_ZIP_FLAG=0x40000000;	/* Same flag as in TTF2_CHSTRT indicates ZIP packed data	*/
	};

	
	/*------------------------------------------------------------------------------	*/
	public static class TTF2_SERVER_TYPE{
		/**
		 * Server type codes are sequential values from 1 to 12, not bits, so exactly one is used
		 * at a time.
		 */
		public static final int TTF2_WSS_SETTINGS=0x1;			/* Name of the device to read settings */
		public static final int TTF2_WSS_RESULTS=0x2;			/* Name of the device to read results	*/
		public static final int TTF2_PHF_TUNNEL_NPHSEC=0x3;
		public static final int TTF2_PHF_BDA_NPHSEC=0x4;
		public static final int TTF2_PHF_TUNNEL_NPHPULSEIC=0x5;
		
		public static final int TTF2_PHF_BDA_NPHPULSEIC=0x6;	
		public static final int TTF2_PHF_TUNNEL_ENPULSEIC=0x7;
		public static final int TTF2_PHF_BDA_ENPULSEIC=0x8;	
		public static final int TTF2_PHF_TUNNEL_PHPULSE=0x9;
		
		public static final int TTF2_PHF_BDA_PHPULSE=0xA;				
		public static final int TTF2_PHF_TUNNEL_ENPULSE=0xB;
		public static final int TTF2_PHF_BDA_ENPULSE=0xC;					
	};
};
