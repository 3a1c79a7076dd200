/*
 * Reads one numbered variable from a device over the server link and turns variable values and
 * branch codes into readable text and configuration data. A caller creates a DevVar for a variable
 * id and then fills its value in one of two ways: updateFromDevice sends a request and blocks on
 * the object's monitor until onReplyReceived or onReplyTimedout wakes it, and updateByConst sets
 * the value directly. decodeValue then renders that value according to the id. Static helpers map
 * a branch code to a display string, to model, microcontroller and revision details, from a model
 * name back to its branch codes, and to a ConfigurationStyle. ConfigurationStyle.merge folds
 * several styles into one that spans all their access point and port counts.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Each instance is its own reply listener, and the request's device id and outcome are kept in
 * instance fields. One instance should therefore carry only one read at a time, because a second
 * read would overwrite readDevId and readSuccessfull while the first is still waiting.
 */
public class DevVar implements ServerReplyListener
{
    public static final int VAR_NO_VALUE=-1;  // If device does not support specific variable

    /**
     * Variable ids are sent in the request and compared with the id echoed back in the reply.
     * decodeValue gives its own text for CONF, HWCAP, SWCAP, SWREVISION, FIRSTNETID, HWPLATFORM,
     * the three DB formats, SERIALNUMBER, FLAGS and SWREVBRANCH. Every other id, such as VOLTAGE
     * or DATE, prints only as "[id]=value".
     */
    public static final int FE_VAR_CONF=0;
    public static final int FE_VAR_HWCAP=1;
    public static final int FE_VAR_SWCAP=2;
    public static final int FE_VAR_SWREVISION=3;
    public static final int FE_VAR_FIRSTNETID=4;
    public static final int FE_VAR_HWPLATFORM=5;
    public static final int FE_VAR_DB_KEY_FORMAT=6;
    public static final int FE_VAR_DB_RULE_FORMAT=7;
    public static final int FE_VAR_DB_LOG_FORMAT=8;
    public static final int FE_VAR_NETIDCOUNT=9;
    public static final int FE_VAR_SWREVBRANCH=10;
    public static final int FE_VAR_SERIALNUMBER=11;
    public static final int FE_VAR_VOLTAGE=12;
    public static final int FE_VAR_FLAGS=13;
    public static final int FE_VAR_AUTOLOGS=14;
    public static final int FE_VAR_DATE=15;
    public static final int FE_VAR_TIME=16;
    public static final int FE_VAR_MNGSTATE=17;
    public static final int FE_VAR_COMHWCONF=18;
    public static final int FE_VAR_COMMNGSTATE=19;
    public static final int FE_VAR_EXTMEMSTATE0=20;
    public static final int FE_VAR_PORTSTATE0=21;
    public static final int FE_VAR_PORTSTATE1=22;
    public static final int FE_VAR_ALARMRAWVALUE01=23;
    public static final int FE_VAR_ALARMSTATUS01=24;
    public static final int FE_VAR_CONFDIPS=25;
    public static final int FE_VAR_CAPS=26;
    public static final int FE_VAR_SUBBRANCH=27;

    /**
     * These are single-bit masks over a capability word, and decodeValue tests each one with
     * (value & mask) != 0, so any mix of bits may be set at once. Ten of the thirteen masks get an
     * output line there; ETH, ADC and FRAM1K are not printed.
     */
    public static final int CAPMASK_FRAM32K_1=0x01; // FRAM32K #1
    public static final int CAPMASK_FRAM32K_2=0x02; // FRAM32K #2
    public static final int CAPMASK_FRAM32K_3=0x04; // FRAM32K #3
    public static final int CAPMASK_FRAM32K_4=0x08; // FRAM32K #4
    public static final int CAPMASK_RTC_1=0x10;     // RTC #1
    public static final int CAPMASK_FLASH4M_1=0x20; // Flash 4Mbit
    public static final int CAPMASK_FRAM2K_1=0x40;  // Fram 2Kbit
    public static final int CAPMASK_FRAM8K_1=0x80;  // Fram 8Kbit
    public static final int CAPMASK_FLASH512K_1=0x100;  // Flash 512Kbit
    public static final int CAPMASK_FRAM1K_1=0x200;  // Fram 1Kbit
    public static final int CAPMASK_ETH=0x400;   // RMII Ethernet controller
    public static final int CAPMASK_ADC=0x800;   // Onboard ADC
    public static final int CAPMASK_FLASH16M=0x1000;  // Flash 16Mbit

    /**
     * Branch codes are the values read for FE_VAR_SWREVBRANCH. branchToStr,
     * branchIdToDeviceDetails, getBranchIdsByModelName and getConfigurationStyle all compare
     * against these by value, so a code must never be reused for a different build. The numbering
     * has gaps, which are free values.
     */
    public static final int TEST_REV_3_0=0;     //"Sphinx Test, Rev.3.0"
    public static final int R500_REV_3_0=1;     //"Sphinx R500, Rev.3.0"
    public static final int R900I_REV_3_0=2;    //"Sphinx R900-I, Rev.3.0"
    public static final int R5004D_REV_3_0=3;   //"Sphinx R500-4D, Rev.3.0"

    public static final int TEST_REV_4_0=4;     //"Sphinx Test, Rev.4.0"
    public static final int E500_REV_4_0=5;     //"Sphinx E500, Rev.4.0"
    public static final int R500_REV_4_0=6;     //"Sphinx R500, Rev.4.0"
    public static final int Z500_REV_4_0=7;     //"Sphinx Z500, Rev.4.0"
    public static final int E900I_REV_4_0=8;    //"Sphinx E900I, Rev.4.0"
    public static final int R900I_REV_4_0=9;    //"Sphinx R900I, Rev.4.0"
    public static final int Z900I_REV_4_0=10;   //"Sphinx Z900I, Rev.4.0"
    public static final int E5004D_REV_4_0=11;  //"Sphinx E900I, Rev.4.0"
    public static final int R5004D_REV_4_0=12;  //"Sphinx R900I, Rev.4.0"
    public static final int Z5004D_REV_4_0=13;  //"Sphinx Z900I, Rev.4.0"

    public static final int TEST_REV_4_1=14;    //"Sphinx Test, Rev.4.1"
    public static final int E500_REV_4_1=15;    //"Sphinx E500, Rev.4.1"
    public static final int R500_REV_4_1=16;    //"Sphinx R500, Rev.4.1"
    public static final int Z500_REV_4_1=17;    //"Sphinx Z500, Rev.4.1"
    public static final int E900I_REV_4_1=18;   //"Sphinx E900I, Rev.4.1"
    public static final int R900I_REV_4_1=19;   //"Sphinx R900I, Rev.4.1"
    public static final int Z900I_REV_4_1=20;   //"Sphinx Z900I, Rev.4.1"
    public static final int E5004D_REV_4_1=21;  //"Sphinx E500-4D, Rev.4.1"
    public static final int R5004D_REV_4_1=22;  //"Sphinx R500-4D, Rev.4.1"
    public static final int Z5004D_REV_4_1=23;  //"Sphinx Z500-4D, Rev.4.1"

    public static final int TEST_REV_4_2=24;    //"Sphinx Test, Rev.4.2"
    public static final int E500_REV_4_2=25;    //"Sphinx E500, Rev.4.2"
    public static final int R500_REV_4_2=26;    //"Sphinx R500, Rev.4.2"
    public static final int E900I_REV_4_2=27;   //"Sphinx E900I, Rev.4.2"
    public static final int R900I_REV_4_2=28;   //"Sphinx R900I, Rev.4.2"
    public static final int R5004D_REV_4_2=29;  //"Sphinx R500-4D, Rev.4.2"
    public static final int E5004D_REV_4_2=30;  //"Sphinx E500-4D, Rev.4.2"

    /**
     * getConfigurationStyle treats the whole range 31 to 34 as two-port boards by comparing
     * against the first and last constants of this group, so a new code placed inside that range
     * is classed with them.
     */
    public static final int TEST_NEXT_REV_1_0=31;  //"Next Test, Rev.1.0"
    public static final int NEXT_E_REV_1_0=32;     //"Next E, Rev.1.0"
    public static final int TEST_NEXT_REV_1_2=33;  //"Next Test, Rev.1.2"
    public static final int NEXT_E_REV_1_2=34;     //"Next E, Rev.1.2"

