package standin.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The requests and async messages of the client that the stand-in answers beyond the start path
 * (which ClientSession serves: announce, login, ping, licence, DBJSON). One table entry per code,
 * in four groups:
 * <ul>
 * <li>server data: answered from the request, the database and what the server keeps in memory
 *     (locks, employee locations, payments, password change, notifications, gate providers, the
 *     server's own status: ServerStatus);</li>
 * <li>device commands: the stand-in stands in for the program's own controllers, so it
 *     acknowledges them with the success answer the client expects, keeps what was written to
 *     return it on a later read (controller and reader configuration, memory, firmware archives)
 *     and sends the new state of what a command sets (access point modes, alarm lines);</li>
 * <li>reads of a controller (variables, memory): answered from the database (DEVICES and
 *     CONTROLLERS) and what was written; a device that is not one of the controllers does not
 *     respond; link diagnostics (a measurement of a real link) reports none;</li>
 * <li>requests that the server passes to other systems (video servers, biometric terminals,
 *     directories, external databases, HTTP): answered as "not available"; licence operations
 *     stay refused.</li>
 * </ul>
 * A request without an entry is only logged (ClientSession), and the client times out.
 */
final class Requests {
    private Requests() {
    }

    /** Reply payload of one request, or null when the request gets no reply. */
    interface Handler {
        Frame.Out handle(ClientSession s, Frame f) throws Exception;
    }

    /** Reaction to one async message of the client. */
    interface AsyncHandler {
        void handle(ClientSession s, Frame f) throws Exception;
    }

    static final Map<Integer, Handler> REQUESTS = new HashMap<>();
    static final Map<Integer, AsyncHandler> ASYNCS = new HashMap<>();

    /** Bytes of controller memory per data message of a memory read. */
    private static final int MEMORY_CHUNK = 32768;

    /** The reply code of a request: the request code plus one, but for these. */
    static int replyCode(int request) {
        return switch (request) {
            case 47, 50, 101 -> request + 2;    // memory transfers: +1 is their async data/progress
            case 0x1B5, 0x1B6 -> request;       // reader settings: the reply repeats the request code
            default -> request + 1;
        };
    }

    private static Frame.Out ints(int... v) {
        Frame.Out r = new Frame.Out();
        for (int i : v)
            r.putInt(i);
        return r;
    }

    static {
        // ============================================================ server data

        // Reload of the database: this server reads the database on every request (zone 0, or -1
        // for all); it has no regional servers (the client knows the text of this answer).
        REQUESTS.put(12, (s, f) -> {
            int zone = f.remaining() >= 4 ? f.getInt() : -1;
            return zone <= 0 ? ints(0).putStr("") : ints(1).putStr("No such slave connected");
        });
        // Object status of the regional servers and their modules: there are none, and no
        // licence key holds modules (32 defined/activated pairs, then the key id).
        REQUESTS.put(76, (s, f) -> ints(0, 0));
        REQUESTS.put(74, (s, f) -> {
            Frame.Out r = new Frame.Out();
            for (int i = 0; i < 64; i++)
                r.putInt(0);
            return r.putInt(0);
        });
        // Global locks of resources shared by the clients.
        REQUESTS.put(122, (s, f) -> {
            int op = f.getInt(), resource = f.getInt(), key = f.getInt(), timeout = f.getInt();
            return ints(s.server.state.lock(op, resource, key, timeout, s));
        });
        // Partner information comes with a licence: none.
        REQUESTS.put(155, (s, f) -> new Frame.Out().putStr(""));
        // Files for the client's automatic update: the stand-in distributes none (the announce
        // carries the client's own version, so no update is asked for).
        REQUESTS.put(168, (s, f) -> ints(2).putStr("the stand-in server distributes no files"));
        // Employee locations: of the employees asked for (list ends with -1), and all of them
        // (the reply only marks the data as coming; the locations follow as async 232).
        REQUESTS.put(205, (s, f) -> {
            f.getInt();
            Frame.Out r = new Frame.Out();
            for (int id; (id = f.getInt()) > 0; ) {
                ServerState.Location l = s.server.state.location(id);
                if (l != null)
                    r.putInt(id).putInt(l.zoneId()).putDatetime(l.actTime());
            }
            return r.putInt(-1);
        });
        REQUESTS.put(230, (s, f) -> {
            Map<Integer, ServerState.Location> all = s.server.state.allLocations();
            if (!all.isEmpty()) {
                Frame.Out m = new Frame.Out();
                all.forEach((id, l) -> m.putInt(id).putInt(l.zoneId()).putDatetime(l.actTime()));
                s.sendAsync(232, m.putInt(-1));
            }
            return new Frame.Out();
        });
        // Writing the database to the controllers (all, some, or a format): acknowledged.
        REQUESTS.put(223, (s, f) -> ints(0));
        REQUESTS.put(213, Requests::payTransaction);
        REQUESTS.put(275, Requests::changePassword);
        // Notification text for operators: shown by the informer of each of them logged in.
        REQUESTS.put(277, (s, f) -> {
            String text = f.getStr();
            List<Integer> ids = new ArrayList<>();
            for (int n = f.getInt(); n > 0; n--)
                ids.add(f.getInt());
            for (ClientSession c : s.server.sessions)
                if (c.operator() != null && ids.contains(c.operator().id()))
                    c.sendAsync(279, new Frame.Out().putStr(text));
            return ints(0);
        });
        // Data providers of the server reached through their own gate code.
        for (MappedTable t : MappedTable.ALL)
            REQUESTS.put(t.gateCode, (s, f) -> gateProvider(s, f, t));

        // ============================================================ device commands

        // Reader settings (MK100 modes) of a controller port: what was last saved, 1 = none yet.
        REQUESTS.put(0x1B5, (s, f) -> {
            int[] modes = s.server.state.readerSettings(f.getInt(), f.getInt());
            return modes == null ? ints(1) : ints(0, modes[0], modes[1]);
        });
        REQUESTS.put(0x1B6, (s, f) -> {
            s.server.state.putReaderSettings(f.getInt(), f.getInt(), f.getInt(), f.getInt());
            return ints(0);
        });
        // Firmware archives kept by the server and the upgrade of controllers to one of them.
        REQUESTS.put(0x1AA, (s, f) -> {
            String name = f.getStr();
            s.server.state.putArchive(name, f.getBin(f.getInt()));
            return ints(0);
        });
        REQUESTS.put(0x1AE, (s, f) -> {
            JSONArray list = new JSONArray();
            s.server.state.archives().values().forEach(a ->
                    list.put(new JSONObject().put("mcu_archive_name", a.name()).put("build_info", a.buildInfo())));
            return new Frame.Out().putStr(new JSONObject().put("server_mcu_archive_list", list).toString());
        });
        REQUESTS.put(0x1B0, (s, f) -> {
            JSONArray names = new JSONObject(f.getStr()).getJSONArray("remove_archive_list");
            JSONArray results = new JSONArray();
            for (int i = 0; i < names.length(); i++)
                results.put(new JSONObject().put("mcu_archive_name", names.getString(i))
                        .put("result", s.server.state.removeArchive(names.getString(i)) ? 0 : 1));
            return new Frame.Out().putStr(new JSONObject().put("remove_archive_list_result", results).toString());
        });
        REQUESTS.put(0x1AC, (s, f) -> {
            JSONArray aps = new JSONArray();
            for (int n = f.getInt(); n > 0; n--)
                aps.put(f.getInt());
            JSONArray builds = new JSONArray();
            s.server.state.archives().values().forEach(a -> builds.put(a.buildInfo()));
            JSONArray items = new JSONArray();
            if (!aps.isEmpty())
                items.put(new JSONObject().put("result", 0).put("access_points", aps).put("builds", builds));
            return new Frame.Out().putStr(new JSONObject().put("mcu_builds_available_to_upgrade", items).toString());
        });
        REQUESTS.put(0x158, (s, f) -> {
            int type = f.getInt();
            if (type == 0) {                    // one MCU file for one controller: answered at once
                int ap = f.getInt();
                f.getBin(f.getInt());
                return ints(ap, 0);
            }
            // a stored archive for several controllers: progress (344) and result (430) per
            // controller; the client does not wait for a reply
            JSONObject req = new JSONObject(f.getStr());
            boolean known = s.server.state.archiveByHash(req.getJSONObject("build_info").getString("build_hash")) != null;
            JSONArray aps = req.getJSONArray("access_points");
            for (int i = 0; i < aps.length(); i++) {
                if (known)
                    s.sendAsync(0x158, ints(aps.getInt(i), 100));
                s.sendAsync(0x1AE, ints(aps.getInt(i), known ? 0 : 1));
            }
            return null;
        });
        // OSDP reader link parameters and encryption profile: applied as asked.
        REQUESTS.put(309, (s, f) -> {
            f.getInt();                         // device
            f.getInt();                         // checksum kind
            boolean encrypted = f.getInt() != 0;
            f.getInt();                         // current rate
            f.getInt();                         // current address
            if (encrypted)
                f.getBin(16);                   // current AES-128 key
            return ints(0, f.getInt(), f.getInt());
        });
        REQUESTS.put(311, (s, f) -> ints(0));
        // Reader firmware (start, data blocks, end) and identification profile of a reader.
        REQUESTS.put(400, (s, f) -> ints(0));
        REQUESTS.put(409, (s, f) -> ints(0));

        // ============================================================ controller reads

        // Memory read of a controller: what was written to it (ServerState), as data messages
        // (48) before the reply; another device does not answer (EXTMEM_TIMED_OUT, nothing done).
        REQUESTS.put(47, (s, f) -> {
            int dev = f.getInt(), addr = f.getInt(), len = f.getInt();
            if (controllerVars(s, dev, List.of()) == null)
                return ints(dev, addr, len, 0x80);
            byte[] data = s.server.state.readMemory(dev, addr, len);
            for (int off = 0; off < len; off += MEMORY_CHUNK) {
                int n = Math.min(MEMORY_CHUNK, len - off);
                s.sendAsync(48, ints(dev, addr, len, addr + off, n).putBin(java.util.Arrays.copyOfRange(data, off, off + n)));
            }
            return ints(dev, addr, len, 0);
        });
        // Memory write (device, address, length, exclusive, lock mode, data): kept for later reads.
        REQUESTS.put(50, (s, f) -> {
            int dev = f.getInt(), addr = f.getInt(), len = f.getInt();
            f.getInt();
            f.getInt();
            if (controllerVars(s, dev, List.of()) == null)
                return ints(dev, addr, 0, 0x80);
            s.server.state.writeMemory(dev, addr, f.getBin(len));
            return ints(dev, addr, len, 0);
        });
        // Variables of a controller, one (device, variable) or a group (device, variables, -1);
        // another device does not answer (no device id in the reply).
        REQUESTS.put(55, (s, f) -> {
            int dev = f.getInt(), var = f.getInt();
            int[] v = controllerVars(s, dev, List.of(var));
            return v == null ? ints(-1) : ints(dev, var, v[0]);
        });
        REQUESTS.put(89, (s, f) -> {
            int dev = f.getInt();
            List<Integer> vars = new ArrayList<>();
            for (int var; (var = f.getInt()) != -1; )
                vars.add(var);
            int[] v = controllerVars(s, dev, vars);
            if (v == null)
                return ints(-1);
            Frame.Out r = ints(dev);
            for (int i = 0; i < v.length; i++)
                r.putInt(vars.get(i)).putInt(v[i]);
            return r.putInt(-1);
        });
        // Link diagnostics: the stand-in has no real link to measure.
        REQUESTS.put(97, (s, f) -> ints(f.getInt(), 0));

        // ============================================================ licence (refused)

        // (Pre)activation of a licence key module: no licence key is connected (3); no key id.
        REQUESTS.put(78, (s, f) -> ints(3));
        REQUESTS.put(80, (s, f) -> ints(3));
        REQUESTS.put(95, (s, f) -> new Frame.Out());

        // ============================================================ other systems (not available)

        REQUESTS.put(130, (s, f) -> ints(1).putStr(""));                       // video server (Trassir)
        REQUESTS.put(138, (s, f) -> ints(1));                                  // video server (Intellect)
        REQUESTS.put(350, (s, f) -> ints(f.getInt(), 0));                      // video server channels: none
        REQUESTS.put(441, (s, f) -> new Frame.Out().putStr(""));               // face recognition: not supported
        REQUESTS.put(187, (s, f) -> new Frame.Out().putByte(1));               // biometric terminal: cannot connect
        REQUESTS.put(423, (s, f) -> new Frame.Out().putByte(7));               // biometric terminal: timed out
        REQUESTS.put(440, (s, f) -> ints(1).putStr(""));                       // palm terminal
        REQUESTS.put(215, (s, f) -> new Frame.Out().putBin(new byte[3]));      // biometric identification: no one
        REQUESTS.put(238, (s, f) -> ints(0));                                  // iris terminals found: none
        REQUESTS.put(241, (s, f) -> ints(1));                                  // iris terminal enrolment
        REQUESTS.put(290, (s, f) -> ints(1));                                  // key cabinet
        REQUESTS.put(316, (s, f) -> ints(1));                                  // MQTT broker
        REQUESTS.put(298, (s, f) -> ints(1));                                  // mobile identifiers
        REQUESTS.put(202, (s, f) -> ints(4, 0));                               // lock key encoder: error
        REQUESTS.put(207, (s, f) -> ints(0).putStr(f.getStr()).putInt(f.getInt()).putInt(f.getInt()).putInt(1)); // locker controller
        REQUESTS.put(257, (s, f) -> ints(0));                                  // number plate service
        REQUESTS.put(280, (s, f) -> ints(2));                                  // SV locks: not enabled
        REQUESTS.put(300, (s, f) -> ints(0).putStr("").putInt(0));             // access policy service
        REQUESTS.put(319, (s, f) -> ints(0, 7).putStr("").putInt(0));          // HTTP: could not connect
        REQUESTS.put(162, (s, f) -> ints(1, 0).putStr("ODBC is not available on the stand-in server")
                .putStr("").putInt(0).putStr(""));                              // external database test
        REQUESTS.put(170, (s, f) -> new Frame.Out().putStr(""));               // 1C organisations: none
        REQUESTS.put(285, (s, f) -> ints(1));                                  // 1C query test
        REQUESTS.put(418, (s, f) -> ints(1).putStr("LDAP is not available on the stand-in server"));
        REQUESTS.put(157, (s, f) -> ints(0));                                  // automatic card id: none issued

        // ============================================================ async messages

        // Operator moves an employee to a zone (-1: clears it); every client learns it.
        ASYNCS.put(194, (s, f) -> {
            int emp = f.getInt(), zone = f.getInt();
            ServerState.Location l = s.server.state.moveEmployee(emp, zone);
            s.server.broadcast(232, ints(emp, zone).putDatetime(l.actTime()).putInt(-1), null);
        });
        // Employees deleted: their locations go, and every client is told (list ends with -1).
        ASYNCS.put(295, (s, f) -> {
            Frame.Out m = new Frame.Out();
            for (int id; (id = f.getInt()) > 0; ) {
                s.server.state.forgetEmployee(id);
                m.putInt(id);
            }
            s.server.broadcast(295, m.putInt(-1), null);
        });
        // MES workstation notices (kind, request, ...): kind 4 closes the request; every client
        // then reloads that request (177: 2 = a request changed, its id).
        ASYNCS.put(176, (s, f) -> {
            int kind = f.getInt(), job = f.getInt();
            if (kind == 4)
                s.server.db.closeMesJob(job);
            s.server.broadcast(177, ints(2, job), null);
        });
        // Security profile table changed: the other clients reload it.
        ASYNCS.put(343, (s, f) -> s.server.broadcast(343, ints(f.getInt()), s));
        // Controller reboot: acknowledged (1 = done).
        ASYNCS.put(440, (s, f) -> s.sendAsync(446, new Frame.Out().putByte(1)));
        // Indication profiles loaded to the OSDP readers of the given ports: done (progress 100).
        // (2, device, port count, ports); stop (1, device) and the one-port instant sync (device,
        // profile, port) get no answer.
        ASYNCS.put(341, (s, f) -> {
            int[] v = new int[f.remaining() / 4];
            for (int i = 0; i < v.length; i++)
                v[i] = f.getInt();
            if (v.length < 3 || v[0] != 2 || v.length != 3 + v[2])
                return;
            for (int i = 3; i < v.length; i++)
                s.sendAsync(349, ints(0, v[i], v[1], 0, 0, 100));
        });
        // Controller configuration read / write (the write is kept and read back).
        ASYNCS.put(444, (s, f) -> {
            int dev = f.getInt();
            String json = s.server.state.controllerConfig(dev);
            if (json != null)
                s.sendAsync(445, ints(dev, 0).putStr(json));
            else
                s.sendAsync(445, ints(dev, 2).putStr(configError("NO_CONFIGURATION",
                        "no configuration has been written to controller " + dev)));
        });
        ASYNCS.put(451, (s, f) -> {
            int dev = f.getInt();
            String json = f.getStr();
            try {
                new JSONObject(json);
            } catch (org.json.JSONException e) {
                s.sendAsync(452, ints(dev, 2).putStr(configError("BAD_CONFIGURATION", e.getMessage())));
                return;
            }
            s.server.state.putControllerConfig(dev, json);
            s.sendAsync(452, ints(dev, 0).putStr(json));
        });
        // Writing the database to every controller: done.
        ASYNCS.put(166, (s, f) -> {
            s.sendAsync(167, ints(4, 100));
            s.sendAsync(167, ints(1, 0, 0));
        });
        // Access report: computing who may pass where is the real server's rule engine.
        ASYNCS.put(447, (s, f) -> {
            JSONObject req = new JSONObject(f.getStr());
            JSONObject r = new JSONObject().put("report_date", req.optString("report_date", ""))
                    .put("access_object_id", req.optInt("access_object_id"));
            JSONArray aps = req.optJSONArray("access_point_ids");
            if (aps == null || aps.isEmpty()) {
                r.put("error_status", "access calculation is not available on the stand-in server");
            } else {
                JSONArray results = new JSONArray();
                for (int i = 0; i < aps.length(); i++)
                    results.put(new JSONObject().put("access_point_id", aps.getInt(i)).put("error_status", "NOT_AVAILABLE"));
                r.put("access_point_results", results);
            }
            s.sendAsync(448, new Frame.Out().putStr(r.toString()));
        });
        // Camera list of a video management server: not available (result 1, no data).
        ASYNCS.put(441, (s, f) -> s.sendAsync(442, ints(1, 0).putByte(0)));
        // Device mask: the access points (8192-byte bit set) and employees (0, ids, -1) whose
        // device events the client wants (StandInServer.relayNewLogs sends them).
        ASYNCS.put(88, (s, f) -> {
            java.util.BitSet aps = java.util.BitSet.valueOf(f.getBin(8192));
            java.util.Set<Integer> emps = new java.util.HashSet<>();
            if (f.remaining() >= 4)
                f.getInt();
            for (int id; f.remaining() >= 4 && (id = f.getInt()) != -1; )
                emps.add(id);
            s.setDevMask(aps, emps);
        });
        // The device list changed (a device added, changed or deleted): every client gets the
        // device states again.
        ASYNCS.put(69, (s, f) -> s.server.broadcast(85, s.server.deviceStates(null), null));
        // Mode of access points (hw/MngState code, then the 8192-byte bit set of devices): the
        // controllers among them take it, and every client gets their new states.
        ASYNCS.put(87, (s, f) -> {
            int mode = f.getInt();
            java.util.BitSet mask = java.util.BitSet.valueOf(f.getBin(8192));
            java.util.Set<Integer> changed = new java.util.HashSet<>();
            for (Db.Controller c : s.server.db.controllers())
                if (mask.get(c.id())) {
                    s.server.state.setMode(c.id(), mode);
                    changed.add(c.id());
                }
            if (!changed.isEmpty())
                s.server.broadcast(85, s.server.deviceStates(changed), null);
        });
        // Alarm lines: their states on request (190) to this client, and after the lines changed
        // in the database (184) to every client; (line id, state) pairs ending with -1 (185).
        ASYNCS.put(190, (s, f) -> s.sendAsync(185, lineStates(s, null)));
        ASYNCS.put(184, (s, f) -> s.server.broadcast(185, lineStates(s, null), null));
        // Arming and disarming (state code, line ids, -1): the controllers' lines among them take
        // the state, and every client gets their new states.
        ASYNCS.put(129, (s, f) -> {
            int state = f.getInt();
            lineStates(s, null);    // lines added since the last look are known with their first state
            java.util.Set<Integer> changed = new java.util.HashSet<>();
            for (int id; (id = f.getInt()) != -1; )
                if (s.server.state.setLineState(id, state))
                    changed.add(id);
            if (!changed.isEmpty())
                s.server.broadcast(185, lineStates(s, changed), null);
        });
        // Status manager subscriptions (StatusManager: 1 overview, 2 one entity, 3 unsubscribe;
        // StatusManagerDataHolder: the int 0): answered with the stand-in's own state (212).
        ASYNCS.put(211, (s, f) -> {
            int kind = f.getBin(1)[0];
            if (kind == 0)
                s.sendAsync(212, ServerStatus.holderReport(s.server));
            else if (kind == 1)
                s.sendAsync(212, ServerStatus.entities(s.server, null, null));
            else if (kind == 2)
                s.sendAsync(212, ServerStatus.entities(s.server, f.getStr(), f.getStr()));
        });
        // Subscription to a simple gate (e.g. 401, OSDP reader tasks): 0 subscribe, 6 unsubscribe.
        // The stand-in has no reader tasks to report.
        ASYNCS.put(401, (s, f) -> s.subscribe(401, f.getInt() == 0));
    }

    /**
     * States of the alarm lines (all, or only the given ones) as (line id, state) pairs ending
     * with -1 (alarm/AlarmLineState codes). The lines of the program's own controllers (ER300)
     * are disarmed (1) until armed (2) or set otherwise; the stand-in is connected to no other
     * alarm system, so BOLID lines are not available (0x100), RUBEZH lines unknown (0x2ff alarm,
     * 0x3ff fire), and lines of no type have no state (0).
     */
    private static Frame.Out lineStates(ClientSession s, java.util.Set<Integer> only) throws SQLException {
        Map<Integer, String[]> lines = s.server.db.alarmLines();
        java.util.Set<Integer> controllerLines = new java.util.HashSet<>();
        lines.forEach((id, type) -> {
            if ("ER300".equals(type[0]))
                controllerLines.add(id);
        });
        Map<Integer, Integer> held = s.server.state.syncLines(controllerLines, 1);
        Frame.Out r = new Frame.Out();
        lines.forEach((id, type) -> {
            if (only == null || only.contains(id))
                r.putInt(id).putInt(switch (type[0]) {
                    case "ER300" -> held.get(id);
                    case "BOLID" -> 0x100;
                    case "RUBEZH" -> "FIRE".equals(type[1]) ? 0x3ff : 0x2ff;
                    default -> 0;
                });
        });
        return r.putInt(-1);
    }

    /**
     * Variables (unit1/fw/DevVar numbering) of one of the program's own controllers, as far as
     * the database and the stand-in hold them: 3 firmware version, 4 first net id and 9 net id
     * count of its unit (the access points of one controller), 10 model (branch id), 11 serial
     * number, 26 capability flags (none); -1 for a variable it holds nothing for. Null
     * when the device is not one of the controllers. Every controller has one plain hardware
     * profile: 1 and 2 hardware and software capabilities FRAM 32 KiB, clock and flash 512 KiB
     * (DevVar.CAPMASK_*), 5 hardware platform 9, 6 key format V5 with the lock-mask file, 7 rule
     * format V6, 8 log format V1, 13 status flags 0x20.
     */
    static int[] controllerVars(ClientSession s, int dev, List<Integer> vars) throws SQLException {
        List<Db.Controller> all = s.server.db.controllers();
        Db.Controller c = all.stream().filter(x -> x.id() == dev).findFirst().orElse(null);
        if (c == null)
            return null;
        // a controller on a bus is one unit per address; one the server reaches over the network
        // (by address or serial number) carries its access points under one link
        boolean bus = c.linkType().equals("FT") || c.linkType().equals("ETH");
        List<Db.Controller> unit = all.stream().filter(x -> x.id() == dev || (!bus && x.linkType().equals(c.linkType())
                && java.util.Objects.equals(x.linkParam1(), c.linkParam1())
                && java.util.Objects.equals(x.linkParam3(), c.linkParam3()))).toList();
        int[] r = new int[vars.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = switch (vars.get(i)) {
                case 3 -> parseVersion(c.fwVer());
                case 4 -> unit.stream().mapToInt(x -> parseInt(x.linkParam2(), 10)).min().orElse(-1);
                case 9 -> unit.size();
                case 10 -> c.branchId() != null ? c.branchId() : storedBranch(s, dev);
                case 11 -> parseInt(c.serialNumber() != null ? c.serialNumber()
                        : c.linkType().equals("ETHACTIVE_SERIAL") ? c.linkParam1() : null, 16);
                case 26 -> 0;
                case 1, 2 -> 0x111;
                case 5 -> 9;
                case 6 -> 0x44;
                case 7 -> 0x20;
                case 8 -> 0x01;
                case 13 -> 0x20;
                default -> -1;
            };
        }
        return r;
    }

    /** The single model (branch id) named by the configuration stored for the device, or -1. */
    private static int storedBranch(ClientSession s, int dev) {
        String json = s.server.state.controllerConfig(dev);
        JSONArray ids = json == null ? null : new JSONObject(json).optJSONArray("branchIds");
        return ids != null && ids.length() == 1 ? ids.getInt(0) : -1;
    }

    /** "a.b.c" as the int the client shows with Common.parseSwRevision, or -1. */
    private static int parseVersion(String v) {
        String[] p = v == null ? new String[0] : v.trim().split("\\.");
        if (p.length != 3)
            return -1;
        int a = parseInt(p[0], 10), b = parseInt(p[1], 10), c = parseInt(p[2], 10);
        return a < 0 || b < 0 || c < 0 ? -1 : (a & 0xff) << 24 | (b & 0xff) << 16 | (c & 0xffff);
    }

    /** A non-negative number of at most 32 bits in the radix, or -1. */
    private static int parseInt(String v, int radix) {
        try {
            long n = Long.parseLong(v.trim(), radix);
            return n >= 0 && n <= 0xffffffffL ? (int) n : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String configError(String type, String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("errorType", type)
                .put("errorMessage", message))).toString();
    }

    /** Gate provider request: operation and JSON argument, answered with a result and JSON. */
    private static Frame.Out gateProvider(ClientSession s, Frame f, MappedTable t) throws Exception {
        int op = f.getInt();
        String arg = f.getStr();
        JSONObject request = arg.isEmpty() ? new JSONObject() : new JSONObject(arg);
        try {
            switch (op) {
                case 0 -> {
                    s.subscribe(t.gateCode, true);
                    return ints(0).putStr("");
                }
                case 1 -> {
                    Object filter = request.opt("filter");
                    return ints(0).putStr(t.read(s.server.db, filter instanceof JSONObject jf ? jf : null).toString());
                }
                case 2, 3, 4 -> {
                    JSONObject o = request.getJSONObject("object");
                    JSONObject stored = op == 2 ? t.create(s.server.db, o) : op == 3 ? t.update(s.server.db, o) : t.remove(s.server.db, o);
                    if (stored == null)
                        return ints(1).putStr("no object with id " + o.opt("id"));
                    String event = op == 2 ? "ADD" : op == 3 ? "UPDATE" : "REMOVE";
                    s.server.pushGateEvent(t.gateCode, new JSONObject().put("event", event).put("object", stored).toString());
                    return ints(0).putStr(stored.toString());
                }
                case 6 -> {
                    s.subscribe(t.gateCode, false);
                    return ints(0).putStr("");
                }
                default -> {
                    return ints(1).putStr("unknown operation " + op);
                }
            }
        } catch (SQLException e) {
            StandInServer.log("gate " + t.gateCode + " operation " + op + ": " + e);
            return ints(2).putStr(String.valueOf(e.getMessage()));
        }
    }

    /** Payment account operation: account, operation (0 set, 1 add), value, kind, operator, bill. */
    private static Frame.Out payTransaction(ClientSession s, Frame f) throws Exception {
        int acc = f.getInt(), op = f.getInt();
        double value = Double.parseDouble(f.getStr());
        String kind = f.getStr();
        int user = f.getInt();
        List<Db.BillRow> bill = new ArrayList<>();
        for (int item; (item = f.getInt()) != -1; )
            bill.add(new Db.BillRow(item, Double.parseDouble(f.getStr()), Double.parseDouble(f.getStr())));
        try {
            return ints(s.server.db.payTransaction(acc, op, value, kind, user, bill) ? 0 : 1);
        } catch (SQLException e) {
            StandInServer.log("payment: " + e);
            return ints(2);
        }
    }

    /**
     * Password change: the person whose password changes, the MD5 of the logged-in operator's
     * current password, then the new password as the client encodes it (masked with "KEY"). The
     * stand-in stores the new value as the client encoded it; it holds no decoder of that form.
     * Results: 0 done, 2 database error, 3 unknown person or operator, 4 wrong current password.
     */
    private static Frame.Out changePassword(ClientSession s, Frame f) throws Exception {
        int target = f.getInt();
        byte[] currentHash = f.getBin(16);
        byte[] masked = f.getBin(f.getInt());
        byte[] mask = {'K', 'E', 'Y'};
        for (int i = 0; i < masked.length; i++)
            masked[i] ^= mask[i % mask.length];
        try {
            Db.Operator op = s.operator() == null ? null : s.server.db.operatorById(s.operator().id());
            if (op == null)
                return ints(3);
            if (!java.util.Arrays.equals(java.security.MessageDigest.getInstance("MD5").digest(op.password()), currentHash))
                return ints(4);
            return ints(s.server.db.setPassword(target == -1 ? op.id() : target, masked) ? 0 : 3);
        } catch (SQLException e) {
            StandInServer.log("password change: " + e);
            return ints(2);
        }
    }
}
