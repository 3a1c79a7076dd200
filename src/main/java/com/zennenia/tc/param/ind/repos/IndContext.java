/*
 * Holds one shared set of four repositories, for indication profiles, actions, sounds and
 * bindings, and exposes static operations that read, create, copy, remove and bind their rows.
 * Bindings and actions refer to other rows by memory id, and two callbacks let those repositories
 * resolve ids through their sibling repositories. Compound operations, such as creating or copying
 * a profile, touch several repositories in turn, and removals clear references before deleting a
 * row. changed() reports pending edits and commit writes all four repositories through one pooled
 * SQL connection, then requests a sync. Sounds are previewed through one shared audio clip.
 */
package com.zennenia.tc.param.ind.repos;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.models.ActionsComboBoxModel;
import com.zennenia.tc.param.ind.models.SoundsComboBoxModel;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.repos.rows.Row;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.utils.IndicationEvent;
import com.zennenia.tc.param.ind.utils.Priority;
import com.zennenia.tc.tools.SyncDb;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;

import org.jspecify.annotations.Nullable;

/**
 * Nearly every public member is static and delegates to the single private instance. The instance
 * methods beginBatchedBinding, executeBatchedBinding and revert are only reachable from code that
 * holds an IndContext reference.
 */
public class IndContext {
    /**
     * Created during class initialization, before the two name constants below it, so the
     * constructor must not read those constants.
     */
    private static final IndContext instance = new IndContext();

    private static final String DEFAULT_PROFILE_NAME = Common.getStr("IndEditTab.ProfilesTab.DefaultProfileName");

    private static final String DEFAULT_ACTION_NAME = Common.getStr("IndEditTab.ActionsTab.DefaultActionName");

    private ProfilesRepository mProfilesRepository;

    private ActionsRepository mActionsRepository;

    private SoundsRepository mSoundsRepository;

    private BindingsRepository mBindingsRepository;

    /**
     * Lets the bindings repository convert between row ids and memory ids by asking the current
     * profiles and actions repositories. The fields are read at call time, so the callback follows
     * the repositories after initOrRefresh replaces them. Lookups that find nothing return null.
     */
    private final BindingsRepository.BindingCallback mBindingCallback =
            new BindingsRepository.BindingCallback() {
                @Override
                public Long memIdOfProfileId(final int profileId) {
                    final IndicationProfile profile = mProfilesRepository.getProfileById(profileId);
                    return profile == null ? null : profile.memoryId();
                }

                @Override
                public Long memIdOfActionId(final int actionId) {
                    final IndicationAction action = mActionsRepository.getActionForId(actionId);
                    return action == null ? null : action.memoryId();
                }

                @Override
                public IndicationProfile getProfileForMemId(final long profileMemId) {
                    return mProfilesRepository.getProfileByMemoryId(profileMemId);
                }

                @Override
                public IndicationAction getActionForMemId(final long actionMemId) {
                    return mActionsRepository.getActionForMemoryId(actionMemId);
                }
            };

    /**
     * Lets the actions repository resolve sound references through the sounds repository. An
     * unknown sound id maps to memory id 0 rather than null, because the return type is a
     * primitive long.
     */
    private final ActionsRepository.ActionsCallback mActionsCallback =
            new ActionsRepository.ActionsCallback() {
                @Override
                public long memIdOfSoundId(final int soundId) {
                    final IndicationSound sound = mSoundsRepository.getSoundForId(soundId);
                    return sound == null ? 0 : sound.memoryId();
                }

                @Override
                public IndicationSound getSoundForMemId(final long soundMemId) {
                    return mSoundsRepository.getSoundForMemId(soundMemId);
                }
            };

    /**
     * One clip is shared by playSound and stopSound. It is created lazily and reset to null after
     * an error, so the next call acquires a fresh clip.
     */
    private static Clip clip;

    /**
     * Replaces all four repositories with fresh objects built the same way as in the constructor,
     * then notifies refresh listeners in the order they were added. Data listeners added earlier
     * through the add...DataListener methods were registered on the replaced objects.
     */
    public static void initOrRefresh() {
        // Target format for sounds: 16-bit signed little-endian PCM, 44100 Hz, mono, with 2-byte
        // frames.
        final AudioFormat targetFormat =
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 1, 2, 44100, false);

