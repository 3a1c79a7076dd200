/*
 * Converts an indication profile to and from a portable package, with all data read from and
 * written to IndContext. createZip calls createJson to produce a "configuration.json" entry, then
 * adds one ".dss" entry for each distinct sound used by the profile's bound actions, read through
 * soundToByteArray. createProfile goes the other way: it empties a freshly created profile, finds
 * or creates an action for each JSON rule, and binds it to the rule's event. It then replaces the
 * profile and commits. The class holds no fields, so each call depends only on its arguments and
 * on IndContext.
 */
package com.zennenia.tc.param.ind;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.param.ind.models.ActionsComboBoxModel;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.utils.Priority;
import com.zennenia.tc.param.ind.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds indication configurations.
 */
public class ConfigurationBuilder {

    /**
     * Create zip configuration package.
     * @param profile profile
     * @return zip
     */
    public byte[] createZip(IndicationProfile profile) {
        // A null profile throws NullPointerException here instead of being caught below and turned
        // into a null result.
        Objects.requireNonNull(profile);
        // The inner try closes the ZipOutputStream before toByteArray runs, and closing it writes
        // the archive's central directory; reading the bytes inside the inner block would give an
        // incomplete zip.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
                ZipEntry configEntry = new ZipEntry("configuration.json");
                zipOutputStream.putNextEntry(configEntry);
                JSONObject object = createJson(profile);
                String json = object.toString();
                // The encoding is fixed to UTF-8, so non-ASCII profile and action names round-trip
                // regardless of the platform default charset.
                zipOutputStream.write(json.getBytes(Charset.forName("UTF-8")));
                zipOutputStream.closeEntry();

                // Add sounds
                Set<IndicationAction> actions = new HashSet<>(IndContext.getBindingsForProfile(profile).values());
                // Collecting into a set writes a sound used by several actions only once; two
                // distinct sounds with the same name would still make putNextEntry throw
                // ZipException, which the catch turns into a null result.
                Set<IndicationSound> sounds = new HashSet<>();
                for (IndicationAction action : actions) {
                    // Unbound events carry a null action in the bindings map, so they contribute
                    // no sound.
                    if (action == null) {
                        continue;
                    }
                    IndicationSound sound = IndContext.getSoundForAction(action);
                    if (sound != null) {
                        sounds.add(sound);
                    }
                }
                for (IndicationSound sound : sounds) {
                    byte[] soundData = soundToByteArray(sound);
                    // A sound whose stream cannot be read is left out, and the rest of the package
                    // is still built.
                    if (soundData == null) {
                        continue;
                    }

                    // The entry name is the sound name plus ".dss", the same string createJson
                    // writes into a rule's "name" field; createProfile strips this suffix to find
                    // the sound again.
                    ZipEntry entry = new ZipEntry(sound.getName() + ".dss");
                    zipOutputStream.putNextEntry(entry);
                    zipOutputStream.write(soundData);
                    zipOutputStream.closeEntry();
                }
                zipOutputStream.flush();
            }
            byteArrayOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException | JSONException e) {
            Common.logException(e);
            return null;
        }
    }

    /**
     * Create json configuration.
     * @param profile profile
     * @return json
     * @throws JSONException incorrect json
     */
    private JSONObject createJson(IndicationProfile profile) throws JSONException {
        // Groups event codes by action; the TreeSet keeps each action's codes in ascending order,
        // but action order follows HashMap iteration and is not stable between runs.
        Map<IndicationAction, Set<Integer>> multiMap = new HashMap<>();
        IndContext.getBindingsForProfile(profile).forEach((event, action) -> {
            // Unbound events map to a null action and produce no rule.
            if (action == null) {
                return;
            }
            if (!multiMap.containsKey(action)) {
                multiMap.put(action, new TreeSet<>());
            }
            multiMap.get(action).add(event.getCode());
        });
        JSONObject mainObject = new JSONObject();
        JSONArray rulesArray = new JSONArray();
        JSONObject profileObject = new JSONObject();
        profileObject.put("name", profile.getName());
        profileObject.put("type", profile.getType().name());
        // The header holds only name and type; createProfile reads both back with getString and
        // ProfileType.valueOf.
        mainObject.put("profile", profileObject);
        // Iter actions from multi map
        for (Map.Entry<IndicationAction, Set<Integer>> entry : multiMap.entrySet()) {
            IndicationAction action = entry.getKey();
            Set<Integer> eventsSet = entry.getValue();
            if (eventsSet == null || eventsSet.isEmpty()) {
                continue;
            }
            // Iterate events which have the same action
            for (int event : eventsSet) {
                // Each event gets its own rule even when actions are shared, so "events" always
                // holds exactly one code and createProfile reads only index 0.
                JSONObject ruleObject = new JSONObject();
                ruleObject.put("name", action.getName());
                // Priority comes from the event's binding, not the action, so one action bound to
                // events 3 and 7 can yield two rules with different priorities.
                ruleObject.put("priority", IndContext.getBindingForEvent(profile, event).getPriority().getValue());
                // JSONObject.put with a Collection stores it as a JSONArray, here of length one.
                ruleObject.put("events", Collections.singleton(event));
                JSONObject colorObject = null;
                // FIXED and CONTINUOUS both map to "flash" and differ only in "time": CONTINUOUS
                // writes 0, and createProfile treats a time of 0 as CONTINUOUS, so a FIXED action
                // with ledTime1 of 0 reads back as CONTINUOUS.
                if (action.getLedType() == IndicationActionLed.LedType.FIXED
                        || action.getLedType() == IndicationActionLed.LedType.CONTINUOUS) {
                    colorObject = new JSONObject();
                    colorObject.put("type", "flash");
                    colorObject.put("color", action.getLedColor1());
                    colorObject.put(
                            "time", action.getLedType() == IndicationActionLed.LedType.FIXED ? action.getLedTime1() : 0);
                } else if (action.getLedType() == IndicationActionLed.LedType.MULTIPLE_FIXED
                        || action.getLedType() == IndicationActionLed.LedType.MULTIPLE_CONTINUOUS) {
                    colorObject = new JSONObject();
                    colorObject.put("type", "blink");
                    // The count plays the same role for blinking: MULTIPLE_CONTINUOUS writes 0,
                    // which createProfile maps back to MULTIPLE_CONTINUOUS.
                    colorObject.put("count",
                            action.getLedType() == IndicationActionLed.LedType.MULTIPLE_FIXED
                                    ? action.getLedRepCount() : 0);
                    colorObject.put("color1", action.getLedColor1());
                    colorObject.put("time1", action.getLedTime1());
                    colorObject.put("color2", action.getLedColor2());
                    colorObject.put("time2", action.getLedTime2());
                }
                // putOpt skips a null value, so any other LED type, such as NONE, writes no
                // "color" key and import falls back to NONE.
                ruleObject.putOpt("color", colorObject);
                JSONObject soundObject = null;
                // A discrete sound is written only if the action resolves to a stored sound;
                // otherwise the rule has no "sound" key.
                if (action.getSndType() == IndicationActionSound.SndType.DISCRETE
                        && IndContext.getSoundForAction(action) != null) {
                    soundObject = new JSONObject();
                    soundObject.put("type", "discrete");
                    soundObject.put("name", IndContext.getSoundForAction(action).getName() + ".dss");
                    soundObject.put("count", action.getSndWavRepCount());
                    soundObject.put("delta", action.getSndWavDelta());
                }
                // DISCRETE and DIGITAL exclude each other, so at most one of these two blocks
                // assigns soundObject.
                if (action.getSndType() == IndicationActionSound.SndType.DIGITAL) {
                    soundObject = new JSONObject();
                    soundObject.put("type", "digital");
                    soundObject.put("time1", action.getSndDigTime1());
                    soundObject.put("time2", action.getSndDigTime2());
                    soundObject.put("count", action.getSndDigRepCount());
                }
                // With no "sound" key, createProfile falls back to a default chosen from the
                // profile type.
                ruleObject.putOpt("sound", soundObject);
                rulesArray.put(ruleObject);
            }
        }
        mainObject.put("rules", rulesArray);
        return mainObject;
    }

    /**
     * Create profile.
     * @param globalJson json
     * @param soundMap sound names and memory ids binding
     * @param withoutConfirmation do not ask for confirmation
     * @return profile
     * @throws JSONException incorrect json
     */
    public IndicationProfile createProfile(JSONObject globalJson, Map<String, Long> soundMap, boolean withoutConfirmation)
            throws JSONException {
        // Missing keys throw JSONException; an unknown type string makes ProfileType.valueOf throw
        // IllegalArgumentException, which is not declared.
        JSONObject profile = globalJson.getJSONObject("profile");
        String name = profile.getString("name");
        String typeString = profile.getString("type");
        IndicationProfile.ProfileType profileType = IndicationProfile.ProfileType.valueOf(typeString);
        // A new profile is created in IndContext first to get its memory and row ids; the loop
        // below then empties it.
        IndicationProfile baseProfile = IndContext.createProfile();
        /* Clear profile */
        IndContext.getBindingsForProfile(baseProfile).forEach((event, action) -> {
            // Each existing binding is reset to a null action with priority 0, and its action is
            // removed, so imported rules start from an empty profile.
            IndContext.bind(baseProfile, event.getCode(), null, new Priority(0));
            IndContext.removeAction(action);
        });
        // newProfile reuses baseProfile's memory id and id, so updateProfile at the end replaces
        // the created profile in place.
        IndicationProfile newProfile =
                new IndicationProfile(baseProfile.memoryId(), baseProfile.getId(), profileType, name, false);
        // When withoutConfirmation is true the short-circuit skips the dialog and existing actions
        // are reused.
        boolean useExistingActions = withoutConfirmation || Common.askConfirm(
                MainWindow.get(), Common.getStr("ProfilesListPanel.useExistingActions"));
        /* Create actions map */
        Map<String, IndicationAction> currentActions = new HashMap<>();
        if (useExistingActions) {
            // Existing actions are keyed by name, skipping empty names; if two actions share a
            // name, the one streamed last wins.
            IndContext.getActions().stream().filter( item -> !item.getName().isEmpty() )
                    .forEach(item -> currentActions.put(item.getName(), item));
        }

        JSONArray rules = globalJson.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String actionName = rule.getString("name");
            Priority priority = new Priority(rule.getInt("priority"));
            // Only the first event code is read, which matches the one-element arrays createJson
            // writes.
            int eventCode = rule.getJSONArray("events").getInt(0);
            // Default values
            IndicationActionLed.LedType ledType = IndicationActionLed.LedType.NONE;
            // These defaults apply when "color" is absent or its type is neither "blink" nor
            // "flash": LED type NONE, black, 500 ms, count 1.
            int color1 = Color.BLACK.getRGB();
            int time1 = 500;
            int color2 = Color.BLACK.getRGB();
            int time2 = 500;
            int ledRepeatCount = 1;
            if (rule.has("color")) {
                JSONObject colorObject = rule.getJSONObject("color");
                String colorTypeString = colorObject.getString("type");
                if ("blink".equals(colorTypeString)) {
                    color1 = colorObject.getInt("color1");
                    time1 = colorObject.getInt("time1");
                    color2 = colorObject.getInt("color2");
                    time2 = colorObject.getInt("time2");
                    ledRepeatCount = colorObject.getInt("count");
                    // A count of 0 means endless blinking; for example count 3 gives
                    // MULTIPLE_FIXED and count 0 gives MULTIPLE_CONTINUOUS.
                    ledType = ledRepeatCount == 0
                            ? IndicationActionLed.LedType.MULTIPLE_CONTINUOUS
                            : IndicationActionLed.LedType.MULTIPLE_FIXED;
                } else if ("flash".equals(colorTypeString)) {
                    color1 = colorObject.getInt("color");
                    time1 = colorObject.getInt("time");
                    ledType = time1 == 0
                            ? IndicationActionLed.LedType.CONTINUOUS
                            : IndicationActionLed.LedType.FIXED;
                }
            }
            // Default values
            IndicationActionSound.SndType soundType =
                    profileType != IndicationProfile.ProfileType.SSDP
                            && profileType != IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                            && profileType != IndicationProfile.ProfileType.SIGUR_READER_USB
                            ? IndicationActionSound.SndType.NONE
                            : IndicationActionSound.SndType.DISCRETE;
            // Without a "sound" key, SSDP and the Sigur Wiegand and USB types default to DISCRETE
            // and every other type to NONE.
            int soundDigTime1 = 500;
            int soundPauseTime = 500;
            long soundWavMemId = -1;
            int soundWavRepCount = 1;
            if (rule.has("sound")) {
                JSONObject soundObject = rule.getJSONObject("sound");
                // The type is upper-cased, so "discrete" and "digital" match the enum; any other
                // string throws IllegalArgumentException.
                soundType = IndicationActionSound.SndType.valueOf(soundObject.getString("type").toUpperCase());
                if (soundType.equals(IndicationActionSound.SndType.DISCRETE)) {
                    String dssSoundName = soundObject.getString("name");
                    // Drops the last four characters, so "beep.dss" becomes "beep"; a name shorter
                    // than four characters throws StringIndexOutOfBoundsException.
                    String soundName = dssSoundName.substring(0, dssSoundName.length() - ".dss".length());
                    soundWavRepCount = soundObject.getInt("count");
                    soundPauseTime = soundObject.getInt("delta");
                    // The name is looked up as given, then in its Utils.checkName form; if neither
                    // is found the memory id stays -1.
                    if (soundMap.containsKey(soundName)) {
                        soundWavMemId = soundMap.get(soundName);
                    } else if (soundMap.containsKey(Utils.checkName(soundName))) {
                        soundWavMemId = soundMap.get(Utils.checkName(soundName));
                    }
                } else if (soundType.equals(IndicationActionSound.SndType.DIGITAL)) {
                    // For digital sound, "time2" becomes the pause time, mirroring getSndDigTime2
                    // on export.
                    soundDigTime1 = soundObject.getInt("time1");
                    soundPauseTime = soundObject.getInt("time2");
                    soundWavRepCount = soundObject.getInt("count");
                }
            }
            // Solve action
            IndicationAction action = currentActions.getOrDefault(actionName, ActionsComboBoxModel.ACTION_NONE);
            // Try to find previous names
            if (action == ActionsComboBoxModel.ACTION_NONE) {
                // A second lookup with Utils.checkName applied to the rule's name, using the same
                // fallback as for sounds.
                action = currentActions.getOrDefault(Utils.checkName(actionName), ActionsComboBoxModel.ACTION_NONE);
            }
            // Action not found
            if (action == ActionsComboBoxModel.ACTION_NONE){
                // Create new OSDP action if profile requires it
                if (profileType == IndicationProfile.ProfileType.OSDP_STANDARD
                        || profileType == IndicationProfile.ProfileType.SIGUR_READER_OSDP) {
                    // The placeholder action type follows the profile type; a profile type matched
                    // by neither branch keeps ACTION_NONE and throws below.
                    action = IndContext.createOSDPAction();
                }
                if (profileType == IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                        || profileType == IndicationProfile.ProfileType.SSDP
                        || profileType == IndicationProfile.ProfileType.SIGUR_READER_USB) {
                    action = IndContext.createSigurAction();
                }
                if (action == ActionsComboBoxModel.ACTION_NONE) {
                    throw new IllegalStateException("action is null");
                }
                // Create new action and add to profile
                IndicationAction.ActionType actionType =
                        soundType.equals(IndicationActionSound.SndType.DISCRETE)
                                ? IndicationAction.ActionType.SIGUR_READER
                                : IndicationAction.ActionType.OSDP;
                // If discrete sound file is not found, disable sound
                if (soundType.equals(IndicationActionSound.SndType.DISCRETE) && soundWavMemId < 0) {
                    // actionType was already fixed from the sound type, so a discrete rule whose
                    // sound is not in soundMap still yields a SIGUR_READER action, but with sound
                    // NONE.
                    soundType = IndicationActionSound.SndType.NONE;
                }
                // The new row reuses the placeholder's memory id and id so updateAction replaces
                // it; both LED colours are always stored, and a missing sound keeps -1 after the
                // int cast.
                IndicationAction newAction = new IndicationAction(
                        action.memoryId(),
                        action.getId(),
                        actionName,
                        List.of(new IndicationActionLed(1, ledType, Arrays.asList(
                                new IndicationActionLed.LedColor(color1, time1),
                                new IndicationActionLed.LedColor(color2, time2)
                                ),
                                ledRepeatCount
                        )),
                        new IndicationActionSound(
                                soundType,
                                soundDigTime1,
                                soundPauseTime,
                                soundWavRepCount,
                                (int)soundWavMemId),
                        false,
                        actionType);
                IndContext.updateAction(action, newAction);
                if (!newAction.getName().isEmpty()) {
                    // The placeholder reference is cached under the name, so a later rule with the
                    // same name reuses it; two "Granted" rules for events 1 and 2 create one
                    // action bound twice.
                    currentActions.put(newAction.getName(), action);
                }
            }
            // Bindings go to newProfile, which shares ids with baseProfile and so addresses the
            // same stored profile.
            IndContext.bind(newProfile, eventCode, action, priority);
        }
        // Persistence happens only after every rule is processed; an exception thrown earlier
        // leaves commit uncalled.
        IndContext.updateProfile(baseProfile, newProfile);
        IndContext.commit();
        // The returned object is baseProfile, the instance created in IndContext, not newProfile.
        return baseProfile;
    }

    /**
     * Content of the sound, or null.
     * @param sound sound
     * @return data
     */
    private byte[] soundToByteArray(IndicationSound sound) {
        // try-with-resources closes the sound stream even when reading fails.
        try (InputStream inputStream = sound.openStream()) {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                byte[] out = new byte[1024];
                int read;
                // read returns the number of bytes actually filled, and only that many are copied;
                // -1 marks the end of the stream.
                while ((read = inputStream.read(out, 0, out.length)) != -1) {
                    byteArrayOutputStream.write(out, 0, read);
                }
                byteArrayOutputStream.flush();
                return byteArrayOutputStream.toByteArray();
            }
        } catch (IOException e) {
            // A read failure is logged and yields null, which createZip treats as "skip this
            // sound".
            Common.logException(e);
            return null;
        }
    }
}