    /**
     * getConfigurationStyle classes 35 to 39 as a contiguous universal range bounded by
     * E500U_REV_4_23 and E300U_NEXT_REV_1_2, so the order of these values matters. Within that
     * range, only 39 also gets two ports.
     */
    public static final int E500U_REV_4_23=35;  //"E500U Rev.4.2/Rev.4.3"
    public static final int R500U_REV_4_23=36;  //"R500U Rev.4.2/Rev.4.3"
    public static final int E900U_REV_4_23=37;  //"E900U Rev.4.2/Rev.4.3"
    public static final int R900U_REV_4_23=38;  //"R900U Rev.4.2/Rev.4.3"
    public static final int E300U_NEXT_REV_1_2=39;  //"E300U Next Rev.1.2"

    public static final int TEST_E100_REV_1_0=40;   //"E100 Test, Rev.1.0"
    public static final int E100_SAAS_REV_1_0=41;   //"E100-SAAS Rev.1.0"
    public static final int E300H_REV_1_2=42;       //"E300H, Rev.1.2"
    public static final int E100_REV_1_0=43;        //"E100, Rev.1.0"

    public static final int TEST_MDB_REV_1_0=44;    //"MDB Test, Rev.1.0"
    public static final int MDB_REV_1_0=45;         //"MDB, Rev.1.0"

    public static final int BOLID_ON_REV_4_3=46;    //"Sphinx Orion over Rev.4.3 Hardware"
    public static final int BOLID_ON_ETH_3_0=47;    //"Sphinx Orion over Ethernet, Rev.3.0"

    public static final int AUTOTEST_1_0=48;        //"Autotest Rev.1.0"
    public static final int AUTOTEST_TARGET_1_0=49; //"Autotest Target Rev.1.0 on Rev.4.3"

    public static final int CASTLE_E500_4_3=50;     //"Castle E500 Rev.4.2"
    public static final int CASTLE_R500_4_3=51;     //"Castle R500 Rev.4.2"
    public static final int CASTLE_E900I_4_3=52;    //"Castle E900I Rev.4.2"
    public static final int CASTLE_R900I_4_3=53;    //"Castle R900I Rev.4.2"
    public static final int CASTLE_R500D4_4_3=54;   //"Castle R500D4 Rev.4.2"
    public static final int CASTLE_E500D4_4_3=55;   //"Castle E500D4 Rev.4.2"
    public static final int CASTLE_E300_1_2=56;     //"Castle E300 Rev.1.2"
    public static final int CASTLE_E300H_1_2=57;    //"Castle E300H Rev.1.2"
    public static final int CASTLE_E100_1_0=58;     //"Castle E100 Rev.1.0"

    public static final int CASTLE_ORION_3_0=59;    //"Castle Orion Rev.3.0"
    public static final int RUBEZH_ON_ETH_3_0=60;   //"Sphinx Rubezh Rev.3.0"

    /**
     * The codes 61 to 65 form the second contiguous universal range in getConfigurationStyle, and
     * 65 is also singled out there for two ports.
     */
    public static final int CASTLE_E500U_4_3=61;    //"Castle E500U Rev.4.3"
    public static final int CASTLE_R500U_4_3=62;    //"Castle R500U Rev.4.3"
    public static final int CASTLE_E900U_4_3=63;    //"Castle E900U Rev.4.3"
    public static final int CASTLE_R900U_4_3=64;    //"Castle R900U Rev.4.3"
    public static final int CASTLE_E300U_4_3=65;    //"Castle E300U Rev.4.3"

    public static final int CASTLE_RUBEZH_3_0=69;     //"Castle Rubezh Rev.3.0"
    
    /**
     * branchIdToDeviceDetails resolves only the codes from 71 upward. It reads just the low byte
     * of its argument, so these codes must stay below 256 to be reachable there as switch cases.
     * Duplicate values among them would also fail to compile as duplicate case labels.
     */
    public static final int E510_REV_5_0=71; // "E510 Rev.5.0/5.2"

    public static final int E2_REV_1_0=77;          // "E2 Rev.1.0/Rev.1.1"
    public static final int E4_REV_1_0=78;          // "E4 Rev.1.0/Rev.1.1"
    public static final int E310_REV_1_4=79;        // "E310 Rev.1.4"
    public static final int E510_PRO_REV_5_2=80;    // "E510PRO Rev.5.2"
    public static final int E2_PRO_REV_1_0=81;      // "E2PRO Rev.1.0/Rev.1.1"
    public static final int E4_PRO_REV_1_0=82;      // "E4PRO Rev.1.0/Rev.1.1"
    public static final int E510ML_REV_5_0=83;      // "E510ML Rev.5.0/5.2"
    public static final int E510SL_REV_5_0=84;      // "E510SL Rev.5.0/5.2"

    public static final int E510_REV_5_4=88;        // "E510 Rev.5.4"
    public static final int E510_PRO_REV_5_4=89;    // "E510PRO Rev.5.4"

    public static final int E510ML_REV_5_4=90;      // "E510ML Rev.5.4"
    public static final int E510SL_REV_5_4=91;      // "E510SL Rev.5.4"

    public static final int E2_REV_1_3=92;          // "E2 Rev.1.3"
    public static final int E4_REV_1_3=93;          // "E4 Rev.1.3"
    public static final int E2_PRO_REV_1_3=94;      // "E2PRO Rev.1.3"
    public static final int E4_PRO_REV_1_3=95;      // "E4PRO Rev.1.3"

    public static final int E510_REV_7_0=96;        // "E510 Rev.7.0"
    public static final int E510_PRO_REV_7_0=97;    // "E510PRO Rev.7.0"

    public static final int MR100_USB_1XX=98;       // A controller in MR unit, USB version

    public static final int E210_REV_1_0=99;        // "E210 Rev.1.0"

    /**
     * This constant is declared ahead of the 100 to 107 group, but its value is 111. Code only
     * compares by value, so the declaration order has no effect.
     */
    public static final int E210_REV_1_3=111;       // "E210 Rev.1.3"
    
    public static final int E2_LITE_REV_3_0=100;    // "E2LITE Rev.3.0"
    public static final int E4_LITE_REV_3_0=101;    // "E4LITE Rev.3.0"
    public static final int E2_PRO_REV_4_0=102;     // "E2PRO Rev.4.0"
    public static final int E4_PRO_REV_4_0=103;     // "E4PRO Rev.4.0"

    public static final int E2_LITE_REV_1_0=106;    // "E2LITE Rev.1.0"
    public static final int E4_LITE_REV_1_0=107;    // "E4LITE Rev.1.0"

    public static final int E2_REV_3_0=112;         // "E2 Rev.3.0"
    public static final int E4_REV_3_0=113;         // "E4 Rev.3.0"
    public static final int E2_PRO_REV_3_0=114;     // "E2PRO Rev.3.0"
    public static final int E4_PRO_REV_3_0=115;     // "E4PRO Rev.3.0"

    public static final int E2_PRO_REV_4_1=118;     // "E2PRO Rev.4.1"
    public static final int E4_PRO_REV_4_1=119;     // "E4PRO Rev.4.1"
    public static final int E310_REV_1_3=120;	    // "E310 Rev.1.3"

    /**
     * Hardware platform codes form a separate numbering from the branch codes, and the values
     * overlap: 4 is both HW_SPHINX4_0 and TEST_REV_4_0. decodeValue's HWPLATFORM branch gives
     * named strings for 9 to 12, matching the last four of these. isCodeInFlash compares against
     * the first one.
     */
    public static final int HW_SPHINX4_0=4;         // Sphinx Rev.4.0
    public static final int HW_SPHINX4_1=5;         // Sphinx Rev.4.1
    public static final int HW_SPHINX4_2=6;         // Sphinx Rev.4.2
    public static final int HW_NEXT1_0=7;           // Next Rev.1.0
    public static final int HW_NEXT1_2=8;           // Next Rev.1.2
    public static final int HW_SPHINX5_0=9;         // Sphinx Rev.5.0
    public static final int HW_BBST1_0=10;           // BBST-1M Rev.1.0
    public static final int HW_E310_1_0=11;           // E310 Rev.1.0
    public static final int HW_E210_1_0=12;           // E210 Rev.1.0

