/*
 * A Swing calendar panel that edits a working Calendar copied from a caller's Calendar, using a
 * month grid, month and year arrows, and hour, minute and second spinners. The caller's Calendar
 * changes only when set_ext_cal is called. Every edit handler first changes the working calendar
 * and then calls update_calendar, which redraws the grid, the week numbers and, in time mode, the
 * spinners from it. When built with mode true, clicking the "Time:" label switches to an interval
 * mode, where the spinners give a count and a unit that update_interval turns into milliseconds.
 * Strings dropped on the day grid are parsed by get_time and, if the result is nonzero, move the
 * calendar to that instant.
 */
package CyvoTec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * A Panel displaying a Calendar (colored) and offering possibilities to change
 * the current Day, Month, year , hour, etc.
 * It has two Modes:
 * Time-Mode : You can select a specific Date,Time
 * Interval-Mode : You can choose an interval length
 */
public class DataChooser extends JPanel implements DropTargetListener,MouseInputListener{
       
    /**
     * Six week-number labels, one per grid row, which update_calendar fills from top to bottom.
     */
    public JLabel[] weeks;
    /**
     * The 42 day cells in reading order, so index i is row i/7 and column i%7, with column 0
     * Monday and column 6 Sunday to match the header labels.
     */
    public JLabel[] days;
    /**
     * Indexed directly by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    String[] monthName = {"January","February","March","April","May","June","July","August","September","October","November","December"};
    /**
     * The working calendar that every handler edits; the caller's calendar sees these changes only
     * through set_ext_cal.
     */
    Calendar d; //the internal calendar
    Date dt;
    /**
     * The caller's calendar; it is read once in the constructor and written only by set_ext_cal.
     */
    Calendar ext; //external Calendar object to set date from
    /**
     * When false, tlMouseClicked returns at once, so the panel stays in time mode.
     */
    final private boolean mode;
    //ID of the Mode
    final private String INTERVAL_PATTERN = "Interval:";
    /**
     * Together with INTERVAL_PATTERN, this is the exact text of the tl label, and the handlers
     * compare that text to tell which mode is active. The two strings must stay distinct and must
     * match what tlMouseClicked writes.
     */
    final private String TIME_PATTERN = "Time:";
    
    
    
    /** Creates new form DataChooser */
    public DataChooser(Calendar input_calendar,boolean md) {
    	// initComponents must run first because it creates the w and d labels that the arrays
    	// below collect; before it runs, those fields are null.
    	initComponents();
    	this.mode=md;        
        ext=input_calendar;
        weeks = new JLabel[6];
        weeks[0]=w1;
        weeks[1]=w2;
        weeks[2]=w3;
        weeks[3]=w4;
        weeks[4]=w5;
        weeks[5]=w6;
        days = new JLabel[42];
        days[0]=d1;
        days[1]=d2;
        days[2]=d3;
        days[3]=d4;
        days[4]=d5;
        days[5]=d6;
        days[6]=d7;
        days[7]=d8;
        days[8]=d9;
        days[9]=d10;
        days[10]=d11;
        days[11]=d12;
        days[12]=d13;
        days[13]=d14;
        days[14]=d15;
        days[15]=d16;
        days[16]=d17;
        days[17]=d18;
        days[18]=d19;
        days[19]=d20;
        days[20]=d21;
        days[21]=d22;
        days[22]=d23;
        days[23]=d24;
        days[24]=d25;
        days[25]=d26;
        days[26]=d27;
        days[27]=d28;
        days[28]=d29;
        days[29]=d30;
        days[30]=d31;
        days[31]=d32;
        days[32]=d33;
        days[33]=d34;
        days[34]=d35;
        days[35]=d36;
        days[36]=d37;
        days[37]=d38;
        days[38]=d39;
        days[39]=d40;
        days[40]=d41;
        days[41]=d42;
        // Cells must be opaque, or the background colours that mark the selected day are not
        // painted; each cell forwards its clicks to dayMouseClicked.
        for(JLabel day : days){
            day.setOpaque(true);
            day.addMouseListener(new MouseAdapter(){
                @Override
                public void mouseClicked(MouseEvent evt){
                    DataChooser.this.dayMouseClicked(evt);
                }
            });            
        }
        // d is a separate calendar set to the same instant, so edits in the panel do not touch the
        // caller's object until set_ext_cal.
        d = Calendar.getInstance();
        d.setTimeInMillis(ext.getTimeInMillis());
       
        
        update_calendar();
        // Only the day grid accepts drops, and this panel is the listener, so its drop method
        // parses the dropped text.
        new DropTarget(dcc ,  DnDConstants.ACTION_COPY_OR_MOVE,this);
    }
    
    
    
