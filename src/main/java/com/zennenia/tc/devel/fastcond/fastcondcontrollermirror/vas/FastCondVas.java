/*
 * Manages a table of 8192 two-byte slots, each recording which physical flash sector currently
 * holds that slot's 512-byte data. Each write goes to the unlocked physical sector with the fewest
 * writes. Callers get slots from allocSector, store data with writeSector and release them with
 * freeSector, and a slot handle is its byte offset in the table. The table is kept as 32 pages of
 * 512 bytes, and saveVas moves each changed page the same way before passing vasMapping, the
 * page-to-physical map, to the controller.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.FastCondControllerMirror;

import java.util.Vector;

public class FastCondVas {
    /**
     * used marks a slot as allocated. locked is set on request at allocation and, unlike used,
     * survives freeSector unless unlock is passed, so writeSector still accepts the slot.
     */
    private static class VasStatus {
        private boolean used;
        private boolean locked;

        public VasStatus() {
            used = false;
            locked = false;
        }

        public void setUsed(boolean v) {
            used = v;
        }

        public void setLocked(boolean v) {
            locked = v;
        }

        public boolean isUsed() {
            return used;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    private byte[] vas;
    private VasStatus[] vasStatus;
    private boolean[] vasSectorChanged;
    private static final int vasPtrSize = 2;
    private static final int vasCount = 8192;
    private int lastAlloced;
    /**
     * Write count per physical sector, read by getMinimumResource to pick the least-written
     * sector.
     */
    private int[] flashResource;
    private FastCondControllerMirror controller;
    /**
     * Physical sectors currently held by a slot or a table page; getMinimumResource never chooses
     * them while any other is free.
     */
    private Vector<Short> lockedRealSectors = new Vector<Short>();
    private short[] vasMapping;

    public FastCondVas(FastCondControllerMirror controller) {
        vas = new byte[vasCount*vasPtrSize];
        vasStatus = new VasStatus[vasCount];
        vasSectorChanged = new boolean[vas.length/512];
        vasMapping = new short[vasSectorChanged.length];
        this.controller = controller;

        lastAlloced = 0;
        for(int i = 0; i < vasSectorChanged.length; i++)
            vasSectorChanged[i] = true;

        flashResource = new int[vas.length/vasPtrSize];
        for(int i = 0; i < flashResource.length; i++)
             flashResource[i] = 0;

        for(int i = 0; i < vasStatus.length; i++)
            vasStatus[i] = new VasStatus();
    }

    public short allocSector() {
        return allocSector(false);
    }

    public short allocSector(boolean lock) {
        // try to find sector after last alloced to assure that
        // vas will be filled sequently
        for(int i = lastAlloced+vasPtrSize; i < vas.length; i+=vasPtrSize) {
            if (!vasStatus[i/vasPtrSize].isUsed()) {
                lastAlloced = i;
                vasSectorChanged[i/512] = true;
                vasStatus[i/vasPtrSize].setUsed(true);
                vasStatus[i/vasPtrSize].setLocked(lock);
                return (short) i;
            }
        }

        // if there is not any free space then try to use space before last alloced
        for(int i = 0; i <= lastAlloced; i+=vasPtrSize) {
            if (!vasStatus[i/vasPtrSize].isUsed()) {
                lastAlloced = i;
                vasSectorChanged[i/512] = true;
                vasStatus[i/vasPtrSize].setUsed(true);
                vasStatus[i/vasPtrSize].setLocked(lock);
                return (short) i;
            }
        }

        // With no free slot, 0 is returned and the next search starts again from the beginning.
        lastAlloced = 0;
        return 0;
    }

    public void freeSector(short ptr) {
        freeSector(ptr, false);
    }

    public void freeSector(short ptr, boolean unlock) {
        vasStatus[ptr/vasPtrSize].setUsed(false);
        if (unlock)
            vasStatus[ptr/vasPtrSize].setLocked(false);
    }

    public void writeSector(short ptr, byte[] data) {
        if (!vasStatus[ptr/vasPtrSize].isLocked() && !vasStatus[ptr/vasPtrSize].isUsed())
            return;
        // The slot's current physical sector is read big-endian and released first. It can then be
        // chosen again only if it still has the lowest count.
        short resourceToUnlock = (short) (((vas[ptr] & 0xFF) << 8) + (vas[ptr+1] & 0xFF));
        // A mapping of 0 counts as none, as in saveVas.
        if (resourceToUnlock != 0)
            unlockRealSector(resourceToUnlock);

        short minimumResource = getMinimumResource();
        lockRealSector(minimumResource);

        vas[ptr] = (byte) ((minimumResource & 0xFF00) >> 8);
        vas[ptr+1] = (byte) (minimumResource & 0xFF);

        // Counting the write here steers later selections away from this sector.
        flashResource[minimumResource]++;

        vasSectorChanged[ptr/512] = true;

        controller.write(16777216 + minimumResource*512, 512, data);
    }

    private void lockRealSector(short ptr) {
        if (!isRealSectorLocked(ptr))
            lockedRealSectors.add(ptr);
    }

    private void unlockRealSector(short ptr) {
        if (isRealSectorLocked(ptr))
            lockedRealSectors.remove((Short) ptr);
    }

    private boolean isRealSectorLocked(short ptr) {
        return lockedRealSectors.contains(ptr);
    }

    private short getMinimumResource() {
        int minimumResource = 0;
        // If every sector is locked, the loop never matches and the result stays 0.
        boolean minimumLocked = isRealSectorLocked((short) 0);
        // Locked sectors are skipped, and ties keep the lowest index.
        for(short i = 0; i < flashResource.length; i++) {
            // While the current pick is locked, any unlocked sector replaces it regardless of its
            // count.
            if (!isRealSectorLocked(i) && (minimumLocked
                    || flashResource[i] < flashResource[minimumResource])) {
                minimumResource = i;
                minimumLocked = false;
            }
        }

        return (short) minimumResource;
    }

    public void saveVas() {
        byte[] data = new byte[512];
        // Every page starts marked as changed, so the first call writes all 32 pages. Later calls
        // write only pages touched by allocSector or writeSector.
        for(int i = 0; i < vasSectorChanged.length; i++) {
            if (vasSectorChanged[i]) {
                if (vasMapping[i] != 0)
                    unlockRealSector(vasMapping[i]);

                short minimumResource = getMinimumResource();
                lockRealSector(minimumResource);
                vasMapping[i] = minimumResource;

                for(int j = 0; j < 512; j++)
                    data[j] = vas[i*512+j];

                vasSectorChanged[i] = false;
                controller.write(16777216 + minimumResource*512, 512, data);
            }
        }

        // The page map is passed only after the write for every changed page has been issued.
        controller.writeVasMapping(vasMapping);
    }

    public FastCondControllerMirror getController() {
        return controller;
    }
}
