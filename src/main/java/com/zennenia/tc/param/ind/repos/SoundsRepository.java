/*
 * Keeps the IND_SOUNDS table's sounds in memory, loading names and ids lazily on first access. The
 * audio itself stays in the table and is reached through an IndSndInputStreamFactory per id. New
 * sounds go straight into the table, from a DSS stream or from an audio file converted to the
 * target format, and are then recorded as committed rows. Later edits are staged by the Repository
 * base and written by onCommit, which handles only name updates and deletions.
 */
package com.zennenia.tc.param.ind.repos;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.utils.IndSndInputStreamFactory;
import com.zennenia.tc.param.ind.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundsRepository extends Repository<IndicationSound> {

    public static final String TABLE_NAME = "IND_SOUNDS";

    private final AudioFormat mTargetFormat;
    private long mMemoryIdCounter = 0;
    private boolean mListLoaded = false;

    /**
     * Reads three header bytes from the stream and consumes them. Version 1 with a zero
     * sample-rate byte and a zero bit-rate byte yields signed 16-bit, 44100 Hz, mono,
     * little-endian PCM with 2-byte frames. Any other byte in the version, sample-rate or bit-rate
     * position gives null.
     */
    public static AudioFormat fromDSSStream(InputStream is) throws IOException {
        int version = is.read();
        if (version == 1) {
            float sampleRate = -1;
            int bitRate = -1;
            int sampleRateByte = is.read();
            if (sampleRateByte == 0) {
                sampleRate = 44100;
            }

            int bitRateByte = is.read();
            if (bitRateByte == 0) {
                bitRate = 16;
            }

            if (sampleRate == -1 || bitRate == -1) {
                return null;
            }

            return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, bitRate, 1, 2, 44100, false);
        } else {
            return null;
        }
    }

    public SoundsRepository(AudioFormat targetFormat) {
        // The target format is required because addSound converts every imported file to it.
        mTargetFormat = Objects.requireNonNull(targetFormat);
    }

    public AudioFormat getTargetFormat() {
        return mTargetFormat;
    }

    public List<IndicationSound> getSounds() {
        if (!mListLoaded) {
            loadList();
        }
        return super.getRows();
    }

    public IndicationSound getSoundForId(int id) {
        if (!mListLoaded) {
            loadList();
        }
        return super.getRowByPrimaryKey(new Object[]{id});
    }

    public IndicationSound getSoundForMemId(long id) {
        if (!mListLoaded) {
            loadList();
        }
        return super.getRowByMemoryId(id);
    }

    /**
     * Checks that the stream begins with header bytes 1, 0, 0, then stores the whole stream under
     * the given name. The new row is added as already committed, and its memory id is returned. A
     * wrong header throws IOException before anything is written to the table.
     */
    public long addSoundFromDss(InputStream is, String name) throws IOException, SQLException {
        if (!mListLoaded) {
            loadList();
        }

        SqlConnection sqlConnection = SqlPool.alloc();

        byte[] ver = new byte[3];
        ver[0] = 1;
        ver[1] = 0;
        ver[2] = 0;

        boolean firstPass = true;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, len);
                // The header is checked only against the first chunk read, and the database insert
                // happens only after the whole stream has been read.
                if (firstPass) {
                    // check dss compatibility
                    if (buf[0] != ver[0] || buf[1] != ver[1] || buf[2] != ver[2]) {
                        throw new IOException("dss file have wrong version");
                    }
                    firstPass = false;
                }
            }
            os.flush();

            byte[] byteArray = os.toByteArray();
            sqlConnection.update(String.format("INSERT INTO %s (%s,%s) VALUES (?,?)", TABLE_NAME,
                    "NAME", "DATA"), name, byteArray);

            int id = sqlConnection.queryLastAutoId(TABLE_NAME);
            IndicationSound sound = new IndicationSound(mMemoryIdCounter++, id, name,
                    new IndSndInputStreamFactory(id), false);
            // The loading path stores the row as committed without notifying, so listeners are
            // told explicitly on the next line.
            super.insertOrUpdate(sound, true);
            super.notifyListeners();
        } finally {
            SqlPool.release(sqlConnection);
        }

        // The counter was advanced once when this sound was created, so subtracting one gives its
        // memory id.
        return mMemoryIdCounter - 1;
    }

    /**
     * Converts the file to the target format, prefixes the three header bytes that addSoundFromDss
     * checks, and inserts the result under the file's name. The return is false when conversion is
     * unsupported, no connection is available, or reading or SQL fails, with failures logged. True
     * means the sound is stored and added as a committed row.
     */
    public boolean addSound(File file) {
        if (!mListLoaded) {
            loadList();
        }

        String name = file.getName();

        try {
            try (AudioInputStream ais = AudioSystem.getAudioInputStream(file)) {
                if (!AudioSystem.isConversionSupported(mTargetFormat, ais.getFormat())) {
                    Common.log("Conversion of file: " + name + " to format:" + mTargetFormat + " is not supported.");
                    return false;
                }
                byte[] byteArray = null;
                try (AudioInputStream targetAis = AudioSystem.getAudioInputStream(mTargetFormat, ais);
                     ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    // The header written here is the same 1, 0, 0 that addSoundFromDss requires,
                    // so stored data from both paths starts alike.
                    os.write(new byte[]{1, 0, 0}); // current dss version
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = targetAis.read(buf, 0, buf.length)) != -1) {
                        os.write(buf, 0, len);
                    }

                    os.flush();
                    byteArray = os.toByteArray();
                }

                if (byteArray == null) {
                    return false;
                }

                // A connection is taken only after conversion has finished.
                SqlConnection sqlConnection = SqlPool.alloc();
                if (sqlConnection == null) {
                    return false;
                }

                try {
                    sqlConnection.update(String.format("INSERT INTO %s (%s,%s) VALUES (?,?)", TABLE_NAME,
                            "NAME", "DATA"), name, byteArray);

                    int id = sqlConnection.queryLastAutoId(TABLE_NAME);
                    IndicationSound sound = new IndicationSound(mMemoryIdCounter++, id, name,
                            new IndSndInputStreamFactory(id), false);
                    super.insertOrUpdate(sound, true);
                    super.notifyListeners();
                } finally {
                    SqlPool.release(sqlConnection);
                }
            }

            return true;
        } catch (SQLException | UnsupportedAudioFileException | IOException e) {
            Common.logException(e);
            return false;
        }
    }

    /**
     * The row argument indexes the merged list from getRows, and a null sound is rejected before
     * the base comparison.
     */
    public void update(int row, IndicationSound sound) {
        if (!mListLoaded) {
            loadList();
        }

        super.update(super.getRows().get(row), Objects.requireNonNull(sound));
    }

    public void remove(IndicationSound sound) {
        if (!mListLoaded) {
            loadList();
        }

        super.remove(Objects.requireNonNull(sound));
    }

    /**
     * Only NAME is written for updates; any other field in the diff gets no bound value. Deletes
     * bind the id as a parameter. Pending insertions are not written here, and the empty list
     * means commit adds no rows from them. Commit still clears them, since new sounds enter the
     * table through addSound and addSoundFromDss.
     */
    @Override
    protected Collection<IndicationSound> onCommit(SqlConnection sqlConnection,
                                                   Map<IndicationSound, Object[]> updates,
                                                   Collection<IndicationSound> removes,
                                                   Collection<IndicationSound> insertions) throws SQLException {
        // update
        for (Map.Entry<IndicationSound, Object[]> update : updates.entrySet()) {
            IndicationSound reference = update.getKey();
            Object[] fields = update.getValue();
            if (fields == null || fields.length == 0) {
                continue;
            }

            ArrayList<Object> values = new ArrayList<>();
            StringBuilder sb = new StringBuilder();

            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            // For a name change on id 3 this builds "UPDATE IND_SOUNDS SET NAME=? WHERE ID=3" with
            // the new name as its value.
            for (int i = 0; i < fields.length; i++) {
                Object field = fields[i];
                sb.append(field).append("=?");
                if (field.equals("NAME")) {
                    values.add(reference.getName());
                }
                if (i < fields.length - 1) {
                    sb.append(",");
                }
            }

            sb.append(" WHERE ").append("ID").append("=").append(reference.getId());
            String sql = sb.toString();

            sqlConnection.update(sql, values.toArray());
        }

        for (IndicationSound sound : removes) {
            sqlConnection.update("DELETE FROM " + TABLE_NAME + " WHERE " + "ID" + "=?",
                    sound.getId());
        }

        return new ArrayList<>();
    }

    /**
     * The DATA column is not read here; each sound gets a stream factory keyed by its id instead.
     * As in the profiles repository, a missing connection leaves the list unloaded for a retry,
     * while a query failure is logged and the list is still marked loaded.
     */
    private void loadList() {
        SqlConnection sqlConnection = SqlPool.alloc();
        if (sqlConnection == null) {
            return;
        }

        try {
            ResultSet res = sqlConnection.query(String.format("SELECT %s,%s,%s FROM %s ORDER BY %s",
                            "ID", "NAME",
                            "READONLY", TABLE_NAME,
                            "ID")
            );

            while (res.next()) {
                int id = res.getInt("ID");
                String name = Utils.checkName(res.getString("NAME"));
                boolean readOnly = res.getBoolean("READONLY");

                // Memory ids follow the ID ordering of the query, starting from the counter's
                // current value.
                IndicationSound sound = new IndicationSound(mMemoryIdCounter++, id, name,
                        new IndSndInputStreamFactory(id), readOnly);
                super.insertOrUpdate(sound, true);
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(sqlConnection);
        }

        mListLoaded = true;
    }
}
