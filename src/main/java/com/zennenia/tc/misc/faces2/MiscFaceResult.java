/*
 * Parses face recognition results from JSON into faces, each with a box and a list of candidate
 * persons. fromJson() builds the object. getPersons() flattens the candidates of all faces,
 * optionally checks each one against the personal data holder, and returns those passing a score
 * threshold, sorted by descending score.
 */
package com.zennenia.tc.misc.faces2;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class MiscFaceResult {

    /**
     * The ordering is reversed so that Collections.sort puts the highest score first; for example,
     * 0.9 sorts before 0.5, and equal scores compare as 0.
     */
    public static class Person implements Comparable<Person> {
        public int id;
        public double score;
        /**
         * Filled from the JSON "name" field.
         */
        public String comment;

        @Override
        public int compareTo(Person o) {
            // we need sort from more value to less!!!
            if (score < o.score)
                return 1;
            else if (score == o.score)
                return 0;
            else
                return -1;
        }
    }

    public static class Face {
        /**
         * Box as given in the JSON, not rescaled.
         */
        public int x, y, w, h;
        public ArrayList<Person> persons = new ArrayList<>();
    }


    public ArrayList<Face> faces = new ArrayList<>();

    public static MiscFaceResult fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or mistyped required key throws JSONException, and the whole result
            // becomes null rather than partial.
            JSONArray facesJson = object.getJSONArray("faces");
            MiscFaceResult result = new MiscFaceResult();

            for (int i = 0; i < facesJson.length(); i++) {
                JSONObject faceJson = facesJson.getJSONObject(i);
                if (faceJson == null)
                    continue;

                Face face = new Face();
                face.x = faceJson.getInt("x");
                face.y = faceJson.getInt("y");
                face.w = faceJson.getInt("w");
                face.h = faceJson.getInt("h");
                result.faces.add(face);

                JSONArray personsJson = faceJson.getJSONArray("persons");
                for (int j = 0; j < personsJson.length(); j++) {
                    JSONObject personJson = personsJson.getJSONObject(j);
                    if (personJson == null)
                        continue;

                    Person person = new Person();
                    person.id = personJson.getInt("id");
                    person.score = personJson.getDouble("score");
                    person.comment = personJson.getString("name");
                    face.persons.add(person);
                }
            }

            return result;
        } catch (JSONException ex) {
            return null;
        }
    }

    public ArrayList<Person> getPersons(double scoreThr, int depId) {
        ArrayList<Person> r = new ArrayList<>();
        for (Face f : faces) {
            for (Person p : f.persons) {
                // A negative depId disables the department check; otherwise, persons unknown to
                // the holder or belonging to another department are dropped.
                if (depId >= 0) {
                    PersonalDataItem emp = Database.get().getPersonalDataHolder().getById(p.id);
                    if (emp == null || emp.parentId != depId)
                        continue;
                }
                // The threshold is inclusive, so a score of 0.5 passes a scoreThr of 0.5.
                if (p.score >= scoreThr)
                    r.add(p);
            }
        }

        Collections.sort(r);
        return r;
    }
}