    /** Updates the calendar and all of its elements to the current Date in the internal calendar*/
    private boolean update_calendar(){
        Calendar dd = Calendar.getInstance();
        dd.setTimeInMillis(d.getTimeInMillis());
        // The weekday is read from the first of the month, so the day is parked at 1 and then
        // restored to cday; the time of day is left as it was.
        int cday = d.get(Calendar.DAY_OF_MONTH);
        d.set(Calendar.DAY_OF_MONTH,1);        
        int cyear = d.get(Calendar.YEAR);
        // Calendar numbers the weekdays Sunday=1, Monday=2 through Saturday=7; the skip count
        // below converts this to the Monday-first grid.
        int mindays = d.get(Calendar.DAY_OF_WEEK); //the jdk defines sunday to be the first day of the week, we want monday
        d.set(Calendar.DAY_OF_MONTH,cday);
        int cmonth = d.get(Calendar.MONTH);
        // A fresh calendar at the first of the month gives the month's length, for example 29 for
        // February of a leap year.
        Calendar cal=new GregorianCalendar(cyear,cmonth,1);
        int daysinmonth=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // cweek gives the working day's week; the week-number column below reads each row's week
        // from dd instead.
        int cweek = d.get(Calendar.WEEK_OF_YEAR);
        // HOUR runs from 0 to 11, so adding 12 for PM gives the 0 to 23 value the hour spinner
        // expects: 3 PM reads as 3 and becomes 15.
        int chour = d.get(Calendar.HOUR);
        int pm =d.get(Calendar.AM_PM);
        if (pm!=0)
            chour+=12;
        int cmin = d.get(Calendar.MINUTE);
        int csec = d.get(Calendar.SECOND);
        
        year.setText(""+cyear);
        month.setText(monthName[cmonth]);
        
        
        
        // The grid is filled with the trailing days of the previous month,
        // then the days of this month, then the leading days of the next month
   		int daysskeept = mindays-2;
        if(daysskeept<0) daysskeept=7-mindays; //skip the days from the previous month
        
        
        int ds = 0; //real days
        int i;
        int extradays = 1;
        // Steps back one month, wrapping January to December of the year before, only to learn the
        // length of the previous month; cmonth and cyear are not shown after this point.
        if(cmonth!=0) cmonth-=1;
        else{
        	cyear-=1;
        	cmonth=11;
        }
        cal=new GregorianCalendar(cyear,cmonth,1);
        int daysinpmonth=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // Each of the 42 cells falls into one of three branches in turn: leading days of the
        // previous month, this month's days, then trailing days of the next month numbered from 1.
        for(i=0;i<days.length;i++){
           if(daysskeept!=0){
                // The grey and black foregrounds also act as state. dayMouseClicked ignores cells
                // in grey 128,128,128 and treats black cells as days of this month, so these
                // colours must stay in step with that method.
                days[i].setForeground(new Color(128, 128, 128));
                daysskeept--;
                // daysskeept has already been decremented, so the cells count up to the previous
                // month's last day: with 2 cells and a 30-day month they read 29 and 30.
                int pday=daysinpmonth-daysskeept;
                days[i].setText(""+pday);
                days[i].setBackground( new Color(238, 238, 238));
                days[i].setEnabled(false);
        	}
        	else
        		if(ds<daysinmonth){
        			days[i].setForeground(new Color(0, 0, 0));
        		    ds++;
        		    days[i].setText(""+ds);
        		    days[i].setEnabled(true);
                    // The cell matching the working day gets the blue highlight; every other cell
                    // gets the plain background, which clears a highlight left by an earlier
                    // redraw or click.
                    if(cday==ds){   
                        days[i].setBackground( new Color(102, 153, 255));
                    }else
                        days[i].setBackground( new Color(238, 238, 238));
        		    }
        		else{
        			days[i].setForeground(new Color(128, 128, 128));
        			days[i].setText(""+(extradays++));
        			days[i].setBackground( new Color(238, 238, 238));
        			days[i].setEnabled(false);
        		}
        }
        
        
        // Each row's week is read from one day in that row, starting at the first of the month and
        // stepping a week at a time, so the turn of the year is handled by the calendar itself.
        dd.set(Calendar.DAY_OF_MONTH,1);  //calc the first week
        for(i=0;i<weeks.length;i++){
            cweek = dd.get(Calendar.WEEK_OF_YEAR);
            weeks[i].setText("" +  (cweek) );
            dd.add(Calendar.DAY_OF_MONTH,7);
        }
                
        //update the time spinners
        if(!tl.getText().equals(INTERVAL_PATTERN)){
            hour.setValue(chour);
            min.setValue(cmin);
            sec.setValue(csec);
        }
        
        
        // The result is always false, and the callers shown ignore it.
        return false;
    }
    
    
    
    /**writes the internal date to the external calendar object*/
    public void set_ext_cal(){
        // Copies only the instant in milliseconds; ext keeps its own time zone and other settings.
        ext.setTimeInMillis(d.getTimeInMillis());
    }
    
    
    
