package standin.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the real server keeps outside the database and the stand-in keeps in memory while it runs:
 * the global locks of the clients, the employees' locations, what the client wrote to the
 * controllers (controller configurations, reader settings, memory, firmware archives stored on the
 * server), so that a later read returns what was written, and the states the controllers were set
 * to (access point modes, armed alarm lines). Nothing here survives a restart, as a controller
 * that was never written has nothing to report either.
 */
final class ServerState {
    private final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------------ global locks (GlobalLock)

    private record Lock(int key, int leaseS, long expiresAtMs, ClientSession owner, int ownerIp) {}

    private final Map<Integer, Lock> locks = new HashMap<>();

    /**
     * One lock operation (1 try lock, 2 prolong, 3 unlock) on a resource; returns the reply fields
     * result (0 done, 1 refused), granted timeout in seconds, lock key and the holder's address.
     * A lock that is not prolonged in time lapses.
     */
    synchronized int[] lock(int op, int resourceId, int key, int timeoutS, ClientSession session) {
        long now = System.currentTimeMillis();
        Lock held = locks.get(resourceId);
        if (held != null && held.expiresAtMs < now) {
            locks.remove(resourceId);
            held = null;
        }
        if (op == 1) {
            if (held != null && held.owner != session)
                return new int[] {1, (int) ((held.expiresAtMs - now) / 1000), 0, held.ownerIp};
            int lease = Math.max(1, timeoutS);
            int newKey = held != null ? held.key : random.nextInt(Integer.MAX_VALUE - 1) + 1;
            locks.put(resourceId, new Lock(newKey, lease, now + lease * 1000L, session, session.peerIpv4()));
            return new int[] {0, lease, newKey, session.peerIpv4()};
        }
        if ((op == 2 || op == 3) && held != null && held.key == key) {
            if (op == 2)
                locks.put(resourceId, new Lock(key, held.leaseS, now + held.leaseS * 1000L, held.owner, held.ownerIp));
            else
                locks.remove(resourceId);
            return new int[] {0, op == 2 ? held.leaseS : 0, key, held.ownerIp};
        }
        return new int[] {1, 0, 0, held == null ? 0 : held.ownerIp};
    }

    /** A client that disconnects gives up its locks. */
    synchronized void releaseLocks(ClientSession session) {
        locks.values().removeIf(l -> l.owner == session);
    }

    // ------------------------------------------------------------------ employee locations

    record Location(int zoneId, LocalDateTime actTime) {}

    private final Map<Integer, Location> locations = new LinkedHashMap<>();

    /** Moves an employee to a zone (an operator's command); zone -1 clears the location. */
    synchronized Location moveEmployee(int empId, int zoneId) {
        Location l = new Location(zoneId, LocalDateTime.now().withNano(0));
        if (zoneId < 0)
            locations.remove(empId);
        else
            locations.put(empId, l);
        return l;
    }

    synchronized Location location(int empId) {
        return locations.get(empId);
    }

    synchronized Map<Integer, Location> allLocations() {
        return new LinkedHashMap<>(locations);
    }

    synchronized void forgetEmployee(int empId) {
        locations.remove(empId);
    }

    // ------------------------------------------------------------------ controllers

    private final Map<Integer, String> controllerConfigs = new HashMap<>();
    private final Map<Long, int[]> readerSettings = new HashMap<>();

    synchronized void putControllerConfig(int devId, String json) {
        controllerConfigs.put(devId, json);
    }

    synchronized String controllerConfig(int devId) {
        return controllerConfigs.get(devId);
    }

    synchronized void putReaderSettings(int devId, int port, int mainMode, int additionalMode) {
        readerSettings.put(((long) devId << 32) | (port & 0xffffffffL), new int[] {mainMode, additionalMode});
    }

    synchronized int[] readerSettings(int devId, int port) {
        return readerSettings.get(((long) devId << 32) | (port & 0xffffffffL));
    }

    /** Mode of each access point (hw/MngState codes: 0 normal, 1 locked, 2 unlocked); normal until set. */
    private final Map<Integer, Integer> modes = new HashMap<>();

    synchronized void setMode(int devId, int mode) {
        modes.put(devId, mode);
    }

    synchronized int mode(int devId) {
        return modes.getOrDefault(devId, 0);
    }

    /** Controller memory as written, in pages; what was never written reads as zeros. */
    private static final int PAGE = 4096;
    private final Map<Long, byte[]> memory = new HashMap<>();

    synchronized byte[] readMemory(int devId, int addr, int len) {
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            long a = (addr & 0xffffffffL) + i;
            byte[] page = memory.get(((long) devId << 32) | (a / PAGE));
            r[i] = page == null ? 0 : page[(int) (a % PAGE)];
        }
        return r;
    }

    synchronized void writeMemory(int devId, int addr, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            long a = (addr & 0xffffffffL) + i;
            memory.computeIfAbsent(((long) devId << 32) | (a / PAGE), k -> new byte[PAGE])[(int) (a % PAGE)] = data[i];
        }
    }

    // ------------------------------------------------------------------ alarm lines

    /** State of each alarm line of a controller (alarm/AlarmLineState codes), by line id. */
    private final Map<Integer, Integer> lineStates = new HashMap<>();

    /**
     * Follows the controllers' lines in the database: a new line starts in the given state, a
     * line that is gone (or no longer a controller's line) is forgotten. Returns every state.
     */
    synchronized Map<Integer, Integer> syncLines(java.util.Set<Integer> lineIds, int initialState) {
        lineStates.keySet().retainAll(lineIds);
        for (int id : lineIds)
            lineStates.putIfAbsent(id, initialState);
        return new LinkedHashMap<>(lineStates);
    }

    /** Sets a known line's state; false for a line the stand-in does not hold. */
    synchronized boolean setLineState(int lineId, int state) {
        return lineStates.replace(lineId, state) != null;
    }

    // ------------------------------------------------------------------ firmware archives

    /**
     * Firmware archives uploaded to the server. The build description shown for one is taken
     * from the upload itself: the file name, and a hash of its content.
     */
    record Archive(String name, byte[] data, JSONObject buildInfo) {}

    private final Map<String, Archive> archives = new LinkedHashMap<>();

    synchronized void putArchive(String name, byte[] data) {
        String version = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        JSONObject info = new JSONObject().put("display", name).put("version", version)
                .put("build_hash", sha256(data)).put("build_number", 0);
        archives.put(name, new Archive(name, data, info));
    }

    synchronized boolean removeArchive(String name) {
        return archives.remove(name) != null;
    }

    synchronized Map<String, Archive> archives() {
        return new LinkedHashMap<>(archives);
    }

    synchronized Archive archiveByHash(String buildHash) {
        return archives.values().stream().filter(a -> a.buildInfo.getString("build_hash").equals(buildHash))
                .findFirst().orElse(null);
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