    /**
     * The variable id is fixed at construction. It selects what is requested and how decodeValue
     * renders the value.
     */
    protected int varId;
    /**
     * This holds the last value that was set or matched from a reply. A failed or timed-out read
     * leaves it unchanged.
     */
    protected int varValue;

    /**
     * The device id of the read in progress, which onReplyReceived compares with the device id in
     * the reply.
     */
    protected int readDevId;
    /**
     * The reply thread writes this flag before calling notify, and updateFromDevice reads it after
     * waking to return the outcome.
     */
    protected boolean readSuccessfull;

    /**
     * Sets the id and a starting value. decodeValue shows that value until a matching reply or
     * updateByConst replaces it.
     */
    public DevVar(int iVarId, int iVarValue)
    {
        this.varId=iVarId;
        this.varValue=iVarValue;
    }

    /**
     * The starting value is 0. For CONF or HWPLATFORM, decodeValue renders 0 as a real case rather
     * than as "no value".
     */
    public DevVar(int iVarId)
    {
        this.varId=iVarId;
        this.varValue=0;
    }

    public int getVarId()
    {
        return this.varId;
    }

    public int getVarValue()
    {
        return this.varValue;
    }

    /**
     * The method blocks the calling thread until the listener callbacks report a result. It
     * returns false without sending anything when the server is not connected, and otherwise
     * returns whether a reply with the same device and variable id arrived.
     */
    @Deprecated
    public boolean updateFromDevice(int iDevId)
    {
        if(!Server.get().isConnected())
        {
            return false;
        }
        // The flag is reset before sending so that a true result from an earlier read on this
        // instance cannot be returned for this one.
        readDevId=iDevId;
        readSuccessfull=false;

        Message xMsg=new Message();
        // The request carries the device id and this instance's variable id. onReplyReceived later
        // checks both against the reply.
        xMsg.getVarRequest(iDevId,varId);

        try
        {
            // The request is sent while this monitor is held. The callbacks must also enter
            // synchronized(this) before calling notify, so they cannot notify until wait()
            // releases the monitor, and a fast reply cannot be lost between the send and the wait.
            synchronized(this)
            {
                // The 5000 is the reply timeout handed to the server. wait() here has no limit of
                // its own, so the thread depends on onReplyReceived or onReplyTimedout to wake it.
                Server.get().sendRequest(xMsg,5000,this);
                this.wait();
            }
        }
        catch(Exception xE)
        {
            // Any exception, including an InterruptedException from wait(), is passed as text to
            // Common.fatalErrorNoOwner. If that call returns, the method returns the current flag,
            // which stays false unless a matching reply was already recorded.
            Common.fatalErrorNoOwner(xE.toString());
        }
        return readSuccessfull;
    }

    /**
     * The reply payload is read as three ints in order: device id, variable id and value. The
     * value is stored only when both ids match the request, and the waiting thread is then woken
     * either way.
     */
    @Override
    public void onReplyReceived(Message xMessage)
    {
        int iDevId=-1;
        int iVarId=-1;
        int iVarValue=0;
        // Extraction errors are swallowed, and the defaults stay in place. For example, if only
        // the device id can be read, iVarId stays -1, which cannot equal any FE_VAR id from 0 to
        // 27, so the read counts as failed.
        try
        {
            iDevId=xMessage.extractInt();
            iVarId=xMessage.extractInt();
            iVarValue=xMessage.extractInt();
        }
        catch(Exception xE){ }

        // For example, a request for device 7, variable 11, answered with 7, 11, 305419896, stores
        // 305419896 and succeeds. A reply of 7, 12, ... fails and keeps the old value.
        if(iDevId==readDevId && iVarId==varId)
        {
            varValue=iVarValue;
            readSuccessfull=true;
        }
        else
        {
            readSuccessfull=false;
        }

        // notify is called after the flag is written, so the woken thread reads the final outcome.
        // A single notify is enough because one read has one waiter.
        synchronized(this)
        {
            notify();
        }
    }

    @Override
    public void onReplyTimedout()
    {
        readSuccessfull=false;
        synchronized(this)
        {
            notify();
        }
    }

    /**
     * This sets the value without contacting a device. It leaves readSuccessfull untouched, so it
     * does not change what a later read returns.
     */
    public void updateByConst(int iValue)
    {
        varValue=iValue;
    }

    /**
     * The text always starts with "[id]=value" in decimal. For the ids handled below, a localized
     * label and meaning are appended from Common.getStr keys. For example, varId 0 with value 2
     * gives "[0]=2. " followed by the Conf label, ": " and the Conf.2 text.
     */
    public String decodeValue()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("[");
        sb.append(Integer.toString(varId));
        sb.append("]=");
        sb.append(Integer.toString(varValue));
        
