/*
 * Parses per-frame JSON metadata into detected faces, each with a pixel rectangle and a list of
 * candidate persons that have a score and a comment. It can also flatten the result into one list
 * of persons ranked by score. The JSON needs a top-level "faces" array, and every entry needs x,
 * y, w, h and a "persons" array. A missing key or a wrong type makes the whole parse return null,
 * not a partial result.
 */
package com.zennenia.tc.misc.faces;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class MiscFaceResult {
	public static class Person implements Comparable<Person> {
		public double score;
		public String comment;
		
		@Override
		public int compareTo(Person o) {
			// The order is reversed, so Collections.sort puts the highest score first.
			if(this.score<o.score) return 1;
			if(this.score==o.score) return 0;
			return -1;
		}
	}
	
	public static class Face {
		public int x;
		public int y;
		public int w;
		public int h;
		public ArrayList<Person> persons=new ArrayList<>();
	}
	
	public ArrayList<Face> faces=new ArrayList<>();
	
	public static MiscFaceResult fromJson(String json) {
		try {
			JSONObject o=new JSONObject(json);
			JSONArray facesJson=o.getJSONArray("faces");
			MiscFaceResult result=new MiscFaceResult();
			for(int i=0;i<facesJson.length();i++) {
				JSONObject faceJson=facesJson.getJSONObject(i);
				if(faceJson==null) continue;
				Face face=new Face();
				face.x=faceJson.getInt("x");
				face.y=faceJson.getInt("y");
				face.w=faceJson.getInt("w");
				face.h=faceJson.getInt("h");
				result.faces.add(face);
				
				JSONArray personsJson=faceJson.getJSONArray("persons");
				for(int j=0;j<personsJson.length();j++) {
					JSONObject personJson=personsJson.getJSONObject(j);
					if(personJson==null) continue;
					Person p=new Person();
					p.score=personJson.getDouble("score");
					p.comment=personJson.getString("comment");
					face.persons.add(p);
				}
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Gathers persons from every face whose score is at or above scoreThr, inclusive. With 0.7,
	 * the scores 0.9, 0.5 and 0.7 yield 0.9 then 0.7.
	 */
	public ArrayList<Person> getPersons(double scoreThr) {
		ArrayList<Person> r=new ArrayList<>();
		
		for(Face f: faces) {
			for(Person p: f.persons) {
				if(p.score>=scoreThr) r.add(p);
			}
		}
		Collections.sort(r);
		return r;
	}
}
