/*
 * Wraps one named reader within a native card context and turns its status queries and connection
 * calls into higher-level operations. waitForCardState and cardPresent first query the status with
 * a zero timeout and treat bit 0x20 of the returned event state as card present. waitForCardState
 * then passes the observed state back for one more, blocking query. connect opens a handle, checks
 * the negotiated protocol against the requested one and, for exclusive use, starts a transaction
 * before wrapping the handle in a SpnxCard. Fatal native errors are logged and reported through
 * Common.fatalErrorNoOwner instead of being thrown.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.tools.DebugTrace;

public class SpnxCardTerminal 
{
  /**
   * Each constant carries the integer code passed to and compared against the native layer: T0 is
   * 1, T1 is 2 and PROTOCOL_ALL is 3.
   */
  public enum SpnxCardProtocol
  {
    PROTOCOL_T0
    {
      int getNativeProtocol()
      {
        return 1;
      }
      
      public String toString()
      {
        return "T0";
      }
    },
    
    PROTOCOL_T1
    {
      int getNativeProtocol()
      {
        return 2;
      }
      
      public String toString()
      {
        return "T1";
      }
    },
    
    PROTOCOL_ALL
    {
      int getNativeProtocol()
      {
        return 3;
      }
      
      public String toString()
      {
        return "*";
      }
    };
    
    abstract int getNativeProtocol();
    
    public abstract String toString();
  };
  
  /**
   * SHARED maps to native code 2 and EXCLUSIVE to 1, but connect opens every handle with SHARED's
   * code, so EXCLUSIVE takes effect through a transaction instead.
   */
  public enum SpnxCardSharing
  {
    SHARED
    {
      int getNativeSharing()
      {
        return 2;
      }
      
      public String toString()
      {
        return "shared";
      }
    },
    
    EXCLUSIVE
    {
      int getNativeSharing()
      {
        return 1;
      }
      
      public String toString()
      {
        return "exclusive";
      }
    };
    
    abstract int getNativeSharing();
    
    public abstract String toString();
  };

  public enum SpnxCardState
  {
    PRESENT, ABSENT
  };
  
  /**
   * Native context handle supplied at construction; every status and connect call on this terminal
   * passes it.
   */
  private long context;
  private String name;
  
  SpnxCardTerminal(final long context, final String name)
  {
    DebugTrace.trace("called. context=" + context + ". name=[" + name + "]");
    this.context = context;
    this.name  = name;
  }
  
  public String name()
  {
    return name;
  }
  
  /**
   * Returns true when the reader is already in the desired state or is in it after the wait; a
   * timeout of 0 waits without limit and a negative one is rejected. Only one blocking wait is
   * made, so a non-matching state after it gives false rather than another wait.
   */
  public boolean waitForCardState(final SpnxCardState state, final long timeout) throws SpnxCardException
  {
    DebugTrace.trace("called. state=[" + state.name() + "]. timeout=" + timeout);
    
    try
    {
      if (timeout < 0)
      {
        throw new SpnxCardException("negative timeout");
      }
      
      // zero timeout means waiting without limit
      final long actualTimeout = timeout == 0 ? -1L : timeout;
      
      // The first query uses a known state of 0 and a zero timeout, so it serves only to read the
      // current state.
      int [] readerCurrentStates = { 0 };
      String [] readerNames = new String[] { name };
      
      DebugTrace.trace("going to obtain current state");
      
      int [] readerEventStates = SpnxSCard.SCardGetStatusChange(context, 0L, readerCurrentStates, readerNames);
      
      // Only bit 0x20 decides presence: an event state of 0x22 gives PRESENT (0x22 & 0x20 = 0x20),
      // while 0x12 gives ABSENT (0x12 & 0x20 = 0).
      SpnxCardState readerEventState =  (readerEventStates[0] & 0x20) != 0 ? SpnxCardState.PRESENT : SpnxCardState.ABSENT;
      
      DebugTrace.trace("current state = [" + readerEventState.name() + "]");
      
      if (readerEventState == state)
      {
        DebugTrace.trace("going to return true due to current state matches to desired state");
        return true;
      }
      
      // The state just observed becomes the known state, which the next call compares against, so
      // it waits for a change from it.
      readerCurrentStates[0] = readerEventStates[0];
      
      DebugTrace.trace("going to wait for state or timeout due to current state does not match to desired state");      
      readerEventStates = SpnxSCard.SCardGetStatusChange(context, actualTimeout, readerCurrentStates, readerNames);
      readerEventState = (readerEventStates[0] & 0x20) != 0 ? SpnxCardState.PRESENT : SpnxCardState.ABSENT;
      
      DebugTrace.trace("state after waiting = [" + readerEventState.name() + "]");
      
      if (readerEventState == state)
      {
        DebugTrace.trace("going to return true due to state after waiting matches to desired state");
        return true;
      }
      
      DebugTrace.trace("going to return false due to state after waiting does not match to desired state");
      return false;
    }
    catch (SpnxCardFatalException ex)
    {
      // Fatal errors are traced, logged and reported instead of propagating, after which the
      // method falls through to return false.
      DebugTrace.trace(ex);
      Common.logException(ex);
      Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
    }
    
    return false;
  }
  
  /**
   * A single status query with a zero timeout, using the same 0x20 presence test as
   * waitForCardState; the raw state is traced in hex.
   */
  public boolean cardPresent() throws SpnxCardException
  {
    DebugTrace.trace("called");
    
    try
    {
      DebugTrace.trace("going to obtain current state");
      
      final int [] state = SpnxSCard.SCardGetStatusChange(context, 0L, new int[] { 0 }, new String[] { name });
      
      if ((state[0] & 0x20) != 0)
      {
        DebugTrace.trace("going to return true due to state=" + String.format("%X", state[0]));
        return true;
      }
      
      DebugTrace.trace("going to return false due to state=" + String.format("%X", state[0]));
      return false;
    }
    catch (SpnxCardFatalException ex)
    {
      DebugTrace.trace(ex);
      Common.logException(ex);
      Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
    }
    
    return false;
  }
  
  /**
   * Returns a SpnxCard holding the protocol actually negotiated. On a SpnxCardException, any
   * transaction begun here is ended and the handle disconnected before the exception is rethrown;
   * on a fatal error null is returned after reporting.
   */
  public SpnxCard connect(final SpnxCardProtocol protocol, final SpnxCardSharing sharing) throws SpnxCardException
  {
    DebugTrace.trace("called. protocol=[" + protocol.name() + "]. sharing=[" + sharing.name() + "]");
    
    // -1 means no handle was obtained yet, so cleanup disconnects only once SCardConnect has
    // returned.
    long handle = -1;    
    boolean beginTransactionDone = false;
    
    try
    {
      // workaround for MF PLUS with ACR1252u rev1.03 problem
      if (Configuration.get().getValueBoolean("MfPlusAcr1252uRev103Workaround"))
      {
        DebugTrace.trace("going to sleep for 1 second before connect due to MfPlusAcr1252uRev103Workaround enabled");
        
        try
        {
          Thread.sleep(1000l);
        }
        catch (InterruptedException ex)
        { /* nothing */
        }
      }      
      
      DebugTrace.trace("going to connect");
      
      final int [] actualProtocol = { 0 };
      
      // The card is always opened shared whatever the sharing argument; exclusive access is
      // obtained below through a transaction.
      handle = SpnxSCard.SCardConnect(context, name, SpnxCardSharing.SHARED.getNativeSharing(), protocol.getNativeProtocol(), actualProtocol);
      
      DebugTrace.trace("handle=" + handle + ". actual protocol = [" + actualProtocol[0] + "]");
    
      // PROTOCOL_ALL accepts a negotiated code of 1 or 2; T0 and T1 requests accept only their own
      // code, and a mismatch throws into the cleanup below.
      if (protocol == SpnxCardProtocol.PROTOCOL_ALL)
      {
        if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol() 
            && actualProtocol[0] !=  SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol())
        {
          DebugTrace.trace("going to throw exception due to got card with unexpected protocol (T0 or T1 requested)");
          throw new SpnxCardException("Requested protocol: T0 or T1. Got card with unexpected protocol (code=" + actualProtocol[0] + ").");
        }
      }
      else if (protocol == SpnxCardProtocol.PROTOCOL_T0)
      {
        if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol())
        {
          DebugTrace.trace("going to throw exception due to got card with unexpected protocol (T0 requested)");
          throw new SpnxCardException("Requested protocol: T0. Got card with unexpected protocol (code=" + actualProtocol[0] + ").");
        }
      }
      else if (protocol == SpnxCardProtocol.PROTOCOL_T1)
      {
        if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol())
        {
          DebugTrace.trace("going to throw exception due to got card with unexpected protocol (T1 requested)");
          throw new SpnxCardException("Requested protocol: T1. Got card with unexpected protocol (code=" + actualProtocol[0] + ").");
        }
      }
      
      if (sharing == SpnxCardSharing.EXCLUSIVE)
      {
        DebugTrace.trace("going to begin exclusive transaction");
        
        SpnxSCard.SCardBeginTransaction(handle);        
        // Set only after the transaction has begun, so cleanup ends a transaction only when one
        // exists.
        beginTransactionDone = true;
      }
      
      // Codes other than those allowed were rejected above, so any code other than T0's here is
      // T1's.
      return new SpnxCard(handle, actualProtocol[0] == SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol() ? SpnxCardProtocol.PROTOCOL_T0 : SpnxCardProtocol.PROTOCOL_T1, sharing);
    }
    catch (SpnxCardException ex)
    {
      DebugTrace.trace(ex);
      DebugTrace.trace("going to perform cleanup due to exception occurred");
      
      // Cleanup failures are logged but never replace the original exception, which is rethrown at
      // the end.
      if (handle != -1)
      {
        if (beginTransactionDone)
        {
          DebugTrace.trace("going to end exclusive transaction");
          
          try
          {
            SpnxSCard.SCardEndTransaction(handle, SpnxCard.SpnxCardDisposition.LEAVE_CARD.getNativeDisposition());
          }
          catch (SpnxCardException e)
          {
            DebugTrace.trace(e);
            Common.logException(e);
          }
          catch (SpnxCardFatalException e)
          {
            DebugTrace.trace(e);
            Common.logException(e);
            Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
          }
        }
        
        DebugTrace.trace("going to disconnect");
        
        try
        {
          // The card is reset on disconnect, whereas ending the transaction above leaves it.
          SpnxSCard.SCardDisconnect(handle, SpnxCard.SpnxCardDisposition.RESET_CARD.getNativeDisposition());
        }
        catch (SpnxCardException e)
        {
          DebugTrace.trace(e);
          Common.logException(e);
        }
        catch (SpnxCardFatalException e)
        {
          DebugTrace.trace(e);
          Common.logException(e);
          Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
        }
      }
      
      DebugTrace.trace("going to throw exception");
      throw ex;
    }
    catch (SpnxCardFatalException ex)
    {
      DebugTrace.trace(ex);
      Common.logException(ex);
      Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
    }
    
    // Reached only after a fatal error has been reported.
    return null;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