        if(varId==DevVar.FE_VAR_CONF)
        {
            sb.append(". "+Common.getStr("Unit1.DevVar.Conf")+": ");
            // CONF values 0 to 3 have their own keys. Any other value, including VAR_NO_VALUE
            // (-1), gets the Conf.Other text.
            if(varValue==0)
            {
                sb.append(Common.getStr("Unit1.DevVar.Conf.0"));
            }
            else if(varValue==1)
            {
                sb.append(Common.getStr("Unit1.DevVar.Conf.1"));
            }
            else if(varValue==2)
            {
                sb.append(Common.getStr("Unit1.DevVar.Conf.2"));
            }
            else if(varValue==3)
            {
                sb.append(Common.getStr("Unit1.DevVar.Conf.3"));
            }
            else
            {
                sb.append(Common.getStr("Unit1.DevVar.Conf.Other"));
            }
        }
        else if(varId==DevVar.FE_VAR_HWCAP)
        {
            // The yes and no strings are fetched once and reused for every bit line of this block.
            String s0=Common.getStr("Unit1.DevVar.common.no");
            String s1=Common.getStr("Unit1.DevVar.common.yes");
            
            sb.append(". "+Common.getStr("Unit1.DevVar.HwCap")+":");
            // Each line tests one mask. For example, a value of 0x31 sets 0x01, 0x10 and 0x20, so
            // FRAM #0 32Kb, FLASH #0 4Mb and RTC #0 show yes, and the other seven lines show no.
            sb.append("\n    FRAM #0 2Kb:     "+((varValue&DevVar.CAPMASK_FRAM2K_1)!=0?s1:s0));
            sb.append("\n    FRAM #0 8Kb:     "+((varValue&DevVar.CAPMASK_FRAM8K_1)!=0?s1:s0));
            sb.append("\n    FRAM #0 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_1)!=0?s1:s0));
            sb.append("\n    FRAM #1 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_2)!=0?s1:s0));
            sb.append("\n    FRAM #2 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_3)!=0?s1:s0));
            sb.append("\n    FRAM #3 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_4)!=0?s1:s0));
            sb.append("\n    FLASH #0 16Mb:    "+((varValue&DevVar.CAPMASK_FLASH16M)!=0?s1:s0));
            sb.append("\n    FLASH #0 4Mb:    "+((varValue&DevVar.CAPMASK_FLASH4M_1)!=0?s1:s0));
            sb.append("\n    FLASH #0 512Kb:  "+((varValue&DevVar.CAPMASK_FLASH512K_1)!=0?s1:s0));
            sb.append("\n    RTC #0:          "+((varValue&DevVar.CAPMASK_RTC_1)!=0?s1:s0));
        }
        else if(varId==DevVar.FE_VAR_SWCAP)
        {
            // SWCAP uses the same masks and line layout as HWCAP, and only the heading key
            // differs. A change to the printed bits belongs in both blocks.
            String s0=Common.getStr("Unit1.DevVar.common.no");
            String s1=Common.getStr("Unit1.DevVar.common.yes");
            
            sb.append(". "+Common.getStr("Unit1.DevVar.SwCap")+":");
            sb.append("\n    FRAM #0 2Kb:     "+((varValue&DevVar.CAPMASK_FRAM2K_1)!=0?s1:s0));
            sb.append("\n    FRAM #0 8Kb:     "+((varValue&DevVar.CAPMASK_FRAM8K_1)!=0?s1:s0));
            sb.append("\n    FRAM #0 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_1)!=0?s1:s0));
            sb.append("\n    FRAM #1 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_2)!=0?s1:s0));
            sb.append("\n    FRAM #2 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_3)!=0?s1:s0));
            sb.append("\n    FRAM #3 32Kb:    "+((varValue&DevVar.CAPMASK_FRAM32K_4)!=0?s1:s0));
            sb.append("\n    FLASH #0 16Mb:    "+((varValue&DevVar.CAPMASK_FLASH16M)!=0?s1:s0));
            sb.append("\n    FLASH #0 4Mb:    "+((varValue&DevVar.CAPMASK_FLASH4M_1)!=0?s1:s0));
            sb.append("\n    FLASH #0 512Kb:  "+((varValue&DevVar.CAPMASK_FLASH512K_1)!=0?s1:s0));
            sb.append("\n    RTC #0:          "+((varValue&DevVar.CAPMASK_RTC_1)!=0?s1:s0));
        }
        else if(varId==DevVar.FE_VAR_SWREVISION)
        {
            // Revision formatting is left to Common.parseSwRevision, while the raw integer still
            // appears in the prefix.
            sb.append(". "+Common.getStr("Unit1.DevVar.SwVer")+": "+
                Common.parseSwRevision(varValue));
        }
        else if(varId==DevVar.FE_VAR_FIRSTNETID)
        {
            // The first net id is shown in decimal, the same number as in the prefix.
            sb.append(". "+Common.getStr("Unit1.DevVar.FirstNetId")+": "+varValue);
        }
        else if(varId==DevVar.FE_VAR_HWPLATFORM)
        {
            sb.append(". "+Common.getStr("Unit1.DevVar.HwVer")+": ");
            // HWPLATFORM values 0 to 8 use numbered keys, and 9 to 12 use named keys that match
            // the last four HW_ constants. A new HW_ value needs its own branch here, or it shows
            // the HwVer.Other text.
            if(varValue==0)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.0"));
            }
            else if(varValue==1)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.1"));
            }
            else if(varValue==2)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.2"));
            }
            else if(varValue==3)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.3"));
            }
            else if(varValue==4)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.4"));
            }
            else if(varValue==5)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.5"));
            }
            else if(varValue==6)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.6"));
            }
            else if(varValue==7)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.7"));
            }
            else if(varValue==8)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.8"));
            }
            else if(varValue==9)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.HwSphinx50"));
            }
            else if(varValue==10)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.BBST1_0"));
            }
            else if(varValue==11)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.E310_1_0"));
            }
            else if(varValue==12)
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.E210_1_0"));
            }
            else
            {
                sb.append(Common.getStr("Unit1.DevVar.HwVer.Other"));
            }
        }
        else if(varId==DevVar.FE_VAR_DB_KEY_FORMAT)
        {
            String s0=Common.getStr("Unit1.DevVar.common.no");
            String s1=Common.getStr("Unit1.DevVar.common.yes");
            
            sb.append(". "+Common.getStr("Unit1.DevVar.KeyDbFormat")+":");
            // Each of the three low bits is reported separately. For example, 0x03 gives V1 yes,
            // V2 yes and Mask V1 no.
            sb.append("\n    V1:      "+((varValue&0x01)!=0?s1:s0));
            sb.append("\n    V2:      "+((varValue&0x02)!=0?s1:s0));
            sb.append("\n    Mask V1: "+((varValue&0x04)!=0?s1:s0));
        }
        else if(varId==DevVar.FE_VAR_DB_RULE_FORMAT)
        {
            String s0=Common.getStr("Unit1.DevVar.common.no");
            String s1=Common.getStr("Unit1.DevVar.common.yes");
            
            sb.append(". "+Common.getStr("Unit1.DevVar.RuleDbFormat")+":");
            // Rule formats use the same three-bit layout. For example, 0x04 reports only V3 as
            // yes.
            sb.append("\n    V1: "+((varValue&0x01)!=0?s1:s0));
            sb.append("\n    V2: "+((varValue&0x02)!=0?s1:s0));
            sb.append("\n    V3: "+((varValue&0x04)!=0?s1:s0));
        }
        else if(varId==DevVar.FE_VAR_DB_LOG_FORMAT)
        {
            String s0=Common.getStr("Unit1.DevVar.common.no");
            String s1=Common.getStr("Unit1.DevVar.common.yes");
            
            sb.append(". "+Common.getStr("Unit1.DevVar.LogDbFormat")+":");
            // Only bit 0x01 of the log format is examined, and higher bits are ignored.
            sb.append("\n    V1: "+((varValue&0x01)!=0?s1:s0));
        }
        else if(varId==DevVar.FE_VAR_SERIALNUMBER)
        {
            // %08X pads to eight upper-case hex digits. Java formats a negative int as its 32-bit
            // two's complement, so -1 shows as FFFFFFFF and 255 as 000000FF.
            sb.append(". "+Common.getStr("Unit1.DevVar.Sn")+": "+String.format("%08X",varValue));
        }
        else if(varId==DevVar.FE_VAR_FLAGS)
        {
            String s0=Common.getStr("Unit1.DevVar.common.no");
            String s1=Common.getStr("Unit1.DevVar.common.yes");
            
            sb.append(". "+Common.getStr("Unit1.DevVar.Flags")+":");
            // Bits 0x01, 0x02, 0x10 and 0x20 choose between the state-specific .0 and .1 strings,
            // while 0x04 and 0x08 use yes and no. For example, 0x05 gives Fire .1, Opd .0,
            // VoltageL yes, VoltageH no, Dcd .0 and RtcPs .0.
            sb.append("\n    "+Common.getStr("Unit1.DevVar.Flags.Fire")+": "+((varValue&0x01)!=0?Common.getStr("Unit1.DevVar.Flags.Fire.1"):Common.getStr("Unit1.DevVar.Flags.Fire.0")));
            sb.append("\n    "+Common.getStr("Unit1.DevVar.Flags.Opd")+": "+((varValue&0x02)!=0?Common.getStr("Unit1.DevVar.Flags.Opd.1"):Common.getStr("Unit1.DevVar.Flags.Opd.0")));
            sb.append("\n    "+Common.getStr("Unit1.DevVar.Flags.VoltageL")+": "+((varValue&0x04)!=0?s1:s0));
            sb.append("\n    "+Common.getStr("Unit1.DevVar.Flags.VoltageH")+": "+((varValue&0x08)!=0?s1:s0));
            sb.append("\n    "+Common.getStr("Unit1.DevVar.Flags.Dcd")+": "+((varValue&0x10)!=0?Common.getStr("Unit1.DevVar.Flags.Dcd.1"):Common.getStr("Unit1.DevVar.Flags.Dcd.0")));
            sb.append("\n    "+Common.getStr("Unit1.DevVar.Flags.RtcPs")+": "+((varValue&0x20)!=0?Common.getStr("Unit1.DevVar.Flags.RtcPs.1"):Common.getStr("Unit1.DevVar.Flags.RtcPs.0")));
        }
        else if(varId==DevVar.FE_VAR_SWREVBRANCH)
        {
            // The model text comes from branchToStr, so an unlisted branch code appears as its
            // decimal number a second time after the prefix.
            sb.append(". "+Common.getStr("Unit1.DevVar.Model")+": "+branchToStr(varValue));
        }

        return sb.toString();
    }

    /**
     * The method checks the codes one by one, and the first match returns a fixed English literal
     * rather than a localized string. A code with no matching branch, such as 66 or 200, returns
     * its decimal form, "66" or "200".
     */
    public static String branchToStr(int iBranch)
    {
        if(iBranch==DevVar.TEST_REV_3_0)
        {
            return "Sphinx Test, Rev.3.0";
        }
        if(iBranch==DevVar.R500_REV_3_0)
        {
            return "Sphinx R500, Rev.3.0";
        }
        if(iBranch==DevVar.R900I_REV_3_0)
        {
            return "Sphinx R900-I, Rev.3.0";
        }
        if(iBranch==DevVar.R5004D_REV_3_0)
        {
            return "Sphinx R500-4D, Rev.3.0";
        }
        if(iBranch==DevVar.TEST_REV_4_0)
        {
            return "Sphinx Test, Rev.4.0";
        }
        if(iBranch==DevVar.E500_REV_4_0)
        {
            return "Sphinx E500, Rev.4.0";
        }
        if(iBranch==DevVar.R500_REV_4_0)
        {
            return "Sphinx R500, Rev.4.0";
        }
        if(iBranch==DevVar.Z500_REV_4_0)
        {
            return "Sphinx Z500, Rev.4.0";
        }
        if(iBranch==DevVar.E900I_REV_4_0)
        {
            return "Sphinx E900I, Rev.4.0";
        }
        if(iBranch==DevVar.R900I_REV_4_0)
        {
            return "Sphinx R900I, Rev.4.0";
        }
        if(iBranch==DevVar.Z900I_REV_4_0)
        {
            return "Sphinx Z900I, Rev.4.0";
        }
        if(iBranch==DevVar.E5004D_REV_4_0)
        {
            return "Sphinx E900I, Rev.4.0";
        }
        if(iBranch==DevVar.R5004D_REV_4_0)
        {
            return "Sphinx R900I, Rev.4.0";
        }
        if(iBranch==DevVar.Z5004D_REV_4_0)
        {
            return "Sphinx Z900I, Rev.4.0";
        }
        if(iBranch==DevVar.TEST_REV_4_1)
        {
            return "Sphinx Test, Rev.4.1";
        }
        if(iBranch==DevVar.E500_REV_4_1)
        {
            return "Sphinx E500, Rev.4.1";
        }
        if(iBranch==DevVar.R500_REV_4_1)
        {
            return "Sphinx R500, Rev.4.1";
        }
        if(iBranch==DevVar.Z500_REV_4_1)
        {
            return "Sphinx Z500, Rev.4.1";
        }
        if(iBranch==DevVar.E900I_REV_4_1)
        {
            return "Sphinx E900I, Rev.4.1";
        }
        if(iBranch==DevVar.R900I_REV_4_1)
        {
            return "Sphinx R900I, Rev.4.1";
        }
        if(iBranch==DevVar.Z900I_REV_4_1)
        {
            return "Sphinx Z900I, Rev.4.1";
        }
        if(iBranch==DevVar.E5004D_REV_4_1)
        {
            return "Sphinx E500D4, Rev.4.1";
        }
        if(iBranch==DevVar.R5004D_REV_4_1)
        {
            return "Sphinx R500D4, Rev.4.1";
        }
        if(iBranch==DevVar.Z5004D_REV_4_1)
        {
            return "Sphinx Z500D4, Rev.4.1";
        }
        // The Rev.4.2 codes from 25 upward are checked here, separately from the earlier groups. A
        // code with no line in this chain falls through to the decimal result at the end.
        if(iBranch==DevVar.E500_REV_4_2)
        {
            return "Sphinx E500, Rev.4.2";
        }
        if(iBranch==DevVar.R500_REV_4_2)
        {
            return "Sphinx R500, Rev.4.2";
        }
        if(iBranch==DevVar.E900I_REV_4_2)
        {
            return "Sphinx E900I, Rev.4.2";
        }
        if(iBranch==DevVar.R900I_REV_4_2)
        {
            return "Sphinx R900I, Rev.4.2";
        }
        if(iBranch==DevVar.R5004D_REV_4_2)
        {
            return "Sphinx R500D4, Rev.4.2";
        }
        if(iBranch==DevVar.E5004D_REV_4_2)
        {
            return "Sphinx E500D4, Rev.4.2";
        }
        // The four codes 31 to 34 form the range that getConfigurationStyle later treats as
        // two-port.
        if(iBranch==DevVar.TEST_NEXT_REV_1_0)
        {
            return "Next Test, Rev.1.0";
        }
        if(iBranch==DevVar.NEXT_E_REV_1_0)
        {
            return "Next E, Rev.1.0";
        }
        if(iBranch==DevVar.TEST_NEXT_REV_1_2)
        {
            return "Next Test, Rev.1.2";
        }
        if(iBranch==DevVar.NEXT_E_REV_1_2)
        {
            return "Next E, Rev.1.2";
        }
        if(iBranch==DevVar.E500U_REV_4_23)
        {
            return "E500U Rev.4.2/Rev.4.3";
        }
        if(iBranch==DevVar.R500U_REV_4_23)
        {
            return "R500U Rev.4.2/Rev.4.3";
        }
        if(iBranch==DevVar.E900U_REV_4_23)
        {
            return "E900U Rev.4.2/Rev.4.3";
        }
        if(iBranch==DevVar.R900U_REV_4_23)
        {
            return "R900U Rev.4.2/Rev.4.3";
        }
        if(iBranch==DevVar.E300U_NEXT_REV_1_2)
        {
            return "E300U Next Rev.1.2";
        }
        if(iBranch==DevVar.TEST_E100_REV_1_0)
        {
            return "E100-SAAS Test, Rev.1.0";
        }
        if(iBranch==DevVar.E100_SAAS_REV_1_0)
        {
            return "E100-SAAS, Rev.1.0";
        }
        if(iBranch==DevVar.E300H_REV_1_2)
        {
            return "E300H, Rev.1.2";
        }
        if(iBranch==DevVar.E100_REV_1_0)
        {
            return "E100, Rev.1.0";
        }
        if(iBranch==DevVar.TEST_MDB_REV_1_0)
        {
            return "MDB Test, Rev.1.0";
        }
        if(iBranch==DevVar.MDB_REV_1_0)
        {
            return "MDB, Rev.1.0";
        }
        if(iBranch==DevVar.BOLID_ON_REV_4_3)
        {
            return "Sphinx Orion on Rev.4.3";
        }
        if(iBranch==DevVar.BOLID_ON_ETH_3_0)
        {
            return "Sphinx Orion, Rev.3.0";
        }
        if(iBranch==DevVar.AUTOTEST_1_0)
        {
            return "Autotest, Rev.1.0";
        }
        if(iBranch==DevVar.AUTOTEST_TARGET_1_0)
        {
            return "Autotest Target on Rev.4.3";
        }
        if(iBranch==DevVar.CASTLE_E500_4_3)
        {
            return "Castle E500 Rev.4.2";
        }
        if(iBranch==DevVar.CASTLE_R500_4_3)
        {
            return "Castle R500 Rev.4.2";
        }
        if(iBranch==DevVar.CASTLE_E900I_4_3)
        {
            return "Castle E900I Rev.4.2";
        }
        if(iBranch==DevVar.CASTLE_R900I_4_3)
        {
            return "Castle R900I Rev.4.2";
        }
        if(iBranch==DevVar.CASTLE_R500D4_4_3)
        {
            return "Castle R500D4 Rev.4.2";
        }
        if(iBranch==DevVar.CASTLE_E500D4_4_3)
        {
            return "Castle E500D4 Rev.4.2";
        }
        if(iBranch==DevVar.CASTLE_E300_1_2)
        {
            return "Castle E300 Rev.1.2";
        }
        if(iBranch==DevVar.CASTLE_E300H_1_2)
        {
            return "Castle E300H Rev.1.2";
        }
        if(iBranch==DevVar.CASTLE_E100_1_0)
        {
            return "Castle E100 Rev.1.0";
        }
        if(iBranch==DevVar.CASTLE_ORION_3_0)
        {
            return "Castle Orion Rev.3.0";
        }
        if(iBranch==DevVar.RUBEZH_ON_ETH_3_0)
        {
            return "Sphinx Rubez Rev.3.0";
        }
        // From here on, the checks cover the universal and newer codes. Each literal is
        // independent of the matching text in branchIdToDeviceDetails, so a renamed revision has
        // to be changed in both places.
        if (iBranch==DevVar.CASTLE_E500U_4_3){
            return "Castle E500U Rev.4.3";
        }
        if (iBranch==DevVar.CASTLE_R500U_4_3){
            return "Castle R500U Rev.4.3";
        }
        if (iBranch==DevVar.CASTLE_E900U_4_3){
            return "Castle E900U Rev.4.3";
        }
        if (iBranch==DevVar.CASTLE_R900U_4_3){
            return "Castle R900U Rev.4.3";
        }
        if (iBranch==DevVar.CASTLE_E300U_4_3){
            return "Castle E300U Rev.4.3";
        }
        if (iBranch==DevVar.E510_REV_5_0){
            return "E510 Rev.5.0/Rev.5.2";
        }
        if (iBranch==DevVar.E2_REV_1_0){
            return "E2 Rev.1.0/Rev.1.1";
        }
        if (iBranch==DevVar.E4_REV_1_0){
            return "E4 Rev.1.0/Rev.1.1";
        }
        if (iBranch==DevVar.E310_REV_1_4){
            return "E310 Rev.1.4";
        }
        if (iBranch==DevVar.E310_REV_1_3){
            return "E310 Rev.1.3";
        }
        if (iBranch==DevVar.E510_PRO_REV_5_2){
            return "E510 Pro Rev.5.2";
        }
        if (iBranch==DevVar.E2_PRO_REV_1_0){
            return "E2 Pro Rev.1.0/Rev.1.1";
        }
        if (iBranch==DevVar.E4_PRO_REV_1_0){
            return "E4 Pro Rev.1.0/Rev.1.1";
        }
        if (iBranch==DevVar.E510ML_REV_5_0){
            return "E510ML Rev.5.0/Rev.5.2";
        }
        if (iBranch==DevVar.E510SL_REV_5_0){
            return "E510SL Rev.5.0/Rev.5.2";
        }
        if (iBranch==DevVar.E510_REV_5_4){
            return "E510 Rev.5.4";
        }
        if (iBranch==DevVar.E510_PRO_REV_5_4){
            return "E510 Pro Rev.5.4";
        }
        if (iBranch==DevVar.E510ML_REV_5_4){
            return "E510ML Rev.5.4";
        }
        if (iBranch==DevVar.E510SL_REV_5_4){
            return "E510SL Rev.5.4";
        }
        if (iBranch==DevVar.E2_REV_1_3){
            return "E2 Rev.1.3";
        }
        if (iBranch==DevVar.E4_REV_1_3){
            return "E4 Rev.1.3";
        }
        if (iBranch==DevVar.E2_PRO_REV_1_3){
            return "E2 Pro Rev.1.3";
        }
        if (iBranch==DevVar.E4_PRO_REV_1_3){
            return "E4 Pro Rev.1.3";
        }
        if (iBranch==DevVar.E510_REV_7_0){
            return "E510 Rev.7.0";
        }
        if (iBranch==DevVar.E510_PRO_REV_7_0){
            return "E510 Pro Rev.7.0";
        }
        if (iBranch==DevVar.E210_REV_1_0){
            return "E210 Rev.1.0";
        }
        if (iBranch==DevVar.E210_REV_1_3){
            return "E210 Rev.1.3";
        }
        if (iBranch==DevVar.E2_LITE_REV_3_0){
            return "E2 Lite Rev.3.0";
        }
        if (iBranch==DevVar.E4_LITE_REV_3_0){
            return "E4 Lite Rev.3.0";
        }
        if (iBranch==DevVar.E2_PRO_REV_4_0){
            return "E2 Pro Rev.4.0";
        }
        if (iBranch==DevVar.E4_PRO_REV_4_0){
            return "E4 Pro Rev.4.0";
        }
        if (iBranch==DevVar.E2_LITE_REV_1_0){
            return "E2 Lite Rev.1.0";
        }
        if (iBranch==DevVar.E4_LITE_REV_1_0){
            return "E4 Lite Rev.1.0";
        }
        if (iBranch==DevVar.E2_REV_3_0){
            return "E2 Rev.3.0";
        }
        if (iBranch==DevVar.E4_REV_3_0){
            return "E4 Rev.3.0";
        }
        if (iBranch==DevVar.E2_PRO_REV_3_0){
            return "E2 Pro Rev.3.0";
        }
        if (iBranch==DevVar.E4_PRO_REV_3_0){
            return "E4 Pro Rev.3.0";
        }
        if (iBranch==DevVar.E2_PRO_REV_4_1){
            return "E2 Pro Rev.4.1";
        }
        if (iBranch==DevVar.E4_PRO_REV_4_1){
            return "E4 Pro Rev.4.1";
        }
        // This fallback keeps the result non-null for any int, including negative values such as
        // -1, which gives "-1".
        return Integer.toString(iBranch);
    }
    /**
     * The function takes an integer representing a branch ID and returns a
     * ControllerDetails object with information about the device model, board
     * model, and hardware version.
     * 
     * @param branchID an integer representing a branch ID; the lowest byte
     *                 selects the device model and hardware revision, the third
     *                 byte selects the microcontroller model.
     * 
     * @return a ControllerDetails object that contains information about the
     *         device model, microcontroller model, and hardware version based on the
     *         input branch ID.
     */
    public static ControllerDetails branchIdToDeviceDetails(int branchID)
    {
        // Only bits 0 to 7 choose the model and revision, and bits 8 to 15 and 24 to 31 are not
        // examined. For example, 0x0001005F has a low byte of 0x5F (95), which gives
        // ControllerModel.E4PRO and "Rev.1.3".
        int zeroByte=(branchID&0xFF);
        ControllerModel devModel;
        String hwVer;
        // Every case assigns both devModel and hwVer, which Java's definite-assignment rule needs
        // before they are used after the switch. All cases are codes of 71 or more, so older codes
        // end up in default.
        switch(zeroByte){
            case DevVar.E510_REV_5_0:
            {
                devModel = ControllerModel.E510;
                hwVer = "Rev.5.0/Rev.5.2";
                break;
            }
            case DevVar.E2_REV_1_0:
            {
                devModel = ControllerModel.E2;
                hwVer = "Rev.1.0/Rev.1.1";
                break;
            }
            case DevVar.E4_REV_1_0:
            {
                devModel = ControllerModel.E4;
                hwVer = "Rev.1.0/Rev.1.1";
                break;
            }
            case DevVar.E310_REV_1_4:
            {
                devModel = ControllerModel.E310;
                hwVer = "Rev.1.4";
                break;
            }
            case DevVar.E510_PRO_REV_5_2:
            {
                devModel = ControllerModel.E510PRO;
                hwVer = "Rev.5.2";
                break;
            }
            case DevVar.E2_PRO_REV_1_0:
            {
                devModel = ControllerModel.E2PRO;
                hwVer = "Rev.1.0/Rev.1.1";
                break;
            }
            case DevVar.E4_PRO_REV_1_0:
            {
                devModel = ControllerModel.E4PRO;
                hwVer = "Rev.1.0/Rev.1.1";
                break;
            }
            case DevVar.E510ML_REV_5_0:
            {
                devModel = ControllerModel.E510ML;
                hwVer = "Rev.5.0/Rev.5.2";
                break;
            }
            case DevVar.E510SL_REV_5_0:
            {
                devModel = ControllerModel.E510SL;
                hwVer = "Rev.5.0/Rev.5.2";
                break;
            }
            case DevVar.E510_REV_5_4:
            {
                devModel = ControllerModel.E510;
                hwVer = "Rev.5.4";
                break;
            }
            case DevVar.E510_PRO_REV_5_4:
            {
                devModel = ControllerModel.E510PRO;
                hwVer = "Rev.5.4";
                break;
            }
            case DevVar.E510ML_REV_5_4:
            {
                devModel = ControllerModel.E510ML;
                hwVer = "Rev.5.4";
                break;
            }
            case DevVar.E510SL_REV_5_4:
            {
                devModel = ControllerModel.E510SL;
                hwVer = "Rev.5.4";
                break;
            }
            case DevVar.E2_REV_1_3:
            {
                devModel = ControllerModel.E2;
                hwVer = "Rev.1.3";
                break;
            }
            case DevVar.E4_REV_1_3:
            {
                devModel = ControllerModel.E4;
                hwVer = "Rev.1.3";
                break;
            }
            case DevVar.E2_PRO_REV_1_3:
            {
                devModel = ControllerModel.E2PRO;
                hwVer = "Rev.1.3";
                break;
            }
            case DevVar.E4_PRO_REV_1_3:
            {
                devModel = ControllerModel.E4PRO;
                hwVer = "Rev.1.3";
                break;
            }
            case DevVar.E510_REV_7_0:
            {
                devModel = ControllerModel.E510;
                hwVer = "Rev.7.0";
                break;
            }
            case DevVar.E510_PRO_REV_7_0:
            {
                devModel = ControllerModel.E510PRO;
                hwVer = "Rev.7.0";
                break;
            }
            case DevVar.E210_REV_1_0:
            {
                devModel = ControllerModel.E210;
                hwVer = "Rev.1.0";
                break;
            }
            case DevVar.E2_LITE_REV_3_0:
            {
                devModel = ControllerModel.E2LITE;
                hwVer = "Rev.3.0";
                break;
            }
            case DevVar.E4_LITE_REV_3_0:
            {
                devModel = ControllerModel.E4LITE;
                hwVer = "Rev.3.0";
                break;
            }
            case DevVar.E2_PRO_REV_4_0:
            {
                devModel = ControllerModel.E2PRO;
                hwVer = "Rev.4.0";
                break;
            }
            case DevVar.E4_PRO_REV_4_0:
            {
                devModel = ControllerModel.E4PRO;
                hwVer = "Rev.4.0";
                break;
            }
            case DevVar.E2_LITE_REV_1_0:
            {
                devModel = ControllerModel.E2LITE;
                hwVer = "Rev.1.0";
                break;
            }
            case DevVar.E4_LITE_REV_1_0:
            {
                devModel = ControllerModel.E4LITE;
                hwVer = "Rev.1.0";
                break;
            }
            case DevVar.E210_REV_1_3:
            {
                devModel = ControllerModel.E210;
                hwVer = "Rev.1.3";
                break;
            }
            case DevVar.E2_REV_3_0:
            {
                devModel = ControllerModel.E2;
                hwVer = "Rev.3.0";
                break;
            }
            case DevVar.E4_REV_3_0:
            {
                devModel = ControllerModel.E4;
                hwVer = "Rev.3.0";
                break;
            }
            case DevVar.E2_PRO_REV_3_0:
            {
                devModel = ControllerModel.E2PRO;
                hwVer = "Rev.3.0";
                break;
            }
            case DevVar.E4_PRO_REV_3_0:
            {
                devModel = ControllerModel.E4PRO;
                hwVer = "Rev.3.0";
                break;
            }
            case DevVar.E2_PRO_REV_4_1:
            {
                devModel = ControllerModel.E2PRO;
                hwVer = "Rev.4.1";
                break;
            }
            case DevVar.E4_PRO_REV_4_1:
            {
                devModel = ControllerModel.E4PRO;
                hwVer = "Rev.4.1";
                break;
            }
            case DevVar.E310_REV_1_3:
            {
                devModel = ControllerModel.E310;
                hwVer = "Rev.1.3";
                break;
            }
            // An unmatched low byte gives ControllerModel.UNKNOWN and the localized HwVer.Other
            // text in place of a revision literal.
            default:
            {
                devModel = ControllerModel.UNKNOWN;
                hwVer = Common.getStr("Unit1.DevVar.HwVer.Other");
                break;
            }
        }

        // >> binds tighter than &, so this takes bits 16 to 23. For 0x0001005F, that gives 1.
        int secondByte=(branchID>>16&0xFF);
        MicrocontrollerModel model;
        // Values 0, 1 and 2 map to three specific microcontroller models, and anything else maps
        // to UNKNOWN. A plain branch code whose upper bits are zero, such as 95, therefore gets
        // the case-0 model.
        switch(secondByte){
            case 0:
            {
                model = MicrocontrollerModel.STM32H753;
                break;
            }
            case 1:
            {
                model = MicrocontrollerModel.STM32H743;
                break;
            }
            case 2:
            {
                model = MicrocontrollerModel.STM32F407;
                break;
            }
            default:
            {
                model = MicrocontrollerModel.UNKNOWN;
                break;
            }
        }
        MicrocontrollerModel boardModel = model;

        return new ControllerDetails(devModel, boardModel, hwVer);
    }
    
    /**
     * This function returns a set of integers representing branch IDs for a given
     * controller model name.
     * 
     * @param modelName a string representing the name of a model. It is annotated
     *                  with the @NonNull annotation, which means that it must not be
     *                  null.
     * 
     * @return a set of integers representing branch IDs based on the input model
     *         name; empty for an unknown name.
     */
    public static @NonNull Set<Integer> getBranchIdsByModelName(@NonNull String modelName)
    {
        // A new set is built on every call, so a caller can change the returned set without
        // affecting later calls.
        Set<Integer> branchIds = new HashSet<>();
        // The name must match exactly, including case and spaces: "E2 Pro" has a space and
        // "E510ML" has none. Any other string, such as "e2", leaves the set empty. A null string
        // makes the switch throw NullPointerException.
        switch (modelName){
            case "E2":
            {
                branchIds.add(DevVar.E2_REV_1_0);
                branchIds.add(DevVar.E2_REV_1_3);
                branchIds.add(DevVar.E2_REV_3_0);
                break;
            }
            case "E4":
            {
                branchIds.add(DevVar.E4_REV_1_0);
                branchIds.add(DevVar.E4_REV_1_3);
                branchIds.add(DevVar.E4_REV_3_0);
                break;
            }
            case "E2 Pro":
            {
                // For example, "E2 Pro" yields the five codes 81, 94, 114, 102 and 118. The set's
                // iteration order is not part of the result.
                branchIds.add(DevVar.E2_PRO_REV_1_0);
                branchIds.add(DevVar.E2_PRO_REV_1_3);
                branchIds.add(DevVar.E2_PRO_REV_3_0);
                branchIds.add(DevVar.E2_PRO_REV_4_0);
                branchIds.add(DevVar.E2_PRO_REV_4_1);
                break;
            }
            case "E4 Pro":
            {
                branchIds.add(DevVar.E4_PRO_REV_1_0);
                branchIds.add(DevVar.E4_PRO_REV_1_3);
                branchIds.add(DevVar.E4_PRO_REV_3_0);
                branchIds.add(DevVar.E4_PRO_REV_4_0);
                branchIds.add(DevVar.E4_PRO_REV_4_1);
                break;
            }
            case "E2 Lite":
            {
                branchIds.add(DevVar.E2_LITE_REV_1_0);
                branchIds.add(DevVar.E2_LITE_REV_3_0);
                break;
            }
            case "E4 Lite":
            {
                branchIds.add(DevVar.E4_LITE_REV_1_0);
                branchIds.add(DevVar.E4_LITE_REV_3_0);
                break;
            }
            case "E310":
            {
                branchIds.add(DevVar.E310_REV_1_3);
                branchIds.add(DevVar.E310_REV_1_4);
                break;
            }
            case "E210":
            {
                branchIds.add(DevVar.E210_REV_1_0);
                branchIds.add(DevVar.E210_REV_1_3);
                break;
            }
            case "E510":
            {
                branchIds.add(DevVar.E510_REV_5_0);
                branchIds.add(DevVar.E510_REV_5_4);
                branchIds.add(DevVar.E510_REV_7_0);
                break;
            }
            case "E510 Pro":
            {
                branchIds.add(DevVar.E510_PRO_REV_5_2);
                branchIds.add(DevVar.E510_PRO_REV_5_4);
                branchIds.add(DevVar.E510_PRO_REV_7_0);  
                break;
            }
            case "E510ML":
            {
                branchIds.add(DevVar.E510ML_REV_5_0);
                branchIds.add(DevVar.E510ML_REV_5_4);
                break;
            }
            case "E510SL":
            {
                branchIds.add(DevVar.E510SL_REV_5_0);
                branchIds.add(DevVar.E510SL_REV_5_4);
                break;
            }
        }
        return branchIds;
    }

    /**
     * The result is true for every code of 4 or above and false for 0 to 3 and for negative
     * values. For example, 3 gives false, and 4 or 120 gives true.
     */
    public static boolean isCodeInFlash(int iBranch)
    {
        return iBranch>=DevVar.HW_SPHINX4_0;
    }

    /**
     * A style holds a controller kind, a range of access point counts and a range of port counts
     * (a minimum and a maximum for each), and a branch code. getConfigurationStyle builds one per
     * branch, and merge widens the ranges.
     */
    public static class ConfigurationStyle
    {
        public enum ControllerType
        {
            OLD_CONTROLLER,
            UNIVERSAL_CONTROLLER
        }
        /**
         * apCount and portCount act as upper bounds, and minApCount and minPortCount as lower
         * bounds. merge only ever raises the former and lowers the latter.
         */
        private ControllerType type;
        private int apCount;
        private int minApCount;
        private int portCount;
        private int minPortCount;
        private int branchId;

        /**
         * The branch code defaults to 0. merge still passes that 0 to the ControllerInfo family
         * checks.
         */
        public ConfigurationStyle(ControllerType type, int apCount, int portCount)
        {
            this(type, apCount, portCount, 0);
        }

        /**
         * The minimum and maximum start at the same count, so a fresh style is a one-point range.
         * For example, (type, 4, 8) has 4 to 4 access points and 8 to 8 ports.
         */
        public ConfigurationStyle(ControllerType type, int apCount, int portCount, int branchId)
        {
            this.type=type;
            this.apCount=apCount;
            this.minApCount=apCount;
            this.portCount=portCount;
            this.minPortCount=portCount;
            this.branchId=branchId;
        }

        public ControllerType getType() { return type; }
        public int getApCount() { return apCount; }
        public int getMinApCount() { return minApCount; }
        public int getPortCount() { return portCount; }
        public int getMinPortCount() { return minPortCount; }
        public int getBranchId() { return this.branchId; }

        /**
         * The method returns false and leaves this style unchanged when the kinds differ or the
         * family rules below reject the pair. Every rejection happens before any field is
         * assigned, so a failed merge never leaves a half-updated style.
         */
        public boolean merge(ConfigurationStyle style)
        {
            if( type!=style.type)
            {
                return false;
            }

            // The family rules apply only when either side counts as a serial controller in
            // ControllerInfo. Then, if this style's code belongs to one of the five family sets,
            // the other code must be in that same set. For example, an e510 code merged with an e2
            // code returns false. A code in none of the sets is not rejected by these rules.
            if( ControllerInfo.isSerialController(branchId)
               || ControllerInfo.isSerialController(style.branchId))
            {
                if(ControllerInfo.e510Branches.contains(this.branchId)
                    && !ControllerInfo.e510Branches.contains(style.branchId))
                {
                    return false;
                }
                if(ControllerInfo.e4Branches.contains(this.branchId)
                    && !ControllerInfo.e4Branches.contains(style.branchId))
                {
                    return false;
                }
                if(ControllerInfo.e2Branches.contains(this.branchId)
                    && !ControllerInfo.e2Branches.contains(style.branchId))
                {
                    return false;
                }
                if(ControllerInfo.e310Branches.contains(this.branchId)
                && !ControllerInfo.e310Branches.contains(style.branchId))
                {
                    return false;
                }
                if(ControllerInfo.e210Branches.contains(this.branchId)
                && !ControllerInfo.e210Branches.contains(style.branchId))
                {
                    return false;
                }
            }

            // The branch code takes the other style's value. After a chain of merges it holds the
            // last merged code, and the next merge checks families against that code.
            this.branchId = style.branchId;

            // For example, merging (2 APs, 4 ports) with (4 APs, 8 ports) gives access points 2 to
            // 4 and ports 4 to 8. Merging (2, 2) into that result changes only the port minimum,
            // which becomes 2.
            if(minApCount>style.minApCount)
            {
                minApCount=style.minApCount;
            }
            if(apCount<style.apCount)
            {
                apCount=style.apCount;
            }

            if(minPortCount>style.minPortCount)
            {
                minPortCount=style.minPortCount;
            }
            if(portCount<style.portCount)
            {
                portCount=style.portCount;
            }

            return true;
        }
    }

    /**
     * The function takes an integer parameter representing a branch ID and returns
     * a ConfigurationStyle object based on the branch ID.
     * 
     * @param iBranch The parameter "iBranch" is an integer that represents a branch
     *                ID. Based on the branch ID, the function returns a
     *                ConfigurationStyle object that specifies the type of
     *                controller and the number of access points and ports
     *                associated with that branch.
     * 
     * @return A ConfigurationStyle object is being returned, which contains
     *         information about the type of controller, the number of access points,
     *         number of ports and branch ID.
     */
    public static ConfigurationStyle getConfigurationStyle(int iBranch)
    {
        ConfigurationStyle.ControllerType type;
        int apCount;

        // The universal kind covers codes 35 to 39 and 61 to 65, plus any code ControllerInfo
        // classes as serial. The ranges rely on the numeric order of those constants, not on their
        // names.
        if(
            (iBranch>=DevVar.E500U_REV_4_23 && iBranch<=DevVar.E300U_NEXT_REV_1_2)
            || (iBranch>=CASTLE_E500U_4_3 && iBranch<=CASTLE_E300U_4_3)
            || ControllerInfo.isSerialController(iBranch)
        )
        {
            type=ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER;

            // Among universal controllers, the E2, E310 and E210 families get two access points,
            // and every other code gets four.
            if(
                ControllerInfo.isE2(iBranch)
                    || ControllerInfo.isE310(iBranch)
                    || ControllerInfo.isE210(iBranch)
            )
            {
                apCount=2;
            }
            else
            {
                apCount=4;
            }
        }
        else
        {
            type=ConfigurationStyle.ControllerType.OLD_CONTROLLER;

            // Old controllers get four access points only for the listed codes and two otherwise.
            // For example, 22 gives 4 and 16 gives 2, as long as ControllerInfo does not class
            // either as serial.
            if(
                iBranch==DevVar.R5004D_REV_3_0
                || iBranch==DevVar.E5004D_REV_4_1 || iBranch==DevVar.R5004D_REV_4_1 || iBranch==DevVar.Z5004D_REV_4_1
                || iBranch==DevVar.R5004D_REV_4_2 || iBranch==DevVar.E5004D_REV_4_2
                || iBranch==DevVar.CASTLE_R500D4_4_3 || iBranch==DevVar.CASTLE_E500D4_4_3
            )
            {
                apCount = 4;
            }
            else
            {
                apCount = 2;
            }
        }

        int portCount;
        // Two ports go to codes 31 to 34, 39 and 65 and to the E310 and E210 families. E4 gets
        // eight, and everything else gets four. The two-port test runs first, so a code that
        // matches it and also isE4 gets two.
        if( iBranch==DevVar.E300U_NEXT_REV_1_2
            || (iBranch>=DevVar.TEST_NEXT_REV_1_0 && iBranch<=DevVar.NEXT_E_REV_1_2)
            || iBranch==DevVar.CASTLE_E300U_4_3
            || ControllerInfo.isE310(iBranch)
            || ControllerInfo.isE210(iBranch)
        )
        {
            portCount=2;
        }
        else if (ControllerInfo.isE4(iBranch))
        {
            portCount=8;
        }
        else
        {
            portCount=4;
        }

        // Debug override of the controller type from the configuration.
        int debugConfigurationStyle=Configuration.get().getValueInt("DebugConfigurationStyle");
        // The setting is read on every call. A value of 1 forces the old kind, 2 forces the
        // universal kind, and any other value, including 0, keeps the computed kind. The counts
        // are not recomputed, so a forced kind keeps the counts worked out for the branch's own
        // kind.
        if( debugConfigurationStyle==1 )
        {
            type=ConfigurationStyle.ControllerType.OLD_CONTROLLER;
        }
        else if( debugConfigurationStyle==2 )
        {
            type=ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER;
        }

        // The branch code is stored so that merge can apply the family rules to this style later.
        return new ConfigurationStyle(type, apCount, portCount, iBranch);
    }
}