    /** defines the layout for the panel*/
     private void initComponents() {
        top = new JPanel();
        topleft = new JPanel();
        ml = new JButton();
        month = new JLabel();
        mm = new JButton();
        topright = new JPanel();
        yl = new JButton();
        year = new JLabel();
        ym = new JButton();
        center = new JPanel();
        jPanel3 = new JPanel();
        up = new JPanel();
        l1 = new JLabel();
        l2 = new JLabel();
        l3 = new JLabel();
        l4 = new JLabel();
        l5 = new JLabel();
        l6 = new JLabel();
        l7 = new JLabel();
        l8 = new JLabel();
        down = new JPanel();
        dcenter = new JPanel();
        dcw = new JPanel();
        w1 = new JLabel();
        w2 = new JLabel();
        w3 = new JLabel();
        w4 = new JLabel();
        w5 = new JLabel();
        w6 = new JLabel();
        dcc = new JPanel();
        d1 = new JLabel();
        d2 = new JLabel();
        d3 = new JLabel();
        d4 = new JLabel();
        d5 = new JLabel();
        d6 = new JLabel();
        d7 = new JLabel();
        d8 = new JLabel();
        d9 = new JLabel();
        d10 = new JLabel();
        d11 = new JLabel();
        d12 = new JLabel();
        d13 = new JLabel();
        d14 = new JLabel();
        d15 = new JLabel();
        d16 = new JLabel();
        d17 = new JLabel();
        d18 = new JLabel();
        d19 = new JLabel();
        d20 = new JLabel();
        d21 = new JLabel();
        d22 = new JLabel();
        d23 = new JLabel();
        d24 = new JLabel();
        d25 = new JLabel();
        d26 = new JLabel();
        d27 = new JLabel();
        d28 = new JLabel();
        d29 = new JLabel();
        d30 = new JLabel();
        d31 = new JLabel();
        d32 = new JLabel();
        d33 = new JLabel();
        d34 = new JLabel();
        d35 = new JLabel();
        d36 = new JLabel();
        d37 = new JLabel();
        d38 = new JLabel();
        d39 = new JLabel();
        d40 = new JLabel();
        d41 = new JLabel();
        d42 = new JLabel();
        jPanel1 = new JPanel();
        tl = new JLabel();
        hour = new JSpinner();
        tl1 = new JLabel();
        min = new JSpinner();
        tl2 = new JLabel();
        sec = new JSpinner();

        // Layout: a navigation row at the top, then the weekday header, then the week-number
        // column beside the 6 by 7 day grid, and the time bar at the bottom.
        setLayout(new BorderLayout());

        top.setLayout(new BorderLayout());

        topleft.setLayout(new GridBagLayout());

        ml.setFont(new Font("Dialog", 1, 12));
        ml.setText(" < ");
        ml.setBorder(null);
        ml.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DataChooser.this.mlActionPerformed(evt);
            }
        });
        topleft.add(ml, new GridBagConstraints());

        month.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder text, which update_calendar replaces with the real month during
        // construction.
        month.setText(" January ");
        // The fixed width keeps the arrows from shifting as month names of different lengths are
        // shown.
        month.setMinimumSize(new Dimension(80, 13));
        month.setPreferredSize(new Dimension(80, 13));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.insets = new Insets(0, 15, 0, 17);
        topleft.add(month, gridBagConstraints);

        mm.setFont(new Font("Dialog", 1, 12));
        mm.setText(" > ");
        mm.setBorder(null);
        mm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DataChooser.this.mmActionPerformed(evt);
            }
        });
        topleft.add(mm, new GridBagConstraints());

        top.add(topleft, BorderLayout.WEST);

        topright.setLayout(new BoxLayout(topright, BoxLayout.LINE_AXIS));

        yl.setFont(new Font("Dialog", 1, 12));
        yl.setText(" < ");
        yl.setBorder(null);
        yl.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DataChooser.this.ylActionPerformed(evt);
            }
        });
        topright.add(yl);

        year.setHorizontalAlignment(SwingConstants.CENTER);
        year.setText("  2008  ");
        topright.add(year);

        ym.setFont(new Font("Dialog", 1, 12));
        ym.setText(" > ");
        ym.setBorder(null);
        ym.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DataChooser.this.ymActionPerformed(evt);
            }
        });
        topright.add(ym);

        top.add(topright, BorderLayout.EAST);

        add(top, BorderLayout.PAGE_START);

        center.setLayout(new BorderLayout());

        jPanel3.setLayout(new BorderLayout());

        up.setBackground(new Color(102, 153, 255));
        up.setLayout(new GridLayout(1, 0));
        // l1 is left blank so that it sits above the week-number column, which puts Mon to Sun
        // over the day columns.
        up.add(l1);

        l2.setHorizontalAlignment(SwingConstants.CENTER);
        l2.setText("Mon");
        l2.setHorizontalTextPosition(SwingConstants.CENTER);
        up.add(l2);

        l3.setHorizontalAlignment(SwingConstants.CENTER);
        l3.setText("Tue");
        up.add(l3);

        l4.setHorizontalAlignment(SwingConstants.CENTER);
        l4.setText("Wed");
        up.add(l4);

        l5.setHorizontalAlignment(SwingConstants.CENTER);
        l5.setText("Thu");
        up.add(l5);

        l6.setHorizontalAlignment(SwingConstants.CENTER);
        l6.setText("Fri");
        up.add(l6);

        l7.setForeground(new Color(255, 0, 0));
        l7.setHorizontalAlignment(SwingConstants.CENTER);
        l7.setText("Sat");
        up.add(l7);

        l8.setForeground(new Color(255, 0, 0));
        l8.setHorizontalAlignment(SwingConstants.CENTER);
        l8.setText("Sun");
        up.add(l8);

        jPanel3.add(up, BorderLayout.NORTH);

        down.setLayout(new BorderLayout());

        dcenter.setLayout(new BorderLayout());

        dcw.setBackground(new Color(102, 153, 255));
        // Six rows, one per grid row, matching weeks[0] to weeks[5].
        dcw.setLayout(new GridLayout(6, 1));

        w1.setHorizontalAlignment(SwingConstants.CENTER);
        w1.setText(" 11 ");
        dcw.add(w1);

        w2.setHorizontalAlignment(SwingConstants.CENTER);
        w2.setText(" 11 ");
        dcw.add(w2);

        w3.setHorizontalAlignment(SwingConstants.CENTER);
        w3.setText(" 12 ");
        dcw.add(w3);

        w4.setHorizontalAlignment(SwingConstants.CENTER);
        w4.setText(" 13 ");
        dcw.add(w4);

        w5.setHorizontalAlignment(SwingConstants.CENTER);
        w5.setText(" 14 ");
        dcw.add(w5);

        w6.setHorizontalAlignment(SwingConstants.CENTER);
        w6.setText(" 15 ");
        dcw.add(w6);

        dcenter.add(dcw, BorderLayout.WEST);

        // Six rows of seven cells; adding d1 to d42 in order fills the grid row by row, which is
        // the order the days array assumes.
        dcc.setLayout(new GridLayout(6, 7));

        d1.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder text, replaced by update_calendar.
        d1.setText("  1 ");
        d1.setAlignmentY(0.0F);
        dcc.add(d1);

        d2.setHorizontalAlignment(SwingConstants.CENTER);
        d2.setText("  1 ");
        dcc.add(d2);

        d3.setHorizontalAlignment(SwingConstants.CENTER);
        d3.setText("  1 ");
        dcc.add(d3);

        d4.setHorizontalAlignment(SwingConstants.CENTER);
        d4.setText("  1 ");
        dcc.add(d4);

        d5.setHorizontalAlignment(SwingConstants.CENTER);
        d5.setText("  1 ");
        dcc.add(d5);

        d6.setHorizontalAlignment(SwingConstants.CENTER);
        d6.setText("  1 ");
        dcc.add(d6);

        d7.setHorizontalAlignment(SwingConstants.CENTER);
        d7.setText("  1 ");
        dcc.add(d7);

        d8.setHorizontalAlignment(SwingConstants.CENTER);
        d8.setText("  1 ");
        dcc.add(d8);

        d9.setHorizontalAlignment(SwingConstants.CENTER);
        d9.setText("  1 ");
        dcc.add(d9);

        d10.setHorizontalAlignment(SwingConstants.CENTER);
        d10.setText("  1 ");
        dcc.add(d10);

        d11.setHorizontalAlignment(SwingConstants.CENTER);
        d11.setText("  1 ");
        dcc.add(d11);

        d12.setHorizontalAlignment(SwingConstants.CENTER);
        d12.setText("  1 ");
        dcc.add(d12);

        d13.setHorizontalAlignment(SwingConstants.CENTER);
        d13.setText("  1 ");
        dcc.add(d13);

        d14.setHorizontalAlignment(SwingConstants.CENTER);
        d14.setText("  1 ");
        dcc.add(d14);

        d15.setHorizontalAlignment(SwingConstants.CENTER);
        d15.setText("  1 ");
        dcc.add(d15);

        d16.setHorizontalAlignment(SwingConstants.CENTER);
        d16.setText("  1 ");
        dcc.add(d16);

        d17.setHorizontalAlignment(SwingConstants.CENTER);
        d17.setText("  1 ");
        dcc.add(d17);

        d18.setHorizontalAlignment(SwingConstants.CENTER);
        d18.setText("  1 ");
        dcc.add(d18);

        d19.setHorizontalAlignment(SwingConstants.CENTER);
        d19.setText("  1 ");
        dcc.add(d19);

        d20.setHorizontalAlignment(SwingConstants.CENTER);
        d20.setText("  1 ");
        dcc.add(d20);

        d21.setHorizontalAlignment(SwingConstants.CENTER);
        d21.setText("  1 ");
        dcc.add(d21);

        d22.setHorizontalAlignment(SwingConstants.CENTER);
        d22.setText("  1 ");
        dcc.add(d22);

        d23.setHorizontalAlignment(SwingConstants.CENTER);
        d23.setText("  1 ");
        dcc.add(d23);

        d24.setHorizontalAlignment(SwingConstants.CENTER);
        d24.setText("  1 ");
        dcc.add(d24);

        d25.setHorizontalAlignment(SwingConstants.CENTER);
        d25.setText("  1 ");
        dcc.add(d25);

        d26.setHorizontalAlignment(SwingConstants.CENTER);
        d26.setText("  1 ");
        dcc.add(d26);

        d27.setHorizontalAlignment(SwingConstants.CENTER);
        d27.setText("  1 ");
        dcc.add(d27);

        d28.setHorizontalAlignment(SwingConstants.CENTER);
        d28.setText("  1 ");
        dcc.add(d28);

        d29.setHorizontalAlignment(SwingConstants.CENTER);
        d29.setText("  1 ");
        dcc.add(d29);

        d30.setHorizontalAlignment(SwingConstants.CENTER);
        d30.setText("  1 ");
        dcc.add(d30);

        d31.setHorizontalAlignment(SwingConstants.CENTER);
        d31.setText("  1 ");
        dcc.add(d31);

        d32.setHorizontalAlignment(SwingConstants.CENTER);
        d32.setText("  1 ");
        dcc.add(d32);

        d33.setHorizontalAlignment(SwingConstants.CENTER);
        d33.setText("  1 ");
        dcc.add(d33);

        d34.setHorizontalAlignment(SwingConstants.CENTER);
        d34.setText("  1 ");
        dcc.add(d34);

        d35.setHorizontalAlignment(SwingConstants.CENTER);
        d35.setText("  1 ");
        dcc.add(d35);

        d36.setHorizontalAlignment(SwingConstants.CENTER);
        d36.setText("  1 ");
        dcc.add(d36);

        d37.setHorizontalAlignment(SwingConstants.CENTER);
        d37.setText("  1 ");
        dcc.add(d37);

        d38.setHorizontalAlignment(SwingConstants.CENTER);
        d38.setText("  1 ");
        dcc.add(d38);

        d39.setHorizontalAlignment(SwingConstants.CENTER);
        d39.setText("  1 ");
        dcc.add(d39);

        d40.setHorizontalAlignment(SwingConstants.CENTER);
        d40.setText("  1 ");
        dcc.add(d40);

        d41.setHorizontalAlignment(SwingConstants.CENTER);
        d41.setText("  1 ");
        dcc.add(d41);

        d42.setHorizontalAlignment(SwingConstants.CENTER);
        d42.setText("  1 ");
        dcc.add(d42);

        dcenter.add(dcc, BorderLayout.CENTER);

        down.add(dcenter, BorderLayout.CENTER);

        jPanel1.setBackground(new Color(204, 204, 204));
        jPanel1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.LINE_AXIS));

        tl.setHorizontalAlignment(SwingConstants.CENTER);
        tl.setText("Time:");
        // tl serves both as the mode switch and as the mode flag: its text is what interval(),
        // update_calendar, newhour, newmin and update_interval test.
        tl.setToolTipText("Press to switch between time/Interval mode");
        tl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                DataChooser.this.tlMouseClicked(evt);
            }
        });
        jPanel1.add(tl);

        // The 0 to 23 range fits the 24-hour value update_calendar writes; tlMouseClicked swaps in
        // other models for interval mode and restores these ranges afterwards.
        hour.setModel(new SpinnerNumberModel(0, 0, 23, 1));
        hour.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                DataChooser.this.newhour(evt);
            }
        });
        jPanel1.add(hour);

        tl1.setHorizontalAlignment(SwingConstants.CENTER);
        tl1.setText(" : ");
        jPanel1.add(tl1);

        min.setModel(new SpinnerNumberModel(0, 0, 59, 1));
        min.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                DataChooser.this.newmin(evt);
            }
        });
        jPanel1.add(min);

        tl2.setHorizontalAlignment(SwingConstants.CENTER);
        tl2.setText(" : ");
        jPanel1.add(tl2);

        sec.setModel(new SpinnerNumberModel(0, 0, 59, 1));
        sec.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                DataChooser.this.newsec(evt);
            }
        });
        jPanel1.add(sec);

        down.add(jPanel1, BorderLayout.SOUTH);

        jPanel3.add(down, BorderLayout.CENTER);

        center.add(jPanel3, BorderLayout.CENTER);

        add(center, BorderLayout.CENTER);
    }
    
    
    /** when user presses < in the month,calendar shows last month*/
    private void mlActionPerformed(ActionEvent evt) {
        int cmonth = d.get(Calendar.MONTH);
        int cyear = d.get(Calendar.YEAR);
        // The 24-hour time is rebuilt from HOUR and AM_PM so that the set call below keeps it
        // unchanged.
        int chour = d.get(Calendar.HOUR);
        int pm =d.get(Calendar.AM_PM);
        if (pm!=0)
            chour+=12;
        int cmin = d.get(Calendar.MINUTE);
        int csec = d.get(Calendar.SECOND);        
        // Wraps January back to December of the previous year.
        if (cmonth!=0)
            cmonth-=1;
        else{
            cmonth=11;
            cyear-=1;
        }
        // The six-argument set takes the hour of the day, so chour must be 0 to 23. Forcing day 1
        // stops a lenient overflow: from 31 March, asking for 31 February would land in March. The
        // selected day is therefore always 1 after navigation.
        d.set(cyear,cmonth,1,chour,cmin,csec);
         update_calendar();
    }
    
    
    /** when user presses > in the month,calendar shows next month*/
    private void mmActionPerformed(ActionEvent evt) {
        int cmonth = d.get(Calendar.MONTH);
        int cyear = d.get(Calendar.YEAR);
        int chour = d.get(Calendar.HOUR);
        int pm =d.get(Calendar.AM_PM);
        if (pm!=0)
            chour+=12;
        int cmin = d.get(Calendar.MINUTE);
        int csec = d.get(Calendar.SECOND);        
        // Wraps December forward to January of the next year.
        if (cmonth!=11)
            cmonth+=1;
        else{
            cmonth=0;
            cyear+=1;
        }
        // Day 1 again keeps a long month from spilling over: from 31 January, the request stays in
        // February.
        d.set(cyear,cmonth,1,chour,cmin,csec);
        update_calendar();
    }
    
    
    /** when user presses < in the year,calendar shows last year*/
    private void ylActionPerformed(ActionEvent evt) {
        int cmonth = d.get(Calendar.MONTH);
        int cyear = d.get(Calendar.YEAR);
        int cday = 1;
        int chour = d.get(Calendar.HOUR);
        int pm =d.get(Calendar.AM_PM);
        if (pm!=0)
            chour+=12;
        int cmin = d.get(Calendar.MINUTE);
        int csec = d.get(Calendar.SECOND);
        
        // Only the year changes; day 1 means 29 February moves to 1 February of the neighbouring
        // year rather than rolling into March.
        cyear-=1;
        d.set(cyear,cmonth,1,chour,cmin,csec);
        update_calendar();
    }
    
    
    /** when user presses > in the year,calendar shows next year*/
    private void ymActionPerformed(ActionEvent evt) {
         int cmonth = d.get(Calendar.MONTH);
        int cyear = d.get(Calendar.YEAR);
        int chour = d.get(Calendar.HOUR);
        int pm =d.get(Calendar.AM_PM);
        if (pm!=0)
            chour+=12;
        int cmin = d.get(Calendar.MINUTE);
        int csec = d.get(Calendar.SECOND);
        // Same as the previous-year case, one year later, with the day reset to 1.
        cyear+=1;
        d.set(cyear,cmonth,1,chour,cmin,csec);
        update_calendar();
    }
    
    
     /**updates internal calendar for intervaldate*/   
    public void update_interval(){
        // In interval mode the hour spinner holds a count from 0 to 60 and the min spinner holds a
        // unit name; in time mode this method does nothing.
        if(tl.getText().equals(INTERVAL_PATTERN)){
            int scale=1;
            //calculate the scale
            if(min.getModel().getValue().toString().equals("min"))
                scale=60;
            else if(min.getModel().getValue().toString().equals("hour"))
                scale=60*60;
            
            // The count times the unit in seconds, times 1000, becomes d's time since the epoch: 5
            // with "min" gives 5*60*1000 = 300000 ms. Any other unit, including "sec", keeps scale
            // 1.
            d.setTimeInMillis(((Number)hour.getModel().getValue()).longValue()*scale*1000L);
        }
    }
   
    
    
    /** event for the hour changer, marks hour in calendar*/
    private void newhour(ChangeEvent evt) {
        // The cast relies on the hour spinner holding Integer values, which both number models set
        // for it provide.
        int m = (Integer)hour.getModel().getValue();        
        if(!tl.getText().equals(INTERVAL_PATTERN)){
            // The 24-hour value is split into AM_PM and a 12-hour HOUR: 15 becomes PM with HOUR 3,
            // while 0 to 11 stay AM with HOUR unchanged.
            if(m<12){ //adjust calendar to 24h format
                d.set(Calendar.AM_PM,0);
                d.set(Calendar.HOUR,m);
            }else{
                d.set(Calendar.AM_PM,1);
                d.set(Calendar.HOUR,m-12);
            }
            update_calendar();
        }else{
            // In interval mode the hour spinner is a count, so d is rebuilt as an interval length
            // instead.
            update_interval();
        }
    }

   
    
     /** event for the min changer, marks min in calendar*/
    private void newmin(ChangeEvent evt) {
        if(!tl.getText().equals(INTERVAL_PATTERN)){
            // Reached only in time mode, where min has a number model; in interval mode its value
            // is a unit name, which update_interval reads instead.
            d.set(Calendar.MINUTE,(Integer)min.getModel().getValue());
            update_calendar();
        }else{
            update_interval();
        }
    }

    
    
    /** event for the sec changer, marks sec in calendar*/
    private void newsec(ChangeEvent evt) {
        // There is no mode test here; in interval mode tlMouseClicked hides this spinner.
        d.set(Calendar.SECOND,(Integer)sec.getModel().getValue());
        update_calendar();
    }

    
    
     /** returns if current mode is intervalfunction*/
   public boolean interval() {
        // Any label text other than TIME_PATTERN counts as interval mode.
        if(tl.getText().equals(TIME_PATTERN))
            return false;
        else
            return true;
    }

    
    
    /** switches between time and interval mode*/
     private void tlMouseClicked(MouseEvent evt) {
     	// Panels built with mode false ignore clicks on the label.
     	if(!this.mode){return;}
     	if(tl.getText().equals(TIME_PATTERN)){
            tl.setText(INTERVAL_PATTERN);
    		// In interval mode, hour becomes a count from 0 to 60 and min a choice of unit
    		// starting at "sec"; sec is hidden because the unit takes its place.
    		hour.setModel(new SpinnerNumberModel(0,0,60,1));
    		sec.setVisible(false);
    		Object[] list = new Object[3];
    		list[0]="sec";
    		list[1]="min";
    		list[2]="hour";
    		min.setModel(new SpinnerListModel(list));
    	}else{
            // Back in time mode the spinners restart at zero, while d keeps whatever it last held,
            // including an interval length from update_interval, until the next spinner change or
            // navigation.
            tl.setText(TIME_PATTERN);
            hour.setModel(new SpinnerNumberModel(0,0,23,1));
            sec.setVisible(true);
            min.setModel(new SpinnerNumberModel(0,0,59,1));            
    	} 
    }
         
    
    
    /** transforms a given time in ms to a useable string*/
    public String get_time_stamp(long ms){
        // Formats in the default time zone and locale, so the month abbreviation follows the
        // locale. The leading space in timeformat plus the joining space put two spaces between
        // the date and the time.
        Date today = new Date(ms);
        // format day-month-year
        String dateformat = "dd-MMM-yyyy";
        // format Hours:minutes:sec
        String timeformat = " HH:mm:ss";
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeformat);

        return dateFormatter.format(today)+" "+timeFormatter.format(today);
    }
    
    
    
     /** Transforms a given timestring to longs*/
    public long get_time(String datetime){
        // Expects the date, one or more spaces, then the time and microseconds joined by an
        // underscore. The result is in milliseconds, or 0 for text that is not in that shape or
        // cannot be parsed.
        String date="";
        String time="";

        String dateformat = "dd-MMM-yyyy";
        String timeformat = "HH:mm:ss";
        // The literal T joins date and time into one string, so a single parse handles both;
        // parsing uses the default time zone and locale, so month names must match the locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat+"'T'"+timeformat);
        // split drops trailing empty strings, so when there is more than one part the last one is
        // non-empty, and the search below for the first non-empty token stays within the array.
        String[] parts = datetime.split(" ");
        if(parts.length>1){
            date=parts[0];
            int k=1;
            while(k<parts.length){
                if(parts[k].length()!=0) break;
                k++;
            }
            parts = parts[k].split("_");
            // Text without an underscore, such as the output of get_time_stamp, lands in the else
            // branch and yields 0.
            if(parts.length>1){
                time=parts[0];
                // A non-numeric microsecond part throws NumberFormatException here, and this
                // method does not catch it.
                int usec=Integer.parseInt(parts[1]);

                //Scale micro seconds to milli seconds
                usec=usec/1000;
                long out=0;

                //parse the time
                try {
                    out=dateFormatter.parse(date+"T"+time).getTime();
                } catch (ParseException ex) {
                    System.out.println("EX: "+ex.getMessage());
                    // 0 also serves as the failure value, so an instant exactly at the epoch
                    // cannot be told apart from a failure.
                    return 0;
                }
                // Microseconds are cut to whole milliseconds before being added: a suffix of
                // 250999 adds 250.
                out+=usec;


                return out;
            }else{
                return 0;
            }
        }else{
            return 0;
        }
    }

    
    /** fetch the internal calendar*/
    public Calendar get_calendar() {
        // Returns the working calendar itself, not a copy; changes made through it appear in the
        // grid only after the next handler redraws it.
        return d;
    }
    
    
    /** when user click a day, dataChoose is updated to this date*/
    private void dayMouseClicked(MouseEvent evt) {
        // Grey cells belong to neighbouring months and are ignored. Color.equals compares the RGB
        // and alpha values, so this test depends on update_calendar using exactly 128,128,128.
        if(evt.getComponent().getForeground().equals(new Color(128, 128, 128)))
            return;
             for(JLabel day : days){
                 // Only black cells, the days of this month, are touched: the clicked one is
                 // highlighted and its number becomes d's day, and the rest lose their highlight.
                 // The grid is not rebuilt, and the hour, minute and second are kept.
                 if(day.getForeground().equals(new Color(0, 0, 0))){
                    if(evt.getSource().equals(day)) {
                        day.setBackground( new Color(102, 153, 255));
                        d.set(Calendar.DAY_OF_MONTH, (Integer.parseInt(day.getText())));
                    }else
                        day.setBackground( new Color(238, 238, 238));
                 }
            }
    }
    
    
   //MouseInputListener stubs, followed by the drag and drop handling
    public void mouseExited(MouseEvent e) {}
    /**
     * These listener methods are empty; day clicks go through the adapters the constructor adds to
     * each cell.
     */
    public void mouseEntered(MouseEvent e) {}
    public void mouseClicked(MouseEvent e){}
    public void mousePressed(MouseEvent e){}        
    public void mouseReleased(MouseEvent e){}
    public void mouseMoved(MouseEvent e) {}
    public void mouseDragged(MouseEvent e) {}
    
    
    public void drop(DropTargetDropEvent e)
    {
        try{
            DataFlavor stringFlavor = DataFlavor.stringFlavor;
            Transferable tr = e.getTransferable();
            // Only plain-string drops are taken; any other data is rejected and the calendar is
            // left unchanged.
            if (e.isDataFlavorSupported(stringFlavor))
            {
                String gottime=(String)tr.getTransferData(stringFlavor);
                e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                // Text that get_time cannot read gives 0, which leaves d and the grid unchanged,
                // although the drop is still reported as complete.
                long out = get_time(gottime);
                if(out!=0){
                    d.setTimeInMillis(out);
                    update_calendar();
                }
                e.dropComplete(true);
            }
            else
            {
                e.rejectDrop();
            }
        }
        catch(IOException ioe)
        {
            // Failures are only printed and leave the calendar as it was; the general catch below
            // also covers a NumberFormatException thrown from get_time.
            System.out.println("Drag 'n Drop: IOExeption");
        }
        catch(UnsupportedFlavorException ufe)
        {
            System.out.println("Drag 'n Drop: Unsupportet Flavor");
        }
        catch(Exception ex){
            System.out.println("Drag 'n Drop: Unknown Drag 'n Drop Error");
        }
    }
    
    /**
     * These drag callbacks are empty, so whether dropped data is taken is decided only in drop.
     */
    public void dragEnter(DropTargetDragEvent e) {}
    public void dragOver(DropTargetDragEvent e) {}
    public void dropActionChanged(DropTargetDragEvent e) {}
    public void dragExit(DropTargetEvent e) {}
    
    /**
     * Components created in initComponents; the d and w labels are mostly reached through the days
     * and weeks arrays.
     */
    private JPanel center;
    private JLabel d1;
    private JLabel d10;
    private JLabel d11;
    private JLabel d12;
    private JLabel d13;
    private JLabel d14;
    private JLabel d15;
    private JLabel d16;
    private JLabel d17;
    private JLabel d18;
    private JLabel d19;
    private JLabel d2;
    private JLabel d20;
    private JLabel d21;
    private JLabel d22;
    private JLabel d23;
    private JLabel d24;
    private JLabel d25;
    private JLabel d26;
    private JLabel d27;
    private JLabel d28;
    private JLabel d29;
    private JLabel d3;
    private JLabel d30;
    private JLabel d31;
    private JLabel d32;
    private JLabel d33;
    private JLabel d34;
    private JLabel d35;
    private JLabel d36;
    private JLabel d37;
    private JLabel d38;
    private JLabel d39;
    private JLabel d4;
    private JLabel d40;
    private JLabel d41;
    private JLabel d42;
    private JLabel d5;
    private JLabel d6;
    private JLabel d7;
    private JLabel d8;
    private JLabel d9;
    /**
     * dcc is both the 6 by 7 day grid and the only drop target.
     */
    private JPanel dcc;
    private JPanel dcenter;
    private JPanel dcw;
    private JPanel down;
    /**
     * Holds the hour from 0 to 23 in time mode and a count from 0 to 60 in interval mode.
     */
    private JSpinner hour;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JLabel l1;
    private JLabel l2;
    private JLabel l3;
    private JLabel l4;
    private JLabel l5;
    private JLabel l6;
    private JLabel l7;
    private JLabel l8;
    /**
     * Holds minutes from 0 to 59 in time mode and one of "sec", "min" or "hour" in interval mode.
     */
    private JSpinner min;
    private JButton ml;
    private JButton mm;
    private JLabel month;
    private JSpinner sec;
    /**
     * The text of this label is the mode state that interval(), newhour, newmin and
     * update_interval check.
     */
    private JLabel tl;
    private JLabel tl1;
    private JLabel tl2;
    private JPanel top;
    private JPanel topleft;
    private JPanel topright;
    private JPanel up;
    private JLabel w1;
    private JLabel w2;
    private JLabel w3;
    private JLabel w4;
    private JLabel w5;
    private JLabel w6;
    private JLabel year;
    private JButton yl;
    private JButton ym;

}
