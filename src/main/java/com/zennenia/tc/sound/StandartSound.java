package com.zennenia.tc.sound;

import com.zennenia.tc.Common;

import java.io.File;
import java.net.URL;

/* 
 *  This class represents a sound element for sound.
 * 
 */

public class StandartSound implements Comparable<StandartSound> {

    /**
     * Private field for arrays of StandartSound.
     */
    private static StandartSound[] all = null;

    /**
     * URL for sound wav-resource.
     */
    private URL url;

    /**
     * Name of the sound as it is presented in the list.
     */
    private String name;

    /**
     * Name of the sound file in the resources of the project.
     */
    private String resourceName;

    /**
     * Constructor for sound elements.
     * 
     * @param wavResourceShortFileName short file name of the wav resource
     */
    public StandartSound(String wavResourceShortFileName) {
        // Stored with its full classpath prefix, so the "!" configuration form carries this whole
        // path.
        resourceName = "/resources/sound/" + wavResourceShortFileName;
        name = Common.getStr("SoundEffect.Name." + wavResourceShortFileName);
        url = null;
        try {
            // A readable file under the root's extres folder overrides the bundled resource of the
            // same short name.
            String extFileName = Common.getRootPath() + "/gui/extres/sound/" + wavResourceShortFileName;
            File extFile = new File(extFileName);
            if (extFile.canRead()) {
                url = extFile.toURI().toURL();
            }
        } catch (Exception ignored) {
        }
        if (url == null) {
            // May still be null if the resource is absent; equals then fails on that instance.
            url = StandartSound.class.getResource(resourceName);
        }
    }

    /**
     * Compare two name fields of sound elements.
     * 
     * @param o sound element object 
     */
    @Override
    public int compareTo(StandartSound o) {
        return name.compareTo(o.name);
    }

    /**
     * Casting the name field to the string.
     */
    public String toString() {
        return name;
    }

    /**
     * Getter for URL field.
     * 
     * @return URL of sound resource
     */
    public URL getURL() {
        return url;
    }

    /**
     * Getter for resourceName field of this object.
     * 
     * @return resourceName of the sound element
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * Compare two pairs: this object URL and another object URL.
     * 
     * @return true if this two points to one URL
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof StandartSound oImpl)) {
            return false;
        }
        // Equality is by URL, not by name, so combo selection matches whichever source won in the
        // constructor.
        return url.equals(oImpl.url);
    }

    /**
     * Lazily creates the list of standard sounds.
     * 
     * @return array of elements of StandartSound
     */
    public static StandartSound[] getAll() {
        // Lazy creation without synchronization; the array is shared, so callers must not modify
        // it.
        if (all == null) {
            all = new StandartSound[]{
                new StandartSound("19911__author-a__beep.wav"),
                new StandartSound("32989__author-b__Alarm005.wav"),
                new StandartSound("57809__author-c__gpws.wav"),
                new StandartSound("319041__author-d__door-bell-short.wav")
                };
        }
        return all;
    }

}
