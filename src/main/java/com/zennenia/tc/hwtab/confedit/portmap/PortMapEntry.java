/*
 * Holds one mapping row: a logic line, an access point number and a target port, with getters and
 * setters that the table works through. Two entries are equal when line, port and access point all
 * match.
 */
package com.zennenia.tc.hwtab.confedit.portmap;

public class PortMapEntry
{
    private LogicLine sourceLine;
    private int sourceAp;
    private Port targetPort;

    public PortMapEntry()
    {
        // Defaults to the first entry of each available-lines and available-ports list, with
        // access point 0.
        sourceLine = LogicLine.getAvailableLines()[0];
        sourceAp = 0;
        targetPort = Port.getAvailablePorts()[0];
    }

    public PortMapEntry(PortMapEntry entry)
    {
        // Builds fresh LogicLine and Port objects from the original's numbers and inversion flag,
        // so the copy shares neither object with the original.
        this.sourceLine = new LogicLine(entry.sourceLine.getLine());
        this.sourceAp = entry.sourceAp;
        this.targetPort = new Port(entry.targetPort.getPort(), entry.targetPort.getInversion());
    }

    public PortMapEntry(int line, int ap, int port, boolean invert)
    {
        sourceLine = new LogicLine(line);
        sourceAp = ap;
        targetPort = new Port( port, invert );
    }

    /**
     * Stores the given objects as they are, so the caller's LogicLine and Port are shared with
     * this entry.
     */
    public PortMapEntry(LogicLine sourceLine, int sourceAp, Port targetPort)
    {
        this.sourceLine = sourceLine;
        this.sourceAp = sourceAp;
        this.targetPort = targetPort;
    }

    public void setSourceLine(LogicLine sourceLine)
    {
        this.sourceLine = sourceLine;
    }

    public LogicLine getSourceLine()
    {
        return sourceLine;
    }

    public void setSourceAp(int sourceAp)
    {
        this.sourceAp = sourceAp;
    }

    public int getSourceAp()
    {
        return sourceAp;
    }

    public void setTargetPort(Port targetPort)
    {
        this.targetPort = targetPort;
    }

    public Port getTargetPort()
    {
        return targetPort;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( !(obj instanceof PortMapEntry) ) return false;
        PortMapEntry entry = (PortMapEntry) obj;
        if ( ! this.sourceLine.equals(entry.sourceLine) ) return false;
        if ( ! this.targetPort.equals(entry.targetPort) ) return false;
        if ( this.sourceAp != entry.sourceAp ) return false;

        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PortMapEntry[");
        // Prints the numeric line, the port number and the inversion flag rather than display
        // names.
        sb.append("sourceLine=").append(sourceLine.getLine());
        sb.append(",sourceAp=").append(sourceAp);
        sb.append(",targetPort=").append(targetPort.getPort());
        sb.append(",targetPort.inversion=").append(targetPort.getInversion());
        sb.append("]");
        return sb.toString();
    }
}
