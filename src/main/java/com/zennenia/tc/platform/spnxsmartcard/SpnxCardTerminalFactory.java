/*
 * Creates terminals bound to one native PC/SC context, lists readers and waits across several
 * readers for a wanted card presence. get works only when the native library loaded, and
 * refreshContext swaps the context, after which new terminals get the new value while older ones
 * keep the old. Waiting reads current states first, then blocks once for the next change of any
 * reader.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.dralevel.reader.Tracer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SpnxCardTerminalFactory {
    /**
     * Not final because refreshContext replaces it; each terminal copies the value when created.
     */
    private long context;


    private SpnxCardTerminalFactory(long context) {
        Tracer.trace("called. context=" + context);
        this.context = context;
    }

    public static SpnxCardTerminalFactory get() throws SpnxCardException {
        Tracer.trace("called");
        // Returns null rather than throwing when the native library failed to load, so callers
        // must check for null.
        if(SpnxSCard.libraryLoaded) return new SpnxCardTerminalFactory(createContext());
        return null;
    }


    private static long createContext() throws SpnxCardException {
        return SpnxSCard.SCardEstablishContext(SpnxSCard.SCARD_SCOPE_USER);
    }


    public List<String> getReaderNames() throws SpnxCardException {
        Tracer.trace("called");
        Tracer.trace("going to obtain reader list");
        String[] names = SpnxSCard.SCardListReaders(context);
        // A null list from native stays null; otherwise the result is a fixed-size list view over
        // the array.
        return names != null ? Arrays.asList(names) : null;
    }


    public synchronized void refreshContext() throws SpnxCardException {
        Tracer.trace("called.");
        Tracer.trace("releasing current context=" + context);
        // Release errors are only traced, so a new context is still created after a failed
        // release.
        releaseContext();
        context = createContext();
        Tracer.trace("context refreshed: context=" + context);
    }


    public synchronized void releaseContext() {
        Tracer.trace("called.");
        try { SpnxSCard.SCardReleaseContext(context); }
        catch (SpnxCardException ex) { Tracer.trace("failed to release context.", ex); }
    }


    /**
     * A terminal for every reader of the context, or null when the reader list is null.
     */
    public List<SpnxCardTerminal> terminals() throws SpnxCardException {
        List<String> names = getReaderNames();
        return names == null ? null : names.stream().map(this::createReader).collect(Collectors.toList());
    }


    public SpnxCardTerminal createReader(String reader) {
        return new SpnxCardTerminal(context, reader);
    }


    public Optional<SpnxCardTerminal> waitForCardState(List<? extends SpnxCardTerminal> readers,
                                                SpnxCardTerminal.SpnxCardState state,
                                                long timeout) throws SpnxCardException {
        if (timeout < 0)
            throw new SpnxCardException("negative timeout");
        // Zero means waiting without limit, as in SpnxCardTerminal.waitForCardState.
        if (timeout == 0)
            timeout = SpnxSCard.SCARD_TIMEOUT_INFINITE;

        int readerCount = readers.size();
        String[] readerNames = readers.stream().map(SpnxCardTerminal::name).toArray(String[]::new);

        int[] readerCurrentStates = new int[readerCount];
        // UNAWARE for every reader together with the zero timeout below makes the first call
        // return current states at once.
        Arrays.fill(readerCurrentStates, SpnxSCard.SCARD_STATE_UNAWARE);
        int[] readerEventStates = SpnxSCard.SCardGetStatusChange(context, 0, readerCurrentStates, readerNames);

        // Returned states line up by index with readers, and readers are checked in list order, so
        // the first match wins.
        for (int idx = 0; idx < readerEventStates.length; idx++) {
            SpnxCardTerminal   reader           = readers.get(idx);
            SpnxCardTerminal.SpnxCardState readerEventState = (readerEventStates[idx] & SpnxSCard.SCARD_STATE_PRESENT) != 0 ? SpnxCardTerminal.SpnxCardState.PRESENT : SpnxCardTerminal.SpnxCardState.ABSENT;

            if (readerEventState == state) {
                Tracer.trace("going to return true due to current state matches to desired state for reader [" + reader + "]");
                return Optional.of(reader);
            }
        }

        // Feeding the returned states back as the known ones makes the next call block until some
        // reader's state changes or the timeout ends.
        readerCurrentStates = readerEventStates;
        readerEventStates = SpnxSCard.SCardGetStatusChange(context, timeout, readerCurrentStates, readerNames);

        for (int idx = 0; idx < readerEventStates.length; idx++) {
            SpnxCardTerminal   reader           = readers.get(idx);
            SpnxCardTerminal.SpnxCardState readerEventState = (readerEventStates[idx] & SpnxSCard.SCARD_STATE_PRESENT) != 0 ? SpnxCardTerminal.SpnxCardState.PRESENT : SpnxCardTerminal.SpnxCardState.ABSENT;

            if (readerEventState == state) {
                Tracer.trace("going to return true due to state after waiting matches to desired state for reader " + reader);
                return Optional.of(reader);
            }
        }

        // Empty means the timeout ended or the change that came left no reader in the wanted
        // state.
        return Optional.empty();
    }
}