        instance.mProfilesRepository = new ProfilesRepository();
        instance.mSoundsRepository = new SoundsRepository(targetFormat);
        instance.mActionsRepository = new ActionsRepository(instance.mActionsCallback);
        instance.mBindingsRepository = new BindingsRepository(instance.mBindingCallback);
        instance.refreshListeners.forEach(RefreshListener::onRefresh);
    }

    /**
     * Runs after the callback fields and the refresh listener list are initialized, so both
     * callbacks already exist when they are handed to the repositories.
     */
    private IndContext() {
        final AudioFormat targetFormat =
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 1, 2, 44100, false);

        mProfilesRepository = new ProfilesRepository();
        mSoundsRepository = new SoundsRepository(targetFormat);
        mActionsRepository = new ActionsRepository(mActionsCallback);
        mBindingsRepository = new BindingsRepository(mBindingCallback);
    }

    /**
     * Each add/remove pair forwards to whichever repository object is current at the time of the
     * call.
     */
    public static void addProfilesDataListener(final Repository.OnDataChangeListener listener) {
        instance.mProfilesRepository.addOnDataChangeListener(listener);
    }

    public static void removeProfilesDataListener(final Repository.OnDataChangeListener listener) {
        instance.mProfilesRepository.removeOnDataChangeListener(listener);
    }

    public static void addSoundsDataListener(final Repository.OnDataChangeListener listener) {
        instance.mSoundsRepository.addOnDataChangeListener(listener);
    }

    public static void removeSoundsDataListener(final Repository.OnDataChangeListener listener) {
        instance.mSoundsRepository.removeOnDataChangeListener(listener);
    }

    public static void addActionsDataListener(final Repository.OnDataChangeListener listener) {
        instance.mActionsRepository.addOnDataChangeListener(listener);
    }

    public static void removeActionsDataListener(final Repository.OnDataChangeListener listener) {
        instance.mActionsRepository.removeOnDataChangeListener(listener);
    }

    public static void addBindingsDataListener(final Repository.OnDataChangeListener listener) {
        instance.mBindingsRepository.addOnDataChangeListener(listener);
    }

    public static void removeBindingsDataListener(final Repository.OnDataChangeListener listener) {
        instance.mBindingsRepository.removeOnDataChangeListener(listener);
    }

    public static List<IndicationProfile> getProfiles() {
        return instance.mProfilesRepository.getProfiles();
    }

    /**
     * A new profile gets a free name built from the default profile name, plus its own unnamed
     * action bound to event 32768 with priority 0. Because the action name is empty,
     * getVisibleActions hides it.
     */
    public static IndicationProfile createProfile() {
        final IndicationProfile newProfile = new IndicationProfile(
                instance.mProfilesRepository.generateMemoryId(),
                getProfileAvailableName(DEFAULT_PROFILE_NAME, "%s")
        );
        // Two LED color entries, each with a duration of 500, and a sound of type NONE with sound
        // memory id -1, which getSoundForAction treats as no sound.
        final IndicationAction newAction = new IndicationAction(
                instance.mActionsRepository.generateMemoryId(), -1, "",
                List.of(new IndicationActionLed(
                        1, IndicationActionLed.LedType.CONTINUOUS, Arrays.asList(
                                new IndicationActionLed.LedColor(0xff000000, 500),
                                new IndicationActionLed.LedColor(0xff000000, 500)
                            ), 0)
                ),
                new IndicationActionSound(IndicationActionSound.SndType.NONE, 0, 0, 0, -1),
                false,
                IndicationAction.ActionType.OSDP
        );

        // The profile and the action are inserted before the binding, so the binding refers to
        // memory ids that already exist in their repositories.
        instance.mProfilesRepository.insertOrUpdate(newProfile);
        instance.mActionsRepository.insertOrUpdate(newAction);
        instance.mBindingsRepository.bind(
                newProfile.memoryId(), 32768, newAction.memoryId(), new Priority(0));

        return newProfile;
    }

    /**
     * Copies a profile together with its event bindings. The profile's own action on event 32768
     * is duplicated, while every other binding of the copy points to the same shared action as the
     * source. The copy gets id -1 and read-only false.
     */
    public static IndicationProfile copyProfile(final IndicationProfile profile) {
        Objects.requireNonNull(profile);
        final IndicationProfile newProfile = new IndicationProfile(
                instance.mProfilesRepository.generateMemoryId(),
                -1,
                profile.getType(),
                getProfileAvailableName(profile.getName(), Common.getStr("IndEditTab.Copy")),
                false
        );
        // Looks up the action bound to event 32768 for the source profile. If that binding or
        // action is missing, idleAction is null and the calls below throw a NullPointerException.
        final IndicationAction idleAction = instance.mActionsRepository.getActionForMemoryId(
                instance.mBindingsRepository.getActionMemIdForEvent(
                        profile.memoryId(), 32768));
        final IndicationAction newAction = new IndicationAction(
                instance.mActionsRepository.generateMemoryId(),
                -1,
                idleAction.getName(),
                idleAction.getLeds(),
                idleAction.getSound(),
                false,
                idleAction.getType()
        );

        instance.mProfilesRepository.insertOrUpdate(newProfile);
        instance.mActionsRepository.insertOrUpdate(newAction);

        // Holds the source profile's bindings, keyed by event code.
        final Map<Integer, BindingsRepository.Binding> bindings =
                instance.mBindingsRepository.getBindings(profile.memoryId());

        // Dropping event 32768 keeps the loop below from binding the copy to the source profile's
        // own action, because the copy already has its duplicated action on that event.
        bindings.remove(32768);
        // All binds for the copy are grouped between beginBatchedUpdate and executeBatchedUpdate.
        instance.mBindingsRepository.beginBatchedUpdate();
        instance.mBindingsRepository.bind(
                newProfile.memoryId(),
                32768,
                newAction.memoryId(),
                new Priority(0)
        );
        for (final Map.Entry<Integer, BindingsRepository.Binding> entry : bindings.entrySet()) {
            instance.mBindingsRepository.bind(
                    newProfile.memoryId(),
                    entry.getKey(),
                    entry.getValue().getActionMemId(),
                    entry.getValue().getPriority()
            );
        }
        instance.mBindingsRepository.executeBatchedUpdate();

        return newProfile;
    }

    /**
     * Reads the profile's event-32768 action before invalidating the profile's bindings, because
     * afterwards that lookup could no longer find it. Only that one action is removed; other
     * actions the profile used remain.
     */
    public static void removeProfile(final IndicationProfile profile) {
        final Long actionMemId = instance.mBindingsRepository.getActionMemIdForEvent(
                profile.memoryId(), 32768);
        instance.mBindingsRepository.invalidateProfile(profile.memoryId());
        instance.mProfilesRepository.remove(profile);
        if (actionMemId != null) {
            instance.mActionsRepository.remove(instance.mActionsRepository.getActionForMemoryId(actionMemId));
        }
    }

    public static void updateProfile(final IndicationProfile oldProfile, final IndicationProfile newProfile) {
        instance.mProfilesRepository.update(oldProfile, newProfile);
    }

    public static List<IndicationAction> getActions() {
        return instance.mActionsRepository.getActions();
    }

    /**
     * Hides actions bound to event codes 32768, 32805 or 32806, as reported by the bindings
     * repository for each code, and hides any action with an empty name. Profile-owned actions
     * from createProfile and unnamed actions from createPriorityAction therefore never appear.
     */
    public static List<IndicationAction> getVisibleActions() {
        final List<Long> memIdsToExclude = IntStream.of(
                32768,
                32805,
                32806
        ).mapToObj(instance.mBindingsRepository::getActionMemIdsForEventCode)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // memIdsToExclude is a List, so each contains check is linear in the number of excluded
        // ids.
        return getActions().stream()
                .filter(a -> !memIdsToExclude.contains(a.memoryId()) && !"".equals(a.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the visible actions of type SIGUR_READER, while the method below keeps those of type
     * OSDP.
     */
    public static List<IndicationAction> getVisibleSigurActions() {
        return getVisibleActions().stream()
                .filter(a -> a.getType() == IndicationAction.ActionType.SIGUR_READER)
                .collect(Collectors.toList());
    }

    public static List<IndicationAction> getVisibleActionsForOSDPStandard() {
        return getVisibleActions().stream()
                .filter(a -> a.getType() == IndicationAction.ActionType.OSDP)
                .collect(Collectors.toList());
    }

    /**
     * Name example: if the default action name is already taken, "%s" produces the default name
     * plus " 1", then " 2", and so on, until the name is unused.
     */
    public static IndicationAction createOSDPAction() {
        final IndicationAction newAction = new IndicationAction(
                instance.mActionsRepository.generateMemoryId(),
                -1,
                getActionAvailableName(DEFAULT_ACTION_NAME, "%s"),
                IndicationAction.ActionType.OSDP
        );
        instance.mActionsRepository.insertOrUpdate(newAction);
        return newAction;
    }

    public static IndicationAction createSigurAction() {
        final IndicationAction newAction = new IndicationAction(
                instance.mActionsRepository.generateMemoryId(),
                -1,
                getActionAvailableName(DEFAULT_ACTION_NAME, "%s"),
                IndicationAction.ActionType.SIGUR_READER
        );
        instance.mActionsRepository.insertOrUpdate(newAction);
        return newAction;
    }

    /**
     * Created with an empty name, so getVisibleActions excludes it even when it is unbound.
     */
    public static IndicationAction createPriorityAction() {
        final IndicationAction newAction = new IndicationAction(
                instance.mActionsRepository.generateMemoryId(),
                -1,
                "",
                IndicationAction.ActionType.SIGUR_READER
        );
        instance.mActionsRepository.insertOrUpdate(newAction);
        return newAction;
    }

    /**
     * The copy shares the source's LED list and sound objects as returned by the getters. It gets
     * id -1 and false for the same boolean flag set by the other constructors.
     */
    public static IndicationAction copyAction(final IndicationAction action) {
        final IndicationAction newAction = new IndicationAction(
                instance.mActionsRepository.generateMemoryId(),
                -1,
                getActionAvailableName(action.getName(), Common.getStr("IndEditTab.Copy")),
                action.getLeds(),
                action.getSound(),
                false,
                action.getType()
        );
        instance.mActionsRepository.insertOrUpdate(newAction);
        return newAction;
    }

    /**
     * Clears bindings that refer to the action before deleting it, so no binding keeps a reference
     * to a removed memory id.
     */
    public static void removeAction(final IndicationAction action) {
        instance.mBindingsRepository.invalidateAction(action.memoryId());
        instance.mActionsRepository.remove(action);
    }

    public static List<IndicationSound> getSounds() {
        return instance.mSoundsRepository.getSounds();
    }

    public static boolean addSound(final File file) {
        return instance.mSoundsRepository.addSound(file);
    }

    public static long addSound(final BufferedInputStream inputStream, final String name)
            throws SQLException, IOException {
        return instance.mSoundsRepository.addSoundFromDss(inputStream, name);
    }

    /**
     * Same order as removeAction: references held by actions are invalidated before the sound row
     * is removed.
     */
    public static void removeSound(final IndicationSound sound) {
        instance.mActionsRepository.invalidateSound(sound.memoryId());
        instance.mSoundsRepository.remove(sound);
    }

    public static void updateSound(final IndicationSound oldSound, final IndicationSound newSound) {
        instance.mSoundsRepository.update(oldSound, newSound);
    }

    /**
     * A sound memory id of -1 means the action plays nothing, so no lookup is made.
     */
    public static IndicationSound getSoundForAction(final IndicationAction action) {
        return action.getSndWavMemId() == -1 ?
                null : instance.mSoundsRepository.getSoundForMemId(action.getSndWavMemId());
    }

    /**
     * Reads the format header through SoundsRepository.fromDSSStream, then buffers the remaining
     * bytes of the same stream as sample data. Returns null, after logging, when the format is not
     * recognized.
     */
    private static AudioInputStream getAudioInputStream(final InputStream stream) throws IOException {
        final AudioFormat format = SoundsRepository.fromDSSStream(stream);
        if (format == null) {
            Common.log("Unsupported file format.");
            return null;
        }
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            final byte[] data = new byte[1024];
            int read;
            while ((read = stream.read(data)) != -1) os.write(data, 0, read);
            os.flush();
            final byte[] bytes = os.toByteArray();
            try (final ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray())) {
                // The frame count is the byte count divided by two, for example 88200 bytes give
                // 44100 frames. This assumes 2-byte frames.
                return new AudioInputStream(is, format, bytes.length / 2);
            }
        }
    }

    /**
     * Fetches the current version of a row from its repository by memory id, for callers that hold
     * an outdated copy. Returns null for other Row subtypes or when no row has that memory id.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Row> @Nullable T getUpdatedRow(final T row) {
        if (row instanceof IndicationProfile) {
            return (T) instance.mProfilesRepository.getProfileByMemoryId(row.memoryId());
        } else if (row instanceof IndicationAction) {
            return (T) instance.mActionsRepository.getActionForMemoryId(row.memoryId());
        } else if (row instanceof IndicationSound) {
            return (T) instance.mSoundsRepository.getSoundForMemId(row.memoryId());
        }
        return null;
    }

    public void beginBatchedBinding() {
        mBindingsRepository.beginBatchedUpdate();
    }

    /**
     * A null action, or the combo box placeholder ACTION_NONE, is passed to the repository as a
     * null action memory id.
     */
    public static void bind(final IndicationProfile profile, final int eventCode, final IndicationAction action, final Priority priority) {
        instance.mBindingsRepository.bind(profile.memoryId(), eventCode,
                action == null || action == ActionsComboBoxModel.ACTION_NONE ? null : action.memoryId(), priority);
    }

    /**
     * Goes through every profile that is not read-only and rebinds each of its events that uses
     * this action to null, with a null priority. Event codes with bit 0x8000 set are left
     * untouched; 32768 itself is 0x8000.
     */
    public static void removeAllNotContinueBindings(final IndicationAction action) {
        final List<IndicationProfile> profiles = instance.mProfilesRepository.getProfiles();

        for (final IndicationProfile profile : profiles) {
            if (profile.isIsReadOnly()) {
                continue;
            }

            final Map<Integer, BindingsRepository.Binding> bindingMap =
                    instance.mBindingsRepository.getBindings(profile.memoryId());

            // k is the map key and v.getEventCode() the binding's own code. The test uses the
            // binding's code, while the rebind uses the key.
            bindingMap.forEach((k, v) -> {
                // Bindings of events with bit 0x8000 set are kept
                if ((v.getEventCode() & 0x8000) != 0) {
                    return;
                }

                if (v.getActionMemId().equals(action.memoryId())) {
                    instance.mBindingsRepository.bind(profile.memoryId(), k, null, null);
                }
            });
        }
    }

    public void executeBatchedBinding() {
        mBindingsRepository.executeBatchedUpdate();
    }

    public static void updateAction(final IndicationAction oldAction, final IndicationAction newAction) {
        instance.mActionsRepository.update(oldAction, newAction);
    }

    /**
     * Returns null when the profile has no binding for the event code; otherwise returns whatever
     * the actions repository finds for the bound memory id, which may also be null.
     */
    public static IndicationAction getActionForEvent(final IndicationProfile profile, final int eventCode) {
        final Long actionMemId =
                instance.mBindingsRepository.getActionMemIdForEvent(profile.memoryId(), eventCode);
        if (actionMemId == null) {
            return null;
        }

        return instance.mActionsRepository.getActionForMemoryId(actionMemId);
    }

    /**
     * Guards against a null map from getBindings, then returns the binding stored under the event
     * code, or null.
     */
    public static BindingsRepository.Binding getBindingForEvent(final IndicationProfile profile, final int eventCode) {
        final Map<Integer, BindingsRepository.Binding> bindingMap =
                instance.mBindingsRepository.getBindings(profile.memoryId());
        if (bindingMap == null) {
            return null;
        }

        return bindingMap.get(eventCode);
    }

    /**
     * Profile memory ids that no longer resolve to a profile are skipped, so the result can be
     * shorter than the id list.
     */
    public static List<IndicationProfile> getProfilesForAction(final IndicationAction action) {
        final List<Long> profileMemIds =
                instance.mBindingsRepository.getProfileMemIdsForActionMemId(action.memoryId());
        final List<IndicationProfile> profiles = new ArrayList<>(profileMemIds.size());
        for (final long memId : profileMemIds) {
            final IndicationProfile profile = instance.mProfilesRepository.getProfileByMemoryId(memId);
            if (profile == null) {
                continue;
            }

            profiles.add(profile);
        }
        return profiles;
    }

    /**
     * Short-circuits: repositories after the first one that reports a change are not queried.
     */
    public static boolean changed() {
        return instance.mProfilesRepository.changed() ||
                instance.mSoundsRepository.changed() ||
                instance.mActionsRepository.changed() ||
                instance.mBindingsRepository.changed();
    }

    /**
     * Returns silently when nothing changed or when the pool yields no connection. Repositories
     * are committed in the order profiles, sounds, actions, bindings.
     */
    public static void commit() {
        if (!changed()) {
            return;
        }

        final SqlConnection connection = SqlPool.alloc();
        if (connection == null) {
            return;
        }

        // If one commit throws an SQLException, the repositories after it are not committed and no
        // sync is requested. The exception is only logged, and the connection is always released
        // in finally.
        try {
            instance.mProfilesRepository.commit(connection);
            instance.mSoundsRepository.commit(connection);
            instance.mActionsRepository.commit(connection);
            instance.mBindingsRepository.commit(connection);
            SyncDb.get().requestSync();
        } catch (final SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Reverts the four repositories in the same order commit uses.
     */
    public void revert() {
        mProfilesRepository.revert();
        mSoundsRepository.revert();
        mActionsRepository.revert();
        mBindingsRepository.revert();
    }

    /**
     * Maps each bound event of the profile to its action, which is null when the bound memory id
     * no longer resolves.
     */
    public static Map<IndicationEvent, IndicationAction> getBindingsForProfile(final IndicationProfile profile) {
        final Map<IndicationEvent, IndicationAction> bindings = new HashMap<>();
        final Map<Integer, BindingsRepository.Binding> bindingMap =
                instance.mBindingsRepository.getBindings(profile.memoryId());

        final boolean isUsbProfile = profile.getType().equals(
                IndicationProfile.ProfileType.SIGUR_READER_USB);
        final Set<Integer> usbEvents = new HashSet<>();

        // For USB reader profiles, the USB event codes other than 32768, 32805 and 32806 are
        // collected so their keys can be built with the ".USB" variant of IndicationEvent. For
        // example, a code in mrUsbEvents becomes new IndicationEvent(code, ".USB"), while 32768
        // stays new IndicationEvent(32768).
        if (isUsbProfile) {
            IndicationEvent.mrUsbEvents.forEach(event -> usbEvents.add(event.getCode()));
            usbEvents.remove(32768);
            usbEvents.remove(32805);
            usbEvents.remove(32806);
        }

        bindingMap.forEach((e, a) -> {
            // Unboxes the binding's action memory id into a long, which throws if a binding holds
            // a null id.
            final long id = a.getActionMemId();
            final IndicationAction action = instance.mActionsRepository.getActionForMemoryId(id);
            bindings.put(
                    isUsbProfile && usbEvents.contains(e) ?
                            new IndicationEvent(e, ".USB") : new IndicationEvent(e),
                    action);
        });

        return bindings;
    }

    /**
     * Returns the prefix when it is unused; otherwise appends a space and the postfix formatted
     * with 1, 2, 3 and so on until the name is free. With "%s" and "Profile" and "Profile 1" both
     * taken, the result is "Profile 2".
     */
    private static String getProfileAvailableName(final String prefix, final String postfixFormat) {
        String name = prefix;
        int i = 1;
        if (checkProfileNameExists(prefix)) {
            name = prefix + " " + String.format(postfixFormat, i);
            while (checkProfileNameExists(name)) {
                i++;
                name = prefix + " " + String.format(postfixFormat, i);
            }
        }
        return name;
    }

    private static String getActionAvailableName(final String prefix, final String postfixFormat) {
        String name = prefix;
        int i = 1;
        if (checkActionNameExists(prefix)) {
            name = prefix + " " + String.format(postfixFormat, i);
            while (checkActionNameExists(name)) {
                i++;
                name = prefix + " " + String.format(postfixFormat, i);
            }
        }
        return name;
    }

    /**
     * Exact, case-sensitive comparison with each profile name. getProfiles() is fetched again on
     * every loop step.
     */
    private static boolean checkProfileNameExists(final String name) {
        Objects.requireNonNull(name);
        for (int i = 0; i < instance.mProfilesRepository.getProfiles().size(); i++) {
            if (instance.mProfilesRepository.getProfiles().get(i).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same exact-match scan as for profiles, over the actions list.
     */
    private static boolean checkActionNameExists(final String name) {
        Objects.requireNonNull(name);
        for (int i = 0; i < instance.mActionsRepository.getActions().size(); i++) {
            if (instance.mActionsRepository.getActions().get(i).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for null or the combo box placeholder SOUND_NONE. Otherwise it stops and
     * rewinds any current playback, reopens the shared clip with the sound's decoded data from
     * frame 0, and then starts it if it is not running.
     */
    public static void playSound(final IndicationSound sound) {

        if (sound == null || sound == SoundsComboBoxModel.SOUND_NONE) {
            return;
        }

        try {
            stopSound();
            if (clip == null) {
                clip = AudioSystem.getClip();
            }

            // The stream is closed when this block ends, after clip.open has loaded it.
            try (
                    final AudioInputStream stream = getAudioInputStream(sound.openStream())
            ) {
                if (stream == null) {
                    return;
                }
                // An open clip must be closed before open can be called with new data.
                if (clip.isOpen()) {
                    clip.close();
                }
                clip.open(stream);
                clip.setFramePosition(0);
            }

            if (!clip.isRunning()) {
                // Rewinds a clip that sits at its last frame, so start plays from the beginning.
                if (clip.getFramePosition() == clip.getFrameLength()) {
                    clip.setFramePosition(0);
                }
                clip.start();
            } else {
                clip.stop();
            }
        } catch (
                final LineUnavailableException |
                        SecurityException |
                        IllegalArgumentException |
                        IOException e
        ) {
            Common.logException(e);
            Common.info(
                    MainWindow.get(),
                    String.format(
                            Common.getStr("IndEditTab.SoundsTab.ClipError"),
                            e.getMessage())
            );
            // Any audio error is logged and shown to the user. Dropping the clip makes the next
            // call request a new one from AudioSystem.
            clip = null;
        }
    }

    /**
     * Acquires a clip if none exists, then does nothing more unless it is open. An open clip is
     * stopped if running and rewound to frame 0, so the next start plays from the beginning.
     */
    public static void stopSound() {
        try {
            if (clip == null) {
                clip = AudioSystem.getClip();
            }

            if (!clip.isOpen()) {
                return;
            }

            if (clip.isRunning()) {
                clip.stop();
            }

            if (clip.getFramePosition() != 0) {
                clip.setFramePosition(0);
            }
        } catch (
                final LineUnavailableException |
                        SecurityException |
                        IllegalArgumentException e
        ) {
            Common.logException(e);
            Common.info(
                    MainWindow.get(),
                    String.format(
                            Common.getStr("IndEditTab.SoundsTab.ClipError"),
                            e.getMessage())
            );
            clip = null;
        }
    }

    /**
     * Listeners are notified by initOrRefresh after all four repositories are replaced. Nothing
     * shown removes a listener from this list.
     */
    private final ArrayList<RefreshListener> refreshListeners = new ArrayList<>();

    public interface RefreshListener {

        void onRefresh();
    }

    public static void addRefreshListener(RefreshListener listener) {
        instance.refreshListeners.add(listener);
    }

}
